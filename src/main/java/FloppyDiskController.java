/*
 * Emulates a floppy disk controller over a 161280-byte image held in memory, with registers and
 * counters kept as package fields for other code to read and write. executeCommand decodes a
 * command code into the pending operation, and completeOperation raises the machine's NMI when
 * enabled and clears it. Images are loaded through the machine's tape-file reader and copied in,
 * and saveDisk writes the whole array back out. The image and registers serialize with the object,
 * but the machine link is transient and is null after deserialization until assigned again.
 */
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.Serializable;

public class FloppyDiskController implements Serializable {	
	static final long serialVersionUID = -5335961049544943470L;

	// fdc state
	int operation;

	// array that holds the disk contents
	byte[] disk;

	// non-serializable
	transient MemoryBus machine;

	// registers
	int controlRegister;
	int statusRegister;
	int trackRegister;
	int sectorRegister;
	int commandRegister;
	int dataRegister;

	// counters
	int track;
	int sector;
	int pos;	
	int sectorCounter;
	int trackCounter;
	
	boolean nmiEnabled;
	boolean motorOn;
		
	public FloppyDiskController(MemoryBus machine) {
		this.machine = machine;
		// 161280 bytes is 35 tracks of 18 sectors of 256 bytes, the same layout seekTrack uses for
		// its offsets.
		disk = new byte[161280];
	}
	
	// true if a disk image was loaded, false otherwise
	public final boolean loadDisk(String fileName) {
		boolean fromWeb = true;
		// The name local.dsk asks the user for a file instead; a cancelled chooser returns false
		// before anything is read or copied.
		if (fileName.equals("local.dsk")) {
			if ((fileName = machine.chooseFile("dsk", true, null)) == null) {
				return false;
			}
			fromWeb = false;
		}
		// The last argument is true when the name ends in cdsk, in any letter case.
		machine.readTapeFile(fileName, fromWeb, fileName.toLowerCase().endsWith("cdsk"));
		// Only tapeLength bytes are copied, and no more than the 35 tracks the disk holds. Any
		// remaining bytes of disk keep their previous contents.
		System.arraycopy(machine.tapeData, 0, disk, 0, Math.min(machine.tapeLength, disk.length));
		machine.tapeData = null;  // free		
		if (machine.tapeLength == 0) {
			return false;  // nothing could be read
		}
		machine.applet.diskImageLoaded = true;
		return true;
	}

	public final void saveDisk(String filePath) {
		BufferedOutputStream bos = null;
		try {
			bos=new BufferedOutputStream(new FileOutputStream(filePath));
			for (int i=0; i<disk.length; i++) {
				bos.write(disk[i]);
			}
			bos.flush();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
			try { if (bos != null) bos.close(); } catch (Exception e2) {}
		}
	}

	final void seekTrack(int track) {
		this.track = track;
		trackRegister = track;
		// Each track is 18 * 256 = 4608 bytes, so seeking to track 3 sets pos to 13824.
		pos = track * 18 * 256;
	}

	final void executeCommand(int command) {
    	switch(command) {
    		// Codes with an empty case are accepted and change nothing; only the default branch
    		// logs, printing the code in hex.
    		case 35:   		
    			break;    			
    		case 3: // restore
    			seekTrack(0);
    			// Restore raises the NMI right away rather than through completeOperation.
    			machine.nmi = true;
    			break;
    		case 160:
    			// single-sector write
    		   	operation = 2;
    			statusRegister = 2;    			
    			sectorCounter = 0;    			
    			break;    			
    		case 67:
    			break;
    		case 208:
    			machine.nmi = false;
    			operation = 0;
    			break;
    		case 19: // seek
    			seekTrack(0);
    			break;
    		case 23: // seek            			
    			operation = 5;
    			// The target track is taken from dataRegister, so that register has to hold it
    			// before this command arrives.
    			seekTrack(dataRegister);
    			break;
    		case 192:
    			break;
    		case 128: // single-sector read    			
    			operation = 1;
    			statusRegister = 2;
    			sectorCounter = 0;
    			break;
    		case 228:	// read track
    			operation = 3;
    			trackCounter = 0;
    			break;
    		case 244: // write track    			
    			operation = 4;
    			trackCounter = 0;
    			break;
    		case 83:
    			break;
    		default:
    			System.out.println("unknown fdc command: " + Integer.toHexString(command));

    	}
    }

	final void completeOperation() {
		// With NMI disabled, completion is silent for operation 5 and logged for any other;
		// operation returns to 0 in both cases.
		if (nmiEnabled) {
			machine.nmi = true;
		} else {
			if (operation != 5) {
				System.out.println("nmi disabled");
			}
		}
		operation = 0;
	}	
}
