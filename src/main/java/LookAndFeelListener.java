/*
 * Switches the Swing look and feel to the installed one whose name matches the combo box
 * selection. It then redraws the panel's component tree and refreshes the emulator and the note
 * colours.
 */
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

final class LookAndFeelListener implements ActionListener
{
  private final JComboBox comboBox;
  private final MainPanel panel;

  LookAndFeelListener(MainPanel panel, JComboBox comboBox)
  {
    super();
    this.panel = panel;
    this.comboBox = comboBox;
  }

  // ActionListener interface

  public final void actionPerformed(ActionEvent event)
  {
    final String selectedItem = (String)comboBox.getSelectedItem();

    final UIManager.LookAndFeelInfo[] infos = UIManager.getInstalledLookAndFeels();

    // Only the first name match is applied; if no name matches, nothing changes.
    for (int i = 0; i < infos.length; i++)
    {
      if (selectedItem.equals(infos[i].getName()))
      {
        try
        {
          UIManager.setLookAndFeel(infos[i].getClassName());
          Container rootPane;
          // Falls back to the enclosing window when the panel has no root pane, so the update
          // still reaches the whole tree.
          if ((rootPane = SwingUtilities.getRootPane(panel)) == null)
          {
            rootPane = SwingUtilities.getWindowAncestor(panel);
          }
          SwingUtilities.updateComponentTreeUI(rootPane);
          // The emulator and the Advanced note refresh after the component tree is updated to
          // the new look.
          panel.applet.computer.refresh();
          panel.advancedPanel.updateNoteColors();
        }
        catch (Exception e)
        {
          // A failed switch is only printed, and the method still returns.
          e.printStackTrace();
        }
        return;
      }
    }
  }
}
