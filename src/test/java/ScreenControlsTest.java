/*
 * Drives a running copy of the program through the controls beside the keyboard and checks what
 * each one changes. A fresh Harness is started before each test and stopped after it. Between
 * those points, each test acts through key presses, clicks, mouse events or direct MemoryBus
 * writes. It then reads back memory, table rows, combo selections or the pixels the screen
 * component paints. The only state the tests share is the program field, and it is replaced for
 * every test.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The machine's controls beside the keyboard: snapshots, video box, joystick, F12, themes, help. */
public class ScreenControlsTest
{
  /**
   * Set by start and stopped by stop, so each test works on a machine of its own.
   */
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
   * Read fresh on each call, so a row count always reflects the panel's current model.
   */
  ProgramTableModel snapshots()
  {
    return program.applet.programPanel.snapshotModel;
  }

  @Test
  public void snapshotsAreTakenRestoredDeletedSavedAndLoaded() throws Exception
  {
    MemoryBus computer = program.computer;
    program.waitForText("OK", 10000);
    computer.loadState(null); // nothing to restore: the machine runs on
    program.type("Z");
    // The echoed Z shows the machine is still taking input after the empty loadState.
    program.waitForText("\nZ", 3000);
    // Marker byte: it is zeroed before each restore, so reading 0x42 back proves a restore ran.
    computer.writeMemory(0x3000, 0x42);
    program.key(KeyEvent.VK_F8, KeyEvent.CHAR_UNDEFINED, false);
    program.click("Take Snapshot");
    // F8 and the Take Snapshot button each add a row, giving two.
    assertEquals(2, snapshots().getRowCount());
    computer.writeMemory(0x3000, 0);
    // Pressing the first cell of row 0 restores that snapshot.
    program.pressCell("Snapshots", 0, 0);
    assertEquals(0x42, computer.readMemory(0x3000));
    computer.writeMemory(0x3000, 0);
    // F9 restores as well, without touching the table.
    program.key(KeyEvent.VK_F9, KeyEvent.CHAR_UNDEFINED, false);
    assertEquals(0x42, computer.readMemory(0x3000));

    File file = File.createTempFile("mocha", ".snp");
    file.deleteOnExit();
    // The click opens a file dialog that would block this thread, so it runs later and the dialog
    // is answered from here.
    program.clickLater("Save", 1);
    Harness.answerFileDialog(file);
    // Saving finishes in the background, so this polls for up to 5 s until the file has bytes.
    long end = System.currentTimeMillis() + 5000;
    while (file.length() == 0 && System.currentTimeMillis() < end)
      Thread.sleep(50);
    // Pressing row 1, column 1 deletes that row, leaving one.
    program.pressCell("Snapshots", 1, 1);
    assertEquals(1, snapshots().getRowCount());
    program.clickLater("Load", 2);
    Harness.answerFileDialog(file);
    end = System.currentTimeMillis() + 5000;
    // Loading is also asynchronous; the expected count is the two rows held at save time.
    while (snapshots().getRowCount() != 2 && System.currentTimeMillis() < end)
      Thread.sleep(50);
    assertEquals(2, snapshots().getRowCount());
  }

