import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Sound through the stand-in audio line (stubs/audio, on the test classpath), which plays what
 * AudioOutput writes into the file named by stub.audio.file at 6800 bytes a second.
 */
public class SoundTest
{
  // A 6809 program at $3000: DAC levels 42 and 10 on $FF20, then one-bit levels 64 and 0 on $FF22,
  // each held 507 cycles; every 2104-cycle loop counts itself at $0200.
  static final int[] TONE = {
    0x1A, 0x50,                         // ORCC #$50   no interrupts: the loop's timing is all ours
    0x86, 0x3C, 0xB7, 0xFF, 0x23,       // $FF23 = $3C: bit 3 sound on, bit 2 $FF22 writes on
    0xBE, 0x02, 0x00, 0x30, 0x01, 0xBF, 0x02, 0x00, // loop: LDX $0200 LEAX 1,X STX $0200
    0x86, 0xA8, 0xB7, 0xFF, 0x20, 0x8D, 0x16,       // $FF20 = $A8, BSR wait
    0x86, 0x28, 0xB7, 0xFF, 0x20, 0x8D, 0x0F,       // $FF20 = $28, BSR wait
    0x86, 0x02, 0xB7, 0xFF, 0x22, 0x8D, 0x08,       // $FF22 = 2, BSR wait
    0x4F, 0xB7, 0xFF, 0x22, 0x8D, 0x02,             // $FF22 = 0, BSR wait
    0x20, 0xDB,                                     // BRA loop
    0xC6, 0x64, 0x5A, 0x26, 0xFD, 0x39              // wait: LDB #100, DECB, BNE, RTS
  };
  // What writeLevel puts in the line for each: the level minus 31.
  static final int[] LEVELS = { 42 - 31, 10 - 31, 64 - 31, 0 - 31 };

  File out;
  Harness program;

  @Before
  public void start() throws Exception
  {
    // The line opens its file when the program starts, so the name must be set before.
    out = File.createTempFile("sound", ".raw");
    System.setProperty("stub.audio.file", out.getPath());
    program = Harness.start();
    program.waitForText("OK", 10000);
  }

  @After
  public void stop() throws Exception
  {
    program.stop();
    System.clearProperty("stub.audio.file");
    out.delete();
  }

  /** Loads TONE through the program's BIN loader; the machine restarts into it. */
  void loadTone() throws Exception
  {
    File bin = File.createTempFile("tone", ".bin");
    FileOutputStream os = new FileOutputStream(bin);
    os.write(new byte[] { 0, 0, (byte)TONE.length, 0x30, 0x00 });
    for (int i = 0; i < TONE.length; i++)
      os.write(TONE[i]);
    os.write(new byte[] { (byte)0xFF, 0, 0, 0x30, 0x00 });
    os.close();
    program.computer.loadProgram(bin.getPath(), false);
    bin.delete();
  }

  int loops()
  {
    return ((program.computer.mem[0x200] & 255) << 8) | (program.computer.mem[0x201] & 255);
  }

  @Test
  public void soundBoxAndF6SendTheLevelsToTheLine() throws Exception
  {
    assertTrue(program.button("Sound").isEnabled());
    program.click("Sound");
    loadTone();
    Thread.sleep(600);
    byte[] played = Files.readAllBytes(out.toPath());
    for (int i = 0; i < LEVELS.length; i++)
    {
      int count = 0;
      for (int j = 0; j < played.length; j++)
        if (played[j] == LEVELS[i])
          count++;
      assertTrue("level " + LEVELS[i] + " played " + count + " times of " + played.length, count > 50);
    }

    // Off: the last level stops within 1000 loop passes and the line plays out its buffer.
    program.click("Sound");
    Thread.sleep(300);
    long silent = out.length();
    Thread.sleep(300);
    assertEquals(silent, out.length());

    program.key(KeyEvent.VK_F6, KeyEvent.CHAR_UNDEFINED, false);
    assertTrue(program.button("Sound").isSelected());
    Thread.sleep(300);
    assertTrue(out.length() > silent + 500);
  }

  @Test
  public void highQualityAudioPacesTheMachineByTheLine() throws Exception
  {
    program.click("Sound");
    loadTone();
    program.click("Setup");
    program.click("High Quality Audio");
    program.click("Accept Changes");
    program.click("Cancel");
    assertTrue(program.computer.turbo);
    Thread.sleep(500);

    long bytes = out.length();
    int loops = loops();
    long t = System.nanoTime();
    Thread.sleep(1000);
    double seconds = (System.nanoTime() - t) / 1e9;
    double rate = (out.length() - bytes) / seconds;
    // Unpaced, the machine would run many times faster; normal speed is 54500 cycles per 50 ms.
    double speed = ((loops() - loops) & 0xFFFF) * 2104 / seconds / 1090000;
    assertEquals("line bytes per second", 6800, rate, 700);
    assertEquals("machine speed against normal", 1.0, speed, 0.2);
  }
}
