/*
 * Drives the applet from its window: opening the window starts the applet, and closing it destroys
 * the applet and ends the process.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class AppletWindowListener extends WindowAdapter
{
  private final CoCoApplet applet;

  AppletWindowListener(CoCoApplet applet)
  {
    super();
    this.applet = applet;
  }

  // WindowListener interface

  public final void windowClosing(WindowEvent event)
  {
    applet.destroy();
    // Runs only after destroy returns.
    System.exit(0);
  }

  public final void windowOpened(WindowEvent event)
  {
    applet.start();
  }
}
