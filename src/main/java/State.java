/*
 * Plain serializable holder of many package-visible fields with no methods; serializing it also
 * serializes the referenced arrays, Colors, Rectangle, FloppyDiskController and M6809E, so those
 * types must be serializable.
 */
import java.awt.Color;
import java.awt.Rectangle;
import java.io.Serializable;

public class State implements Serializable {
	/**
	 * A fixed serialVersionUID lets saved snapshots stay readable after compatible class changes.
	 */
	static final long serialVersionUID = -4431685785063943980L;
	
	int colShift, widthShift, cellWidth, cellHeight, colCount,
		gfxStart, gfxEnd,
		newDisplayMode, newCSS;
	int offset = 0, newOffset = 0, cycleCounter;
	Color cssBackgroundColor, cssForegroundColor;
	boolean irq = false;
	int clockCount, bytesRead;
	String file;
	String lastCassette;
	int halfX, halfY, centerX, centerY;
	boolean csave, binLoading;
	int lastSoundByte;
	long start;
	int[] box;
	boolean cassetteOn;
	/**
	 * The non-zero defaults are cCount 8, hackCSS and lastLookup -1, and pageSize 512; the other
	 * ints start at zero.
	 */
	int piaBit, piaBitCounter,
		cByte,
		cCount = 8,
		sgLines, sgMul, sgIndex, sgHalf,
		hackCSS = -1,
		lastLookup = -1, mochaMode,
		pageSize = 512, displayMode, css = 0,
		offCount, fieldSyncIRQ,
		newDMC, dmcPending, pendingOffset,
		rawX, rawY,
		xLookup[], yLookup[], hackDM;
	boolean dataDirection;
	int lastFF22, lastOffCount;
	boolean newBit;
	int bitCounter, outputByte, dmc = 0;
	boolean newOffsetPending;
	Color saveBorderColor;
	String savePath;
	byte romBank[][], memBank[], dataArray[];
	int dataLength;
	byte mem[];
	boolean nmi;
	Rectangle torstenRectangle;
	String cassette;
	int basicType;
	boolean initialized;
	boolean mode64K;
	Color borderColor;
	FloppyDiskController fdc;
	M6809E proc;
}
