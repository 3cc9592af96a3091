/*
 * Builds an about box: one internal frame, inside a desktop pane that fills this panel, shows an
 * image beside four text lines. The lines give the title, the author, the version and the vendor
 * and version of the running Java. Within the desktop, the frame can be iconified, maximized and
 * resized.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

public final class AboutPanel extends JPanel {	
	private JDesktopPane desktop;
	private JInternalFrame aboutFrame;
	private JLabel titleLabel;
	private JLabel authorLabel;
	private JLabel versionLabel;
	private JLabel javaLabel;
	private JLabel iconLabel;
	
	public AboutPanel() {
		desktop = new JDesktopPane();
		aboutFrame = new JInternalFrame();
		titleLabel = new JLabel();
		authorLabel = new JLabel();
		versionLabel = new JLabel();
		javaLabel = new JLabel();
		iconLabel = new JLabel();
		// A 1x1 grid makes the desktop pane, added last, fill the whole panel inside the 5-pixel
		// empty border.
		setLayout(new GridLayout(1, 1));
		setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		aboutFrame.getContentPane().setLayout(new GridBagLayout());
		aboutFrame.setIconifiable(true);
		aboutFrame.setMaximizable(true);
		aboutFrame.setResizable(true);
		// Internal frames start hidden, so without this the desktop would show an empty area.
		aboutFrame.setVisible(true);
		titleLabel.setText("Mocha - The Java Color Computer Emulator");
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		// Text labels sit in column 1, rows 0 to 3. The title's weightx and the icon's weightx are
		// both 1.0, so spare width is split evenly between the two columns.
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		aboutFrame.getContentPane().add(titleLabel, gridBagConstraints);
		authorLabel.setText("by Jordan Sample");
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.gridy = 1;
		gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTHWEST;
		aboutFrame.getContentPane().add(authorLabel, gridBagConstraints1);
		versionLabel.setText("Version 1.36 - 01/30/2013");
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 1;
		gridBagConstraints2.gridy = 2;
		gridBagConstraints2.anchor = java.awt.GridBagConstraints.NORTHWEST;
		aboutFrame.getContentPane().add(versionLabel, gridBagConstraints2);
		// Both values are read once, at construction. A missing property would appear as the text
		// null through string concatenation.
		javaLabel.setText("Java: "+System.getProperty("java.vendor")+" "+System.getProperty("java.version"));
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 1;
		gridBagConstraints3.gridy = 3;
		gridBagConstraints3.anchor = java.awt.GridBagConstraints.NORTHWEST;
		aboutFrame.getContentPane().add(javaLabel, gridBagConstraints3);
		// The leading slash looks the image up from the classpath root. getResource returns null
		// when it is not there.
		iconLabel.setIcon(new ImageIcon(getClass().getResource("/mocha.jpg")));
		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.gridx = 0;
		gridBagConstraints4.gridy = 0;
		// Column 0 spanning four rows, anchored north, puts the image beside all four text lines.
		gridBagConstraints4.gridheight = 4;
		gridBagConstraints4.anchor = java.awt.GridBagConstraints.NORTH;
		gridBagConstraints4.weightx = 1.0;
		aboutFrame.getContentPane().add(iconLabel, gridBagConstraints4);		
		// Position and size are in desktop coordinates. The desktop's own size comes from this
		// panel's layout.
		aboutFrame.setBounds(120, 150, 380, 120);
		desktop.add(aboutFrame, JLayeredPane.DEFAULT_LAYER);
		add(desktop);
	}
}
