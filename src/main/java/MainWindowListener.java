import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class MainWindowListener extends WindowAdapter {
	private final CoCoApplet applet;

	MainWindowListener(CoCoApplet kid) {
		applet = kid;
	}

	/**
	 * Closing the detached window turns sound off and docks the applet back.
	 */
	public final void windowClosing(WindowEvent event) {
		applet.programPanel.soundCheckBox.setSelected(false);
		applet.programPanel.undocked = false;
		applet.setDetached(false);
	}
}
