/*
 * Calls Settings.applyIrq on its Settings instance for every change event, without reading the
 * event itself.
 */
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ChangeForwarder implements ChangeListener
{
  private final Settings settings;

  ChangeForwarder(Settings settings) { this.settings = settings; }

  public final void stateChanged(ChangeEvent e)
  {
    Settings.applyIrq(settings);
  }
}
