/*
 * Checks the setup panel's own work against a running program started fresh for each test. Catalog
 * XML is parsed with CatalogReader and loaded into the cassette, bin and disk models through
 * populateModel on the event thread. Other tests cover the Advanced sliders and speed registers
 * against MemoryBus fields, and the Config check boxes with Accept Changes and Cancel. They also
 * check undocking, the class filter on snapshot files reached by reflection, and sorting by a
 * header click.
 */
import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The setup panel's own jobs: catalog tables, Advanced, Config, snapshots file, sorting. */
public class SetupPanelTest
{
  /**
   * Two cassette entries (one with type 3, an escaped ampersand and two links, one with no type or
   * links), one bin entry and one disk entry.
   */
  static final String CATALOG = "<?xml version=\"1.0\"?>\n<!-- catalog -->\n<mocha>\n"
    + " <cassette><prog><name>Zed</name><file>zed.cas</file><desc>Tape &amp; more</desc><type>3</type>"
    + "<url><link>host.example/zed</link></url><url><link>host.example/zed2</link></url></prog>\n"
    + "  <prog><name>Alpha</name><file>alpha.cas</file><desc>No type</desc></prog></cassette>\n"
    + " <bin><prog><name>Hello</name><file>hello.cbin</file><desc>Prints</desc></prog></bin>\n"
    + " <disk><prog><name>Donut</name><file>donut.cdsk</file><desc>Disk</desc></prog></disk>\n</mocha>";

  Harness program;

  @Before
  public void start() throws Exception
  {
    program = Harness.start();
  }

  @After
  public void stop() throws Exception
  {
    program.stop();
  }