  /**
   * The timeout fails the test if shrinking never settles.
   */
  @Test(timeout = 20000)
  public void aNarrowScreenShrinksTheControlsAsFarAsTheyGo() throws Exception
  {
    // The component found is its own layout manager, so it is passed as the container to lay out.
    final ShrinkFontLayout screen = (ShrinkFontLayout)Harness.find(program.applet, ShrinkFontLayout.class, null);
    AbstractButton setup = program.button("Setup");
    int size = setup.getFont().getSize();
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      screen.setSize(320, 523); // narrower than the machine's 640-wide screen
      screen.layoutContainer(screen);
    } });
    assertTrue(setup.getFont().getSize() < size);
    // Fonts shrink no further than size 1.
    assertTrue(setup.getFont().getSize() >= 1);
  }

  /** The screen as the component paints it. */
  BufferedImage screen() throws Exception
  {
    final BufferedImage image = new BufferedImage(640, 484, BufferedImage.TYPE_INT_RGB);
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {
      Graphics g = image.getGraphics();
      g.setClip(0, 0, 640, 484);
      program.computer.paint(g);
      g.dispose();
    } });
    return image;
  }

  @Test
  public void graphicsModesShowTheArtifactColoursTheVideoBoxChooses() throws Exception
  {
    program.waitForText("OK", 10000);
    MemoryBus computer = program.computer;
    // Right after boot, the text screen's green shows at this point.
    assertEquals(Color.green.getRGB(), screen().getRGB(64 + 20, 48 + 200));
    // Mode 15 with CSS 1 at page $0E00 (SAM V = 6): white rows of $FF, then rows of $AA.
    int[] sam = { 0xFFC7, 0xFFC9, 0xFFCB, 0xFFCC, 0xFFCE, 0xFFD0, 0xFFD2, 0xFFC0, 0xFFC3, 0xFFC5 };
    // $FFC7, $FFC9 and $FFCB set F0–F2, giving page 7 × 512 = $0E00; $FFC3 and $FFC5 set V1 and
    // V2, giving V = 6. The value written is always 0, so the address alone selects each bit.
    for (int i = 0; i < sam.length; i++)
      computer.writeMemory(sam[i], 0);
    computer.writeMemory(0xFF22, 0xF8);
    // Gives the machine time to redraw in the new mode.
    Thread.sleep(300);
    for (int a = 0x0E00; a < 0x2600; a++)
      computer.writeMemory(a, (a & 32) == 0 ? 0xFF : 0xAA);
    Thread.sleep(300);
    assertEquals(Color.white.getRGB(), screen().getRGB(64 + 100, 48));
    // The alternating bits of $AA show as orange under the default video setting.
    assertEquals(new Color(255, 127, 0).getRGB(), screen().getRGB(64 + 100, 50));

    // The first combo box in cardPanel is the video box.
    JComboBox video = (JComboBox)Harness.findAll(program.applet.cardPanel, JComboBox.class, null, new ArrayList()).get(0);
    program.key(KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED, false);
    program.key(KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED, false);
    // Two F5 presses step the box to Comp B/R, which swaps the artifact colour to blue.
    assertEquals("Comp B/R", video.getSelectedItem());
    assertEquals(new Color(0, 127, 255).getRGB(), screen().getRGB(64 + 100, 50));
    program.key(KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED, false);
    // A third press turns artifacts off.
    assertEquals("Off", video.getSelectedItem());
    BufferedImage plain = screen();
    assertEquals(Color.white.getRGB(), plain.getRGB(64 + 100, 50));
    // With artifacts off, the $AA row shows plain pixels: x 100 is white and x 102 is black, two
    // screen pixels apart.
    assertEquals(Color.black.getRGB(), plain.getRGB(64 + 102, 50));

    // Indexed by colorSet, which is 0 or 1.
    boolean[] seen = new boolean[2];
    video.setSelectedItem("Basic R/B");
    for (int i = 0; i < 12; i++)
    {
      program.click("Reset");
      int phase = computer.colorSet;
      seen[phase] = true;
      // After each Reset, the box follows the phase the machine came up in.
      assertEquals(phase == 1 ? "Basic B/R" : "Basic R/B", video.getSelectedItem());
    }
    // Twelve resets must produce both phases.
    assertTrue(seen[0] && seen[1]);
  }

  /**
   * Sends the event straight to the machine component, then sleeps 150 ms so it can react before
   * the registers are read.
   */
  void mouse(int id, int x, int y, int modifiers) throws Exception
  {
    program.computer.dispatchEvent(new MouseEvent(program.computer, id, System.currentTimeMillis(), modifiers, x, y, 1, false));
    Thread.sleep(150);
  }

  /** The comparator's answer for one axis at one DAC level, read as the machine reads it. */
  int compare(int selectA, int selectB, int level)
  {
    MemoryBus computer = program.computer;
    computer.writeMemory(0xFF01, 0x34 | selectA);
    computer.writeMemory(0xFF03, 0x34 | selectB);
    computer.writeMemory(0xFF20, level << 2);
    return computer.readMemory(0xFF00) >> 7;
  }

  @Test
  public void mouseAndBoundedAreaDriveTheJoystick() throws Exception
  {
    // Pauses the machine so only these register writes move the comparator.
    program.applet.togglePause(true);
    mouse(MouseEvent.MOUSE_MOVED, 200, 250, 0);
    assertEquals(1, compare(0, 0, 3));
    assertEquals(0, compare(0, 0, 5));
    assertEquals(1, compare(8, 0, 60));
    assertEquals(68, program.computer.readMemory(0xFF91));
    assertEquals(125, program.computer.readMemory(0xFF90));

    // While the user pauses, the picked area leaves the machine paused.
    program.computer.joystickMode = true;
    // A right-button drag from 100,100 to 420,420 picks the bounded area.
    mouse(MouseEvent.MOUSE_PRESSED, 100, 100, InputEvent.BUTTON3_MASK);
    mouse(MouseEvent.MOUSE_DRAGGED, 420, 420, InputEvent.BUTTON3_MASK);
    mouse(MouseEvent.MOUSE_RELEASED, 420, 420, InputEvent.BUTTON3_MASK);
    assertTrue(program.computer.haltRequested);
    // A point inside the picked area gives new axis values: level 1 compares 1 and level 2
    // compares 0.
    mouse(MouseEvent.MOUSE_MOVED, 110, 400, 0);
    assertEquals(1, compare(0, 0, 1));
    assertEquals(0, compare(0, 0, 2));
    assertEquals(1, compare(8, 0, 59));
    assertEquals(0, compare(8, 0, 60));

    program.key(KeyEvent.VK_F7, KeyEvent.CHAR_UNDEFINED, false);
    program.key(KeyEvent.VK_F7, KeyEvent.CHAR_UNDEFINED, false);
    program.key(KeyEvent.VK_F7, KeyEvent.CHAR_UNDEFINED, false);
    program.key(KeyEvent.VK_F7, KeyEvent.CHAR_UNDEFINED, false);
    // Four F7 presses must end with two joysticks on.
    assertTrue(program.computer.twoJoysticks);
    // Calls processKeyEvent directly, so the stick has moved before compare reads it.
    program.computer.processKeyEvent(new KeyEvent(program.computer, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_H, 'h'));
    assertEquals(1, compare(0, 8, 40));
    program.computer.processKeyEvent(new KeyEvent(program.computer, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_NUMPAD8, '8'));
    assertEquals(0, compare(8, 0, 0));
  }

  @Test
  public void f12LeavesTheScreenDockedWhereTheDeviceLacksTheSize() throws Exception
  {
    // When the device lacks the size, F12 keeps cardPanel in the applet and clears f12Held.
    program.key(KeyEvent.VK_F12, KeyEvent.CHAR_UNDEFINED, false);
    assertSame(program.applet.getContentPane(), program.applet.cardPanel.getParent());
    assertFalse(program.computer.f12Held);
  }

  @Test
  public void lookAndFeelSwitchesTheWholeInterface() throws Exception
  {
    // The second combo box in programPanel picks the look and feel; it is changed on the event
    // thread.
    final JComboBox themes = (JComboBox)Harness.findAll(program.applet.programPanel, JComboBox.class, null, new ArrayList()).get(1);
    SwingUtilities.invokeAndWait(new Runnable() { public void run() { themes.setSelectedItem("Nimbus"); } });
    assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
    // Nimbus is built on Synth, so a Synth UI class on the Reset button shows every component was
    // updated.
    assertTrue(program.button("Reset").getUI().getClass().getName().indexOf("Synth") >= 0);
  }

  @Test
  public void helpAndAboutTabsShowTheirPages() throws Exception
  {
    JEditorPane help = (JEditorPane)Harness.find(program.applet.programPanel, JEditorPane.class, null);
    // The help page loads in the background, so this polls for up to 5 s until its text appears.
    long end = System.currentTimeMillis() + 5000;
    while (help.getDocument().getLength() == 0 && System.currentTimeMillis() < end)
      Thread.sleep(50);
    assertTrue(help.getDocument().getText(0, help.getDocument().getLength()).indexOf("F12") >= 0);
    ArrayList labels = Harness.findAll(program.applet.programPanel, JLabel.class, null, new ArrayList());
    boolean image = false;
    for (int i = 0; i < labels.size(); i++)
    {
      final JLabel label = (JLabel)labels.get(i);
      // Set if any label carries an icon with a real width.
      image |= label.getIcon() != null && label.getIcon().getIconWidth() > 0;
      if (label.getText().startsWith("Mocha"))
      {
        // Lays out the title's parent again, so the label's bounds are current before they are
        // checked.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { label.getParent().doLayout(); } });
        assertTrue("the title line is cut off", label.getY() >= 0 && label.getHeight() > 0);
      }
    }
    assertTrue(image);
  }
}
