/*
 * Forwards every change event to Settings.applyCycleCount, passing the Settings instance given at
 * construction.
 */
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ChangeHandler implements ChangeListener
{
  private final Settings owner;

  ChangeHandler(Settings owner)
  {
    super();
    this.owner = owner;
  }

  // ChangeListener interface

  public final void stateChanged(ChangeEvent event)
  {
    Settings.applyCycleCount(owner);
  }
}
