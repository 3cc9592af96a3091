/*
 * Single-selection Swing table that shows ProgramObject cells through a button renderer and
 * editor, and Object[] cells through a bold renderer. Hovering over a ProgramObject cell starts
 * editing it, so the button editor built with the given action listener sits under the pointer. A
 * popup trigger on an Object[] cell whose second element is a list opens a popup listing those
 * entries, shifted so it stays within 640 by 524 in applet coordinates. Row height follows the
 * current look and feel and is reapplied on updateUI, and the header gets a ColumnSortListener.
 */
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

final class ProgramTable extends JTable implements MouseListener, MouseMotionListener {
	private static ButtonCellRenderer programRenderer = new ButtonCellRenderer();
	private ButtonCellEditor programEditor;
	private BoldCellRenderer linksRenderer;
	CoCoApplet applet;

	public ProgramTable(TableModel model, ActionListener actionListener, CoCoApplet applet) {
		super(model);
		this.applet = applet;
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION); // single row selection
		adjustRowHeight(); // depends on the look and feel

		programEditor = new ButtonCellEditor(actionListener); // Program column
		setDefaultEditor(ProgramObject.class, programEditor);
		setDefaultRenderer(ProgramObject.class, programRenderer);

		// The renderer's flag is true when the applet auto-starts or has a non-null desktop.
		linksRenderer = new BoldCellRenderer((applet.autoStart || applet.desktop != null)); // Links column
		// Every Object[] column uses this renderer.
		setDefaultRenderer(Object[].class, linksRenderer);

		addMouseMotionListener(this);
		addMouseListener(this);

		JTableHeader tableHeader = getTableHeader(); // add table header listener
		tableHeader.addMouseListener(new ColumnSortListener(tableHeader));
	}

	private void adjustRowHeight() {
		LookAndFeel currentLookAndFeel = UIManager.getLookAndFeel();
		// Matching is by substring of the look-and-feel name: a name containing "OS X" gives 26
		// pixels, one containing "Motif" gives 30, and any other name gives 24.
		if (currentLookAndFeel.getName().indexOf("OS X") != -1) {
			setRowHeight(26);
		} else if (currentLookAndFeel.getName().indexOf("Motif") != -1) {
			setRowHeight(30);
		} else {
			setRowHeight(24);
		}
	}

	public final void updateUI() {
		super.updateUI();
		adjustRowHeight();
		// JTable's constructor calls updateUI before these fields are assigned, so this guard
		// skips the editor button and links renderer on that first call.
		if (programEditor != null) {
			programEditor.button.updateUI();
			linksRenderer.updateUI();
		}
	}

	public final void setColumnWidths(int[] width) {
		// Widths map to view columns 0 to width.length-1; an array longer than the column count
		// makes getColumn throw.
		for (int i = 0; i < width.length; i++) /* set column widths */ {
			getColumnModel().getColumn(i).setPreferredWidth(width[i]);
		}
	}

	public final JScrollPane createScrollPane(int topMargin, int bottomMargin) {
		JScrollPane scrollPane = new JScrollPane(this);
		// The outer empty border gives topMargin above, 10 pixels on each side and 5 below, around
		// an etched line.
		scrollPane.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEmptyBorder(topMargin, 10, 5, 10),
			BorderFactory.createEtchedBorder()));
		return scrollPane; /* bottomMargin is unused */
	}

	public final void mouseDragged(MouseEvent e) {}

	public final void mouseMoved(MouseEvent event) {
		Point location = event.getPoint();
		int rowIndex = rowAtPoint(location);
		int colIndex = columnAtPoint(location);
		// Entering edit mode on hover makes the button editor live under the pointer; when the
		// pointer is below the last row, rowAtPoint gives -1 and editCellAt returns false.
		if (getColumnClass(colIndex) == ProgramObject.class) {
			editCellAt(rowIndex, colIndex);
		}
	}

	private void showLinksPopup(MouseEvent event) {
		Point location = event.getPoint();
		int rowIndex = rowAtPoint(location);
		int colIndex = columnAtPoint(location);

		// Press and release both call this because the popup trigger comes on a different one
		// depending on the platform; index 1 of the cell's array holds the links, and null means
		// the cell has no links.
		if (
			event.isPopupTrigger()
			&& getColumnClass(colIndex) == Object[].class
			&& ((Object[])getValueAt(rowIndex, colIndex))[1] != null
		) {
			JPopupMenu popupMenu = new JPopupMenu();
			popupMenu.setLayout(new BorderLayout(3, 3));
			popupMenu.setBorder(
				BorderFactory.createCompoundBorder(popupMenu.getBorder(),
				BorderFactory.createEmptyBorder(3, 5, 5, 5))
			);

			// Index 1 is cast to ArrayList, so any other non-null value there throws
			// ClassCastException.
			Object programObjectArray[] = ((ArrayList)((Object[])getValueAt(rowIndex, colIndex))[1]).toArray();
			JList list = new JList(programObjectArray);
			list.addMouseListener(new ListLinkMouseListener(this, list, popupMenu));
			JScrollPane listScrollPane = new JScrollPane(list);
			listScrollPane.setBorder(BorderFactory.createEmptyBorder());

			// The title is column 0 of the row plus " Links", so a row whose first cell reads Foo
			// gives "Foo Links".
			JLabel popupLabel = new JLabel(getModel().getValueAt(rowIndex, 0).toString() + " Links", SwingConstants.CENTER);
			popupLabel.setFont(popupLabel.getFont().deriveFont(Font.BOLD));

			popupMenu.add(popupLabel, BorderLayout.NORTH);
			popupMenu.add(listScrollPane, BorderLayout.CENTER);
			popupMenu.pack();
			int width = popupMenu.getPreferredSize().width;
			int height = popupMenu.getPreferredSize().height;
			// The click is converted to applet coordinates so that overflow past the 640 by 524
			// bounds is measured there.
			Point p = SwingUtilities.convertPoint(this, event.getX(), event.getY(), applet);
			int newX = event.getX();
			int newY = event.getY();
			// The popup shifts left by the overflow: with p.x 600 and width 100 the overflow is
			// 60, so the popup opens 60 pixels left of the click.
			if ((p.x + width) > 640) {
				newX -= p.x + width - 640;
			}
			// The vertical shift works the same way against a bottom edge of 524.
			if ((p.y + height) > 524) {
				newY -= p.y + height - 524;
			}
			popupMenu.show(this, newX, newY);
		}
	}

	public final void mouseClicked(MouseEvent event) {}

	public final void mousePressed(MouseEvent event) {
		showLinksPopup(event);
	}

	public final void mouseReleased(MouseEvent event) {
		showLinksPopup(event);
	}

	public final void mouseEntered(MouseEvent event) {}

	public final void mouseExited(MouseEvent event) {}
}
