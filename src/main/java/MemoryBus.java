/*
 * Emulates an 8-bit machine's 64K address space, its memory-mapped I/O and its display as one
 * Swing component. The M6809E core calls readMemory and writeMemory. Writes inside the visible
 * page repaint one cell, while writes at $FF00 and above drive the keyboard and joystick
 * comparator, tape, sound, disk controller, RAM paging and video-mode registers. runLoop executes
 * the CPU under cpuLock, raises the field IRQ, applies queued video changes after a settling delay
 * and sleeps to hold frame pace. paint draws from mem or highRam into screenBuffer under
 * paintLock, and saveState/loadState serialize everything after a halt handshake with runLoop.
 */
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.FilteredImageSource;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Custom component that provides access to memory and renders screen modes.
 */

public final class MemoryBus extends JComponent implements MouseListener, MouseMotionListener, Runnable {
    
    // Memory model and rendering
    protected byte[] mem;                    // Main memory array
    /**
     * Indexed by the full 16-bit address, not by an offset. Only 0x8000–0xFEFF is ever touched,
     * and only while mode64K is set; readMemory, writeMemory and paint all switch to this array
     * for that range.
     */
    protected byte[] highRam = new byte[65536]; // Upper 32K RAM for 64K mode
    /**
     * Set by loadProgram to four 16384-byte banks when a program image is too large for
     * 0xC000–0xFEFF, and null otherwise. While it is non-null, a write of value b anywhere in
     * $FF40–$FF4B copies romBanks[b] into mem at 0xC000, and the disk controller sees nothing.
     */
    protected byte[][] romBanks;            // ROM banks for CCC files
    /**
     * Taken only once, together with cpu.saveState(). loadProgram copies these bytes back and
     * calls cpu.restoreState(), so every program load returns to the machine as it stood at that
     * first $FF02 write. A load therefore needs that write to have happened first.
     */
    private byte[] ramCopy;                 // Copy of the lower 32K taken at first $FF02 write
    
    // Video mode state
    private int colShift = 5;               // Column shift for memory address calculation
    /**
     * Base-2 log of cellWidth. paint and the lookup tables turn a column number into a pixel x by
     * shifting left by this amount.
     */
    private int widthShift = 4;             // Character width shift (bits)
    private int cellWidth = 16;             // Character cell width in pixels
    /**
     * Vertical pixels per memory row on the 384-pixel display. Text uses 24 (16 rows), and the
     * graphics layouts use 2, 4 or 6.
     */
    private int cellHeight = 24;            // Character cell height in pixels
    private int colCount = 32;              // Number of columns in current mode
    /**
     * Always offset << 9 when set by runLoop, so the display page moves in 512-byte steps.
     */
    private int gfxStart;                   // Graphics memory start address
    /**
     * Exclusive end of the visible page. writeMemory treats any address in [gfxStart, gfxEnd) as a
     * screen write that needs a repaint.
     */
    private int gfxEnd;                     // Graphics memory end address
    private int offset = 0;                 // Memory offset for current display mode
    /**
     * Receives pendingOffset when runLoop applies a queued change; offset is then compared with it
     * to decide whether anything moved.
     */
    private int newOffset = 0;              
    /**
     * Incremented on every write to $FF21 that turns the motor bit off. The tape writer compares
     * it with lastOffCount to find the first byte of each new recording block.
     */
    private int offCount;                   // Count of cassette motor-off events
    /**
     * Reset to -1 when a new output file opens, so the first byte written always gets the 149-byte
     * gap of zeros in front of it.
     */
    private int lastOffCount = -1;          // Motor-off count of the last written tape block
    /**
     * Layout number 0–9 picked in runLoop from displayMode and dmc. Its only use is as the key
     * that decides whether xLookup and yLookup must be rebuilt.
     */
    private int mochaMode;                  // Internal graphics mode identifier
    /**
     * Bytes in the visible page, from 512 for text up to 6144. It also bounds how many entries of
     * xLookup and yLookup are filled.
     */
    private int pageSize = 512;             // Current graphics page size
    /**
     * Copied from dmcPending when a queued change is applied, then compared with dmc to set the
     * layout-change flag.
     */
    private int newDMC;                     // Display Mode Control
    /**
     * Set by any write to $FF22 video bits, $FFC0–$FFC5 or $FFC6–$FFD3. runLoop applies the queued
     * values only after more than 60 further loop passes, so a burst of separate register writes
     * lands as one change.
     */
    private boolean newOffsetPending;
    /**
     * Built one bit at a time by writes to $FFC6–$FFD3: an even address clears a bit and the next
     * odd address sets it, covering bits 0 to 6.
     */
    private int pendingOffset;
    /**
     * Bits 0–2 are built by writes to $FFC0–$FFC5: an even address clears a bit and an odd one
     * sets it.
     */
    private int dmcPending;
    /**
     * In modes below 8, 0 selects text/semigraphics-4 and 2, 4 or 6 select the taller semigraphics
     * layouts. In modes 8 and up, 1–6 select the graphics page geometry.
     */
    private int dmc = 0;                    // Graphics variant control (SG modes)
    /**
     * Fill colour for the whole display area at the start of every non-mode-15/2 paint. Cells
     * whose value draws nothing show this colour.
     */
    private Color cssBackgroundColor;
    private Color cssForegroundColor;
    /**
     * Colour painted outside the 512x384 display area. runLoop sets it from css and the mode, and
     * a change forces a full repaint.
     */
    private Color borderColor = Color.black;
    /**
     * Border colour at the last full repaint; lets runLoop repaint the whole component only when
     * the border actually changes.
     */
    private Color lastBorderColor;
    /**
     * Used as an index into cellBackgrounds, charImages, pixelPalette and the colour-set tables,
     * so it must stay 0 or 1.
     */
    private int css = 0;                    // Color scheme selection (0=green, 1=orange)
    /**
     * Bit 3 of the last $FF22 write that changed bits 3–7; it takes effect only when runLoop
     * applies the queued change.
     */
    private int newCSS;                     // Pending CSS change
    /**
     * Below 8 means text or semigraphics. Otherwise it equals the upper nibble of $FF22 (8–15):
     * odd values draw 1 bit per pixel, even values above 8 draw 2 bits per pixel, 8 draws wide
     * 2-bit pixels, and 15 has its own colorMode-driven paths.
     */
    private int displayMode;                // Current display mode (0-15)
    /**
     * Derived from each $FF22 write that changes bits 3–7: 0 when bit 7 is clear, otherwise the
     * write's upper nibble. For example, 0xF8 gives 15.
     */
    private int newDisplayMode;             // Pending display mode change
    
    // Character cell parameters for semigraphics modes
    private int sgLines, sgMul, sgIndex, sgHalf;
    
    // Video state tracking for repaint optimization
    private int hackCSS = -1;               // Last rendered CSS (for change detection)
    private int hackDM;                     // Last rendered display mode (for change detection)
    /**
     * Starts at -1 so the first applied change always fills the lookup tables, even when mochaMode
     * is 0.
     */
    private int lastLookup = -1;            // Last mode used for address lookup tables
    
    // Input handling
    private boolean dataDirection;         // PIA data direction register setting
    /**
     * Only bits 3–7 and bit 1 are compared against new writes, to tell a video-mode change from a
     * sound toggle.
     */
    private int lastFF22;                   // Last written value to $FF22 (PIA port B)
    /**
     * Edge latches for the function keys, so that auto-repeat press events fire an action only
     * once per physical press.
     */
    private boolean f1Held = false;
    private boolean f2Held = false;
    private boolean f3Held = false;
    private boolean f5Held = false;
    private boolean f6Held = false;
    private boolean f7Held = false;
    private boolean f9Held = false;
    private boolean f8Held = false;

    // Joystick state
    protected int joyPort;                  // Active joystick port (0 or 1)
    /**
     * Indices 0 and 1 hold port 0 X and Y, and 2 and 3 hold port 1. The mouse writes the entries
     * chosen by axisX and axisY, and the $FF20 comparator reads the entry chosen by selectA and
     * selectB.
     */
    private int[] joystickValues = new int[4]; // Joystick X,Y values (0-64 range)
    /**
     * Index into joystickValues for the mouse's horizontal position. readMemory also uses axisX ==
     * 0 to decide which $FF00 bit the mouse button clears.
     */
    protected int axisX = 0;                // Joystick X-axis selection
    protected int axisY = 1;                // Joystick Y-axis selection
    private boolean[] joystickButtons = new boolean[2]; // Button states for each port
    /**
     * When true, mouseMoved scales against screenBounds with direction-preserving edge clipping;
     * otherwise it uses a fixed square near the middle of the component.
     */
    protected boolean joystickMode = false; // True if the selectable joystick area is used
    /**
     * While true, every read of $FF00 returns button and comparator bits only, so no key presses
     * are visible for that time.
     */
    private boolean joystickHeld;          // Joy button is down
    protected boolean keyboardJoystick = false; // Use keyboard for joystick emulation
    protected boolean twoJoysticks = false; // Second keyboard joystick enabled
    /**
     * Set only through setScreenBounds, which also derives halfX, halfY, centerX and centerY;
     * changing this rectangle directly would leave those out of step.
     */
    private Rectangle screenBounds = new Rectangle(); // Joystick calibration area
    /**
     * Set to 1 when the selected joystick value exceeds the 6-bit level last written to $FF20,
     * otherwise 0. It appears as bit 7 of the next $FF00 read, and that read resets it to 1.
     */
    private int comparator;
    /**
     * Bit 3 of the last writes to $FF01 and $FF03 respectively. Each is 0 or 8, and together they
     * pick which of the four joystick values the comparator uses.
     */
    private int selectA, 
                selectB;
    
    // Raw mouse position
    private int rawX, rawY;
    
    // Keyboard matrix state
    private boolean[] keyMatrix = new boolean[52];
    /**
     * A single flag for the whole keyboard; the most recent key event decides it, so a shifted
     * symbol forces it on even when the host shift key is up.
     */
    private boolean shiftHeld = false;
    
    // Cassette tape I/O
    protected String cassetteName = "dangit.cas";
    /**
     * Created on the first $FF20 write while the motor is on. Motor-off writes flush it, and
     * closeTapeWriter closes it and sets it back to null.
     */
    private BufferedOutputStream tapeOut;   // Output stream for saving tapes
    /**
     * Path chosen in run(); shared by tape reading and tape writing.
     */
    private String file;                    // Selected cassette file
    private boolean audioOn;               // Audio/cassette output enable (bit 3 of $FF23)
    /**
     * Collects bits LSB first at bitCounter; written to tapeOut once 8 bits are in.
     */
    private int outputByte;                 // Accumulator for building output byte
    /**
     * Next index into tapeData for readCassetteBit. When it is within 100 of tapeLength as the
     * motor turns on, the loaded data is dropped so the tape reloads from the start.
     */
    private int bytesRead;                  // Read position in tape data
    /**
     * Index of the next sample in bitPattern. Starting at 255, past either pattern's length, makes
     * the first tape read fetch a fresh bit.
     */
    private int piaBitCounter = 255;        // Current bit position for PIA
    /**
     * Shifted right after each bit is taken, so bits come out LSB first.
     */
    private int cByte;                      // Current byte being read from cassette
    /**
     * Starts at 8 so the first call to readCassetteBit loads a byte before taking a bit.
     */
    private int cCount = 8;                 // Bit counter for cassette byte
    private int piaBit;                     
    /**
     * Set by a $FF20 write of 130; the next write while the motor is on is then decoded as one
     * data bit.
     */
    private boolean newBit = false;      
    private int bitCounter;                 // Current bit position in byte (0-7)
    /**
     * Bit 3 of the last $FF21 write. Reads of $FF20 return tape samples only while it is set, and
     * $FF20 writes are treated as tape output instead of sound.
     */
    private boolean cassetteOn;           
    /**
     * True only around the chooser call from the tape writer, so run() shows a save dialog rather
     * than an open dialog.
     */
    private boolean csave;                  // Request binary tape operation
    /**
     * Set by loadProgram and cleared by the first write to $FF04–$FF1F made while cpu.regPC is
     * 0xA03C; that write gets bit 0 forced on.
     */
    private boolean binLoading;           
    /**
     * Value of loopPasses at the last sound write. runLoop mutes the level once more than 1000
     * loop passes go by without a new one.
     */
    private int lastSoundPass;              // Loop pass of last sound output
    private String lastCassette = "";       // Last loaded cassette name
    protected byte[] tapeData = null;       // Loaded tape or program data
    /**
     * Bytes actually read into tapeData; the array itself is larger, growing in 1000-byte steps.
     */
    protected int tapeLength;               // Number of valid bytes in tapeData
    
    // Binary bit patterns
    private int[] bitPattern = shortBitPattern;          
    private static int[] shortBitPattern = {1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1};           
    private static int[] longBitPattern = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
    
    // Timing and performance
    private int clockCount = 0;             // Clock cycle counter
    /**
     * Cycles since the last pacing check; once it passes cycleLimit, runLoop sleeps for whatever
     * remains of frameDelay.
     */
    private int cycleCounter;               // 6809 instruction cycle counter
    private long startMillis;                // Start time for frame timing
    /**
     * Writes to $FFD7 and $FFD6 switch this between 31724 and 18200, together with cycleLimit,
     * when not in turbo and the advanced panel is enabled.
     */
    protected int irqCycles = 18200;        // Cycles between IRQ
    protected int cycleLimit = 54500;       // Cycles per video frame
    protected int frameDelay = 50;          // Milliseconds per frame
    /**
     * -1 means nothing is sent to audio in the normal path. Other values are 0–63 from a $FF20 DAC
     * write, or 0 and 64 from $FF22 bit 1.
     */
    private int soundLevel = -1;            // Current sound level (-1 = none)
    /**
     * runLoop hands soundLevel to audio only when this counter is a multiple of 40, one write per
     * 40 loop passes.
     */
    private int pollCounter;            
    /**
     * Counts runLoop passes in the normal path rather than displayed frames.
     */
    private int loopPasses;                 // Loop passes for timing
    protected boolean turbo = false;        
    
    // Processor and buffering
    protected int basicType = 1;
    private M6809E cpu;
    private Image screenBuffer;           
    /**
     * Sizes 16x2, 16x6 and 16x4 match the cellHeight of the layouts whose sgIndex is 0, 1 and 2. A
     * glyph slice is drawn into one of these first so only that slice is copied to the screen.
     */
    private Image[] scratchImages = new Image[3]; // Reusable buffers for semigraphics
    /**
     * Index 0 and 1 are the font filtered with green and orange colour keys, chosen by css when a
     * character below 64 is drawn.
     */
    private final Image[] charImages = new Image[2]; // Character ROM as images
    private final Image fontImage;          // ROM character set
    
    // Video address lookup tables (pre-computed for performance)
    private int[] xLookup = new int[6144]; // Pixel X position for address
    private int[] yLookup = new int[6144]; // Pixel Y position for address
    
    // Drawing operation tracking
    private Rectangle dirtyRect = new Rectangle(); // Visible part of the clip area
    /**
     * Holds the four colour indices of one byte in the mode-15 double-resolution path, reused to
     * avoid an allocation per cell.
     */
    private int[] colorIndices = new int[4]; // Reusable array to reduce allocations
    