  /**
   * Encodes the text as UTF-8 and parses it.
   */
  static XmlDocument read(String xml) throws Exception
  {
    return CatalogReader.read(new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }

  /**
   * Model updates run on the event thread. invokeAndWait wraps any exception thrown there in an
   * InvocationTargetException, which badCatalogsAreRefused relies on.
   */
  void fill(final XmlDocument entry) throws Exception
  {
    final MainPanel panel = program.applet.programPanel;
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      MainPanel.populateModel(panel, entry.root, "cassette", panel.cassetteModel);
      MainPanel.populateModel(panel, entry.root, "bin", panel.binModel);
      MainPanel.populateModel(panel, entry.root, "disk", panel.diskModel);
    } });
  }

  @Test
  public void catalogDocumentFillsTheThreeTables() throws Exception
  {
    XmlDocument entry = read(CATALOG);
    // toString gives back the exact source, declaration and comment included.
    assertEquals(CATALOG, entry.toString());
    fill(entry);
    MainPanel panel = program.applet.programPanel;
    ProgramTableModel tapes = panel.cassetteModel;
    assertEquals(2, tapes.getRowCount());
    assertEquals("Zed", tapes.getValueAt(0, 0).toString());
    assertEquals("zed.cas", ((ProgramObject)tapes.getValueAt(0, 0)).file);
    // Type 3 shows as "ML", and a missing type shows as an empty string.
    assertEquals("ML", tapes.getValueAt(0, 1));
    assertEquals("", tapes.getValueAt(1, 1));
    Object[] description = (Object[])tapes.getValueAt(0, 2);
    // The description keeps the entity exactly as written in the source.
    assertEquals("Tape &amp; more", description[0]);
    ArrayList links = (ArrayList)description[1];
    assertEquals("http://host.example/zed2", links.get(1));
    // An entry without url elements has a null link list.
    assertNull(((Object[])tapes.getValueAt(1, 2))[1]);
    assertEquals("hello.cbin", ((ProgramObject)panel.binModel.getValueAt(0, 0)).file);
    // Bin rows have no type column, so the description sits in column 1.
    assertEquals("Prints", ((Object[])panel.binModel.getValueAt(0, 1))[0]);
    assertEquals("Donut", panel.diskModel.getValueAt(0, 0).toString());
  }

  @Test
  public void badCatalogsAreRefused() throws Exception
  {
    try
    {
      fill(read("<mocha><cassette><prog><name>X</name><file>x.cas</file><desc>d</desc><type>two</type></prog></cassette></mocha>"));
      fail("a type that is not a number must not fill a row");
    }
    catch (InvocationTargetException expected)
    {
      // The cause's message names both the field and the bad value.
      assertTrue(expected.getCause().getMessage().indexOf("'type' has value 'two'") >= 0);
    }
    try
    {
      // An unclosed document fails to parse with an IOException.
      read("<mocha><bin><prog>");
      fail("an unclosed document has no root");
    }
    catch (java.io.IOException expected)
    {
    }
  }

  @Test
  public void advancedSlidersActAtOnceAndRestoreDefaults() throws Exception
  {
    MemoryBus computer = program.computer;
    // The sliders, in the order found, are the cycle limit, the frame delay and the IRQ cycles.
    final ArrayList sliders = Harness.findAll(program.applet.programPanel.advancedPanel, JSlider.class, null, new ArrayList());
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      ((JSlider)sliders.get(0)).setValue(30000);
      ((JSlider)sliders.get(1)).setValue(0);
      ((JSlider)sliders.get(2)).setValue(9000);
    } });
    assertEquals(30000, computer.cycleLimit);
    assertEquals(0, computer.frameDelay);
    assertEquals(9000, computer.irqCycles);
    assertFalse(program.applet.programPanel.advancedPanel.isUnchanged());
    program.click("Restore Defaults");
    // The defaults are 54500 cycles, a 50 ms frame delay and 18200 IRQ cycles.
    assertEquals(54500, computer.cycleLimit);
    assertEquals(50, computer.frameDelay);
    assertEquals(18200, computer.irqCycles);
    assertEquals(54500, ((JSlider)sliders.get(0)).getValue());

    // The speed registers, then Power: an IRQ change alone counts as unchanged and is reset.
    computer.writeMemory(0xFFD7, 0);
    // Writing $FFD7 raises the limit to 95000; writing $FFD6 puts back 54500.
    assertEquals(95000, computer.cycleLimit);
    computer.writeMemory(0xFFD6, 0);
    assertEquals(54500, computer.cycleLimit);
    SwingUtilities.invokeAndWait(new Runnable() { public void run() { ((JSlider)sliders.get(2)).setValue(9000); } });
    program.click("Power");
    assertEquals(18200, computer.irqCycles);
    // A cycle-limit change, unlike the IRQ change, survives Power.
    SwingUtilities.invokeAndWait(new Runnable() { public void run() { ((JSlider)sliders.get(0)).setValue(30000); } });
    program.click("Power");
    assertEquals(30000, computer.cycleLimit);
  }

  @Test
  public void configAcceptsOnlyChangesAndRevertsOtherwise() throws Exception
  {
    MainPanel panel = program.applet.programPanel;
    // Accept stays disabled until a box differs from the accepted setting.
    assertFalse(program.button("Accept Changes").isEnabled());
    program.click("Bounded-Mouse Joystick Emulation");
    assertTrue(program.button("Accept Changes").isEnabled());
    program.click("Accept Changes");
    assertTrue(program.computer.joystickMode);
    assertFalse(program.button("Accept Changes").isEnabled());
    program.click("Bounded-Mouse Joystick Emulation");
    // Cancel puts the box back and leaves the accepted mode in force.
    program.click("Cancel");
    assertTrue(program.computer.joystickMode);
    assertTrue(panel.joystickCheckBox.isSelected());

    // Undocked into its own window; closing that window docks back and clears the box.
    program.click("Undock Applet From Browser");
    // Accepting the undock box moves cardPanel into detachedFrame.
    program.click("Accept Changes");
    final JFrame undocked = program.applet.detachedFrame;
    assertSame(undocked.getContentPane(), program.applet.cardPanel.getParent());
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      undocked.dispatchEvent(new WindowEvent(undocked, WindowEvent.WINDOW_CLOSING));
    } });
    assertSame(program.applet.getContentPane(), program.applet.cardPanel.getParent());
    assertFalse(panel.undockCheckBox.isSelected());
    assertFalse(program.button("Accept Changes").isEnabled());
  }

  @Test
  public void snapshotFileRefusesForeignClasses() throws Exception
  {
    // openSnapshot is private and static, so it is reached by reflection and invoked with a null
    // target.
    Method open = MainPanel.class.getDeclaredMethod("openSnapshot", new Class[] { InputStream.class });
    open.setAccessible(true);
    ArrayList rows = new ArrayList();
    // A ProgramObject with a String is the kind of row a snapshot file holds.
    rows.add(new Object[] { new ProgramObject("Run", new byte[] { 1, 2 }), "4" });
    assertEquals(1, ((ArrayList)openSnapshot(open, rows).readObject()).size());
    rows.add(new Object[] { new Date() });
    try
    {
      openSnapshot(open, rows).readObject();
      fail("a Date is not a snapshot class");
    }
    catch (InvalidClassException expected)
    {
    }
  }

  /**
   * Serialises saved into bytes and opens them through the panel's method. Classes are checked
   * only when readObject runs, so the caller sees the refusal there.
   */
  static ObjectInputStream openSnapshot(Method open, Object saved) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(saved);
    out.close();
    return (ObjectInputStream)open.invoke(null, new Object[] { new ByteArrayInputStream(bytes.toByteArray()) });
  }

  @Test
  public void headerClickSortsAndAgainReverses() throws Exception
  {
    fill(read(CATALOG));
    // The first ProgramTable found is the one whose model holds Zed and Alpha.
    final ProgramTable table = (ProgramTable)Harness.findAll(program.applet.programPanel, ProgramTable.class, null, new ArrayList()).get(0);
    final ProgramTableModel tapes = (ProgramTableModel)table.getModel();
    // Clicks 2 px inside header cell 2, the description column.
    Runnable click = new Runnable() { public void run() {
      Rectangle cell = table.getTableHeader().getHeaderRect(2);
      table.getTableHeader().dispatchEvent(new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED,
        System.currentTimeMillis(), 0, cell.x + 2, cell.y + 2, 1, false));
    } };
    SwingUtilities.invokeAndWait(click);
    // Ascending by description, "No type" sorts before "Tape &amp; more", so Alpha comes first.
    assertEquals("Alpha", tapes.getValueAt(0, 0).toString());
    SwingUtilities.invokeAndWait(click);
    // A second click reverses the order, and Zed leads.
    assertEquals("Zed", tapes.getValueAt(0, 0).toString());
  }
}
