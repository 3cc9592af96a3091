/*
 * Opens a non-resizable window holding a new emulator applet, with autoStart cleared before init
 * and a window listener attached.
 */
import java.awt.BorderLayout;

import javax.swing.JFrame;

final class MochaLauncher implements Runnable {
	public final void run() {
		JFrame frame = new JFrame("Mocha");
		CoCoApplet emulator = new CoCoApplet();
		emulator.autoStart = false;
		emulator.init();	
		frame.getContentPane().add(emulator, BorderLayout.CENTER);
		frame.addWindowListener(new AppletWindowListener(emulator));
		frame.setResizable(false);
		frame.pack();
		frame.setVisible(true);    		
	}
}
