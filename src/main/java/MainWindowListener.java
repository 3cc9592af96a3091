import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class MainWindowListener extends WindowAdapter {
	private final CoCoApplet applet;

	MainWindowListener(CoCoApplet applet) {
		this.applet = applet;
	}

	/**
	 * Closing the detached window clears the undock box and docks the applet back.
	 */
	public final void windowClosing(WindowEvent event) {
		applet.programPanel.undocked = false;
		applet.programPanel.undockCheckBox.setSelected(false);
		applet.setDetached(false);
	}
}
