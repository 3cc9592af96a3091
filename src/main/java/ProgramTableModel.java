import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

final class ProgramTableModel extends AbstractTableModel
{
  ArrayList rows;
  int selectedRow;
  private String[] columnNames;
  ArrayList editableColumns;
  boolean editable;
  private static Class objectClass;
  private static Class programObjectClass;

  public ProgramTableModel(String[] columnNames)
  {
    super();
    this.columnNames = null;
    rows = new ArrayList();
    editableColumns = new ArrayList();
    selectedRow = -1;
    editable = true;
    this.columnNames = columnNames;
  }

  // Overridden from AbstractTableModel

  public final Class getColumnClass(int column)
  {
    // Column types come from the first row; every row should have the same class in each column.
    if (rows.size() > 0)
    {
      return ((Object[])rows.get(0))[column].getClass();
    }
    else
    {
      // With no rows every column is Object, so program-object columns stay uneditable until a row
      // exists.
      if (objectClass == null)
      {
        return objectClass = loadClass("java.lang.Object");
      }
      return objectClass;
    }
  }

  public final boolean isCellEditable(int row, int column)
  {
    // Columns holding ProgramObject are always editable so their buttons can be clicked; other
    // columns only when listed in editableColumns.
    if (getColumnClass(column) ==
        (programObjectClass ==
         null ? (programObjectClass = loadClass("ProgramObject")) : programObjectClass) ||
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
    // No change event fires here; callers must notify the table themselves.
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

  /**
   * A missing class becomes an Error rather than a checked exception.
   */
  private static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
