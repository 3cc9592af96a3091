import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The register rules that the ROMs' cassette and disk code rests on, as MemoryBus answers the CPU.
 */
public class TapeAndDiskRulesTest
{
  private final MemoryBus bus = new MemoryBus(null, null);

  @Test
  public void cassetteBitsArePlayedAsRunsOfLowSamples()
  {
    bus.writeMemory(0xFF21, 0x08); // motor on
    bus.tapeData = new byte[] { 0x01 };
    bus.tapeLength = 1;
    // Bits go out least significant first: a 1 bit has 6 low samples, a 0 bit 12.
    int[] zero = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 };
    assertArrayEquals(new int[] { 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1 }, samples(12));
    assertArrayEquals(zero, samples(24));
    samples(6 * 24);
    assertArrayEquals(zero, samples(24)); // past the end of the tape
  }

  @Test
  public void sectorReadGivesUnsignedBytesAndTheNmiOnThe257thRead()
  {
    int at = (2 * 18 + 4) * 256; // track 2, sector 5
    for (int i = 0; i < 256; i++)
      bus.diskController.disk[at + i] = (byte)(i ^ 0x80);
    bus.writeMemory(0xFF40, 0x28); // motor on, NMI enabled
    bus.writeMemory(0xFF48, 0x03); // restore: completes at once
    assertTrue(bus.nmi);
    bus.nmi = false;
    bus.writeMemory(0xFF4B, 2);
    bus.writeMemory(0xFF48, 0x17); // seek to the track in the data register
    bus.writeMemory(0xFF4A, 5);
    bus.writeMemory(0xFF48, 0x80);
    for (int i = 0; i < 256; i++)
      assertEquals(i ^ 0x80, bus.readMemory(0xFF4B));
    assertFalse(bus.nmi);
    bus.readMemory(0xFF4B);
    assertTrue(bus.nmi);
  }

  @Test
  public void sectorWriteStores256BytesAndNoNmiWhenDisabled()
  {
    bus.writeMemory(0xFF40, 0x08); // motor on, NMI disabled
    bus.writeMemory(0xFF4B, 1);
    bus.writeMemory(0xFF48, 0x17);
    bus.writeMemory(0xFF4A, 18); // last sector of track 1
    bus.writeMemory(0xFF48, 0xA0);
    for (int i = 0; i < 257; i++)
      bus.writeMemory(0xFF4B, 0x80 + i);
    int at = (18 + 17) * 256;
    for (int i = 0; i < 256; i++)
      assertEquals((byte)(0x80 + i), bus.diskController.disk[at + i]);
    assertEquals(0, bus.diskController.disk[at + 256]); // the 257th byte ends the command
    assertFalse(bus.nmi);
  }

  @Test
  public void theDiskNmiEndsACwaiWaitWithItsOneFrame()
  {
    // LDS #$2000, CWAI #$FF, STS $0300; the NMI vector's $0109 holds RTI.
    int[] code = { 0x10, 0xCE, 0x20, 0x00, 0x3C, 0xFF, 0x10, 0xFF, 0x03, 0x00 };
    for (int i = 0; i < code.length; i++)
      bus.writeMemory(0x1000 + i, code[i]);
    bus.writeMemory(0x0109, 0x3B);
    M6809E cpu = new M6809E(bus);
    cpu.regPC = 0x1000;
    cpu.execute(false, false);
    cpu.execute(false, false);
    cpu.execute(false, true);
    cpu.execute(false, false);
    assertEquals(0x100A, cpu.regPC);
    assertEquals(0x20, bus.readMemory(0x0300));
    assertEquals(0x00, bus.readMemory(0x0301));
  }

  private int[] samples(int n)
  {
    int[] s = new int[n];
    for (int i = 0; i < n; i++)
      s[i] = bus.readMemory(0xFF20);
    return s;
  }
}
