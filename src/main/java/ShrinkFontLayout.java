import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;

import javax.swing.JComboBox;

/**
 * Wraps one container and lays it out itself, shrinking fonts until it fits the width.
 */
public final class ShrinkFontLayout extends Container implements LayoutManager {
	private Container content;
	private Object marker = new Object();

	public ShrinkFontLayout(Container c) {
		content = c;
		setLayout(this);
		add(content);
	}

	public final void removeLayoutComponent(Component c) {}
	public final void addLayoutComponent(String o, Component c) {}

	/**
	 * Every child's font drops one point per pass, to no less than 1, until the content's preferred
	 * width fits or a pass no longer narrows it (a fixed-width child); height is never checked.
	 */
	public final void layoutContainer(Container c) {
		Dimension d = c.getSize();
		Dimension c_d;
		int lastWidth = Integer.MAX_VALUE;
		while ((c_d = content.getPreferredSize()).width > d.width && c_d.width < lastWidth) {
			lastWidth = c_d.width;
			Component list[] = content.getComponents();
			for (int i = 0; i < list.length; i++) {
				Font f = list[i].getFont();
				Font f2 = new Font(f.getName(), f.getStyle(), Math.max(f.getSize() - 1, 1));
				list[i].setFont(f2);
				// add and remove a dummy item so the combo box recalculates its size
				if (list[i] instanceof JComboBox) {
					JComboBox combo = (JComboBox)list[i];
					combo.addItem(marker);
					combo.removeItem(marker);
				}
			}
		}
		// Content fills the full size once fonts fit.
		content.setSize(d.width, d.height);
	}

	public final Dimension minimumLayoutSize(Container c) {
		return content.getMinimumSize();
	}

	public final Dimension preferredLayoutSize(Container c) {
		return content.getPreferredSize();
	}
}
