import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The machine's jobs as a user reaches them, with the stand-in ROMs (stubs/roms) on the classpath:
 * boot at each ROM level, typing, Pause/Reset/Power, a local BIN, cassette save and load, disk.
 */
public class MachineTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private Harness h;
  private String defaultDisk; // static; mounting a disk changes it for later tests

  /** Writes "BIN RAN" on screen line 8 and returns: LDD/STD pairs of video codes, then RTS. */
  private static final byte[] PROGRAM = bytes(
    0xCC, 0x42, 0x49, 0xFD, 0x05, 0x00, 0xCC, 0x4E, 0x60, 0xFD, 0x05, 0x02,
    0xCC, 0x52, 0x41, 0xFD, 0x05, 0x04, 0x86, 0x4E, 0xB7, 0x05, 0x06, 0x39);

  @Before
  public void boot() throws Exception
  {
    defaultDisk = CoCoApplet.defaultDiskImage;
    h = Harness.start();
    h.waitForText("OK", 10000);
  }

  @After
  public void stop() throws Exception
  {
    h.stop();
    CoCoApplet.defaultDiskImage = defaultDisk;
  }

  @Test
  public void bootShowsTheBannerOfTheRomLevelChosenUnderConfig() throws Exception
  {
    assertTrue(h.screenText().startsWith("COLOR BASIC STAND-IN"));
    h.waitForText("EXTENDED BASIC STAND-IN", 1000);
    h.click("Setup");
    SwingUtilities.invokeAndWait(new Runnable() { public void run() { h.applet.programPanel.romComboBox.setSelectedIndex(0); } });
    h.click("Accept Changes");
    waitGone("EXTENDED");
    h.waitForText("COLOR BASIC STAND-IN", 5000);
    h.waitForText("OK", 5000);
  }

  @Test
  public void typedTextEchoesAndLeftDeletes() throws Exception
  {
    h.type("AB");
    h.key(KeyEvent.VK_BACK_SPACE, '\b', false);
    h.type("C,1+2=(3)?\n");
    h.waitForText("\nAC,1+2=(3)?", 3000);
    h.waitForText("?UNKNOWN COMMAND", 3000);
    h.key(KeyEvent.VK_DELETE, (char)127, false); // CLEAR
    waitGone("STAND-IN");
  }

  @Test
  public void pauseStopsTheMachineResetKeepsMemoryPowerClearsIt() throws Exception
  {
    h.click("Pause");
    h.key(KeyEvent.VK_F8, KeyEvent.CHAR_UNDEFINED, false); // a snapshot leaves it paused
    h.type("P");
    Thread.sleep(300);
    assertFalse(h.screenText().contains("\nP"));
    h.click("Pause");
    h.type("RESET");
    h.waitForText("\nRESET", 3000);
    h.computer.mem[0x3000] = 0x5A;
    h.click("Reset");
    waitGone("RESET");
    h.waitForText("OK", 5000);
    assertEquals(0x5A, h.computer.mem[0x3000]);
    h.type("POWER");
    h.waitForText("\nPOWER", 3000);
    h.click("Power");
    waitGone("POWER");
    h.waitForText("OK", 5000);
    assertEquals(0, h.computer.mem[0x3000]);
  }

  @Test
  public void localBinFileRuns() throws Exception
  {
    File bin = tmp.newFile("ran.bin");
    FileOutputStream out = new FileOutputStream(bin);
    out.write(bytes(0x00, 0x00, PROGRAM.length, 0x30, 0x00));
    out.write(PROGRAM);
    out.write(bytes(0xFF, 0x00, 0x00, 0x30, 0x00));
    out.close();
    File raw = tmp.newFile("raw.bin");
    Files.write(raw.toPath(), PROGRAM); // no BIN header: refused, and the machine runs on
    h.click("Setup");
    h.clickLater("Load", 0); // the BIN tab's
    Harness.answerFileDialog(raw);
    h.type("Z");
    h.waitForText("\nZ", 3000);

    // A graphics mode left on (mode 15, SAM V = 6) gives way to text, where typing is repainted.
    int[] sam = { 0xFFC7, 0xFFC9, 0xFFCB, 0xFFCC, 0xFFCE, 0xFFD0, 0xFFD2, 0xFFC0, 0xFFC3, 0xFFC5 };
    for (int i = 0; i < sam.length; i++)
      h.computer.writeMemory(sam[i], 0);
    h.computer.writeMemory(0xFF22, 0xF8);
    Thread.sleep(300);
    h.click("Setup");
    h.clickLater("Load", 0);
    Harness.answerFileDialog(bin);
    h.waitForText("BIN RAN", 5000);
    h.waitForText("OK", 3000);
    final Vector dirty = new Vector();
    RepaintManager.setCurrentManager(new RepaintManager() {
      public void addDirtyRegion(JComponent c, int x, int y, int w, int height) {
        if (c == h.computer)
          dirty.add(new Rectangle(x, y, w, height));
        super.addDirtyRegion(c, x, y, w, height);
      }
    });
    h.type("Q");
    h.waitForText("\nQ", 3000);
    RepaintManager.setCurrentManager(null); // the default one again
    int row = h.screenText().indexOf("\nQ") / 33 + 1;
    boolean seen = false;
    for (int i = 0; i < dirty.size(); i++)
      seen |= ((Rectangle)dirty.get(i)).contains(64 + 8, 48 + row * 24 + 12);
    assertTrue(seen);
  }

  @Test
  public void csavemWritesATapeThatCloadmLoadsAndRuns() throws Exception
  {
    System.arraycopy(PROGRAM, 0, h.computer.mem, 0x3000, PROGRAM.length);
    File cas = new File(tmp.getRoot(), "ran.cas");
    h.type("CSAVEM RAN,3000,3017,3000\n");
    Harness.answerFileDialog(cas);
    h.waitForText(row("CSAVEM RAN,3000,3017,3000") + "OK", 10000);
    byte[] tape = Files.readAllBytes(cas.toPath());
    // The tape writer's gap, the leader, then the name block: sync, type 0, 15 bytes.
    assertEquals(0, tape[148]);
    assertEquals(0x55, tape[149]);
    assertArrayEquals(bytes(0x3C, 0, 15, 'R', 'A', 'N', ' '), java.util.Arrays.copyOfRange(tape, 149 + 128, 149 + 135));

    h.click("Power"); // clears RAM, so the program can only come back from the tape
    h.waitForText("OK", 5000);
    h.click("Setup");
    h.click("Mount Local");
    h.type("CLOADM\n");
    Harness.answerFileDialog(cas);
    h.waitForText("BIN RAN", 10000);
    h.waitForText("\nRAN", 1000);
  }

  @Test
  public void cloadmWithNoTapeChosenEndsInAnError() throws Exception
  {
    h.click("Setup");
    h.click("Mount Local");
    h.type("CLOADM\n");
    Harness.answerFileDialog(null); // no file, as Cancel gives
    h.waitForText("?NO SYNC", 10000);
  }

  @Test
  public void aWrongTapeNameAfterALongerTapeReadsAsNoTape() throws Exception
  {
    File tape = tmp.newFile("long.cas");
    Files.write(tape.toPath(), new byte[1100]); // no sync: two CLOADMs read it to its end
    File none = new File(tmp.getRoot(), "none.cas");
    File[] answers = { tape, null, none, none }; // an empty tape is asked for again
    h.click("Setup");
    h.click("Mount Local");
    for (int i = 0; i < answers.length; i++)
    {
      h.type("CLOADM\n");
      if (answers[i] != null)
        Harness.answerFileDialog(answers[i]);
      h.waitForText(row("?NO SYNC") + "OK", 10000);
      h.key(KeyEvent.VK_DELETE, (char)127, false); // CLEAR
      waitGone("SYNC");
    }
  }

  @Test
  public void typingGoesOnWhileEnterIsLeftDownAndAClickTypesNothing() throws Exception
  {
    h.computer.dispatchEvent(new MouseEvent(h.computer, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 10, 10, 1, false, MouseEvent.BUTTON1));
    Thread.sleep(150);
    h.computer.dispatchEvent(new MouseEvent(h.computer, MouseEvent.MOUSE_RELEASED, 0, 0, 10, 10, 1, false, MouseEvent.BUTTON1));
    // A file dialog closed with the mouse takes Enter's release, so the machine still has it down.
    h.computer.processKeyEvent(new KeyEvent(h.computer, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
    h.type("AB");
    h.waitForText(row("OK") + row("") + "AB ", 3000);
  }

  @Test
  public void diskBasicListsTheDirectoryAndRoundTripsASector() throws Exception
  {
    byte[] disk = new byte[40 * 18 * 256]; // a 40-track image: the first 35 tracks are mounted
    int dir = (17 * 18 + 2) * 256; // track 17, sector 3
    entry(disk, dir, "HELLO   BAS", 0);
    entry(disk, dir + 32, "GONE    BIN", 2);
    disk[dir + 32] = 0; // deleted
    entry(disk, dir + 64, "GAME    BIN", 2);
    disk[dir + 96] = (byte)0xFF;
    File image = tmp.newFile("in.dsk");
    Files.write(image.toPath(), disk);
    File none = new File(tmp.getRoot(), "none.dsk");
    h.click("Setup");
    h.clickLater("Load", 1); // the Disk tab's
    Harness.answerFileDialog(none);
    h.click("Setup");
    assertEquals(1, h.computer.basicType); // a name that does not exist changes nothing
    h.clickLater("Load", 1);
    Harness.answerFileDialog(image);
    h.waitForText("DISK BASIC STAND-IN", 10000);
    h.waitForText("OK", 5000);
    h.click("Setup");
    h.clickLater("Load", 1);
    Harness.answerFileDialog(none); // the mounted disk stays

    h.type("DIR\n");
    h.waitForText(row("HELLO    BAS 0") + row("GAME     BIN 2") + "OK", 5000);
    assertFalse(h.screenText().contains("ONE"));

    h.type("DSKO 1,1\n");
    h.waitForText(row("DSKO 1,1") + "OK", 5000);
    h.key(KeyEvent.VK_DELETE, (char)127, false); // CLEAR
    waitGone("STAND-IN");
    h.type("DSKI 1,1\n");
    h.waitForText("COLOR BASIC STAND-IN", 5000);

    File saved = new File(tmp.getRoot(), "out.dsk");
    h.click("Setup");
    h.clickLater("Save", 0); // the Disk tab's
    Harness.answerFileDialog(saved);
    long end = System.currentTimeMillis() + 5000;
    while (saved.length() < 35 * 18 * 256 && System.currentTimeMillis() < end)
      Thread.sleep(50);
    byte[] sector = java.util.Arrays.copyOfRange(Files.readAllBytes(saved.toPath()), 18 * 256, 18 * 256 + 20);
    assertEquals("COLOR BASIC STAND-IN", text(sector));
  }

  private void waitGone(String text) throws Exception
  {
    long end = System.currentTimeMillis() + 5000;
    while (h.screenText().contains(text))
    {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("screen still has '" + text + "':\n" + h.screenText());
      Thread.sleep(20);
    }
  }

  /** One screen line as Harness.screenText gives it. */
  private static String row(String text)
  {
    return (text + "                                ").substring(0, 32) + "\n";
  }

  private static void entry(byte[] disk, int at, String nameAndExtension, int type)
  {
    for (int i = 0; i < 11; i++)
      disk[at + i] = (byte)nameAndExtension.charAt(i);
    disk[at + 11] = (byte)type;
  }

  /** Video codes back to text, as Harness.screenText reads them. */
  private static String text(byte[] codes)
  {
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < codes.length; i++)
      s.append((char)((codes[i] & 63) < 32 ? '@' + (codes[i] & 63) : (codes[i] & 63)));
    return s.toString();
  }

  private static byte[] bytes(int... values)
  {
    byte[] b = new byte[values.length];
    for (int i = 0; i < values.length; i++)
      b[i] = (byte)values[i];
    return b;
  }
}
