import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Starts the program as CoCoApplet.main does (MochaLauncher: frame, init, start on window open)
 * and drives it the way a user does: keys into the machine, clicks on the controls.
 */
class Harness
{
  final CoCoApplet applet;
  final MemoryBus computer;
  private final Frame frame;

  private Harness(Frame frame, CoCoApplet applet)
  {
    this.frame = frame;
    this.applet = applet;
    this.computer = applet.computer;
  }

  static Harness start() throws Exception
  {
    SwingUtilities.invokeAndWait(new MochaLauncher());
    Frame[] frames = Frame.getFrames();
    for (int i = frames.length - 1; i >= 0; i--)
    {
      CoCoApplet applet = (CoCoApplet)find(frames[i], CoCoApplet.class, null);
      if (applet != null && frames[i].isDisplayable())
        return new Harness(frames[i], applet);
    }
    throw new AssertionError("no program window");
  }

  void stop() throws Exception
  {
    applet.destroy();
    SwingUtilities.invokeAndWait(new Runnable() { public void run() { frame.dispose(); } });
  }

  /** The first component of that class (and, when text is given, that label) under root. */
  static Component find(Component root, Class type, String text)
  {
    ArrayList all = findAll(root, type, text, new ArrayList());
    return all.isEmpty() ? null : (Component)all.get(0);
  }

  /** Every component of that class (and, when text is given, that label) under root, in layout order. */
  static ArrayList findAll(Component root, Class type, String text, ArrayList found)
  {
    if (type.isInstance(root) && (text == null || text.equals(((AbstractButton)root).getText())))
      found.add(root);
    if (root instanceof Container)
    {
      Component[] children = ((Container)root).getComponents();
      for (int i = 0; i < children.length; i++)
        findAll(children[i], type, text, found);
    }
    return found;
  }

  /** The control with that label; index counts the controls of the same label, tab by tab. */
  AbstractButton button(String text, int index)
  {
    ArrayList all = findAll(applet.cardPanel, AbstractButton.class, text, new ArrayList());
    if (all.size() <= index)
      throw new AssertionError("no control " + text);
    return (AbstractButton)all.get(index);
  }

  AbstractButton button(String text)
  {
    return button(text, 0);
  }

  void click(String text) throws Exception
  {
    click(button(text));
  }

  static void click(final AbstractButton button) throws Exception
  {
    SwingUtilities.invokeAndWait(new Runnable() { public void run() { button.doClick(); } });
  }

  /** Clicks without waiting, for controls that open a modal file dialog. */
  void clickLater(String text, int index)
  {
    final AbstractButton button = button(text, index);
    SwingUtilities.invokeLater(new Runnable() { public void run() { button.doClick(); } });
  }

  /** Waits for the program's next file dialog and answers it with the file. */
  static void answerFileDialog(final File file) throws Exception
  {
    long end = System.currentTimeMillis() + 10000;
    JFileChooser found = null;
    while (found == null)
    {
      Window[] windows = Window.getWindows();
      for (int i = 0; i < windows.length && found == null; i++)
        if (windows[i].isShowing())
          found = (JFileChooser)find(windows[i], JFileChooser.class, null);
      if (found == null && System.currentTimeMillis() > end)
        throw new AssertionError("no file dialog");
      Thread.sleep(50);
    }
    final JFileChooser chooser = found;
    SwingUtilities.invokeLater(new Runnable() { public void run() { chooser.setSelectedFile(file); chooser.approveSelection(); } });
  }

  /** The 16 lines of the text screen at $0400, VDG codes turned back into characters. */
  String screenText()
  {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < 512; i++)
    {
      int code = computer.mem[0x400 + i] & 255;
      text.append(code >= 128 ? ' ' : (char)((code & 63) < 32 ? '@' + (code & 63) : (code & 63)));
      if (i % 32 == 31)
        text.append('\n');
    }
    return text.toString();
  }

  void waitForText(String wanted, long millis) throws Exception
  {
    long end = System.currentTimeMillis() + millis;
    while (screenText().indexOf(wanted) < 0)
    {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("screen lacks '" + wanted + "':\n" + screenText());
      Thread.sleep(20);
    }
  }

  /** Presses and releases one key, held long enough for the machine's keyboard scan to see it. */
  void key(int keyCode, char keyChar, boolean shift) throws Exception
  {
    int modifiers = shift ? KeyEvent.SHIFT_DOWN_MASK : 0;
    computer.processKeyEvent(new KeyEvent(computer, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, keyCode, keyChar));
    Thread.sleep(60);
    computer.processKeyEvent(new KeyEvent(computer, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), modifiers, keyCode, keyChar));
    Thread.sleep(60);
  }

  /**
   * Types text as a user would, '\n' being Enter. Letters go unshifted, which the machine reads as
   * capitals; symbols set the machine's SHIFT themselves.
   */
  void type(String text) throws Exception
  {
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      key(c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c), c, false);
    }
  }

  JTable table(String tab)
  {
    JTabbedPane tabs = (JTabbedPane)find(applet.programPanel, JTabbedPane.class, null);
    return (JTable)find(tabs.getComponentAt(tabs.indexOfTab(tab)), JTable.class, null);
  }

  /** Clicks the button in that cell of the table on the named Setup tab, as a user does. */
  void pressCell(String tab, final int row, final int column) throws Exception
  {
    final JTable table = table(tab);
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      table.editCellAt(row, column); // hovering makes the cell's button live
      ((AbstractButton)table.getEditorComponent()).doClick();
    } });
  }

  /** Clicks the catalog entry for that file on the named Setup tab. */
  void clickEntry(String tab, String file) throws Exception
  {
    JTable table = table(tab);
    for (int row = 0; row < table.getRowCount(); row++)
      if (file.equals(((ProgramObject)table.getValueAt(row, 0)).file))
      {
        pressCell(tab, row, 0);
        return;
      }
    throw new AssertionError("no catalog entry " + file);
  }
}
