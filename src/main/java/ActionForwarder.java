/*
 * Passes every action event to Settings.restoreOriginal for its one Settings panel, ignoring the
 * event's contents.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ActionForwarder implements ActionListener
{
  private final Settings settings;

  ActionForwarder(Settings settings) { this.settings = settings; }

  public final void actionPerformed(ActionEvent e)
  {
    Settings.restoreOriginal(settings);
  }
}
