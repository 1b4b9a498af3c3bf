/*
 * Checks the Swing windows of CDAServices and CDAInstaller by walking their component trees to
 * find buttons and fields by text, then clicking them on the event thread. One test starts the
 * application from main and swaps the main window with the installer by the Install button, the
 * Close button and a window-closing event, trying both paste paths on the way. The other blanks
 * the key store password in CDAapp.ini and expects Submit to show an error dialog and make no key
 * store file.
 */
package RaltaRio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class CDAServicesTest {

	/** The newest window of that title. */
	private static JFrame frame(String title) {
		// Throws when no frame has the title; frames from earlier tests are also in getFrames, so
		// a title can match more than once.
		return (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> f.getTitle().equals(title)).reduce((first, next) -> next).orElseThrow();
	}

	/**
	 * Depth first, each container before its children, appending to and returning the caller's
	 * list.
	 */
	private static <T extends Component> List<T> find(Component c, Class<T> type, List<T> found) {
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof java.awt.Container)
			for (Component child : ((java.awt.Container) c).getComponents())
				find(child, type, found);
		return found;
	}

	private static JButton button(JFrame frame, String text) {
		return find(frame.getContentPane(), JButton.class, new ArrayList<>()).stream()
				.filter(b -> b.getText().equals(text)).findFirst().orElseThrow();
	}

	@Test
	void mainWindowOpensAndSwapsWithTheInstaller() throws Exception {
		// CDAHelper reads CDAapp.ini from the working directory.
		Files.copy(Path.of(System.getProperty("basedir"), "CDAapp.ini"), Path.of("CDAapp.ini"), StandardCopyOption.REPLACE_EXISTING);
		CDAServices.main(new String[0]);

		// Run through invokeAndWait so every check happens on the event thread, after the events
		// main has already queued.
		SwingUtilities.invokeAndWait(() -> {
			JFrame main = frame("CDA Services");
			JFrame installer = frame("CDA Digital Id Installer");
			assertTrue(main.isVisible());
			assertEquals(JFrame.EXIT_ON_CLOSE, main.getDefaultCloseOperation());
			assertNotNull(main.getIconImage());
			assertEquals(List.of("Install CDA Digital ID with Secure Code", "Open CDA Secure Send",
					"Open CDA Subscriptions", "Update ITRANS Claims Service Carrier List"),
					find(main.getContentPane(), JButton.class, new ArrayList<>()).stream().map(AbstractButton::getText).sorted().toList());
			assertEquals("Files", main.getJMenuBar().getMenu(0).getText());
			assertEquals("About", main.getJMenuBar().getMenu(1).getItem(0).getText());

			// doClick runs its listeners at once on this thread, so the visibility change is seen
			// on the next line.
			button(main, "Install CDA Digital ID with Secure Code").doClick();
			assertTrue(installer.isVisible());
			assertFalse(main.isVisible());

			// The Paste button and the field's popup item paste the clipboard.
			JTextField field = find(installer.getContentPane(), JTextField.class, new ArrayList<>()).get(0);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("AB12"), null);
			button(installer, "Paste").doClick();
			// As from a right click on the field, which makes it the action's text component.
			((JMenuItem) field.getComponentPopupMenu().getComponent(0)).getAction()
					.actionPerformed(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, "Paste"));
			// Each paste appends the four clipboard characters to the field, which is expected to
			// start empty, so two pastes give AB12AB12.
			assertEquals("AB12AB12", field.getText());

			button(installer, "Close").doClick();
			assertTrue(main.isVisible());
			assertFalse(installer.isVisible());

			button(main, "Install CDA Digital ID with Secure Code").doClick();
			// Dispatched as a title-bar close would be; the window is expected to bring the main
			// window back just as Close does.
			installer.dispatchEvent(new WindowEvent(installer, WindowEvent.WINDOW_CLOSING));
			assertTrue(main.isVisible());
			assertFalse(installer.isVisible());
		});
	}

	@Test
	void submitRefusesABlankKeyStorePassword() throws Exception {
		// ".*" stops at the line end, so only the password line loses its value.
		Files.writeString(Path.of("CDAapp.ini"), Files.readString(Path.of(System.getProperty("basedir"), "CDAapp.ini"))
				.replaceAll("JavaKeyStorePassword = .*", "JavaKeyStorePassword ="));
		File store = new File("providerkeys");
		store.delete();
		CDAInstaller installer = new CDAInstaller(new JFrame());
		// invokeLater leaves the test thread free to find and close the dialog while the click is
		// still being handled.
		SwingUtilities.invokeLater(() -> button(installer.frame, "Submit").doClick());

		Window dialog;
		// Polls every 100 ms, with no time limit, for a showing dialog.
		while ((dialog = Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null)) == null)
			Thread.sleep(100);
		assertEquals("ErrorBox : ", ((JDialog) dialog).getTitle());
		SwingUtilities.invokeAndWait(dialog::dispose);
		assertFalse(store.exists());
	}
}
