/*
 * Calls Settings.applyMinMillis on the held Settings instance for each change event, ignoring the
 * event's details.
 */
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class StateChangeForwarder implements ChangeListener
{
  private final Settings settings;

  StateChangeForwarder(Settings settings) { this.settings = settings; }

  public final void stateChanged(ChangeEvent e)
  {
    Settings.applyMinMillis(settings);
  }
}
