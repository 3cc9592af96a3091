import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;

final class ColumnSortListener extends MouseAdapter {
	private JTableHeader header;

	public ColumnSortListener(JTableHeader header) {
		this.header = header;
	}

	public final void mouseClicked(MouseEvent evt) {
		int col = header.columnAtPoint(evt.getPoint());
		col = header.getTable().convertColumnIndexToModel(col);
		ProgramTableModel tableModel = (ProgramTableModel)header.getTable().getModel();
		// Clicking the column sorted last flips the direction.
		if (col == tableModel.sortedColumn) {
			tableModel.sortAscending = !tableModel.sortAscending;
		}
		boolean sorted = false;
		Object[] temp = null;
		boolean swap;
		Object o1;
		Object o2;
		Object[] o1Row;
		Object[] o2Row;
		int result;
		// Bubble sort on each cell's toString: ascending or descending as sortAscending says. A
		// null cell throws.
		while (!sorted) {
			sorted = true;
			for (int x = 0; x < tableModel.getRowCount() - 1; x++) {
				o1Row = (Object[])tableModel.rows.get(x);
				o2Row = (Object[])tableModel.rows.get(x + 1);
				o1 = o1Row[col];
				o2 = o2Row[col];
				// A description cell holds its text and its links; it sorts by the text.
				if (o1 instanceof Object[]) {
					o1 = ((Object[])o1)[0];
					o2 = ((Object[])o2)[0];
				}
				result = o1.toString().compareTo(o2.toString());
				swap = false;			
				if (tableModel.sortAscending && (result > 0)) {
					swap = true;
				} else if (!tableModel.sortAscending && (result < 0)) {
					swap = true;
				}			
				if (swap) {
					temp = (Object[])tableModel.rows.get(x);
					tableModel.rows.set(x, tableModel.rows.get(x + 1));
					tableModel.rows.set(x + 1, temp);
					sorted = false;
				}
			}
		}
		tableModel.fireTableDataChanged();	
		// Remembered only after sorting, for the next click's toggle check.
		tableModel.sortedColumn = col;
	}
}
