import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ProgramActionListener implements ActionListener
{
  private final CoCoApplet applet;
  private final MainPanel panel;

  ProgramActionListener(MainPanel panel, CoCoApplet applet)
  {
    super();
    this.panel = panel;
    this.applet = applet;
  }

  // ActionListener interface

  public final void actionPerformed(ActionEvent event)
  {
    final ProgramObject object = (ProgramObject)event.getSource();

    // An object with no image is removed from the table, matched by identity in column 1.
    if (object.image == null)
    {
      for (int i = 0; i < panel.snapshotModel.getRowCount(); i++)
      {
        if (panel.snapshotModel.getValueAt(i, 1) == object)
        {
          final ProgramTableModel model = panel.snapshotModel;
          model.rows.remove(i);
          model.fireTableDataChanged();
          // Only the first matching row is removed.
          break;
        }
      }
    }
    else
    {
      // An object with an image is restored and the emulator shown again, while its row stays in
      // the table.
      applet.computer.loadState(object.image);
      panel.showEmulator();
    }
  }
}
