/*
 * Starts the application and builds the main window, which has four buttons and a Help menu. The
 * constructor loads settings through its own CDAHelper. It then creates the installer form up
 * front and hands it the main frame, so each form can hide itself and show the other. Two buttons
 * open web pages in the system browser through openWebpage, and the About item joins translated
 * text with the Version value from the ini.
 */
package RaltaRio;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;

public class CDAServices {

	private static final int preferred_width = 665;
	private static final int preferred_height = 210;
	
	private JFrame frmCdaServices;
	private CDAInstaller frmInstaller;
	private CDAHelper helper;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Building the UI on the event dispatch thread keeps all Swing access on that thread;
		// failures here are only printed.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					CDAServices window = new CDAServices();
					if (window.frmCdaServices != null)
						window.frmCdaServices.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public CDAServices() {
		// If this fails, frmCdaServices stays null, and main shows no window.
		try {
			this.helper =  new CDAHelper();
			initialize();
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frmCdaServices,e.getMessage(),"InfoBox : ",JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		// Main Window
		frmCdaServices = new JFrame();
		// The installer reads the ini again through its own helper and keeps this frame to return
		// to; its frame starts hidden and is reused on every visit.
		frmInstaller = new CDAInstaller(frmCdaServices);
		frmInstaller.frame.setFocusable(true);
		// Closing the main window ends the program, while the installer only hides itself and
		// shows this one.
		frmCdaServices.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frmCdaServices.setType(Window.Type.NORMAL);
		frmCdaServices.setResizable(false);
		frmCdaServices.setFont(new Font("Tahoma", Font.PLAIN, 12));
		frmCdaServices.setTitle(helper.tt("formName"));
		frmCdaServices.setSize(preferred_width,preferred_height);
		
		JButton btnInstallCDA = new JButton(helper.tt("Install CDA Digital ID with Secure Code"));
		btnInstallCDA.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Shows the installer and hides this window, so the two forms take turns on
				// screen.
				frmInstaller.frame.setVisible(true) ;
				frmCdaServices.setVisible(false);
			}
		});
		
		JButton btnOpenSecureSend = new JButton(helper.tt("Open CDA Secure Send"));
		btnOpenSecureSend.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openWebpage("https://services.portal.example");
			}
		});
		
		JButton btnUpdateCarrierList = new JButton(helper.tt("Update ITRANS Claims Service Carrier List"));
		btnUpdateCarrierList.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			}
		});
		
		JButton btnOpenCDASubs = new JButton(helper.tt("Open CDA Subscriptions"));
		btnOpenCDASubs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openWebpage("https://services.portal.example");
			}
		});

		// Two columns of buttons, each 256 wide at preferred size with an 18 gap between them: the
		// left holds Install and Secure Send, the right holds Carrier List and Subscriptions.
		GroupLayout groupLayout = new GroupLayout(frmCdaServices.getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addContainerGap()
							.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(btnOpenSecureSend, GroupLayout.DEFAULT_SIZE, 256, Short.MAX_VALUE)
								.addComponent(btnInstallCDA, GroupLayout.PREFERRED_SIZE, 256, Short.MAX_VALUE))
							.addGap(18)
							.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(btnOpenCDASubs, GroupLayout.DEFAULT_SIZE, 256, Short.MAX_VALUE)
								.addComponent(btnUpdateCarrierList, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 256, Short.MAX_VALUE))))
					.addContainerGap())
		);
		// Rows: Install beside Carrier List at 56 high, then an unrelated-size gap, then
		// Subscriptions beside Secure Send, with a gap of 56 below them.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
						.addComponent(btnInstallCDA, GroupLayout.DEFAULT_SIZE, 56, Short.MAX_VALUE)
						.addComponent(btnUpdateCarrierList, GroupLayout.DEFAULT_SIZE, 56, Short.MAX_VALUE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(btnOpenCDASubs, GroupLayout.PREFERRED_SIZE, 56, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnOpenSecureSend, GroupLayout.DEFAULT_SIZE, 56, Short.MAX_VALUE))
					.addGap(56))
		);
		frmCdaServices.getContentPane().setLayout(groupLayout);
		
		JMenuBar menuBar = new JMenuBar();
		frmCdaServices.setJMenuBar(menuBar);
		
		JMenu mnuFiles = new JMenu(helper.tt("Files"));
		menuBar.add(mnuFiles);
		JMenu mnuHelp = new JMenu(helper.tt("Help"));
		menuBar.add(mnuHelp);
		
		JMenuItem mnuAbout = new JMenuItem(helper.tt("About"));
		mnuAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(frmCdaServices,helper.tt("applicationName")+"\n"+" version"+helper.getPropValue("Version")+"\n\n"+helper.tt("Copyright"),helper.tt("About"),JOptionPane.PLAIN_MESSAGE);				
			}
		});
		mnuHelp.add(mnuAbout);
		// Set Icon
		ClassLoader cl = this.getClass().getClassLoader();
		// The logo is loaded from the classpath through the class loader and set on both frames,
		// so they share one icon.
		Image imageIcon = new ImageIcon(cl.getResource("RaltaRio/resources/cdalogo-1.png")).getImage();
		frmCdaServices.setIconImage(imageIcon);
		frmInstaller.frame.setIconImage(imageIcon);
	}
	
	//Open URL
	public static boolean openWebpage(String uriValue) {
	    // URI.create runs before the try, so a malformed string throws IllegalArgumentException to
	    // the caller.
	    URI uri = URI.create(uriValue);
	    Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
	    // Returns true only when the browser launch was requested without error; no desktop
	    // support, no BROWSE action, or an exception from browse each give false.
	    if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
	        try {
	            desktop.browse(uri);
	            return true;
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    return false;
	}	
}
