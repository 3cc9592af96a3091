/*
 * On a double click in a list of URL strings, opens the selected URL and then hides the given
 * popup menu.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.net.URL;

import javax.swing.JList;
import javax.swing.JPopupMenu;

final class ListLinkMouseListener extends MouseAdapter
{
  private final JList list;
  private final JPopupMenu popupMenu;
  private final ProgramTable owner;

  ListLinkMouseListener(ProgramTable table, JList list, JPopupMenu popupMenu)
  {
    super();
    this.owner = table;
    this.list = list;
    this.popupMenu = popupMenu;
  }

  // MouseListener interface

  public final void mouseClicked(MouseEvent event)
  {
    if (event.getClickCount() == 2)
    {
      try
      {
        // If autoStart is set, the page opens through the applet context in the window named
        // Mocha; otherwise the desktop browser opens it.
        if (owner.applet.autoStart)
        {
          owner.applet.getAppletContext().showDocument(new URL((String)list.getSelectedValue()), "Mocha");
        }
        else
        {
          owner.applet.desktop.browse(new URI(new URL((String)list.getSelectedValue()).toString()));
        }
      }
      catch (Exception e)
      {
      }
      // The menu is hidden even when opening fails, because any exception is swallowed above.
      popupMenu.setVisible(false);
    }
  }
}
