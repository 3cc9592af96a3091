final class BuildInterfaceTask implements Runnable {
	private final CoCoApplet applet;

	BuildInterfaceTask(CoCoApplet applet) {
		this.applet = applet;
	}

	/**
	 * Wraps buildInterface as a Runnable so it can be handed to another thread or queue.
	 */
	public final void run() {
		applet.buildInterface();
	}
}
