/*
 * Builds the second window, where a user pastes a secure code and submits it to obtain and install
 * a digital ID certificate. The Submit handler reads service settings from the ini through
 * CDAHelper and fills in defaults. It then passes the code, plus a CertificateRequestGenerator
 * over the keystore, to GetNewDigitalId and reports the result in a dialog. The window starts
 * hidden: the main form shows it, and Close or the window's close box hides it and shows the main
 * form again.
 */
package RaltaRio;

import CSI.Common.Log;

import DigitalId.CSRGenerator.CertificateRequestGenerator;
import DigitalId.Common.GetNewDigitalId;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.UUID;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.TextAction;

public class CDAInstaller {
	private static final int preferred_width = 786;
	private static final int preferred_height = 213;
	
	public JFrame  frame;
	private JFrame mainFrm;
	private JTextField textField;
	private CDAHelper helper;
	private JPopupMenu popupMenu = new JPopupMenu();

	/**
	 * Create the application.
	 */
	public CDAInstaller(JFrame mainFrm) {
		// If the helper can't be built, initialize never runs and frame stays null, so the message
		// dialog has no parent.
		this.mainFrm =mainFrm;
		try {
			helper = new CDAHelper();
			initialize();
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame,e.getMessage(),"InfoBox : ",JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frame = new JFrame();
		frame.setBounds(100, 100, preferred_width, preferred_height);
		frame.setFont(new Font("Tahoma", Font.PLAIN, 12));
		// Closing is left to the window listener below, which hides this frame and brings back the
		// main form instead of disposing of it.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.setTitle(helper.tt("CDA Digital Id Installer"));
		// With no layout manager, each component goes where its absolute bounds put it.
		frame.getContentPane().setLayout(null);

		textField = new JTextField();
		textField.setBounds(10, 36, 639, 24);
		frame.getContentPane().add(textField);
		textField.setColumns(10);
		textField.setComponentPopupMenu(popupMenu);
		// Adds a Paste entry to the right-click menu, translated and shown with Ctrl+V beside it.
		addAction(new DefaultEditorKit.PasteAction(), KeyEvent.VK_V,"Paste");
		
		JButton btnPaste = new JButton(helper.tt("Paste"));
		btnPaste.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				textField.paste();
			}
		});
		btnPaste.setBounds(671, 35, 89, 34);
		frame.getContentPane().add(btnPaste);
		
		JButton btnSubmit = new JButton(helper.tt("Submit"));
		btnSubmit.setBounds(20, 130, 114, 33);
		btnSubmit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// These values come from the ini as it was loaded when the helper was built, so
				// later edits to the file aren't seen here; InstallationId must be a UUID string.
				UUID installationId  = UUID.fromString(helper.getPropValue("InstallationId"));
				String digitalIdWebServiceUrl  = helper.getPropValue("DigitalIdWebServiceUrl");
				String providerCertIssuedBy  = helper.getPropValue("ProviderCertIssuedBy");
				String certificatePreRenewalDaysValue  = helper.getPropValue("CertificatePreRenewalDays");
				String keyStoreFilePath  = helper.getPropValue("KeyStoreFilePath");
				String password  = helper.getPropValue("JavaKeyStorePassword");
				// The keystore password is required, and this check ends the handler before any
				// request is made.
				if (helper.IsNullOrWhiteSpace(password)) {
					JOptionPane.showMessageDialog(frame,"JavaKeyStorePassword is not set in CDAapp.ini","ErrorBox : ",JOptionPane.ERROR_MESSAGE);
					return;
				}
				// DisableSSLValidation
				String disableSSLValidationString  = helper.getPropValue("DisableSSLValidation");
				// Blank means false; otherwise parseBoolean gives true only for "true" in any
				// letter case, so "yes" yields false.
				boolean disableSSLValidation = false;
				if (!helper.IsNullOrWhiteSpace(disableSSLValidationString)) {
					disableSSLValidation = Boolean.parseBoolean(disableSSLValidationString);
				}
				if (helper.IsNullOrWhiteSpace(certificatePreRenewalDaysValue)) {
					certificatePreRenewalDaysValue="30"; //default certificate pre-renewal days
				}
				String accessCode =  textField.getText();
				// E.g. a blank setting became "30" above and parses to 30 days.
				int certificatePreRenewalDays = Integer.valueOf(certificatePreRenewalDaysValue);
				Log log = helper.getLog();
				GetNewDigitalId getNewDigitalId =new GetNewDigitalId(installationId,
					digitalIdWebServiceUrl, providerCertIssuedBy, log,
					password,certificatePreRenewalDays,disableSSLValidation);
				try {
					// The generator gets the keystore path and the same password. A true or false
					// result picks the info or the warning dialog, and any exception is shown with
					// its message.
					Boolean certificateInstalled = getNewDigitalId.HandleGetNewDigitalId(accessCode, new CertificateRequestGenerator(keyStoreFilePath, password));
					if (certificateInstalled) {
						JOptionPane.showMessageDialog(frame,"A new certificate has been installed for given Access Code","InfoBox : ",JOptionPane.INFORMATION_MESSAGE);
					}
					else {
						JOptionPane.showMessageDialog(frame,"Can not install a new certificate for given Access Code","WarningBox : ",JOptionPane.WARNING_MESSAGE);
					}
					
				} catch (Exception e1) {
					e1.printStackTrace();
					JOptionPane.showMessageDialog(frame,e1.getMessage(),"ErrorBox : ",JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		frame.getContentPane().add(btnSubmit);		
		
		JButton btnClose = new JButton(helper.tt("Close"));
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				CloseWindow();
			}
		});
		btnClose.setBounds(671, 129, 89, 34);
		frame.getContentPane().add(btnClose);
		
		JLabel lbl1 = new JLabel(helper.tt("lbl1"));

		lbl1.setBounds(10, 71, 724, 24);
		frame.getContentPane().add(lbl1);
		
		JLabel lblSecureCode = new JLabel(helper.tt("Secure Code"));
		lblSecureCode.setBounds(10, 11, 163, 24);
		frame.getContentPane().add(lblSecureCode);
		
		JLabel lbl2 = new JLabel(helper.tt("lbl2"));

		lbl2.setBounds(10, 95, 639, 24);
		frame.getContentPane().add(lbl2);		
		
		//Closing the window
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				CloseWindow();
			}
		});
	}

	// Add a text action with a Ctrl shortcut to the popup menu.
	@SuppressWarnings("serial")
	private void addAction(TextAction action, int key, String text) {
		// E.g. key VK_V becomes the Ctrl+V accelerator shown on the menu item; the item's name is
		// translated through the helper.
		action.putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(key, InputEvent.CTRL_DOWN_MASK));
		action.putValue(Action.NAME, helper.tt(text));
		popupMenu.add(new JMenuItem(action));
	}
	
	/**
	 * The frame is only hidden, not disposed of, so the main form can show the same instance again
	 * with the typed code still in place.
	 */
	private void CloseWindow() {
		// go back to main form
		mainFrm.setVisible(true);
		this.frame.setVisible(false);
	}
	
}
