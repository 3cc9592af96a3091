/*
 * Table cell editor that shows a ProgramObject cell as a button with the object's label. Clicking
 * the button ends editing and sends a new event to the listener given at construction. That
 * event's source is the edited object, and its command is the object's file.
 */
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

final class ButtonCellEditor extends AbstractCellEditor implements ActionListener, TableCellEditor
{
  JButton button;
  private Object value;
  private ActionListener listener;


  public ButtonCellEditor(ActionListener listener)
  {
    super();
    this.listener = listener;
    button = new JButton();
    button.addActionListener(this);
  }

  // ActionListener interface

  public final void actionPerformed(ActionEvent event)
  {
    fireEditingStopped();
    // The cast fails unless the edited cell holds a ProgramObject.
    ActionEvent e = new ActionEvent(value, event.getID(), ((ProgramObject) value).file);
    listener.actionPerformed(e);
  }

  // TableCellEditor interface

  public final Component getTableCellEditorComponent(JTable table, Object value,
                                                     boolean isSelected, int row, int column)
  {
    button.setText(((ProgramObject) value).label);
    this.value = value;
    return button;
  }

  // CellEditor interface

  public final Object getCellEditorValue()
  {
    return value;
  }
}
