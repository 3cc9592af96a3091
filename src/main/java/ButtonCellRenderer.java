/*
 * Renders every ProgramObject cell with this one shared button, relabelled with the object's label
 * on each call. Any other value type makes the cast fail.
 */
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

final class ButtonCellRenderer extends JButton implements TableCellRenderer
{
  public ButtonCellRenderer()
  {
    super();
  }

  // TableCellRenderer interface

  public final Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus,
                                                       int row, int column)
  {
    setText(((ProgramObject) value).label);
    return this;
  }
}
