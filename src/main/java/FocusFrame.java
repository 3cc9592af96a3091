/*
 * Titled AWT frame that requests focus for its owner's applet computer once its peer exists.
 */
import java.awt.Frame;

final class FocusFrame extends Frame {
	private final FullScreenManager owner;

	FocusFrame(FullScreenManager owner, String title) {
		super(title);
		this.owner = owner;
	}

	public final void addNotify() {
		super.addNotify();
		owner.applet.computer.requestFocus();
	}
}
