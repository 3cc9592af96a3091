final class ResetTask implements Runnable {
	private final CoCoApplet applet;

	ResetTask(CoCoApplet kid) {
		applet = kid;
	}

	/**
	 * Wraps initInterface as a Runnable so it can be handed to another thread or queue.
	 */
	public final void run() {
		CoCoApplet.initInterface(applet);
	}
}
