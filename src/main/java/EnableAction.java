/**
 * When run, enables the setup button reached through the owner panel's applet.
 */
final class EnableAction implements Runnable {
	private final MainPanel owner;

	EnableAction(MainPanel owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.applet.setupButton.setEnabled(true);
	}
}