    // Locks for the CPU loop and for painting
    private final Object cpuLock = new Object();
    /**
     * Held while paint reads memory and geometry and while runLoop changes the mode and requests
     * repaints.
     */
    private final Object paintLock = new Object();
    
    // Processor state
    private boolean irq = false;
    protected boolean nmi = false;

    /**
     * The last address readMemory served: for an unknown opcode or post-byte, the faulting byte.
     * The bus reports such faults itself.
     */
    protected int errorAddress;
    protected final MemoryBus errorReporter = this;
    /**
     * Checked by runLoop after each execute; it parks the CPU thread in cpuLock.wait until
     * requestHalt(false) sets resumeRequested.
     */
    protected boolean haltRequested;        
    /**
     * True only while runLoop is parked. saveState and loadState poll it to know the CPU has
     * stopped between instructions.
     */
    private boolean pausedAck;
    private boolean resumeRequested;
    /**
     * runLoop exits once this is false.
     */
    protected boolean running;
    /**
     * Lets the first runLoop call reset the CPU and start timing, and is saved and restored with
     * snapshots.
     */
    protected boolean initialized = false;
    
    // Memory mode flags
    protected boolean mode64K = false;      // True if 64K RAM mode active
    
    // Interface and external systems
    protected FloppyDiskController diskController;           // Virtual floppy drive controller
    protected final AudioOutput audio;                 // Audio output system
    private boolean soundEnabled = false;   // True while the Sound box is ticked
    
