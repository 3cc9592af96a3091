/*
 * Renders table cells whose value is an Object array. Element 0 is the text, and a non-null
 * element 1 makes it bold when the constructor flag is set. The plain and bold fonts are cached
 * and rebuilt on the first render after each look-and-feel update.
 */
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

final class BoldCellRenderer extends DefaultTableCellRenderer
{
    private Font plainFont;
    private Font boldFont;
    private boolean boldFlagged;
    private boolean fontsStale;
    
    public BoldCellRenderer(boolean flag)
    {
        super();
        boldFlagged = flag;
    }

    public final void updateUI()
    {
        super.updateUI();
        // JLabel's constructor calls updateUI, so this also runs during super(). The flag has no
        // initializer to reset it, so the first render always builds the fonts.
        fontsStale = true;
    }
    
    public final Component getTableCellRendererComponent(JTable table, Object item, boolean selected, boolean focused, int rowNum, int colNum)
    {
        super.getTableCellRendererComponent(table, item, selected, focused, rowNum, colNum);
        Object[] array = (Object[])item;
        setText((String)array[0]);
        if(fontsStale)
        {
            plainFont = getFont();
            boldFont = getFont().deriveFont(Font.BOLD);
            fontsStale = false;
        }
        if(boldFlagged && (array[1] != null))
        {
            setFont(boldFont);
        }
        else
        {
            setFont(plainFont);
        }
        return this;
    }
}
