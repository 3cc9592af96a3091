/*
 * Table model over a list of Object[] rows with fixed column names. A column is editable when it
 * holds ProgramObject values or when its index is in editableColumns.
 */
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

final class ProgramTableModel extends AbstractTableModel
{
  /**
   * Each element is one Object[] row indexed by column. addRow fires no table event, so callers
   * notify listeners themselves.
   */
  ArrayList rows;
  int sortedColumn;
  private String[] columnNames;
  ArrayList editableColumns;
  boolean sortAscending;

  public ProgramTableModel(String[] columnNames)
  {
    super();
    rows = new ArrayList();
    editableColumns = new ArrayList();
    sortedColumn = -1;
    sortAscending = true;
    this.columnNames = columnNames;
  }

  // Overridden from AbstractTableModel

  public final Class getColumnClass(int column)
  {
    // The column type is taken from the first row's cell; an empty model reports Object for every
    // column.
    if (rows.size() > 0)
    {
      return ((Object[])rows.get(0))[column].getClass();
    }
    else
    {
      return Object.class;
    }
  }

  public final boolean isCellEditable(int row, int column)
  {
    // The contains check compares boxed values, so editableColumns must hold Integer column
    // indexes.
    if (getColumnClass(column) == ProgramObject.class ||
        editableColumns.contains(new Integer(column)))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public final void addRow(Object[] row)
  {
    rows.add(row);
  }

  public final String getColumnName(int column)
  {
    return columnNames[column];
  }

  public final int getColumnCount()
  {
    return columnNames.length;
  }

  public final int getRowCount()
  {
    return rows.size();
  }

  public final void setValueAt(Object value, int row, int col)
  {
    ((Object[])rows.get(row))[col] = value;
  }

  public final Object getValueAt(int row, int col)
  {
    return ((Object[])rows.get(row))[col];
  }
}