    // Color definitions and lookup tables (static for performance)
    private static HashMap colorCache = new HashMap(); 
    private static Color dimGreen = rgbColor(24, 48, 24);
    private static Color[] cellBackgrounds = {dimGreen, rgbColor(48, 24, 24)};
    // Palette indices for the 64-entry color tables
    private static int[] colorMapA = {0, 0, 0, 0, 5, 5, 3, 3, 10, 10, 10, 10, 14, 14, 12, 12, 5, 5, 1, 1, 7, 7, 7, 7, 13, 13, 15, 15, 11, 11, 15, 15, 2, 2, 2, 2, 0, 0, 3, 3, 8, 8, 8, 8, 15, 15, 12, 12, 4, 4, 4, 4, 7, 7, 7, 7, 12, 12, 12, 12, 15, 15, 15, 15};
    private static int[] colorMapB = {0, 0, 6, 4, 9, 9, 13, 11, 6, 2, 8, 8, 14, 15, 12, 15, 1, 1, 0, 4, 7, 7, 15, 11, 3, 3, 8, 8, 11, 11, 15, 15, 0, 0, 6, 4, 9, 9, 13, 11, 6, 2, 8, 8, 14, 15, 12, 15, 1, 1, 0, 4, 7, 7, 15, 11, 3, 3, 8, 8, 11, 11, 15, 15};
    // Default joystick area
    private static Rectangle joystickArea = new Rectangle(256, 176, 128, 128);
    private static Color orangeColor = rgbColor(255, 127, 0);
    private static Color blueColor = rgbColor(0, 127, 255);
    // MC6847 semi-graphics 4 colors
    private static Color[] charColors = { Color.green, Color.yellow, Color.blue, Color.red, Color.white, Color.cyan, Color.magenta, Color.orange };
    /**
     * Precomputed for every pair of bytes. The high map joins the low 6 bits of one byte with the
     * top 2 bits of the next, giving a 6-bit index; for example, 63 and 0xC0 give ((63 << 2) + 3)
     * & 63 = 63.
     */
    private static int[][] pixelMapHigh = new int[256][256]; // [prevByte][currentByte] -> color index
    /**
     * The low map joins the low 2 bits of the previous byte with the top 4 bits of the current
     * one; for example, 3 and 0xF0 give (3 << 4) + 15 = 63.
     */
    private static int[][] pixelMapLow = new int[256][256]; // [prevByte][currentByte] -> color index
    /**
     * 48 plus the top nibble, so 48–63; it replaces the first colour index of a row's first byte,
     * which has no previous byte to combine with.
     */
    private static int[] yOffsetTable = new int[256];
    /**
     * Top 6 bits of a byte shifted down, 0–63; used as the second colour index of each byte in the
     * mode-15 double-resolution path.
     */
    private static int[] colorBitsTable = new int[256]; // Colors for bit patterns
    // 16-entry color palettes
    private static Color[] palette = { Color.black, rgbColor(60, 0, 0), rgbColor(0, 0, 60), rgbColor(0, 40, 0), rgbColor(40, 0, 40), rgbColor(120, 50, 0), rgbColor(30, 60, 180), rgbColor(255, 127, 0), rgbColor(0, 127, 255), rgbColor(255, 200, 70), rgbColor(100, 140, 255), rgbColor(255, 240, 100), rgbColor(200, 240, 255), rgbColor(210, 255, 210), rgbColor(255, 210, 255), rgbColor(255, 255, 255) };
    /**
     * Same colours as palette with each pair of entries 1–14 swapped; the green pair below follows
     * the same swap.
     */
    private static Color[] paletteAlt = { Color.black, rgbColor(0, 0, 60), rgbColor(60, 0, 0), rgbColor(40, 0, 40), rgbColor(0, 40, 0), rgbColor(30, 60, 180), rgbColor(120, 50, 0), rgbColor(0, 127, 255), rgbColor(255, 127, 0), rgbColor(100, 140, 255), rgbColor(255, 200, 70), rgbColor(200, 240, 255), rgbColor(255, 240, 100), rgbColor(255, 210, 255), rgbColor(210, 255, 210), rgbColor(255, 255, 255) };
    private static Color[] greenPalette = { rgbColor(24, 48, 24), rgbColor(24, 48, 33), rgbColor(33, 48, 24), rgbColor(30, 48, 30), rgbColor(24, 80, 24), rgbColor(28, 96, 52), rgbColor(42, 88, 24), rgbColor(24, 151, 64), rgbColor(64, 151, 24), rgbColor(39, 161, 64), rgbColor(64, 210, 35), rgbColor(55, 242, 64), rgbColor(64, 242, 39), rgbColor(64, 218, 64), rgbColor(56, 255, 56), rgbColor(64, 255, 64) };
    private static Color[] greenPaletteAlt = { rgbColor(24, 48, 24), rgbColor(33, 48, 24), rgbColor(24, 48, 33), rgbColor(24, 80, 24), rgbColor(30, 48, 30), rgbColor(42, 88, 24), rgbColor(28, 96, 52), rgbColor(64, 151, 24), rgbColor(24, 151, 64), rgbColor(64, 210, 35), rgbColor(39, 161, 64), rgbColor(64, 242, 39), rgbColor(55, 242, 64), rgbColor(56, 255, 56), rgbColor(64, 218, 64), rgbColor(64, 255, 64) };
    private static Color[] lowPaletteA = new Color[64];
    private static Color[] lowPaletteB = new Color[64];
    private static Color[] highPaletteA = new Color[64];
    private static Color[] highPaletteB = new Color[64];
    private static Color[] greenHighA = new Color[64];
    private static Color[] greenHighB = new Color[64];
    private static Color[] greenLowA = new Color[64];
    private static Color[] greenLowB = new Color[64];
    /**
     * Each pair holds a high and a low table. colorSetsA[css][colorSet] and
     * colorSetsB[css][colorSet] select the two tables whose colours alternate in 2-pixel stripes,
     * with css 0 giving the green tables.
     */
    private static Color[][] pairsA = { highPaletteA, lowPaletteA };
    private static Color[][] pairsB = { highPaletteB, lowPaletteB };
    private static Color[][] pairsC = { greenHighA, greenLowA};
    private static Color[][] pairsD = { greenHighB, greenLowB};
    private static Color[][][] colorSetsA = {pairsC, pairsA};
    private static Color[][][] colorSetsB = {pairsD, pairsB};
    // Four-color sets for Mocha's hi-res mode
    private static Color[][][] colorSetsC = { { {dimGreen, Color.cyan, Color.yellow,  Color.green }, {dimGreen, Color.yellow, Color.cyan, Color.green } },
                                              { {Color.black, blueColor, orangeColor, Color.white }, {Color.black, orangeColor, blueColor, Color.white } } };
    // Single-bit masks
    private static int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128};
    /**
     * Entry 0 of each row, green or white, equals the background runLoop sets for even graphics
     * modes, so zero bytes in double-resolution mode need no drawing.
     */
    private static Color[][] pixelPalette = { { Color.green,  Color.yellow, Color.blue, Color.red }, { Color.white, Color.cyan, Color.magenta, Color.orange } };
    
    /**
     * Bit 0 of the last $FF03 write, also forced to 1 by loadProgram; runLoop raises irq only when
     * it is 1.
     */
    private int fieldSyncIRQ;
    /**
     * Returned by readMemory for $FFF2 through $FFFF, one entry per address, in place of anything
     * stored in mem there.
     */
    private static int[] vectorBytes = { 1, 0, 1, 3, 1, 15, 1, 12, 1, 6, 1, 9, 160, 39 };
    
    /**
     * When true, releasing the right button after choosing a joystick area leaves the CPU halted.
     */
    protected boolean glassPaneSticky = false;
    protected int colorMode = 1;            // Mocha hi-res color mode
    protected int colorSet = 0;             // Color set selection for Mocha hi-res modes
    protected CoCoApplet applet;
    protected boolean f12Held = false;
    
    static {
        for (int i = 0; i < 64; i++) {
            lowPaletteA[i] = palette[colorMapA[i]];
            lowPaletteB[i] = palette[colorMapB[i]];
            highPaletteA[i] = paletteAlt[colorMapA[i]];
            highPaletteB[i] = paletteAlt[colorMapB[i]];
            greenHighA[i] = greenPalette[colorMapA[i]];
            greenHighB[i] = greenPalette[colorMapB[i]];
            greenLowA[i] = greenPaletteAlt[colorMapA[i]];
            greenLowB[i] = greenPaletteAlt[colorMapB[i]];
        }
        colorMapA = null;
        colorMapB = null;
        
        for (int prev = 0; prev < 256; prev++) {
            for (int curr = 0; curr < 256; curr++) {      
                    // Masking with 63 keeps the result a valid index into the 64-entry colour
                    // tables.
                    pixelMapHigh[prev][curr] = (((prev & 63) << 2) + ((curr & 192) >> 6)) & 63;
                    pixelMapLow[prev][curr] = ((prev & 3) << 4) + ((curr & 240) >> 4);
            }
            colorBitsTable[prev] = (prev & 252) >> 2;
            yOffsetTable[prev] = 48 + ((prev & 240) >> 4);
        }
    }
          
    /**
     * Builds the disk controller and CPU around this bus, then loads the font GIF from the class's
     * resources and makes two colour-keyed copies. MediaTracker.waitForAll blocks until all three
     * images are decoded, because paint draws from them without checking. Any failure is printed
     * and leaves fontImage null.
     */
    protected MemoryBus(AudioOutput ao, CoCoApplet applet) {
        this.applet = applet;
        audio = ao;
        diskController = new FloppyDiskController(this);
        mem = new byte[65536];
        cpu = new M6809E(this);
        setBackground(Color.black);
        enableEvents(AWTEvent.KEY_EVENT_MASK);
        addMouseListener(this);
        addMouseMotionListener(this);
        
        // Initialize character ROM images
        Image img = null;
        try {
            String name = "cocofnt.gif";
            // getResourceAsStream returns null when the resource is absent; the resulting
            // exception is caught below and the font stays unset.
            InputStream is = getClass().getResourceAsStream(name);
            byte[] data = new byte[is.available()];
            new DataInputStream(is).readFully(data, 0, data.length);
            is.close();
            img = Toolkit.getDefaultToolkit().createImage(data);
            Toolkit.getDefaultToolkit().prepareImage(img, 1024, 24, this);
            
            // Index 0 is keyed on green and index 1 on orange, matching css 0 and 1.
            charImages[0] = createImage(new FilteredImageSource(img.getSource(), new ColorKeyFilter(Color.green.getRGB())));
            charImages[1] = createImage(new FilteredImageSource(img.getSource(), new ColorKeyFilter(Color.orange.getRGB())));
            MediaTracker tracker = new MediaTracker(this);
            tracker.addImage(img, 0);
            tracker.addImage(charImages[0], 1);
            tracker.addImage(charImages[1], 2);
            tracker.waitForAll();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        fontImage = img;
        // Gives the joystick area its default geometry so halfX, halfY and the centre are valid
        // before any mouse input.
        setScreenBounds(256, 176, 128, 128);
    }
    
    /**
     * False because paint already renders through screenBuffer and copies it in one drawImage.
     */
    public final boolean isDoubleBuffered() { 
        return false; 
    }
    
    public final boolean isOpaque() { 
        return true; 
    }

    /**
     * Routes host key presses (event id 401) and releases (id 402). With keyboardJoystick on,
     * keypad 8/5/4/6 drive the active port and, when twoJoysticks is set, T/G/F/H and space drive
     * the other port; all other keys go to setKeyState. A press moves the axis to 0 or 64, and a
     * release recentres it only if the axis still holds that key's extreme. So releasing 8 while 5
     * holds Y at 64 leaves Y at 64.
     */
    public final void processKeyEvent(KeyEvent kpe) {
        // Handle keyboard input mapping
        char c = kpe.getKeyChar();
        int keyCode = kpe.getKeyCode();
        boolean shift = kpe.isShiftDown();
        if (kpe.getID() == KeyEvent.KEY_PRESSED) {
            if (keyboardJoystick) {
                if (keyCode == KeyEvent.VK_NUMPAD8) {
                    joyY[joyPort] = 0;
                    return;
                }
                if (keyCode == KeyEvent.VK_NUMPAD5) {
                    joyY[joyPort] = 64;
                    return;
                }
                if (keyCode == KeyEvent.VK_NUMPAD4) {
                    joyX[joyPort] = 0;
                    return;
                }
                if (keyCode == KeyEvent.VK_NUMPAD6) {
                    joyX[joyPort] = 64;
                    return;
                }
                // With two keyboard joysticks, space is the other port's button and keypad 0 stays
                // with the active port, so Control is no longer a button.
                if (twoJoysticks) {
                    if (keyCode == KeyEvent.VK_T) {
                        joyY[joyPort ^ 1] = 0;
                        return;
                    }
                    if (keyCode == KeyEvent.VK_G) {
                        joyY[joyPort ^ 1] = 64;
                        return;
                    }
                    if (keyCode == KeyEvent.VK_F) {
                        joyX[joyPort ^ 1] = 0;
                        return;
                    }
                    if (keyCode == KeyEvent.VK_H) {
                        joyX[joyPort ^ 1] = 64;
                        return;
                    }
                    if (keyCode == KeyEvent.VK_SPACE) {
                        joystickHeld = true;
                        joystickButtons[joyPort ^ 1] = true;
                        return;
                    }
                    if (keyCode == KeyEvent.VK_NUMPAD0) {
                        joystickHeld = true;
                        joystickButtons[joyPort] = true;
                        return;
                    }
                } else {
                    // With one keyboard joystick, either Control or keypad 0 presses the fire
                    // button of the active port.
                    if (keyCode == KeyEvent.VK_CONTROL || keyCode == KeyEvent.VK_NUMPAD0) {
                        joystickHeld = true;
                        joystickButtons[joyPort] = true;
                        return;
                    }
                }
            }
            setKeyState(c, keyCode, true, shift);
        } else if (kpe.getID() == KeyEvent.KEY_RELEASED) {
            if (keyboardJoystick) {
                if (keyCode == KeyEvent.VK_NUMPAD8 && joyY[joyPort] == 0) {
                    // Recentres to 31 from the low side and to 33 from the high side. These rest
                    // values are what readMemory compares against the DAC level.
                    joyY[joyPort] = 31;
                    return;
                }
                if (keyCode == KeyEvent.VK_NUMPAD5 && joyY[joyPort] == 64) {
                    joyY[joyPort] = 33;
                    return;
                }
                if (keyCode == KeyEvent.VK_NUMPAD4 && joyX[joyPort] == 0) {
                    joyX[joyPort] = 31;
                    return;
                }
                if (keyCode == KeyEvent.VK_NUMPAD6 && joyX[joyPort] == 64) {
                    joyX[joyPort] = 33;
                    return;
                }
                if (twoJoysticks) {
                    int otherPort = (joyPort ^ 1);

                    if (keyCode == KeyEvent.VK_T && joyY[otherPort] == 0) {
                        joyY[otherPort] = 31;
                        return;
                    }
                    if (keyCode == KeyEvent.VK_G && joyY[otherPort] == 64) {
                        joyY[otherPort] = 33;
                        return;
                    }
                    if (keyCode == KeyEvent.VK_F && joyX[otherPort] == 0) {
                        joyX[otherPort] = 31;
                        return;
                    }
                    if (keyCode == KeyEvent.VK_H && joyX[otherPort] == 64) {
                        joyX[otherPort] = 33;
                        return;
                    }
                    if (keyCode == KeyEvent.VK_SPACE) {
                        joystickHeld = false;
                        joystickButtons[otherPort] = false;
                        return;
                    }
                    if (keyCode == KeyEvent.VK_NUMPAD0) {
                        joystickHeld = false;
                        joystickButtons[joyPort] = false;
                        return;
                    }
                } else {
                    if (keyCode == KeyEvent.VK_CONTROL || keyCode == KeyEvent.VK_NUMPAD0) {
                        joystickHeld = false;
                        joystickButtons[joyPort] = false;
                        return;
                    }
                }
            }
            setKeyState(c, keyCode, false, shift);
        }
    }
    
    /**
     * Maps a host key to one keyMatrix slot plus the shared shift flag. The character is checked
     * first, so shifted symbols reach their base key with shift forced: '(' sets slot 7, the 8 key
     * in readMemory's scan, with shiftHeld true. Only keys the character switch does not handle
     * fall through to the key-code switch, which covers Enter, arrows, digits, letters and the
     * function-key actions.
     */
    private final void setKeyState(char c, int keyCode, boolean pressed, boolean shift) {
        switch (c) {
            case ')':
                keyMatrix[8] = pressed;
                shiftHeld = true;
                return;
            case '(':
                keyMatrix[7] = pressed;
                shiftHeld = true;
                return;
            case '\'':
                keyMatrix[6] = pressed;
                shiftHeld = true;
                return;
            case '&':
                keyMatrix[5] = pressed;
                shiftHeld = true;
                return;
            case '%':
                keyMatrix[4] = pressed;
                shiftHeld = true;
                return;
            case '$':
                keyMatrix[3] = pressed;
                shiftHeld = true;
                return;
            case '#':
                keyMatrix[2] = pressed;
                shiftHeld = true;
                return;
            case '"':
                keyMatrix[1] = pressed;
                shiftHeld = true;
                return;
            case '!':
                keyMatrix[0] = pressed;
                shiftHeld = true;
                return;
            case '|':
                keyMatrix[24] = pressed;
                shiftHeld = true;
                return;
            case '[':
                keyMatrix[27] = pressed;
                shiftHeld = true;
                return;
            case ']':
                keyMatrix[26] = pressed;
                shiftHeld = true;
                return;
            case '\\':
                keyMatrix[39] = pressed;
                shiftHeld = true;
                return;
            // '-' and '=' share slot 11, with '=' adding shift; the same sharing applies to ':'
            // and '*', ';' and '+', ',' and '<', '.' and '>', and '/' and '?'.
            case '-':
                keyMatrix[11] = pressed;
                shiftHeld = false;
                return;
            case ':':
                keyMatrix[10] = pressed;
                shiftHeld = false;
                return;
            case ';':
                keyMatrix[37] = pressed;
                shiftHeld = false;
                return;
            case '+':
                keyMatrix[37] = pressed;
                shiftHeld = true;
                return;
            case '.':
                keyMatrix[48] = pressed;
                shiftHeld = false;
                return;
            case ',':
                keyMatrix[47] = pressed;
                shiftHeld = false;
                return;
            case '/':
                keyMatrix[49] = pressed;
                shiftHeld = false;
                return;
            case '<':
                keyMatrix[47] = pressed;
                shiftHeld = true;
                return;
            case '@':
                keyMatrix[24] = pressed;
                shiftHeld = false;
                return;
            case '=':
                keyMatrix[11] = pressed;
                shiftHeld = true;
                return;
            case '>':
                keyMatrix[48] = pressed;
                shiftHeld = true;
                return;
            case '?':
                keyMatrix[49] = pressed;
                shiftHeld = true;
                return;
            case '*':
                keyMatrix[10] = pressed;
                shiftHeld = true;
                return;
        }
        // Letters and special keys keep the host shift state, but digits force shift off so a
        // digit typed right after a shifted symbol is not read as shifted.
        switch (keyCode) {
            case KeyEvent.VK_ENTER:
                keyMatrix[38] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_SPACE:
                keyMatrix[51] = pressed;
                shiftHeld = shift;
                break;
            // Backspace and the left arrow share slot 25, which readMemory reports as LEFT.
            case KeyEvent.VK_BACK_SPACE:
                keyMatrix[25] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_ESCAPE:
                keyMatrix[12] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_LEFT:
                keyMatrix[25] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_UP:
                keyMatrix[13] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_RIGHT:
                keyMatrix[26] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_DOWN:
                keyMatrix[27] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_0:
                keyMatrix[9] = pressed;
                shiftHeld = false;
                return;
            case KeyEvent.VK_1:
                keyMatrix[0] = pressed;
                shiftHeld = false;
                return;
            case KeyEvent.VK_2:
                keyMatrix[1] = pressed;
                shiftHeld = false;
                return;
            case KeyEvent.VK_3:
                keyMatrix[2] = pressed;
                shiftHeld = false;
                return;
            case KeyEvent.VK_4:
                keyMatrix[3] = pressed;
                shiftHeld = false;
                return;
            case KeyEvent.VK_5:
                keyMatrix[4] = pressed;
                shiftHeld = false;
                return;
            case KeyEvent.VK_6:
                keyMatrix[5] = pressed;
                shiftHeld = false;
                return;
            case KeyEvent.VK_7:
                keyMatrix[6] = pressed;
                shiftHeld = false;
                return;
            case KeyEvent.VK_8:
                keyMatrix[7] = pressed;
                shiftHeld = false;
                return;
            case KeyEvent.VK_9:
                keyMatrix[8] = pressed;
                shiftHeld = false;
                return;
            case KeyEvent.VK_A:
                keyMatrix[28] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_B:
                keyMatrix[44] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_C:
                keyMatrix[42] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_D:
                keyMatrix[30] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_E:
                keyMatrix[16] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_F:
                keyMatrix[31] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_G:
                keyMatrix[32] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_H:
                keyMatrix[33] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_I:
                keyMatrix[21] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_J:
                keyMatrix[34] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_K:
                keyMatrix[35] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_L:
                keyMatrix[36] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_M:
                keyMatrix[46] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_N:
                keyMatrix[45] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_O:
                keyMatrix[22] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_P:
                keyMatrix[23] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_Q:
                keyMatrix[14] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_R:
                keyMatrix[17] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_S:
                keyMatrix[29] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_T:
                keyMatrix[18] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_U:
                keyMatrix[20] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_V:
                keyMatrix[43] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_W:
                keyMatrix[15] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_X:
                keyMatrix[41] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_Y:
                keyMatrix[19] = pressed;
                shiftHeld = shift;
                return;
            case KeyEvent.VK_Z:
                keyMatrix[40] = pressed;
                shiftHeld = shift;
                return;
                
            // Each action fires once on the press edge and re-arms on release. What it does is up
            // to the applet.
            case KeyEvent.VK_F1: // Pause/Resume
                if (pressed && !f1Held) {
                    f1Held = true;
                    applet.togglePause(true);
                }
                if (!pressed) f1Held = false; 
                return; 

            // Randomizes the video mode on the applet, then resets the CPU while keeping memory.
            case KeyEvent.VK_F2: // Soft Reset
                if (pressed && !f2Held) {
                    f2Held = true;
                    applet.randomizeVideoMode();
                    softReset();
                }
                if (!pressed) f2Held = false;
                return;
                
            case KeyEvent.VK_F3: // Hard Reset
                if (pressed && !f3Held) {
                    f3Held = true;
                    applet.powerUp(basicType);
                    applet.randomizeVideoMode();
                }
                if (!pressed) f3Held = false;
                return;
                
            case KeyEvent.VK_F5: // Cycle Video Mode
                if (pressed && !f5Held) {
                    f5Held = true;
                    applet.cycleVideoMode();
                }
                if (!pressed) f5Held = false; 
                return;
                
            // Only acts when an audio output exists; otherwise the key is swallowed without
            // effect.
            case KeyEvent.VK_F6: // Sound Toggle
                if (audio != null) {
                    if (pressed && !f6Held) {
                        f6Held = true;
                        applet.soundCheckBox.doClick();
                    }
                    if (!pressed) f6Held = false;
                }
                return;
                
            case KeyEvent.VK_F7: // Joystick Port
                if (pressed && !f7Held) {
                    f7Held = true;
                    applet.cycleJoystick();
                }
                if (!pressed) f7Held = false;
                return;
            
            // saveState blocks the calling thread while it waits for the CPU loop to stop.
            case KeyEvent.VK_F8: // Save State
                if (pressed && !f8Held) {
                    f8Held = true;
                    saveState();
                }
                if (!pressed) f8Held = false;
                return;
            
            case KeyEvent.VK_F9:
                if (pressed && !f9Held) {
                    f9Held = true;
                    applet.programPanel.loadLastSnapshot();
                }
                if (!pressed) f9Held = false;
                return;
            case KeyEvent.VK_F12:
                if (pressed && !f12Held) {
                    f12Held = true;
                    applet.toggleFullScreen();
                }
                return;
            case KeyEvent.VK_DELETE:
                keyMatrix[39] = pressed;
                shiftHeld = shift;
                return;
            // Key code 192 maps to slot 9, the 0 key in the scan, with shift forced on.
            case KeyEvent.VK_BACK_QUOTE:
                keyMatrix[9] = pressed;
                shiftHeld = true;
                return;
        }
    }
    
    /**
     * A 512x384 display area at (64, 48) plus a border of 64 pixels on each side and 48 above and
     * 52 below.
     */
    public final Dimension getPreferredSize() {
        return new Dimension(640, 484);
    }
    
    /**
     * createImage needs a displayable component, so the off-screen buffers are made once here
     * rather than in the constructor; a later re-add keeps the existing ones.
     */
    public final void addNotify() {
        super.addNotify();
        if (screenBuffer == null) {
            screenBuffer = createImage(640, 484); // Off-screen buffer
            scratchImages[0] = createImage(16, 2);
            scratchImages[1] = createImage(16, 6);
            scratchImages[2] = createImage(16, 4);
        }
        requestFocus();
    }
    
    /**
     * Skips the default background clear; paint always covers its clip, so clearing would only
     * cause flicker.
     */
    public final void update(Graphics g) {
        paint(g);
    }
    
    /**
     * Redraws only the clip rectangle into screenBuffer, then copies the whole buffer to the
     * screen. The clip is intersected with the 512x384 display area at (64, 48) and converted to a
     * range of cell rows and columns. Those cells are drawn from memory in one of two paths: the
     * mode-15 colorMode-2 path, which needs neighbouring bytes, or the general per-cell path.
     */
    public final void paint(Graphics g) {
        Graphics offScreenGraphics = screenBuffer.getGraphics();
        // Paint borders if needed
        Rectangle clipRect = g.getClipBounds();
        // Any clip reaching outside the display area gets a border fill first; the display part is
        // drawn over it afterwards.
        if (clipRect.x < 64 || clipRect.x + clipRect.width > 576 || clipRect.y < 48 || clipRect.y + clipRect.height > 432) {
            offScreenGraphics.setColor(borderColor);
            offScreenGraphics.fillRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
        }
        
        Rectangle vc = dirtyRect;
        Rectangle cb = clipRect;
        {
            // Clamp the display rectangle to the clip, then shift to display-relative coordinates.
            // A clip of (0, 0, 100, 100) gives x 64, y 48, x2 100 and y2 100, so dirtyRect becomes
            // (0, 0, 36, 52).
            int x = 64;
            int y = 48;
            int x2 = 64 + 512;
            int y2 = 48 + 384;
            int clipX2 = cb.x + cb.width;
            int clipY2 = cb.y + cb.height;

            if (x < cb.x) x = cb.x;
            if (y < cb.y) y = cb.y;
            if (x2 > clipX2) x2 = clipX2;
            if (y2 > clipY2) y2 = clipY2;

            int w = x2 - x;
            int h = y2 - y;

            vc.x = x - 64;
            vc.y = y - 48;
            vc.width = w;
            vc.height = h;
        }
        Rectangle dr = dirtyRect;
        // No overlap with the display area, so only the border fill and the buffer copy are
        // needed.
        if (dr.width <= 0) {
            g.drawImage(screenBuffer, 0, 0, null);
            offScreenGraphics.dispose();
            return;
        }
        offScreenGraphics.translate(64, 48);
        int cellHeight = this.cellHeight;
        // Pixel bounds become inclusive cell indices. With cellHeight 24, a dirty y of 30 and
        // height 20 gives rows 1 to 49 / 24 = 2.
        int startRow = dr.y / cellHeight;
        int startCol = dr.x >> this.widthShift;
        int endRow = (dr.y + dr.height - 1) / cellHeight;
        int endCol = (dr.x + dr.width - 1) >> this.widthShift; 
        byte[] ram = mem;
        
        // Mocha's double hi-res mode
        if (displayMode == 15 && colorMode == 2) {
                synchronized (paintLock) {
                    int addr = gfxStart + (startRow << this.colShift) + startCol;
                    // The whole visible page is read from the array chosen by its first dirty
                    // address.
                    if (addr > 0x7FFF) ram = highRam;
                    // Start address of the row holding addr. It is compared with addr to detect
                    // the first byte of a row (gfx) and the last (gfx + 31).
                    int gfx = ((addr - gfxStart) / 32) * 32 + gfxStart;
                    int base = addr;
                    int pos = startRow * cellHeight;

                    Color[] colors = colorSetsA[css][colorSet];
                    Color[] colors2 = colorSetsB[css][colorSet];
                    int[] ar = colorIndices;

                    for (int row = startRow; row <= endRow; row++) {
                        for (int col = startCol; col <= endCol; col++) {
                            int b = ram[addr] & 0xFF;

                            if (addr == gfx) {
                                int b1 = ram[addr + 1] & 0xFF;
                                
                                // A row's first byte has no previous byte, so yOffsetTable
                                // provides its first index instead.
                                ar[0] = yOffsetTable[b];
                                ar[1] = colorBitsTable[b];
                                ar[2] = b & 63;
                                ar[3] = pixelMapHigh[ar[2]][b1];
                                
                                Color a = colors[ar[0]];
                                int x1 = 0, i = 0;
                                // Counts leading indices whose colours in both sets equal the
                                // first; each adds 4 pixels to a single merged rectangle.
                                for (; i < 4; i++) {
                                    if (colors[ar[i]] != a || colors2[ar[i]] != a) break;
                                    x1 += 4;
                                }
                                if (x1 > 0) { offScreenGraphics.setColor(a); offScreenGraphics.fillRect(0, pos, x1, cellHeight); }
                                // Restarts after the merged run at 4 pixels per merged index, then
                                // draws the rest as pairs of 2-pixel stripes.
                                x1 = i << 2;
                                for (int j = i; j < 4; j++) {
                                    offScreenGraphics.setColor(colors[ar[j]]);
                                    offScreenGraphics.fillRect(x1, pos, 2, cellHeight); x1 += 2;
                                    offScreenGraphics.setColor(colors2[ar[j]]);
                                    offScreenGraphics.fillRect(x1, pos, 2, cellHeight); x1 += 2;
                                }
                            } else if (addr == gfx + 31) {
                                int b0 = ram[addr - 1] & 0xFF;

                                ar[0] = pixelMapLow[b0][b];
                                ar[1] = colorBitsTable[b];
                                ar[2] = b & 63;
                                // A row's last byte has no following byte, so its fourth index is
                                // its low 6 bits shifted up with 3 filling the low bits, masked to
                                // 63.
                                ar[3] = ((ar[2] << 2) + 3) & 63;
                                
                                Color a = colors[ar[0]];
                                int x1 = 0, i = 0;
                                for (; i < 4; i++) {
                                    if (colors[ar[i]] != a || colors2[ar[i]] != a) break;
                                    x1 += 4;
                                }
                                // 496 is the x of column 31, the last 16-pixel cell of a 512-pixel
                                // row.
                                if (x1 > 0) { offScreenGraphics.setColor(a); offScreenGraphics.fillRect(496, pos, x1, cellHeight); }
                                x1 = 496 + (i << 2);
                                for (int j = i; j < 4; j++) {
                                    offScreenGraphics.setColor(colors[ar[j]]);
                                    offScreenGraphics.fillRect(x1, pos, 2, cellHeight); x1 += 2;
                                    offScreenGraphics.setColor(colors2[ar[j]]);
                                    offScreenGraphics.fillRect(x1, pos, 2, cellHeight); x1 += 2;
                                }
                            } else {
                                int b0 = ram[addr - 1] & 0xFF;
                                int b1 = ram[addr + 1] & 0xFF;
                                // 16 pixels per byte, so the column offset from the row start
                                // times 16 gives the cell's x.
                                int x1 = (addr - gfx) << 4;

                                ar[0] = pixelMapLow[b0][b];
                                ar[1] = colorBitsTable[b];
                                ar[2] = b & 63;
                                ar[3] = pixelMapHigh[ar[2]][b1];
                                
                                Color a = colors[ar[0]];
                                int x2 = 0, i = 0;
                                for (; i < 4; i++) {
                                    if (colors[ar[i]] != a || colors2[ar[i]] != a) break;
                                    x2 += 4;
                                }
                                if (x2 > 0) { offScreenGraphics.setColor(a); offScreenGraphics.fillRect(x1, pos, x2, cellHeight); }
                                x1 += (i << 2);
                                for (int j = i; j < 4; j++) {
                                    offScreenGraphics.setColor(colors[ar[j]]);
                                    offScreenGraphics.fillRect(x1, pos, 2, cellHeight); x1 += 2;
                                    offScreenGraphics.setColor(colors2[ar[j]]);
                                    offScreenGraphics.fillRect(x1, pos, 2, cellHeight); x1 += 2;
                                }
                            }
                            
                            addr++;
                        }
                        pos += cellHeight;
                        // Rows are 32 bytes apart here no matter what colShift says.
                        base += 32;
                        addr = base;
                        gfx += 32;
                    }
                }
        } 
        else {
            // Paint everything except any borders
            offScreenGraphics.setColor(cssBackgroundColor);
            offScreenGraphics.fillRect(dr.x, dr.y, dr.width, dr.height);
            synchronized (paintLock) {
                int pos = startRow * cellHeight;
                // Address of the first dirty cell. col keeps the current row's start so the next
                // row begins colCount bytes later.
                int addr = (startRow << this.colShift) + startCol + gfxStart;
                if (addr > 0x7FFF) ram = highRam;
                int col = addr;
                for (int row = startRow; row <= endRow; row++) {
                    for (int i = startCol; i <= endCol; i++) {
                        byte[] r = ram;
                        int a = addr++;
                        int y = pos;
                        int b = i;
                        Graphics g2 = offScreenGraphics;
                        MemoryBus cc = this;
                        // Text, semigraphics and Mocha's graphics modes
                        if (cc.displayMode < 8) {
                            int dx = (b << cc.widthShift);
                            int r1 = r[a] & 0xFF;

                            // Values 0–63 draw a glyph from the css-coloured font over
                            // cellBackgrounds, 64–127 the unfiltered font, and 128–255 a 2x2 block
                            // character. Block bits are 3 for top-left, 2 for top-right, 1 for
                            // bottom-left and 0 for bottom-right, coloured by bits 4–6.
                            if (cc.dmc == 0) {
                                // Character
                                if (r1 < 64) {
                                    g2.setColor(cellBackgrounds[cc.css]);
                                    g2.fillRect(dx, y, cc.cellWidth, cc.cellHeight);
                                    // The font strip holds 16-pixel-wide glyphs side by side, so
                                    // the glyph for code n starts at x = n * 16.
                                    int cx = r1 << 4;
                                    g2.drawImage(cc.charImages[cc.css], dx, y, dx + 16, y + 24, cx, 0, cx + 16, 24, null);
                                } else if (r1 < 128) {
                                    int cx = (r1 - 64) << 4;
                                    g2.drawImage(cc.fontImage, dx, y, dx + 16, y + 24, cx, 0, cx + 16, 24, null);
                                }
                                // Semigraphics 4
                                else if (r1 > 127) {
                                    g2.setColor(Color.black);
                                    g2.fillRect(dx, y, 16, 24);
                                    g2.setColor(charColors[(r1 & 112) >> 4]);
                                    if ((r1 & 1) == 1) g2.fillRect(dx + 8, y + 12, 8, 12);
                                    if ((r1 & 2) == 2) g2.fillRect(dx, y + 12, 8, 12);
                                    if ((r1 & 4) == 4) g2.fillRect(dx + 8, y, 8, 12);
                                    if ((r1 & 8) == 8) g2.fillRect(dx, y, 8, 12);
                                }
                            }
                            // Semigraphics 6/8
                            else if (cc.dmc > 1) {
                                int tmpPos;
                                int yPos = ((tmpPos = (a - cc.gfxStart) / 32) / cc.sgLines) * cc.sgLines;
                                int yOffset = tmpPos - yPos;

                                if (r1 < 128) {
                                    int yDisplace = yOffset * cc.sgMul;
                                    Graphics gg = this.scratchImages[cc.sgIndex].getGraphics();
                                    // Get bkgd color of semigraphic char
                                    if (r1 < 64) {
                                        gg.setColor(dimGreen);
                                        gg.fillRect(0, 0, 16, cc.cellHeight);
                                        gg.drawImage(cc.charImages[0], -(r1 << 4), -yDisplace, null);
                                    } else { // Color text
                                        gg.setColor(Color.green);
                                        gg.fillRect(0, 0, 16, cc.cellHeight);
                                        gg.drawImage(cc.fontImage, -((r1 - 64) << 4), -yDisplace, null);
                                    }
                                    g2.drawImage(cc.scratchImages[cc.sgIndex], dx, y, null);
                                    gg.dispose();
                                } else {
                                    r1 = r1 & 127;
                                    g2.setColor(Color.black);
                                    g2.fillRect(dx, y, 16, cc.cellHeight);
                                    g2.setColor(charColors[(r1 & 112) >> 4]);

                                    // Block characters split at sgHalf. Slices above it show the
                                    // top pair of blocks and the rest show the bottom pair, each
                                    // at full slice height.
                                    if (yOffset < cc.sgHalf) { // Upper half of the character
                                        if ((r1 & 8) == 8) g2.fillRect(dx, y, 8, cc.cellHeight);
                                        if ((r1 & 4) == 4) g2.fillRect(dx + 8, y, 8, cc.cellHeight);
                                    } else { // Lower half of the character
                                        if ((r1 & 2) == 2) g2.fillRect(dx, y, 8, cc.cellHeight);
                                        if ((r1 & 1) == 1) g2.fillRect(dx + 8, y, 8, cc.cellHeight);
                                    }
                                }
                            }
                        } 
                        // Mocha's Hi-Res mode
                        else if (cc.displayMode == 15) {
                            if (cc.colorMode == 1) {
                                int v;
                                if ((v = r[a] & 0xFF) != 0) {
                                    int dx = b << cc.widthShift;
                                    Color[] colors3 = colorSetsC[cc.css][cc.colorSet];
                                    g2.setColor(colors3[(v >> 6)]); g2.fillRect(dx, y, 4, cc.cellHeight);
                                    g2.setColor(colors3[((v & 48) >> 4)]); g2.fillRect(dx + 4, y, 4, cc.cellHeight);
                                    g2.setColor(colors3[((v & 12) >> 2)]); g2.fillRect(dx + 8, y, 4, cc.cellHeight);
                                    g2.setColor(colors3[(v & 3)]); g2.fillRect(dx + 12, y, 4, cc.cellHeight);
                                }
                            } else {
                                int v;
                                if ((v = r[a] & 0xFF) != 0) {
                                    int dx = b << cc.widthShift;
                                    g2.setColor(cc.cssForegroundColor);

                                    for (int c = 7; c >= 0; c--) {
                                        if ((v & bitMasks[c]) == bitMasks[c]) g2.fillRect(dx, y, 2, cc.cellHeight);
                                        dx += 2;
                                    }
                                }
                            }
                        } 
                        // Hi-Res modes
                        else if (cc.displayMode % 2 == 1) { // check for odd numbered modes (Hi-Res)
                            int bCount = 4;
                            int v;
                            if ((v = r[a] & 0xFF) != 0){
                                g2.setColor(cc.cssForegroundColor);
                                int dx = b << cc.widthShift;
                                for (int c = 7; c >= 0; c--) {
                                    if ((v & bitMasks[c]) == bitMasks[c]) {
                                        g2.fillRect(dx, y, bCount, cc.cellHeight);
                                    }
                                    dx += bCount;
                                }
                            }
                        } 
                        // Double Hi-Res mode
                        else if (cc.displayMode > 8) {
                            Color[] colors3; 
                            int v;
                            if ((v = r[a] & 0xFF) != 0) {
                                int dx = b << cc.widthShift;
                                colors3 = pixelPalette[cc.css];
                                
                                g2.setColor(colors3[(v >> 6)]);
                                g2.fillRect(dx, y, 4, cc.cellHeight);
                                g2.setColor(colors3[((v & 48) >> 4)]);
                                g2.fillRect(dx + 4, y, 4, cc.cellHeight);
                                g2.setColor(colors3[((v & 12) >> 2)]);
                                g2.fillRect(dx + 8, y, 4, cc.cellHeight);
                                g2.setColor(colors3[(v & 3)]);
                                g2.fillRect(dx + 12, y, 4, cc.cellHeight);
                            }
                        } 
                        // Medium Res Mode
                        else {
                            int dx = b << cc.widthShift;
                            int v = r[a] & 0xFF;
                            Color[] colors3 = pixelPalette[cc.css];

                            g2.setColor(colors3[(v >> 6)]);
                            g2.fillRect(dx, y, 8, cc.cellHeight);
                            g2.setColor(colors3[((v & 48) >> 4)]);
                            g2.fillRect(dx + 8, y, 8, cc.cellHeight);
                            g2.setColor(colors3[((v & 12) >> 2)]);
                            g2.fillRect(dx + 16, y, 8, cc.cellHeight);
                            g2.setColor(colors3[(v & 3)]);
                            g2.fillRect(dx + 24, y, 8, cc.cellHeight);
                        }
                    }
                    pos += cellHeight;
                    // Next row starts colCount bytes after the previous row's start, matching the
                    // colShift used for the first address.
                    col = addr = col + colCount;
                }
            }
        }
        offScreenGraphics.dispose();
        g.drawImage(screenBuffer, 0, 0, null);
    }
    
    /**
     * Resets the CPU and the cycle and frame timers under cpuLock, so it never lands
     * mid-instruction; memory and video state stay as they are. Outside turbo it also restores the
     * normal speed, undoing any $FFD7 speed-up.
     */
    protected final void softReset() {
        // Reset CPU and related state without destroying memory
            synchronized (cpuLock) {
                mode64K = false;
                cpu.reset();
                startMillis = System.currentTimeMillis();
                this.clockCount = 0;
                this.cycleCounter = 0;
                if (!turbo) {
                    this.irqCycles = 18200;
                    this.cycleLimit = 54500;
                    this.frameDelay = 50;
                }
            }
    }
    
    /**
     * Runs on the emulation thread until running turns false. Each pass executes one cpu.execute
     * call and counts its cycles, flags the field interrupt, applies any queued video change,
     * feeds audio and throttles against wall time. The first call resets the CPU once; later calls
     * continue from the current state.
     */
    protected final void runLoop() {
            if (!initialized) {
                cpu.reset();
                startMillis = System.currentTimeMillis();
                initialized = true;
            }
            // Main run loop
            for (int cycles, dmcChanged, tmp, counter = 0; running;) {
                dmcChanged = 0;
                synchronized (cpuLock) {
                    cycles = cpu.execute(irq, nmi);
                    // Halt handshake: the audio line is drained and flushed, pausedAck tells the
                    // waiting caller the CPU has stopped, and the thread waits on cpuLock until
                    // requestHalt(false) sets resumeRequested. The loop re-checks the flag, so a
                    // spurious wake-up cannot resume early.
                    if (haltRequested) { // Pause until resumed
                        if (audio != null) {
                            audio.line.drain();
                            audio.line.flush();
                        } pausedAck = true;
                        resumeRequested = false;

                        while (!resumeRequested) {
                            try {
                                cpuLock.wait();
                            } catch (InterruptedException e) {
                                // ignore
                            }
                        }
                        pausedAck = false;
                    }
                    clockCount += cycles;
                }
                // While bit 7 of $FF03 is clear, the field flag is armed. Once more than irqCycles
                // cycles pass (18200 at normal speed), the bit is set, clockCount is zeroed and
                // irq goes up when fieldSyncIRQ is 1. Reading $FF02 clears the bit again, and
                // until then irq keeps its value.
                if (((tmp = mem[0xFF03]) & 0x80) == 0x00) { 
                    if (clockCount > irqCycles) {               // Generate IRQ
                        if (fieldSyncIRQ == 1) this.irq = true;
                        mem[0xFF03] = (byte) (tmp | 0x80);
                        clockCount = 0;
                    } else {
                        this.irq = false;
                    }
                }

                //mode change Check 
                if (newOffsetPending && ++counter > 60) {
                    newOffset = pendingOffset; // Update pending offset
                    newDMC = dmcPending;
                    
                    // Nothing happens unless at least one of page offset, css, display mode or dmc
                    // actually differs.
                    if (this.offset != this.newOffset || this.css != this.newCSS || this.displayMode != this.newDisplayMode || this.newDMC != this.dmc)  {
                        // Update video parameters for new mode
                        this.css = this.newCSS;
                        dmcChanged = 0;
                        // Display mode control changed?
                        if (this.dmc != this.newDMC) {
                            dmcChanged = 1;
                        }
                        this.dmc = this.newDMC;
                        this.displayMode = this.newDisplayMode;
                        this.offset = this.newOffset;

                        boolean changed = false;
                        // Update colors only if CSS or display mode changed
                        if (this.css != this.hackCSS || this.displayMode != this.hackDM) {
                            MemoryBus cc = this;
                            boolean modeChanged = false;
                            if (cc.displayMode < 8) {
                                if (cc.dmc == 0) {
                                    cc.cssBackgroundColor = cc.css == 0 ? Color.green : Color.orange;
                                } else {
                                    cc.cssBackgroundColor = Color.black;
                                }
                                cc.cssForegroundColor = Color.black;
                                cc.borderColor = cc.cssForegroundColor;
                            } else if (cc.displayMode % 2 == 1) { 
                                cc.cssBackgroundColor = cc.css == 0 ? dimGreen : Color.black;
                                cc.cssForegroundColor = cc.css == 0 ?  Color.green : Color.white;
                                cc.borderColor = cc.cssForegroundColor;
                            } else {
                                cc.cssBackgroundColor = (cc.css == 0) ? Color.green : Color.white;
                                cc.borderColor = cc.cssBackgroundColor;
                            }
                            // Only a border colour change needs a whole-component repaint;
                            // otherwise repainting the display area is enough.
                            modeChanged = (cc.borderColor != cc.lastBorderColor);
                            if (modeChanged) {
                                cc.lastBorderColor = cc.borderColor;
                            }
                            this.hackDM = this.displayMode;
                            this.hackCSS = this.css;
                            changed = modeChanged;
                        }

                        // The offset is in 512-byte units, so offset 2 puts the page at 1024.
                        this.gfxStart = this.offset << 9;
                        this.gfxEnd = this.gfxStart + this.pageSize;

                        if (this.displayMode < 8) {
                            if (this.dmc == 0) {
                                this.cellWidth = 16;
                                this.widthShift = 4;
                                this.cellHeight = 24;
                                this.colCount = 32;
                                this.colShift = 5;
                                this.gfxEnd = this.gfxStart + 512;
                                this.pageSize = 512;
                                this.mochaMode = 0;
                            } else if (this.dmc == 6) {
                                // dmc 6 in modes below 8: 32 columns of 2-pixel rows, 192 rows,
                                // 6144 bytes, with 12 rows per character.
                                this.colCount = 32;
                                this.cellWidth = 16;
                                this.cellHeight = 2;
                                this.widthShift = 4;
                                this.colShift = 5;
                                this.gfxEnd = this.gfxStart + 6144;
                                this.pageSize = 6144;
                                this.sgLines = 12;
                                this.sgMul = 2;
                                this.sgHalf = 6;
                                this.sgIndex = 0;
                                this.mochaMode = 1;
                            } else if (this.dmc == 4) {
                                this.colCount = 32;
                                this.cellWidth = 16;
                                this.widthShift = 4;
                                this.cellHeight = 4;
                                this.gfxEnd = this.gfxStart + 3072;
                                this.pageSize = 3072;
                                this.colShift = 5;
                                this.sgLines = 6;
                                this.sgMul = 4;
                                this.sgHalf = 3;
                                this.sgIndex = 2;
                                this.mochaMode = 2;
                            } else if (this.dmc == 2) {
                                this.colCount = 32;
                                this.cellWidth = 16;
                                this.cellHeight = 6;
                                this.colShift = 5;
                                this.widthShift = 4;
                                this.gfxEnd = this.gfxStart + 2048;
                                this.pageSize = 2048;
                                this.sgLines = 4;
                                this.sgMul = 6;
                                this.sgHalf = 2;
                                this.sgIndex = 1;
                                this.mochaMode = 3;
                            } 
                        } else if (dmcChanged != 0) {
                            // Geometry for modes 8 and up; cells are 32 pixels wide with 16
                            // columns, or 16 pixels wide with 32 columns, and pageSize is colCount
                            // times 384 / cellHeight.
                            if (this.dmc == 1) {
                                this.colCount = 16;
                                this.cellWidth = 32;
                                this.widthShift = 5;
                                this.cellHeight = 6;
                                this.colShift = 4;
                                this.gfxEnd = this.gfxStart + 1024;
                                this.pageSize = 1024;
                                this.mochaMode = 4;
                            } else if (this.dmc == 2) {
                                this.colCount = 32;
                                this.cellWidth = 16;
                                this.widthShift = 4;
                                this.cellHeight = 6;
                                this.colShift = 5;
                                this.gfxEnd = this.gfxStart + 2048;
                                this.pageSize = 2048;
                                this.mochaMode = 5;
                            } else if (this.dmc == 3) {
                                this.colCount = 16;
                                this.cellWidth = 32;
                                this.widthShift = 5;
                                this.cellHeight = 4;
                                this.colShift = 4;
                                this.gfxEnd = this.gfxStart + 1536;
                                this.pageSize = 1536;
                                this.mochaMode = 6;
                            } else if (this.dmc == 4) {
                                this.colCount = 32;
                                this.cellWidth = 16;
                                this.widthShift = 4;
                                this.cellHeight = 4;
                                this.colShift = 5;
                                this.gfxEnd = this.gfxStart + 3072;
                                this.pageSize = 3072;
                                this.mochaMode = 7;
                            } else if (this.dmc == 5) {
                                this.colCount = 16;
                                this.cellWidth = 32;
                                this.widthShift = 5;
                                this.cellHeight = 2;
                                this.colShift = 4;
                                this.gfxEnd = this.gfxStart + 3072;
                                this.pageSize = 3072;
                                this.mochaMode = 8;
                            } else if (this.dmc == 6) {
                                this.cellWidth = 16;
                                this.widthShift = 4;
                                this.cellHeight = 2;
                                this.colCount = 32;
                                this.colShift = 5;
                                this.gfxEnd = this.gfxStart + 6144;
                                this.pageSize = 6144;
                                this.mochaMode = 9;
                            }
                        }

                        int lookupMode = this.mochaMode;
                        MemoryBus cc = this;

                        // Rebuilds the offset-to-pixel tables for the new layout. With colCount
                        // 16, widthShift 5 and cellHeight 6, offset 17 is row 1, column 1, giving
                        // x 96 and y 54.
                        if (cc.lastLookup != lookupMode) {

                            fillLookupTables();
                            cc.lastLookup = lookupMode;
                        }

                        // Repaint requests are made under paintLock so they are not mixed with a
                        // paint reading the old geometry.
                        synchronized (this.paintLock) {
                            if (changed) {
                                repaint();
                            } else {
                                repaint(64, 48, 512, 384);
                            }
                        }
                    }
                    counter = 0;
                    newOffsetPending = false;
                }
                
                this.cycleCounter += cycles;
                // The paced path runs unless turbo and soundEnabled are both set.
                if (!turbo || !soundEnabled) {
                    this.loopPasses++; //sound level timer
                    if (this.soundLevel != -1) {
                        // Every 40th pass hands the current level to audio; after more than 1000
                        // passes without a new sound write the level drops to -1 and output stops.
                        if (this.pollCounter++ % 40 == 0) {
                            this.audio.writeLevel(soundLevel);
                            if (this.loopPasses - lastSoundPass > 1000) {
                                this.soundLevel = -1; //if no sound for some times then mute
                            }
                        }
                    }
                    
                    // Paces the machine: once cycleLimit cycles have run, it sleeps for whatever
                    // remains of frameDelay since the last check. 54500 cycles done in 30 ms at
                    // frameDelay 50 gives a 20 ms sleep.
                    if (this.cycleCounter > this.cycleLimit) { //control display refresh rate
                        long elapsed;
                        //if too fast then wait
                        if ((elapsed = System.currentTimeMillis() - this.startMillis) < this.frameDelay) {
                            try {
                                Thread.sleep(this.frameDelay - elapsed);
                            } catch(InterruptedException e) {
                                // ignore
                            }
                        }
                        startMillis = System.currentTimeMillis();
                        this.cycleCounter = 0;
                    }
                } else { // Turbo with sound on: run as fast as the audio line takes it
                    // Turbo with sound on skips throttling entirely and only pushes the current
                    // level to audio after more than 150 cycles.
                    if (this.cycleCounter > 150) {
                        this.audio.writeLevel(soundLevel);
                        this.cycleCounter = 0;
                    }
                }
            }
    }
    
    /**
     * Only flips soundEnabled, and flushes the audio line when sound goes off. writeMemory records
     * sound levels from $FF20 and $FF22 only while soundEnabled is true.
     */
    protected final void setSoundEnabled(boolean enabled) {
        if (enabled) {
            soundEnabled = true;  
        } else {
            soundEnabled = false;
            audio.flushLine();
        }
    }

    /**
     * When the advanced panel is enabled, the normal speed is restored before turbo changes, so a
     * $FFD7 speed-up does not survive the switch.
     */
    protected final void setFastMode(boolean mode) {
        if (applet.programPanel.advancedPanel.isEnabled()) {
            this.irqCycles = 18200;
            this.cycleLimit = 54500;
            this.frameDelay = 50;
        }
        this.turbo = mode;
    }
    
    /**
     * Setting the halt only raises a flag that runLoop notices after its current execute; callers
     * that need the stop to have happened poll pausedAck, as saveState does. Clearing it sets
     * resumeRequested and wakes the waiting thread under cpuLock.
     */
    protected final void requestHalt(boolean state) {
        haltRequested = state;
        if (!state) { // Unhalt
            synchronized (cpuLock) {
                resumeRequested = true;
                cpuLock.notifyAll(); 
            }
        }
    }
    
    /**
     * CPU write path. Addresses in the visible page are stored and repainted per cell, with
     * unchanged bytes ignored. $FF02 takes the one-time RAM snapshot, and $FF00 and above are
     * folded to their mirrors and dispatched to the PIA, video, tape, sound, speed, paging and
     * disk registers. Finally the value is stored unless the address is in 0x8000–0xFEFF with
     * mode64K off.
     */
    protected final void writeMemory(int addrVal, int b) {
            if (addrVal >= gfxStart && addrVal < gfxEnd) {
                if (mode64K && addrVal > 0x7FFF && addrVal < 0xFF00) {
                    // Writing the same value again skips the repaint; this is common during screen
                    // clears.
                    if (highRam[addrVal] == (byte) b) return;
                    highRam[addrVal] = (byte) b;
                } else {
                    if (mem[addrVal] == (byte) b) return;
                    mem[addrVal] = (byte) b;
                }
                int dataIndex = addrVal - gfxStart;
                // In this mode a byte's colours also affect its neighbours through the pixel maps,
                // so the repaint is widened by 2 pixels on the left and 4 on the right and then
                // clamped to the display's x range of 64 to 576.
                if (displayMode == 15 && colorMode == 2) {
                    int x = xLookup[dataIndex] - 2;
                    if (x < 64) x = 64;
                    int w = cellWidth + 6;
                    if ((x + w) > 576) w = 576 - x;
                    repaint(x, yLookup[dataIndex], w, cellHeight);
                } else
                    repaint(xLookup[dataIndex], yLookup[dataIndex], cellWidth, cellHeight);
            } else {
                // The first $FF02 write saves lower RAM and CPU state for loadProgram and tells
                // the program panel the machine is ready. The value is not stored here, because
                // this branch skips the final memory store.
                if (addrVal == 65282 /*0xFF02*/) {
                    if (ramCopy == null) {
                        ramCopy = new byte[32768];
                        cpu.saveState();
                        System.arraycopy(mem, 0, ramCopy, 0, 32768);
                        applet.programPanel.markCatalogLoaded();
                    }
                } else if (addrVal >= 65280 /*0xFF00*/) {
                    // $FF04–$FF1F fold onto $FF00–$FF03 by address modulo 4, so $FF06 acts as
                    // $FF02; $FF24–$FF3F fold onto $FF20–$FF23 the same way.
                    if (addrVal > 65283 /*0xFF03*/ && addrVal < 65312 /*0xFF20*/) {
                        addrVal = 65280 + (addrVal % 4);
                        if (binLoading && cpu.regPC == 0xA03C) {
                            binLoading = false;
                            b |= 1;
                        }
                    } else if (addrVal > 65315 /*0xFF23*/ && addrVal < 65344 /*0xFF40*/) {
                        addrVal = 65312 + (addrVal % 4);
                    }
                    // PIA 0
                    if (addrVal == 65281 /*0xFF01*/) {
                        selectA = b & 8;
                    } else if (addrVal == 65283 /*0xFF03*/) {
                        selectB = b & 8;
                        fieldSyncIRQ = b & 1;
                        // Clears bit 7 of the stored value, so 0xFF is kept as 0x7F; software
                        // cannot set the field flag that runLoop sets.
                        b = ((b << 1) & 255) >> 1 & b;
                    } else if (addrVal == 65313 /*0xFF21*/) {
                        // Bit 3 is the motor. Turning it on drops the loaded tape when the read
                        // position is within 100 bytes of the end or the cassette name changed, so
                        // the next read reloads. Turning it off counts a block boundary and
                        // flushes pending output.
                        cassetteOn = ((b / 8) & 1) == 1;
                        
                        if (cassetteOn) {
                            if (Math.abs(bytesRead - tapeLength) < 100 || !lastCassette.equals(
                                cassetteName)) {
                                tapeData = null;
                                bytesRead = 0;
                            }
                        } else {
                            offCount++;
                            if (tapeOut != null) {
                                try { tapeOut.flush(); } catch (Exception e) {}
                            }
                        }
                    }
                    // PIA 1
                    else if (addrVal == 65314 /*0xFF22*/) {    
                        if (!dataDirection) {
                            return;
                        }
                        // A change in bits 3–7 queues a new mode and css; a change in bit 1 alone
                        // sets the level to 0 or 64 while sound is on. Writing 0xF8 queues mode 15
                        // with css 1.
                        if (b >> 3 != lastFF22 >> 3) {
                            this.newDisplayMode = ((b >> 7) == 0) ? 0 : b >> 4;
                            this.newCSS = b / 8 & 1;    
                            this.newOffsetPending = true;
                        } else if (this.soundEnabled && (b & 2) != (lastFF22 & 2)) {
                            this.soundLevel = (b & 2) << 5;
                            this.lastSoundPass = this.loopPasses;
                        }
                        lastFF22 = b;
                    }
                    // Display page offset
                    else if (addrVal >= 65478 /*0xFFC6*/ && addrVal <= 65491 /*0xFFD3*/) {
                        if (addrVal == 65478) {
                            this.pendingOffset = applyBit(this.pendingOffset, 1, 0);
                        } else if (addrVal == 65479) {
                            this.pendingOffset = applyBit(this.pendingOffset, 1, 1);
                        } else if (addrVal == 65480) {
                            this.pendingOffset = applyBit(this.pendingOffset, 2, 0);
                        } else if (addrVal == 65481) {
                            this.pendingOffset = applyBit(this.pendingOffset, 2, 1);
                        } else if (addrVal == 65482) {
                            this.pendingOffset = applyBit(this.pendingOffset, 4, 0);
                        } else if (addrVal == 65483) {
                            this.pendingOffset = applyBit(this.pendingOffset, 4, 1);
                        } else if (addrVal == 65484) {
                            this.pendingOffset = applyBit(this.pendingOffset, 8, 0);
                        } else if (addrVal == 65485) {
                            this.pendingOffset = applyBit(this.pendingOffset, 8, 1);
                        } else if (addrVal == 65486) {
                            this.pendingOffset = applyBit(this.pendingOffset, 16, 0);
                        } else if (addrVal == 65487) {
                            this.pendingOffset = applyBit(this.pendingOffset, 16, 1);
                        } else if (addrVal == 65488) {
                            this.pendingOffset = applyBit(this.pendingOffset, 32, 0);
                        } else if (addrVal == 65489) {
                            this.pendingOffset = applyBit(this.pendingOffset, 32, 1);
                        } else if (addrVal == 65490) {
                            this.pendingOffset = applyBit(this.pendingOffset, 64, 0);
                        } else if (addrVal == 65491) {
                            this.pendingOffset = applyBit(this.pendingOffset, 64, 1);
                        }
                        this.newOffsetPending = true;
                    }
                    // Display mode control bits of custom register
                    else if (addrVal >= 65472 /*0xFFC0*/ && addrVal <= 65477 /*0xFFC5*/) {
                        if (addrVal == 0xFFC0) {
                            dmcPending &= ~0x01;
                        } else if (addrVal == 0xFFC1) {
                            dmcPending &= ~0x01;
                            dmcPending |= 0x01;
                        } else if (addrVal == 0xFFC2) {
                            dmcPending &= ~0x02;
                        } else if (addrVal == 0xFFC3) {
                            dmcPending &= ~0x02;
                            dmcPending |= 0x02;
                        } else if (addrVal == 0xFFC4) {
                            dmcPending &= ~0x04;
                        } else if (addrVal == 0xFFC5) {
                            dmcPending &= ~0x04;
                            dmcPending |= 0x04;
                        }
                        this.newOffsetPending = true;
                    }
                    // Tape in/out
                    else if (addrVal == 65312 /*0xFF20*/) {
                        if (this.cassetteOn) {
                            try {
                                // File output
                                if (this.tapeOut == null) {
                                    this.csave = true;
                                    this.lastOffCount = -1;
                                    // Blocks the CPU thread until the dialog closes; csave makes
                                    // run() show a save dialog.
                                    SwingUtilities.invokeAndWait(this);
                                    this.csave = false;

                                    if (this.file == null) {
                                        this.file = "mocha.cas";
                                    }
                                    this.tapeOut = new BufferedOutputStream(new FileOutputStream(this.file));
                                }
                                if (this.newBit) {
                                    this.newBit = false;
                                    if (b == 146) {
                                        this.outputByte = applyBit(this.outputByte, bitMasks[this.bitCounter], 0);
                                    } else {
                                        this.outputByte = applyBit(this.outputByte, bitMasks[this.bitCounter], 1);
                                    }
                                    this.bitCounter++;

                                    if (this.bitCounter == 8) {
                                        this.bitCounter = 0;
                                        //blank section between sets of data
                                        if (this.offCount != this.lastOffCount) {
                                            this.lastOffCount = this.offCount;                                            
                                            for (int i = 0; i < 149; i++) {
                                                tapeOut.write(0);
                                            }
                                        }
                                        tapeOut.write(this.outputByte);
                                    }
                                }
                                if (b == 130) this.newBit = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            //direct output to DAC
                            if (this.audioOn && soundEnabled) {
                                soundLevel = b >> 2;
                                lastSoundPass = loopPasses;
                            }
                        }
                        // Selects the comparator input from selectA and selectB: both 8 give port
                        // 1 Y, only selectB port 1 X, only selectA port 0 Y, and neither port 0 X.
                        // With the keyboard joystick the value comes from joyX and joyY instead. A
                        // stored 40 against a write of 0x90, level 36, gives 1.
                        int comp = b >> 2;
                        if (selectA == 8 && selectB == 8) {
                            if (keyboardJoystick) {
                                comparator = this.joyY[1] > comp ? 1 : 0;
                            } else {
                                comparator = this.joystickValues[3] > comp ? 1 : 0;
                            }
                        } else if (selectA == 0 && selectB == 8) {
                            if (keyboardJoystick) {
                                comparator = this.joyX[1] > comp ? 1 : 0;
                            } else {
                                comparator = this.joystickValues[2] > comp ? 1 : 0;
                            }
                        } else if (selectA == 8 && selectB == 0) {
                            if (keyboardJoystick) {
                                comparator = this.joyY[0] > comp ? 1 : 0;
                            } else {
                                comparator = this.joystickValues[1] > comp ? 1 : 0;
                            }
                        } else if (selectA == 0 && selectB == 0) {
                            if (keyboardJoystick) {
                                comparator = this.joyX[0] > comp ? 1 : 0;
                            } else {
                                comparator = this.joystickValues[0] > comp ? 1 : 0;
                            }
                        }
                    } else if (addrVal == 65315 /*0xFF23*/) {
                        // Bit 2 enables $FF22 writes and bit 3 enables sound. Turning sound off
                        // also clears the level and the poll counter.
                        dataDirection = ((b & 4) == 4);
                        audioOn = ((b & 8) == 8);
                        if (!audioOn) {
                            this.pollCounter = 0;
                            this.soundLevel = -1;
                        }
                    } else if (addrVal == 65495 /*0xFFD7*/) {
                        // $FFD7 raises cycles per IRQ and per paced frame to 31724 and 95000, and
                        // $FFD6 restores 18200 and 54500. Both only act outside turbo with the
                        // advanced panel enabled.
                        if (!turbo && applet.programPanel.advancedPanel.isEnabled()) {
                            irqCycles = 31724;
                            cycleLimit = 95000;
                            frameDelay = 50;
                        }
                    } else if (addrVal == 65494 /*0xFFD6*/) {
                        if (!turbo && applet.programPanel.advancedPanel.isEnabled()) {
                            irqCycles = 18200;
                            cycleLimit = 54500;
                            frameDelay = 50;
                        }
                    } else if (addrVal == 65502 /*0xFFDE*/) {
                        mode64K = false;
                    } else if (addrVal == 65503 /*0xFFDF*/) {
                        mode64K = true;
                    } else if (addrVal >= 65344 /*0xFF40*/ && addrVal <= 65355 /*0xFF4B*/) {
                        // Without ROM banks these are disk controller registers: $FF40 enables NMI
                        // and the motor, $FF48 issues a command, $FF49 seeks, $FF4A picks a sector
                        // and $FF4B passes data. With banks loaded, any write here switches the
                        // bank at 0xC000 instead.
                        if (romBanks == null) {
                            FloppyDiskController c = this.diskController;

                            if (addrVal == 0xFF40) {
                                c.nmiEnabled = (b & 0x20) == 0x20;
                                c.motorOn = (b & 0x08) == 0x08;
                            } else if (addrVal == 0xFF48) {
                                c.commandRegister = b;
                                c.executeCommand(b);
                            } else if (addrVal == 0xFF49) {
                                c.seekTrack(b);
                            } else if (addrVal == 0xFF4A) {
                                c.sector = b;
                                // 18 sectors of 256 bytes per track with sectors numbered from 1,
                                // so track 17, sector 3 starts at 17 * 4608 + 512 = 78848.
                                c.pos = (c.track * 18 * 256) + ((b - 1) * 256);
                                c.sectorRegister = b;
                            } else if (addrVal == 0xFF4B) {
                                c.dataRegister = b;

                                // Operation 2 writes a sector and operation 4 a track. Each data
                                // write stores one byte, and the 257th write ends the operation
                                // without storing.
                                if (c.operation == 2) {
                                    if (++c.sectorCounter > 256) {
                                        c.completeOperation();
                                        return;
                                    }
                                    c.disk[c.pos++] = (byte) b;
                                } else if (c.operation == 4) {
                                    if (++c.trackCounter > 256) {
                                        c.completeOperation();
                                        return;
                                    }
                                    c.disk[c.pos++] = (byte) b;
                                }
                            }
                        } else {
                            System.arraycopy(romBanks[b], 0, mem, 0xC000, 16384);
                        }
                        // Controller and bank registers are never stored in mem.
                        return;
                    } else if (addrVal > 65535) {
                        return;
                    }
                }
                // Without mode64K, writes to 0x8000–0xFEFF are discarded, leaving the ROM images
                // there unchanged.
                if (addrVal > 32767 /*0x7FFF*/ && addrVal < 65280 /*0xFF00*/) {
                    if (mode64K) {
                        highRam[addrVal] = (byte) b;
                    } 
                } else {
                    mem[addrVal] = (byte) b;
                }
            }
    }
    
    /**
     * Puts the video back to the 32x16 text layout with a 512-byte page at 1024 and a green
     * background, without going through the pending-change delay; loadProgram calls it before
     * starting a new program.
     */
    protected final void resetVideoState() {
        // Reset internal video state for new file load
        this.colShift = 5;
        this.widthShift = 4;
        this.cellWidth = 16;
        this.cellHeight = 24;
        this.colCount = 32;
        this.gfxStart = 1024;
        this.gfxEnd = 1536;
        this.pageSize = 512;
        this.displayMode = 0;
        this.offset = 0;
        this.dmc = 0;
        this.cssBackgroundColor = Color.green;
        // The offset-to-pixel tables go back to the text layout too, so cell repaints land on it.
        this.mochaMode = 0;
        fillLookupTables();
        this.lastLookup = 0;
    }

    /**
     * Fills the offset-to-pixel tables for the current layout, one entry per byte of the page.
     */
    private void fillLookupTables() {
        for (int b = 0; b < pageSize; b++) {
            int row = b >> colShift;
            xLookup[b] = ((b - (row << colShift)) << widthShift) + 64;
            yLookup[b] = row * cellHeight + 48;
        }
    }
    
    /**
     * Takes paintLock so the full repaint request is not mixed with runLoop's mode changes.
     */
    protected final void refresh() {
        synchronized (paintLock) {
            repaint();
        }
    }
    
    /**
     * CPU read path. I/O addresses are folded to their mirrors, then $FF20 supplies tape samples,
     * $FF00 the keyboard or joystick-button state plus comparator, $FF02 clears the field flag,
     * and $FFF2–$FFFF come from vectorBytes. The disk and mouse registers are answered directly,
     * and everything else comes from mem or, for 0x8000–0xFEFF under mode64K, from highRam.
     */
    protected final int readMemory(int addrVal) {
            errorAddress = addrVal;
            if (addrVal >= 65280 /*0xFF00*/) {
                if (addrVal > 65283 /*0xFF03*/ && addrVal < 65312 /*0xFF20*/) {
                    addrVal = 65280 + (addrVal % 4);
                } else if (addrVal > 65315 /*0xFF23*/ && addrVal < 65344 /*0xFF40*/) {
                    addrVal = 65312 + (addrVal % 4);
                }
                if (addrVal == 65312) {
                    if (cassetteOn) {
                        // Read in tape
                        MemoryBus cc = this;
                        // Each read returns one sample of the current pattern; when the pattern is
                        // used up, the next tape bit picks a new one. A 1 bit therefore gives 12
                        // reads of 1,1,1,1,1,0,0,0,0,0,0,1.
                        if (cc.piaBitCounter >= cc.bitPattern.length) {
                            cc.piaBit = cc.readCassetteBit();
                            if (cc.piaBit == 0) {
                                cc.bitPattern = longBitPattern;
                            } else {
                                cc.bitPattern = shortBitPattern;
                            }
                            cc.piaBitCounter = 0;
                        }
                        return cc.bitPattern[cc.piaBitCounter++];
                    }
                } else if (addrVal == 0xFF00) {
                    // While a joystick button is held, $FF00 reports only the buttons and the
                    // comparator: bit 7 is the comparator, and button presses clear bit 0 or bit
                    // 1. The mouse button clears bit 0 when axisX is 0 and bit 1 otherwise.
                    if (joystickHeld) {
                        int value = applyBit(255,128,comparator);
                        if (keyboardJoystick) {
                            if (this.joystickButtons[0]) {
                                value = applyBit(value,1,0);
                            }
                            if (this.joystickButtons[1]) {
                                value = applyBit(value,2,0);
                            }
                        } else {
                            if(this.axisX == 0) {
                                value = applyBit(value,1,0);
                            } else {
                                value = applyBit(value,2,0);
                            }
                        }
                        return value;
                    }
                    // Keyboard scan: each clear bit in the value last written to $FF02 selects one
                    // column, and each pressed key in a selected column clears its row bit. With
                    // $FF02 = 0xFE and '@' down, the result starts as 254.
                    byte select = mem[0xFF02];
                    int b = 255;
                    MemoryBus cc = this;

                    if ((select & 1) == 0)
                    { 
                        if (cc.keyMatrix[24]) b = 254; // @
                        if (cc.keyMatrix[33]) b &= 253;  // H
                        if (cc.keyMatrix[23]) b &= 251;  // P
                        if (cc.keyMatrix[41]) b &= 247;  // X
                        if (cc.keyMatrix[9]) b &= 239;   // 0
                        if (cc.keyMatrix[7]) b &= 223;   // 8
                        if (cc.keyMatrix[38]) b &= 191;  // ENTER
                    }
                    if ((select & 2) == 0)
                    {
                        if (cc.keyMatrix[28]) b &= 254;  // A
                        if (cc.keyMatrix[21]) b &= 253;  // I
                        if (cc.keyMatrix[14]) b &= 251;  // Q
                        if (cc.keyMatrix[19]) b &= 247;  // Y
                        if (cc.keyMatrix[0]) b &= 239;   // 1
                        if (cc.keyMatrix[8]) b &= 223;   // 9
                        if (cc.keyMatrix[39]) b &= 191;  // CLEAR
                    }
                    if ((select & 4) == 0)
                    {
                        if (cc.keyMatrix[44]) b &= 254; // B
                        if (cc.keyMatrix[34]) b &= 253; // J
                        if (cc.keyMatrix[17]) b &= 251; // R
                        if (cc.keyMatrix[40]) b &= 247; // Z
                        if (cc.keyMatrix[1]) b &= 239;  // 2
                        if (cc.keyMatrix[10]) b &= 223; // :
                        if (cc.keyMatrix[12]) b &= 191; // BREAK
                    }
                    if ((select & 8) == 0)
                    {
                        if (cc.keyMatrix[42]) b &= 254;// C
                        if (cc.keyMatrix[35]) b &= 253;// K
                        if (cc.keyMatrix[29]) b &= 251;// S
                        if (cc.keyMatrix[13]) b &= 247;// UP
                        if (cc.keyMatrix[2]) b &= 239;// 3
                        if (cc.keyMatrix[37]) b &= 223;// ;
                    }
                    if ((select & 16) == 0)
                    { 
                        if (cc.keyMatrix[30]) b &= 254;// D
                        if (cc.keyMatrix[36]) b &= 253;// L
                        if (cc.keyMatrix[18]) b &= 251;// T
                        if (cc.keyMatrix[27]) b &= 247;// DOWN
                        if (cc.keyMatrix[3]) b &= 239;// 4
                        if (cc.keyMatrix[47]) b &= 223;// ,
                    }
                    if ((select & 32) == 0)
                    {
                        if (cc.keyMatrix[16]) b &= 254;// E
                        if (cc.keyMatrix[46]) b &= 253;// M
                        if (cc.keyMatrix[20]) b &= 251;// U
                        if (cc.keyMatrix[25]) b &= 247;// LEFT
                        if (cc.keyMatrix[4]) b &= 239;// 5
                        if (cc.keyMatrix[11]) b &= 223;// -
                    }
                    if ((select & 64) == 0)
                    {
                        if (cc.keyMatrix[31]) b &= 254;// F
                        if (cc.keyMatrix[45]) b &= 253;// N
                        if (cc.keyMatrix[43]) b &= 251;// V
                        if (cc.keyMatrix[26]) b &= 247;// RIGHT
                        if (cc.keyMatrix[5]) b &= 239;// 6
                        if (cc.keyMatrix[48]) b &= 223;// .
                    }
                    if ((select & 128) == 0)
                    {
                        if (cc.keyMatrix[32]) b &= 254;// G
                        if (cc.keyMatrix[22]) b &= 253;// O
                        if (cc.keyMatrix[15]) b &= 251;// W
                        if (cc.keyMatrix[51]) b &= 247;// SPACE
                        if (cc.keyMatrix[6]) b &= 239;// 7
                        if (cc.keyMatrix[49]) b &= 223;// /
                        if (cc.shiftHeld) b &= 191;// SHIFT
                    }
                    // Bit 7 always carries the comparator result. Resetting it to 1 afterwards
                    // means each result is reported once until the next $FF20 write recomputes it.
                    b &= 127;
                    b |= (comparator << 7); 
                    comparator = 1;
                    return b;
                } else if (addrVal == 65282 /*0xFF02*/) {
                    // Reading $FF02 acknowledges the field flag by clearing bit 7 of $FF03, which
                    // lets runLoop flag the next one; the value returned still comes from mem.
                    mem[65283] &= 0x7F;
                } else if (addrVal >= 65522 /*0xFFF2*/ && addrVal <= 65535 /*0xFFFF*/) {
                    return vectorBytes[addrVal - 65522] & 255;
                } else if (addrVal >= 65344 /*0xFF40*/ && addrVal <= 65355 /*0xFF4B*/) {
                    FloppyDiskController c = this.diskController;

                    if (addrVal == 0xFF48) {
                        return c.statusRegister;
                    } else if (addrVal == 0xFF49) {
                        return c.trackRegister;
                    } else if (addrVal == 0xFF4A) {
                        return c.sectorRegister;
                    } else if (addrVal == 0xFF4B) {
                        // Operation 1 returns one sector byte per read and sets status 2; the
                        // 257th read ends the operation and returns 0. Operation 3 does the same
                        // for a whole track of 18 * 256 bytes.
                        if (c.operation == 1) {
                            c.sectorCounter++;
                            if (c.sectorCounter > 256) {
                                c.statusRegister = 0;
                                c.completeOperation();
                                return 0;
                            }
                            c.statusRegister = 2;
                            return c.disk[c.pos++] & 255;

                        } else if (c.operation == 3) {
                            c.trackCounter++;

                            if (c.trackCounter > 256 * 18) {
                                c.completeOperation();
                                return 0;
                            }
                            return c.disk[c.pos++] & 255;
                        }
                        return 0;
                    }
                    return 0;
                } else if (addrVal >= 65356 /*0xFF4C*/ && addrVal <= 65471 /*0xFFBF*/) {
                    // $FF92 reads 0 while a button is held. $FF90 and $FF91 give the mouse y and x
                    // halved and clamped to 0–255, so x 300 reads 150 and x 600 reads 255. Other
                    // addresses in this range read 0xFF.
                    if (addrVal == 0xFF92) {
                        return (joystickHeld) ? 0x00 : 0xFF;
                    } else if (addrVal == 0xFF90) { // Vertical mouse position
                        int val = rawY >> 1;
                        if (val < 0) {
                            val = 0;
                        } else if (val > 255) {
                            val = 255;
                        }
                        return val;
                    } else if (addrVal == 0xFF91) { // Horizontal mouse position
                        int val = rawX >> 1;
                        if (val < 0) {
                            val = 0;
                        } else if (val > 255) {
                            val = 255;
                        }
                        return val;
                    } else {
                        return 0x00FF;
                    }
                } else if (addrVal > 65535) {
                    return 0;
                }
            }
            if (mode64K && addrVal > 32767 && addrVal < 65280) {
                    return (highRam[addrVal] & 255);
            } else
                return (mem[addrVal] & 255);
    }
    
    /**
     * Prints the address of a byte the CPU could not decode.
     */
    protected final void report(int address) {
        System.out.println("CPU fault at " + Integer.toHexString(address));
    }

    /**
     * Keyboard-joystick axes per port, 0–64, resting at 31; the comparator reads these instead of
     * joystickValues when keyboardJoystick is set.
     */
    private int[] joyY = {31, 31};
    private int[] joyX = {31, 31};
    
    /**
     * Copies a classpath resource into mem byte by byte from the given address, with no check
     * against the end of memory; failures are printed and leave whatever was copied so far.
     */
    protected final void loadResource(int addressLocation, String name) {
        try {
            BufferedInputStream is = new BufferedInputStream(getClass().getResourceAsStream(name));
            for (int oneByte = 0; (oneByte = is.read()) != -1; ) {
                mem[addressLocation++] = (byte) oneByte;
            }
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Reads a whole tape or program image into tapeData, from a file or over HTTP, optionally
     * gunzipping. The buffer starts at 1000 bytes and grows by 1000 whenever it fills, so 2500
     * bytes end in a 3000-byte array with tapeLength 2500. Errors are printed, and tapeData keeps
     * what was read.
     */
    protected final void readTapeFile(String name, boolean web, boolean zipped) {
        InputStream is = null;
        try {
            tapeData = new byte[1000];
            tapeLength = 0;
            if (web) {
                URL url = new URL("http://files.example/mocha/" + name);
                URLConnection con = url.openConnection();
                con.setUseCaches(false);
                con.setDoInput(true);
                if (zipped) {
                    is = new GZIPInputStream(con.getInputStream());
                } else {
                    is = con.getInputStream();
                }
            } else {
                if (zipped) {
                    is = new BufferedInputStream(new GZIPInputStream(new FileInputStream(name)));
                } else {
                    is = new BufferedInputStream(new FileInputStream(name));
                }
            }
            for (int oneByte = 0; (oneByte = is.read()) != -1; tapeLength++) {
                if (tapeLength == tapeData.length) {
                    MemoryBus cc = this;
                    byte[] tmp = new byte[cc.tapeData.length + 1000];
                    System.arraycopy(cc.tapeData, 0, tmp, 0, cc.tapeData.length);
                    cc.tapeData = tmp;
                }
                tapeData[tapeLength] = (byte) oneByte;
            }
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            try { if (is != null) is.close(); } catch (IOException e) {}
        }
    }
    
    /**
     * Loads the tape the first time it is needed: a "local" name opens a file chooser on the event
     * thread, and any other name is fetched remotely. A new byte is then taken every 8 calls. Past
     * the end of the tape, or with the chooser cancelled (an empty tape), the bits read 0.
     */
    private int readCassetteBit() {
        // Each tape byte is consumed one bit at a time,
        // from least significant bit to most significant bit
        int retVal = 0;

        if (tapeData == null) {
            lastCassette = this.cassetteName;
            if (cassetteName.startsWith("local")) { 
                try {
                    SwingUtilities.invokeAndWait(this); 
                } catch (Exception e) {

                }
                if (file != null) {
                    readTapeFile(file, false, false);
                } else {
                    tapeData = new byte[0];
                    tapeLength = 0;
                }
            } else {
                readTapeFile(this.cassetteName, true, false);
            }
        }
        if (this.cCount == 8) {
            this.cByte = (this.bytesRead < this.tapeLength) ? tapeData[this.bytesRead++] : 0;
            this.cCount = 0;
        }
        retVal = this.cByte & 1;
        this.cByte = this.cByte >> 1;
        this.cCount++;
        return retVal;
    }
    
    // Joystick area geometry
    private int halfX;
    private int halfY;
    private int centerX;
    private int centerY;
    /**
     * Turns the mouse position into joystick values 0–64 on the axes chosen by axisX and axisY. In
     * joystickMode, the offset from the area's centre is clipped to the rectangle along its own
     * direction, shifted so the left or top edge is about 0, and scaled by 64 over the area size.
     * With bounds (256, 176, 128, 128), a mouse at (448, 272) is clipped to (63, 16) and gives X
     * 64 and Y 40.
     */
    public final void mouseMoved(MouseEvent me) {
        // get co-ords from event
        int x = me.getX();
        int y = me.getY();
        this.rawX = x - 64;
        this.rawY = y;

        if (joystickMode) {
            int tmpX = x - centerX;
            int tmpY = y - centerY;

            if (!keyboardJoystick) {
                if (screenBounds.contains(tmpX + centerX, tmpY + centerY)) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
                } else {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }

            // Scale the mouse pointer within the joystick area to a range of 0 - 64
            if (tmpX < -halfX || tmpX > halfX - 1) {
                tmpY = halfX * tmpY / tmpX;

                if (tmpX < 0) {
                    tmpX = -halfX;
                    tmpY = -tmpY;
                } else {
                    tmpX = halfX - 1;
                }
            }
            // Same clipping for the vertical edge; tmpY is nonzero here for the same reason.
            if (tmpY < -halfY || tmpY > halfY - 1) {
                tmpX = halfY * tmpX / tmpY;

                if (tmpY < 0) {
                    tmpY = -halfY;
                    tmpX = -tmpX;
                } else {
                    tmpY = halfY - 1;
                }
            }

            tmpX += halfX + 1;
            tmpY += halfY + 1;

            int tmpWidth = screenBounds.width;
            int tmpHeight = screenBounds.height;
            int finalX = (int) (tmpX / (tmpWidth / 64F));
            int finalY = (int) (tmpY / (tmpHeight / 64F));

            joystickValues[axisX] = finalX;
            joystickValues[axisY] = finalY;

            return;
        }

        if (!keyboardJoystick) {
            if (joystickArea.contains(x, y)) { // Use crosshair cursor if mouse is inside joystick area
                setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            } else {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }

        // Scale the mouse pointer within the joystick area to a range of 0 - 64
        x = (x < 192) ? 192 : x;
        x = (x > 320) ? 320 : x;
        y = (y < 128) ? 128 : y;
        y = (y > 256) ? 256 : y;

        x = (x - 192) >> 1;
        y = (y - 128) >> 1;

        x = (x > 64) ? 64 : x;
        y = (y > 64) ? 64 : y;

        joystickValues[axisX] = x;
        joystickValues[axisY] = y;
    }
    
    /**
     * A right-button drag updates the end point of the glass pane selection. The repaint covers
     * both the previous bounds and the new span, so the old outline is erased as the new one is
     * drawn; other drags move the joystick like plain motion.
     */
    public final void mouseDragged(MouseEvent me) {
        if (isRightClick(me)) {
            if (SwingUtilities.getRootPane(this) != null) {
                Component c = SwingUtilities.getRootPane(this).getGlassPane();
                SelectionRectangle tr = (SelectionRectangle) c;
                int x = me.getX();
                int y = me.getY();

                tr.endX = x;
                tr.endY = y;

                int minX = Math.min(tr.startX, tr.endX);
                int minY = Math.min(tr.startY, tr.endY);
                int maxX = Math.max(tr.startX, tr.endX);
                int maxY = Math.max(tr.startY, tr.endY);

                if (tr.bounds.width > 0) {
                    tr.repaint(
                                    Math.min(minX, tr.bounds.x),
                                    Math.min(minY, tr.bounds.y),
                                    Math.max(maxX, tr.maxX) - Math.min(minX, tr.bounds.x) + 1,
                                    Math.max(maxY, tr.maxY) - Math.min(minY, tr.bounds.y) + 1);
                } else {
                    tr.repaint(minX, minY, maxX - minX + 1, maxY - minY + 1);
                }
            }
        } else {
            mouseMoved(me);
        }
    }
    
    /**
     * Requests below 10 pixels in either direction are ignored, so a click without a drag cannot
     * shrink the joystick area to nothing.
     */
    protected final void setScreenBounds(int x, int y, int width, int height) {
        if (width >= 10 && height >= 10) {
            this.screenBounds.setBounds(x, y, width, height);
            /* Used by the joystick code */
            this.halfX = screenBounds.width >> 1;
            this.halfY = screenBounds.height >> 1;
            this.centerX = screenBounds.x + halfX;
            this.centerY = screenBounds.y + halfY;
        }
    }
    
    public final void mouseExited(MouseEvent e) {
    }
    
    public final void mouseEntered(MouseEvent e) {
    }
    
    public final void mouseClicked(MouseEvent e) { }
    
    /**
     * A right press in joystickMode halts the CPU and shows the glass pane with both corners at
     * the press point, starting an area selection. A left press acts as the joystick button.
     */
    public final void mousePressed(MouseEvent me) {
        if (isRightClick(me)) {
            if (joystickMode) {
                if (SwingUtilities.getRootPane(this) != null) {
                    requestHalt(true);
                    Component c = SwingUtilities.getRootPane(this).getGlassPane();
                    SelectionRectangle tr = (SelectionRectangle) c;
                    int x = me.getX();
                    int y = me.getY();
                    tr.startX = tr.endX = x;
                    tr.startY = tr.endY = y;
                    c.setVisible(true);
                }
            }
        } else {
             joystickHeld = true;
        }
        
    }
    
    /**
     * A right release makes the selection the new joystick area and hides the pane, resuming the
     * CPU unless glassPaneSticky is set. A left release lets go of the joystick button.
     */
    public final void mouseReleased(MouseEvent me) {
        if (isRightClick(me) && SwingUtilities.getRootPane(this) != null) {
            Component c = SwingUtilities.getRootPane(this).getGlassPane();
            SelectionRectangle tr = (SelectionRectangle) c;
            tr.rect.setBounds(tr.minX, tr.minY, tr.maxX - tr.minX, tr.maxY - tr.minY);
            Rectangle r = tr.rect;
            setScreenBounds(r.x, r.y, r.width, r.height);

            if (!glassPaneSticky) {
                requestHalt(false);
            }
            c.setVisible(false);
        } else {
            joystickHeld = false;
        }
    }
    
    /**
     * Setting bytesRead to tapeLength puts the read position at the end, so the next motor-on
     * discards the loaded tape and reloads it from the start.
     */
    protected final void closeTapeWriter() {
        this.bytesRead = tapeLength;
        if (tapeOut != null) {
            try {
                tapeOut.flush();
                tapeOut.close();
                tapeOut = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private String savePath;
    
    /**
     * Shows an open or save dialog parented to the enclosing Frame. The default filter matches the
     * given extension and the folder of the last chosen file is reused. Returns the absolute path,
     * or null when cancelled; focus returns to the component either way.
     */
    protected final String chooseFile(String extension, boolean read, FileFilter filter) {
        String result = null;
        File file = null;
        /* Find parent frame */
        Component c = getParent();

        while (!(c instanceof Frame)) {
            c = c.getParent();
        }
        /* Create file chooser and use possible previous location */
        JFileChooser fc = new JFileChooser(savePath);

        if (filter != null) {
            fc.setFileFilter(filter);
        } else {
            fc.setFileFilter(new ExtensionFileFilter(extension));
        }

        int returnVal = 0;

        if (read) {
            returnVal = fc.showOpenDialog(c);
        } else {
            returnVal = fc.showSaveDialog(c);
        }
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            file = fc.getSelectedFile();
        }
        requestFocus();

        if (file != null) {
            savePath = file.getParent();
            result = file.getAbsolutePath();
        }
        return result;
    }
    
    /**
     * Loads a .bin/.cbin or .ccc image into memory and restarts the machine from its saved
     * start-up state. "local.bin" asks for the file. Under cpuLock, lower RAM and CPU state come
     * back from the $FF02 snapshot and the video is reset. The image is copied in, and PC is set
     * to 0xA02A with Y holding the start address. Names with other endings are ignored.
     */
    protected final void loadProgram(String name, boolean tape) {
        try {
            if (name.equals("local.bin")) {
                name = chooseFile("bin", true, new BinCccFileFilter());
                if (name == null) return;
                tape = false;
            } 
            int loadAddr = 0xC000;
            String lcName = name.toLowerCase();
            if ((!lcName.endsWith("bin") && !lcName.endsWith("ccc"))) return;
            // A name ending in "cbin" is read as gzip, and tape here means fetch remotely.
            readTapeFile(name, tape, lcName.endsWith("cbin"));
            // Nothing could be read, or a .bin lacks its leading zero or is too large: the machine
            // runs on.
            if (tapeLength == 0 || (lcName.endsWith("bin") && (tapeData[0] != 0 || tapeLength > 65535))) {
                tapeData = null;
                return;
            }
            InputStream stream = new ByteArrayInputStream(tapeData, 0, tapeLength);

            int address = loadAddr;
            boolean isBin = lcName.endsWith("bin");
            
            // Load program into memory
            synchronized (cpuLock) {
                this.mode64K = false;
                System.arraycopy(ramCopy, 0, mem, 0, 32768);
                resetVideoState();

                cpu.restoreState();
                cpu.regCC = 0;
                cpu.setFlagsFromCC(0);

                // Binary format: a zero byte, then blocks of length and load address, both
                // big-endian 16-bit, followed by data. Each block is followed by a type byte, and
                // type 255 ends the list with its address field taken as the start address. The
                // header 00 00 10 30 00 loads 16 bytes at 0x3000.
                if (isBin) {
                    // Read in binary and load at addr
                    DataInputStream is = new DataInputStream(stream);

                    is.readByte(); // the leading zero, checked before the load

                    int blockLength = is.readShort() & 0xFFFF;
                    address = is.readShort() & 0xFFFF;

                    // A program loading at 0xC000 that is larger than 0xC000–0xFEFF is split into
                    // 16K banks, with bank 0 also copied into mem so the first bank is live at
                    // once.
                    if (address == 0xC000 && tapeLength > (0xFF00 - 0xc000)) {
                        this.romBanks = new byte[4][16384];
                        int index = 0;
                        int dOffs = 0; // Destination offset
                        int blockType;

                        do {
                            for (int i = 0; i < blockLength; i++) {
                                byte b = is.readByte();
                                romBanks[index][dOffs++] = b;
                                if (index == 0) mem[address++] = b;

                                if (dOffs == 16384) {
                                    dOffs = 0;
                                    index++;
                                }
                            }
                            blockType = is.readByte() & 255;
                            blockLength = is.readShort() & 0xFFFF;
                            address = is.readShort() & 0xFFFF;
                        } while (blockType != 255);
                    } else {
                        this.romBanks = null;
                        int blockType;
                        do {
                            for (int i = 0; i < blockLength; i++) mem[address++] = is.readByte();
                            blockType = is.readByte() & 255;
                            blockLength = is.readShort() & 0xFFFF;
                            address = is.readShort() & 0xFFFF;
                        } while (blockType != 255);
                    }
                    is.close();
                } else {
                    // Raw images always load at 0xC000 and start there, using the same 16K banking
                    // when they exceed 0x3F00 bytes.
                    int offset;
                    if (tapeLength > 0xFF00 - 0xC000) {
                        this.romBanks = new byte[4][16384];
                        int index = 0;
                        offset = 0;
                        int b;

                        while ((b = stream.read()) != -1) {
                            romBanks[index][offset++] = (byte) b;
                            if (index == 0) mem[address++] = (byte) b;

                            if (offset == 16384) {
                                offset = 0;
                                index++;
                            }
                        }
                        address = 0xC000;
                    } else {
                        this.romBanks = null;
                        int b;
                        offset = 0;
                        while ((b = stream.read()) != -1) mem[address++] = (byte) b;
                        address = 0xC000;
                    }
                    stream.close();
                }
                // A start address of 0xC000 also sets cpu.flagI before the restart.
                if (address == 0xC000) cpu.flagI = 1;
      
                // Clearing bit 7 of $FF03 and enabling fieldSyncIRQ means field IRQs start as soon
                // as the loop runs; binLoading arms the one-time bit 0 change in writeMemory.
                mem[0xFF03] = 127;
                fieldSyncIRQ = 1;
                cpu.regPC = 0xA02A;
                cpu.regY = address; // exec address
                binLoading = true;
                borderColor = Color.black;
            }
            // Releases the image; since tape reads then find no data, the next motor-on read
            // reloads the cassette.
            tapeData = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the event thread through invokeAndWait from the tape code; csave picks a save dialog
     * over an open one, and the result lands in file.
     */
    public final void run() {
        file = chooseFile("cas", !csave, null);
        requestFocus();
    }
    
    private static boolean isRightClick(MouseEvent me) {
        if ((me.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
            return true;
        }
        return false;
    }
    
    /**
     * Sets or clears the bits of position, used as a mask, with value 0 or 1: applyBit(255, 128,
     * 0) is 127 and applyBit(0, 4, 1) is 4.
     */
    private static int applyBit(int original, int position, int value) {
        return (original & ~position) | (value * position);
    }
    
    /**
     * Returns one shared opaque Color per RGB value through colorCache, so paint's reference
     * comparisons treat equal colours as the same.
     */
    private static Color rgbColor(int r, int g, int b) {
        int argb = (0xFF << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
        Integer key = new Integer(argb);
        Color c = (Color) colorCache.get(key);
        if (c == null) {
            c = new Color(argb);
            colorCache.put(key, c);
        }
        return c;
    }
    
    /**
     * Halts the CPU, polling every 20 ms until runLoop confirms it is parked, so no instruction is
     * half done. All machine state is then copied into a State, gzip-serialized to bytes, handed
     * to the program panel, and the CPU is resumed unless it was halted before. Arrays, the CPU
     * and the disk controller go in by reference, but they are serialized while halted, so the
     * bytes match one moment.
     */
    public void saveState() {
        boolean wasHalted = haltRequested; // a paused machine stays paused
        requestHalt(true);
        while (!pausedAck) {
            try { Thread.sleep(20); } catch (InterruptedException e) {}
        }
        
        State save = new State();
        save.colShift = this.colShift;
        save.widthShift = this.widthShift;
        save.cellWidth = this.cellWidth;
        save.cellHeight =  this.cellHeight;
        save.colCount =  this.colCount;
        save.gfxStart =  this.gfxStart;
        save.gfxEnd =  this.gfxEnd;
        save.newDisplayMode = this.newDisplayMode;
        save.newCSS = this.newCSS;
        save.offset = this.offset;
        save.newOffset =  this.newOffset;
        save.cycleCounter =  this.cycleCounter;
        save.cssBackgroundColor =  this.cssBackgroundColor;
        save.cssForegroundColor =  this.cssForegroundColor;
        save.irq = this.irq;
        save.lastSoundByte = this.lastSoundPass;
        save.clockCount =  this.clockCount;
        save.bytesRead =  this.bytesRead;
        save.file = this.file;
        save.lastCassette = this.lastCassette;
        save.halfX = halfX;
        save.halfY = halfY;
        save.centerX = centerX;
        save.centerY = this.centerY;
        save.csave = this.csave;
        save.binLoading = this.binLoading;
        save.start = this.startMillis;
        save.proc = this.cpu;
        save.box = this.bitPattern;
        save.cassetteOn = this.cassetteOn;
        save.piaBit = this.piaBit;
        save.piaBitCounter = this.piaBitCounter;
        save.cByte = this.cByte;
        save.cCount = this.cCount;
        save.sgLines = this.sgLines;
        save.sgMul = this.sgMul;
        save.sgIndex = this.sgIndex;
        save.sgHalf = this.sgHalf;
        save.hackCSS = this.hackCSS;
        save.lastLookup = this.lastLookup;
        save.mochaMode = this.mochaMode;
        save.pageSize = this.pageSize;
        save.displayMode = this.displayMode;
        save.css = this.css;
        save.offCount = this.offCount;
        save.fieldSyncIRQ = this.fieldSyncIRQ;
        save.newDMC = this.newDMC;
        save.dmcPending = this.dmcPending;
        save.pendingOffset =  this.pendingOffset;
        save.rawX = this.rawX;
        save.rawY =  this.rawY;
        save.xLookup =  this.xLookup;
        save.yLookup =  this.yLookup;
        save.hackDM = this.hackDM;
        save.dataDirection =  this.dataDirection;
        save.lastFF22 =  this.lastFF22;
        
        /* Cassette variables */
        save.lastOffCount =  this.lastOffCount;
        save.newBit =  this.newBit;
        save.bitCounter =  this.bitCounter;
        save.outputByte =  this.outputByte;
        
        /* Other variables */
        save.dmc =  this.dmc;
        save.newOffsetPending =  this.newOffsetPending;
        save.saveBorderColor =  this.lastBorderColor;
        save.savePath = this.savePath;
        
        save.romBank = this.romBanks;
        save.memBank = this.highRam;
        save.dataArray = this.tapeData;
        save.dataLength = this.tapeLength;
        save.mem = this.mem;
        save.fdc = this.diskController;
        save.torstenRectangle = this.screenBounds;
        save.cassette = this.cassetteName;
        save.basicType = this.basicType;
        save.initialized =  this.initialized;
        save.mode64K = this.mode64K;
        save.borderColor = this.borderColor;
        save.nmi = this.nmi;
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        
        try {
            ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(bos));
            oos.writeObject(save);
            oos.flush();
            oos.close();
            
            byte[] barray = bos.toByteArray();
            bos.close();
            applet.programPanel.addSnapshot(barray);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        if (!wasHalted) requestHalt(false);
    }
    
    /**
     * Halts the CPU as saveState does, deserializes a snapshot and copies every field back,
     * including the arrays, CPU and disk controller objects. A full repaint follows before
     * resuming, as saveState does. Errors are printed and leave whatever fields were already
     * assigned.
     */
    public void loadState(byte[] barray) {
        boolean wasHalted = haltRequested; // a paused machine stays paused
        requestHalt(true);
        while (!pausedAck) {
            try { Thread.sleep(20); } catch (InterruptedException e) {}
        }
        if (barray != null) {
            ObjectInputStream ois = null;
            try {
                GZIPInputStream gin = new GZIPInputStream(new ByteArrayInputStream(barray));
                ois = new ObjectInputStream(gin);
                State save = (State) ois.readObject();
            
                this.colShift = save.colShift;
                this.widthShift =  save.widthShift;
                this.cellWidth =  save.cellWidth;
                this.cellHeight =  save.cellHeight;
                this.colCount =  save.colCount;
                this.gfxStart =  save.gfxStart;
                this.gfxEnd =  save.gfxEnd;
                this.newDisplayMode =  save.newDisplayMode;
                this.newCSS =  save.newCSS;
                this.offset =  save.offset;
                this.newOffset =  save.newOffset;
                this.cycleCounter =  save.cycleCounter;
                this.cssBackgroundColor =  save.cssBackgroundColor;
                this.cssForegroundColor =  save.cssForegroundColor;
                this.irq =  save.irq;
                this.clockCount =  save.clockCount;
                this.bytesRead =  save.bytesRead;
                this.file = save.file;
                this.lastCassette = save.lastCassette;
                this.halfX = save.halfX;
                this.halfY =  save.halfY;
                this.centerX = save.centerX;
                this.centerY =  save.centerY;
                this.csave = save.csave;
                this.binLoading = save.binLoading;
                this.lastSoundPass = save.lastSoundByte;
                this.startMillis = save.start;
                this.cpu = save.proc;
                // The restored CPU and disk controller are pointed back at this bus so their reads
                // and writes reach the live component.
                this.cpu.bus = this;
                this.bitPattern = save.box;
                this.cassetteOn = save.cassetteOn;
                this.piaBit = save.piaBit;
                this.piaBitCounter =  save.piaBitCounter;
                this.cByte = save.cByte;
                this.cCount = save.cCount;
                this.sgLines = save.sgLines;
                this.sgMul =  save.sgMul;
                this.sgIndex =  save.sgIndex;
                this.sgHalf =  save.sgHalf;
                this.hackCSS =  save.hackCSS;
                this.lastLookup =  save.lastLookup;
                this.mochaMode =  save.mochaMode;
                this.pageSize =  save.pageSize;
                this.displayMode =  save.displayMode;
                this.css =  save.css;
                this.offCount =  save.offCount;
                this.fieldSyncIRQ =  save.fieldSyncIRQ;
                this.newDMC =  save.newDMC;
                this.dmcPending =  save.dmcPending;
                this.pendingOffset =  save.pendingOffset;
                this.rawX =  save.rawX;
                this.rawY =  save.rawY;
                this.xLookup =  save.xLookup;
                this.yLookup =  save.yLookup;
                this.hackDM =  save.hackDM;
                this.dataDirection =  save.dataDirection;
                this.lastFF22 = save.lastFF22;
                this.lastOffCount =  save.lastOffCount;
                this.newBit = save.newBit;
                this.bitCounter =  save.bitCounter;
                this.outputByte = save.outputByte;
                this.dmc = save.dmc;
                this.newOffsetPending =  save.newOffsetPending;
                this.lastBorderColor =  save.saveBorderColor;
                this.savePath =  save.savePath;
                this.romBanks = save.romBank;
                this.highRam = save.memBank;
                this.tapeData = save.dataArray;
                this.tapeLength = save.dataLength;
                this.mem = save.mem;
                this.diskController = save.fdc;
                
                this.diskController.machine = this;
                this.screenBounds = save.torstenRectangle;
                this.cassetteName =  save.cassette;
                this.basicType =  save.basicType;
                this.initialized =  save.initialized;
                this.mode64K = save.mode64K;
                this.borderColor =  save.borderColor;
                this.nmi =  save.nmi;
                ois.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        refresh();
        if (!wasHalted) requestHalt(false);
    }
}
