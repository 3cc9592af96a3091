/*
 * Emulates a 6809-style CPU one instruction per call to execute, which first services NMI and IRQ
 * requests, then fetches an opcode through the MemoryBus and decodes it in a large switch, with
 * 0x10 and 0x11 prefix pages. Condition codes live as separate 0/1 flag fields; buildCC packs them
 * into a CC byte and setFlagsFromCC unpacks one. Operand addresses come from fetchWord, the
 * direct-page form or indexedAddress. Stack work goes through pushRegisters and pullRegisters,
 * which pick S or U by register number. The constructor leaves PC at zero, so reset is what loads
 * it from the reset vector.
 */
import java.io.Serializable;

public final class M6809E implements Serializable {

	static final long serialVersionUID = 886311952266326145L;

	/**
	 * Holds a packed CC byte only as of the last buildCC call; the flag fields below are the live
	 * state that instructions read and write.
	 */
	protected int	regCC;
	/**
	 * A and B hold 0..255 and together form D through getD/setD. DP supplies the high byte of
	 * every direct-mode address.
	 */
	private int		regA, regB, regDP;
	private int		regX;
	protected int	regY;
	/**
	 * The two stack pointers are register numbers 3 (U) and 4 (S) in readRegister/writeRegister,
	 * which is how the push, pull and indexed helpers reach them.
	 */
	private int		regU, regS;
	protected int	regPC;

	/**
	 * Each flag is kept as exactly 0 or 1, so branch conditions can combine them with | and ^ and
	 * buildCC can shift them straight into place.
	 */
	private int		flagE, flagF, flagH;
	protected int		flagI;
	private int		flagN, flagZ, flagV, flagC;
	/**
	 * 0 means running, 1 means stopped by SYNC, 2 means stopped by CWAI with the full register set
	 * already stacked. While it is nonzero, execute fetches no instructions.
	 */
	private int		irq_status;

	/**
	 * Zeroed at the start of every execute call and added to by the opcode cases and by helpers
	 * such as indexedAddress, pushRegisters and the branch routines.
	 */
	private int		cycles;

	/**
	 * Every memory access, the NMI latch and error reporting go through this bus. Being transient,
	 * it is null after deserialization until assigned again.
	 */
	transient MemoryBus		bus;

	/**
	 * Snapshot written by saveState and read by restoreState. PC is not part of it, and CC is
	 * stored packed.
	 */
	int saveX, saveY, saveU, saveS, saveA, saveB, saveDP, saveCC, saveIRQ;

	/**
	 * Dividing by a power of two shifts that bit down to bit 0, and & 1 isolates it. For example,
	 * 0x50 gives 0x50/16 = 5, so I = 1, and 0x50/64 = 1, so F = 1; all other flags are 0.
	 */
	final void setFlagsFromCC(int cc) {
		flagE	=  cc / 128			& 1;
		flagF	=  cc /  64			& 1;
		flagH	=  cc /  32			& 1;
		flagI	=  cc /  16 		& 1;
		flagN	=  cc /  8			& 1;
		flagZ	=  cc /  4			& 1;
		flagV	=  cc /  2			& 1;
		flagC	=  cc				& 1;
	}
	/**
	 * Each line clears one bit with the negated mask (-129 is ~0x80) and ORs the matching flag in.
	 * The result is also left in regCC, so callers and regCC agree afterwards.
	 */
	private int  buildCC() {
		regCC &= -129; regCC |= (flagE << 7);		// bit 7
		regCC &= -65; regCC |= (flagF << 6);		// bit 6
		regCC &= -33; regCC |= (flagH << 5);		// bit 5
		regCC &= -17; regCC |= (flagI << 4);		// bit 4
		regCC &= -9; regCC |= (flagN << 3);			// bit 3
		regCC &= -5; regCC |= (flagZ << 2);			// bit 2
		regCC &= -3; regCC |= (flagV << 1);			// bit 1
		regCC &= -2; regCC |= flagC;				// bit 0

		return regCC;
	}

	/**
	 * Leaves cycles and the saved snapshot alone. regCC is not rewritten here and only changes on
	 * the next buildCC call.
	 */
	public final void reset()
	{
	   regA = 0;
	   regB = 0;
	   regDP = 0;

	   regX = 0;
	   regY = 0;

	   regS = 0;
	   regU = 0;

	   //         7 6 5 4 3 2 1 0 (0 = first bit)
	   //  CCR: = E F H I N Z V C
	   //         0 1 0 1 0 0 0 0	= 80
	   setFlagsFromCC(0x50);

	   irq_status = 0;

	   // load PC from the reset vector

	   // $FFFE = hi byte reset vector
	   // $FFFF = lo byte reset vector

	   regPC = readWord(0xFFFE);
	}


	/**
	 * buildCC runs as part of the snapshot, so regCC is refreshed as a side effect. PC is not
	 * saved.
	 */
	public final void saveState()
	{
	   saveX = regX;
	   saveY = regY;

	   saveU = regU;
	   saveS = regS;

	   saveA = regA;
	   saveB = regB;

	   saveDP = regDP;

	   saveCC = buildCC();
	   saveIRQ = irq_status;
	}

	/**
	 * Flags are restored by unpacking the saved CC byte. PC keeps whatever value it has now.
	 */
	public final void restoreState()
	{
	   regX = saveX;
	   regY = saveY;

	   regU = saveU;
	   regS = saveS;

	   regA = saveA;
	   regB = saveB;

	   regDP = saveDP;

	   setFlagsFromCC(saveCC);

	   irq_status = saveIRQ;
	}

	/**
	 * Only stores the bus. Every register, including PC, stays zero until reset reads the vector.
	 */
	public M6809E(MemoryBus bus)
	{
		this.bus = bus;
	}


	/**
	 * Correct only while A and B stay within 0..255; otherwise their bits would overlap in the
	 * 16-bit result.
	 */
	private int getD()				{ return (regA << 8) | regB; }
	/**
	 * Callers pass 16-bit values, since a larger value would leave extra bits in A. The product in
	 * mul is at most 255*255 = 65025, so it fits.
	 */
	private void  setD(int value)	{ regA = value >> 8; regB = value & 0xFF; }

	// the address is masked to 16 bits before reading
	private int readWordWrapped(int address)
	{
		address &= 0xFFFF;
		return (bus.readMemory(address) << 8) | bus.readMemory(address+1);
	}


	/**
	 * Big-endian: the byte at address becomes the high byte, so bytes 0x12, 0x34 give 0x1234. The
	 * address is used exactly as given.
	 */
	private int readWord(int address)
	{
		return (bus.readMemory(address) << 8) | bus.readMemory(address+1);
	}


	/**
	 * Writes the high byte first, at the lower address, which is the order readWord expects when
	 * it reads the value back.
	 */
	private void writeWord(int address, int value)
	{
		bus.writeMemory(address,value>>8);
		bus.writeMemory(address+1,value&0xFF);
	}


	/**
	 * Reads a big-endian operand at PC and moves PC past it. Callers that use the result as a
	 * signed displacement cast it to short themselves.
	 */
	private int fetchWord()
	{
		int value = (bus.readMemory(regPC) << 8) | bus.readMemory(regPC+1);
		regPC += 2;
		return value;
	}


	public final int execute(boolean irq, boolean nmi)
	{
		// routine checks for IRQ and NMI

		int opcode;

		// Every count reported by this call is measured from zero, including cycles that interrupt
		// handling and the helpers add.
		cycles = 0;

		if (nmi) {
			// E is set before the push, so RTI unstacks the whole register set. CWAI has already
			// stacked it.
			if (irq_status != 2) {
				flagE = 1;
				// Mask 0xFF stacks every register on S, with U as the word for bit 6, and adds
				// their cycles to the count.
				pushRegisters(0xFF, 4, regU);
			}
			// Clearing irq_status ends any SYNC or CWAI wait, so this call goes on to execute the
			// handler's first instruction.
			regPC = readWord(0xFFFC);
			irq_status = 0;
			// Clears the latched request on the bus so the same NMI is not taken again on the next
			// call.
			bus.nmi = false;
			cycles += 7;
		}

		if (irq) {
			// A masked IRQ neither stacks nor vectors. Its only effect is to release a SYNC wait
			// in the else branch.
			if (flagI == 0) {
				if (irq_status != 2) {
					flagE = 1;
					pushRegisters(0xFF, 4, regU);
				}
				flagI	= 1;

				regPC = readWord(0xFFF8);
				irq_status = 0;
				cycles += 7;
			} else {
				// Only SYNC (1) is released by a masked IRQ, and execution then resumes at the
				// next instruction. A CWAI wait (2) keeps waiting.
				if (irq_status == 1) {
					irq_status = 0; // SYNC CPU waiting for IRQ
				}
			}
		}

		// This is reached only when no interrupt was taken, since taking one clears irq_status, so
		// each idle call reports 1 cycle.
		if (irq_status != 0) {
			return cycles+1;	// SYNC & CWAI
		}

		// PC is post-incremented past the opcode byte, so every case below finds its operands
		// starting at PC.
		switch (opcode = bus.readMemory(regPC++))
		{

		/**** Load/Store ****/

		case 0x86: /* lda #immediate */
			// Loads and stores go through setNZ8/setNZ16, which set N and Z and clear V while
			// leaving C and H alone.
			regA = bus.readMemory(regPC++);
			setNZ8(regA);
			cycles+=2;
			break;

		case 0xC6: /* ldb #immediate */
			regB = bus.readMemory(regPC++);
			setNZ8(regB);
			cycles+=2;
			break;

		case 0xCC: /* ldd #immediate */
			setD(fetchWord());
			setNZ16(getD());
			cycles+=3;
			break;

		case 0x8E: /* ldx #immediate */
			setNZ16(regX = fetchWord());
			cycles+=3;
			break;

		case 0xCE: /* ldu #immediate */
			setNZ16(regU = fetchWord());
			cycles+=3;
			break;

		case 0x96: /* lda direct */
			// Direct mode forms the address from DP and one operand byte. For example, DP 0x20 and
			// operand 0x10 give 0x2010.
			setNZ8(regA = bus.readMemory(regDP << 8 | bus.readMemory(regPC++)));
			cycles+=4;
			break;

		case 0xD6: /* ldb direct */
			setNZ8(regB = bus.readMemory(regDP << 8 | bus.readMemory(regPC++)));
			cycles+=4;
			break;

		case 0xDC: /* ldd direct */
			setD(readWord(regDP << 8 | bus.readMemory(regPC++)));
			setNZ16(getD());
			cycles+=5;
			break;

		case 0x9E: /* ldx direct */
			setNZ16(regX = readWord(regDP << 8 | bus.readMemory(regPC++)));
			cycles+=5;
			break;

		case 0xDE: /* ldu direct */
			setNZ16(regU = readWord(regDP << 8 | bus.readMemory(regPC++)));
			cycles+=5;
			break;

		case 0xB6: /* lda extended */
			// Extended mode takes the full 16-bit address from the two operand bytes through
			// fetchWord.
			setNZ8(regA = bus.readMemory(fetchWord()));
			cycles+=5;
			break;

		case 0xF6: /* ldb extended */
			setNZ8(regB = bus.readMemory(fetchWord()));
			cycles+=5;
			break;

		case 0xFC: /* ldd extended */
			setD(readWord(fetchWord()));
			setNZ16(getD());
			cycles+=6;
			break;

		case 0xBE: /* ldx extended */
			setNZ16(regX = readWord(fetchWord()));
			cycles+=6;
			break;

		case 0xFE: /* ldu extended */
			setNZ16(regU = readWord(fetchWord()));
			cycles+=6;
			break;

		case 0xA6: /* lda (indexed) */
			// indexedAddress reads the postbyte and any extra operand bytes, may auto-increment or
			// auto-decrement a register, and adds its own cycles to the base count used here.
			setNZ8(regA = bus.readMemory(indexedAddress()));
			cycles+=4;
			break;

		case 0xE6: /* ldb (indexed) */
			setNZ8(regB = bus.readMemory(indexedAddress()));
			cycles+=4;
			break;

		case 0xEC: /* ldd (indexed) */
			setD(readWord(indexedAddress()));
			setNZ16(getD());
			cycles+=5;
			break;

		case 0xAE: /* ldx (indexed) */
			setNZ16(regX = readWord(indexedAddress()));
			cycles+=5;
			break;

		case 0xEE: /* ldu (indexed) */
			setNZ16(regU = readWord(indexedAddress()));
			cycles+=5;
			break;

		case 0x97: /* sta direct */	// NZ0-
			// Stores update the flags from the stored value just as loads do.
			bus.writeMemory(regDP << 8 | bus.readMemory(regPC++), regA);
			setNZ8(regA);
			cycles+=4;
			break;

		case 0xD7: /* stb direct */	// NZ0-
			bus.writeMemory(regDP << 8 | bus.readMemory(regPC++), regB);
			setNZ8(regB);
			cycles+=4;
			break;

		case 0xDD: /* std direct */	// NZ0- (16 bit)
			writeWord(regDP << 8 | bus.readMemory(regPC++), getD());
			setNZ16(getD());
			cycles+=5;
			break;

		case 0x9F: /* stx direct */	// NZ0-
			writeWord(regDP << 8 | bus.readMemory(regPC++), regX);
			setNZ16(regX);
			cycles+=5;
			break;

		case 0xDF: /* stu direct */	// NZ0-
			writeWord(regDP << 8 | bus.readMemory(regPC++), regU);
			setNZ16(regU);
			cycles+=5;
			break;

		case 0xB7: /* sta extended */ // NZ0-
			bus.writeMemory(fetchWord(), regA);
			setNZ8(regA);
			cycles+=5;
			break;

		case 0xF7: /* stb extended */ // NZ0-
			bus.writeMemory(fetchWord(), regB);
			setNZ8(regB);
			cycles+=5;
			break;

		case 0xFD: /* std extended */ // NZ0-
			writeWord(fetchWord(), getD());
			setNZ16(getD());
			cycles+=6;
			break;

		case 0xBF: /* stx extended */ // NZ0-
			writeWord(fetchWord(), regX);
			setNZ16(regX);
			cycles+=6;
			break;

		case 0xFF: /* stu extended */ // NZ0-
			writeWord(fetchWord(), regU);
			setNZ16(regU);
			cycles+=6;
			break;

		case 0xA7: /* sta (indexed) */	// NZ0-
			bus.writeMemory(indexedAddress(), regA);
			setNZ8(regA);
			cycles+=4;
			break;

		case 0xE7: /* stb (indexed) */	// NZ0-
			bus.writeMemory(indexedAddress(), regB);
			setNZ8(regB);
			cycles+=4;
			break;

		case 0xED: /* std (indexed) */	// NZ0- (16 bit)
			writeWord(indexedAddress(), getD());
			setNZ16(getD());
			cycles+=5;
			break;

		case 0xAF: /* stx (indexed) */	// NZ0-
			writeWord(indexedAddress(), regX);
			setNZ16(regX);
			cycles+=5;
			break;

		case 0xEF: /* stu (indexed) */	// NZ0-
			writeWord(indexedAddress(), regU);
			setNZ16(regU);
			cycles+=5;
			break;

		/**** Increment and Decrement ****/

		case 0x0A: /* dec direct */
		{
			// The address is computed once into a local so the operand byte is consumed only once.
			// The same location is then read, changed and written back.
			int address = regDP << 8 | bus.readMemory(regPC++);
			bus.writeMemory(address, decrement(bus.readMemory(address)));
			cycles+=6;
		}
			break;

		case 0x0C: /* inc direct */
		{
			int address = regDP << 8 | bus.readMemory(regPC++);
			bus.writeMemory(address, increment(bus.readMemory(address)));
			cycles+=6;
		}
			break;

		case 0x7A: /* dec extended */
		{
			int address = fetchWord();
			bus.writeMemory(address, decrement(bus.readMemory(address)));
			cycles+=7;
		}
			break;

		case 0x7C: /* inc extended */
		{
			int address = fetchWord();
			bus.writeMemory(address, increment(bus.readMemory(address)));
			cycles+=7;
		}
			break;

		case 0x6A: /* dec (indexed) */
		{
			int address = indexedAddress();
			bus.writeMemory(address, decrement(bus.readMemory(address)));
			cycles+=6;
		}
			break;

		case 0x6C: /* inc (indexed) */
		{
			int address = indexedAddress();
			bus.writeMemory(address, increment(bus.readMemory(address)));
			cycles+=6;
		}
			break;

		case 0x4A: /* deca */
			regA = decrement(regA);
			cycles+=2;
			break;

		case 0x4C: /* inca */
			regA = increment(regA);
			cycles+=2;
			break;

		case 0x5A: /* decb */
			regB = decrement(regB);
			cycles+=2;
			break;

		case 0x5C: /* incb */
			regB = increment(regB);
			cycles+=2;
			break;

		case 0x31: /* leay indexed */ // ..2-
			// Z comes from the effective address itself. Any register change made by
			// auto-increment inside indexedAddress happens before X or Y is assigned.
			flagZ = ((regY = indexedAddress()) == 0 ? 1:0);
			cycles+=4;
			break;

		case 0x32: /* leas indexed */ // ...-
			// does not affect Z - cc or zero_flag
			regS = indexedAddress();
			cycles+=4;
			break;

		case 0x33: /* leau indexed */ // ...-
			// does not affect Z - cc or zero_flag
			regU = indexedAddress();
			cycles+=4;
			break;

		case 0x30: /* leax indexed */ // ..2-
			// For example, postbyte 0x84 (,X) gives X unchanged, so LEAX sets Z only if X is
			// already 0.
			flagZ = ((regX = indexedAddress()) == 0 ? 1:0);
			cycles+=4;
			break;

		/**** Stack Manipulation ****/

		case 0x34: /* pshs */
			// The postbyte is a bit mask of registers. S is register 4 and supplies the stack, and
			// the current U value is the word pushed for bit 6.
			pushRegisters(bus.readMemory(regPC++), 4, regU);
			cycles+=5;
			break;

		case 0x35: /* puls */
			// Register 3 is the target for bit 6, so a pulled word lands in U.
			pullRegisters(bus.readMemory(regPC++), 4, 3);
			cycles+=5;
			break;

		case 0x36: /* pshu */
			// Same mask layout as PSHS, with U (3) as the stack and S pushed for bit 6.
			pushRegisters(bus.readMemory(regPC++), 3, regS);
			cycles+=5;
			break;

		case 0x37: /* pulu */
			// Pulls from U, and bit 6 restores S (4).
			pullRegisters(bus.readMemory(regPC++), 3, 4);
			cycles+=5;
			break;

		case 0x39: /* rts */
			// popWord takes the high byte first from the top of S, which matches the order
			// pushWord leaves behind.
			regPC = popWord(4);
			cycles+=5;
			break;

		case 0x3B: /* rti */
			// Reads the stacked CC at the top of S without popping it. If its E bit (0x80) is set,
			// the whole register set is pulled; otherwise only CC and PC (mask 0x81) are.
			// pullRegisters adds one cycle per byte on top of these 3.
			if ((bus.readMemory(readRegister(4)) & 0x80) != 0) {
				pullRegisters(0xFF, 4, 3);
			} else {
				pullRegisters(0x81, 4, 3);
			}
			cycles+=3;
			break;

		case 0x3A: /* abx */
			// B is added as an unsigned value and X wraps at 16 bits. No flags change.
			regX += regB & 0xFF;
			regX &= 0xFFFF;
			cycles+=3;
			break;

		case 0x1D: /* sex */
			// sign extend byte B into 16-bit D register
			setD(signExtend8(regB) & 0xFFFF);
			flagN = (regA >> 7) & 1;
			flagZ = (getD() == 0 ? 1:0);
			cycles+=2;
			break;

		case 0x3D: /* mul */ // -..- unsigned mul
			// Unsigned product of two bytes, so it fits in D. C is taken from bit 7 of the result
			// (bit 7 of B); for example, 0x10*0x08 = 0x0080 sets C.
			setD(regA * regB);
			flagZ = (getD() == 0 ? 1:0);
			flagC = (getD() >> 7) & 0x1;
			cycles+=11;
			break;

		case 0x3E: // reset
			{
				// Stacks everything on S, then calls reset, which zeroes the registers and reloads
				// PC from the reset vector. Only the push adds cycles.
				pushRegisters(0xFF, 4, regU);

				reset();
			}
			break;

		case 0x3F: /* swi */
			{
				flagE = 1;
				pushRegisters(0xFF, 4, regU);

				flagI = 1;
				flagF = 1;

				// $FFFA = hi byte SWI vector
				// $FFFB = lo byte SWI vector

				regPC = readWord(0xFFFA);
				cycles += 7;
			}
			break;

		/**** Subtractions ****/

		/* sub a */
		case 0x80:
			// Each arithmetic group below follows the same order of addressing modes: immediate,
			// direct, indexed, extended.
			regA = subtract8(regA, bus.readMemory(regPC++));
			cycles+=2;
			break;

		case 0x90:
			regA = subtract8(regA, bus.readMemory(regDP << 8 | bus.readMemory(regPC++)));
			cycles+=4;
			break;

		case 0xA0:
			regA = subtract8(regA, bus.readMemory(indexedAddress()));
			cycles+=4;
			break;

		case 0xB0:
			regA = subtract8(regA, bus.readMemory(fetchWord()));
			cycles+=5;
			break;

		/* sub b */
		case 0xC0:
			regB = subtract8(regB, bus.readMemory(regPC++));
			cycles+=2;
			break;

		case 0xD0:
			regB = subtract8(regB, bus.readMemory(regDP << 8 | bus.readMemory(regPC++)));
			cycles+=4;
			break;

		case 0xE0:
			regB = subtract8(regB, bus.readMemory(indexedAddress()));
			cycles+=4;
			break;

		case 0xF0:
			regB = subtract8(regB, bus.readMemory(fetchWord()));
			cycles+=5;
			break;

		/* subd 16 bit (outcc other than H) */
		case 0x83: /* subd immediate */
			// 16-bit subtract on D. subtract16 sets N, Z, V and C but leaves H alone.
			setD(subtract16(getD(), fetchWord()));
			cycles+=4;
			break;

		case 0x93: /* subd direct */
			setD(subtract16(getD(), readWord(regDP << 8 | bus.readMemory(regPC++))));
			cycles+=6;
			break;

		case 0xA3: /* subd (indexed) */
			setD(subtract16(getD(), readWord(indexedAddress())));
			cycles+=6;
			break;

		case 0xB3: /* subd extended */
			setD(subtract16(getD(), readWord(fetchWord())));
			cycles+=7;
			break;

		/* cmpa */
		case 0x81:
			// Compare runs the same subtraction as SUB and throws the result away, so only the
			// flags change.
			subtract8(regA, bus.readMemory(regPC++));
			cycles+=2;
			break;

		case 0x91:
			subtract8(regA, bus.readMemory(regDP << 8 | bus.readMemory(regPC++)));
			cycles+=4;
			break;

		case 0xA1:
			subtract8(regA, bus.readMemory(indexedAddress()));
			cycles+=4;
			break;

		case 0xB1:
			subtract8(regA, bus.readMemory(fetchWord()));
			cycles+=5;
			break;

		/* cmpb */
		case 0xC1:
			subtract8(regB, bus.readMemory(regPC++));
			cycles+=2;
			break;

		case 0xD1:
			subtract8(regB, bus.readMemory(regDP << 8 | bus.readMemory(regPC++)));
			cycles+=4;
			break;

		case 0xE1:
			subtract8(regB, bus.readMemory(indexedAddress()));
			cycles+=4;
			break;

		case 0xF1:
			subtract8(regB, bus.readMemory(fetchWord()));
			cycles+=5;
			break;

		/* sbca */
		case 0x82:
			// subtractWithCarry8 uses the current C as the incoming borrow.
			regA = subtractWithCarry8(regA, bus.readMemory(regPC++));
			cycles+=2;
			break;

		case 0x92:
			regA = subtractWithCarry8(regA, bus.readMemory(regDP << 8 | bus.readMemory(regPC++)));
			cycles+=4;
			break;

		case 0xA2:
			regA = subtractWithCarry8(regA, bus.readMemory(indexedAddress()));
			cycles+=4;
			break;

		case 0xB2:
			regA = subtractWithCarry8(regA, bus.readMemory(fetchWord()));
			cycles+=5;
			break;

		/* sbcb */
		case 0xC2:
			regB = subtractWithCarry8(regB, bus.readMemory(regPC++));
			cycles+=2;
			break;

		case 0xD2:
			regB = subtractWithCarry8(regB, bus.readMemory(regDP << 8 | bus.readMemory(regPC++)));
			cycles+=4;
			break;

		case 0xE2:
			regB = subtractWithCarry8(regB, bus.readMemory(indexedAddress()));
			cycles+=4;
			break;

		case 0xF2:
			regB = subtractWithCarry8(regB, bus.readMemory(fetchWord()));
			cycles+=5;
			break;

		/**** Additions ****/

		/* adda */
		case 0x8B:
			regA = add8(regA, bus.readMemory(regPC++));
			cycles+=2;
			break;

		case 0x9B:
			regA = add8(regA, bus.readMemory(regDP << 8 | bus.readMemory(regPC++)));
			cycles+=4;
			break;

		case 0xAB:
			regA = add8(regA, bus.readMemory(indexedAddress()));
			cycles+=4;
			break;

		case 0xBB:
			regA = add8(regA, bus.readMemory(fetchWord()));
			cycles+=5;
			break;

		/* addb */
		case 0xCB:
			regB = add8(regB, bus.readMemory(regPC++));
			cycles+=2;
			break;

		case 0xDB:
			regB = add8(regB, bus.readMemory(regDP << 8 | bus.readMemory(regPC++)));
			cycles+=4;
			break;

		case 0xEB:
			regB = add8(regB, bus.readMemory(indexedAddress()));
			cycles+=4;
			break;

		case 0xFB:
			regB = add8(regB, bus.readMemory(fetchWord()));
			cycles+=5;
			break;

		/* addd */
		case 0xC3:
			// add16 sets N, Z, V and C from the 16-bit sum and leaves H unchanged.
			setD(add16(getD(), fetchWord()));
			cycles+=4;
			break;

		case 0xD3:
			setD(add16(getD(), readWord(regDP << 8 | bus.readMemory(regPC++))));
			cycles+=6;
			break;

		case 0xE3:
			setD(add16(getD(), readWord(indexedAddress())));
			cycles+=6;
			break;

		case 0xF3:
			setD(add16(getD(), readWord(fetchWord())));
			cycles+=7;
			break;

		/* adca */
		case 0x89:
			// addWithCarry8 adds the current C as the carry-in and sets H as well as N, Z, V and
			// C.
			regA = addWithCarry8(regA, bus.readMemory(regPC++));
			cycles+=2;
			break;

		case 0x99:
			regA = addWithCarry8(regA, bus.readMemory(regDP << 8 | bus.readMemory(regPC++)));
			cycles+=4;
			break;

		case 0xA9:
			regA = addWithCarry8(regA, bus.readMemory(indexedAddress()));
			cycles+=4;
			break;

		case 0xB9:
			regA = addWithCarry8(regA, bus.readMemory(fetchWord()));
			cycles+=5;
			break;

		/* adcb */
		case 0xC9:
			regB = addWithCarry8(regB, bus.readMemory(regPC++));
			cycles+=2;
			break;

		case 0xD9:
			regB = addWithCarry8(regB, bus.readMemory(regDP << 8 | bus.readMemory(regPC++)));
			cycles+=4;
			break;

		case 0xE9:
			regB = addWithCarry8(regB, bus.readMemory(indexedAddress()));
			cycles+=4;
			break;

		case 0xF9:
			regB = addWithCarry8(regB, bus.readMemory(fetchWord()));
			cycles+=5;
			break;

		/**** Other Arithmetic ****/

		case 0x40: /* nega */
			// negate computes 0 - A. For example, A = 0x01 gives 0xFF with C set.
			regA = negate(regA);
			cycles+=2;
			break;

		case 0x00: /* neg direct */
		case 0x01:	// Undocumented opcode 0x01 is another Neg opcode.
		{
			// Opcodes 0x00 and 0x01 share this direct-mode read-modify-write path.
			int address = regDP << 8 | bus.readMemory(regPC++);
			bus.writeMemory(address, negate(bus.readMemory(address)));
			cycles+=6;
		}
			break;

		case 0x70: /* neg extended */
		{
			int address = fetchWord();
			bus.writeMemory(address, negate(bus.readMemory(address)));
			cycles+=7;
		}
			break;

		case 0x60: /* neg (indexed) */
		{
			int address = indexedAddress();
			bus.writeMemory(address, negate(bus.readMemory(address)));
			cycles+=6;
		}
			break;

		case 0x50: /* negb */
			regB = negate(regB);
			cycles+=2;
			break;

		case 0x19: /* daa */ // N...
		{
			// Works on a copy so the pre-adjust sum can keep bits above 7 until the flags are
			// derived. For example, A = 0x9A with H = 0 and C = 0 goes to 0xA0 after the low
			// correction, then to 0x100.
			int value = regA;

			// Low-nibble correction: applied when a half carry occurred or the low digit is above
			// 9.
			if (flagH == 1 || (value & 0xF) > 0x9)  {
				value += 0x06;
			}

			// High correction: the 0x1F0 mask keeps any carry the low correction pushed into bit 8
			// in the test.
			if (flagC == 1 || (value & 0x1F0) > 0x90 ) {
				value += 0x60;
			}

			int result = value & 0xff;

			// regA briefly holds a scratch value whose bit 7 is bit 8 of the sum OR'd with the old
			// C, since buildCC << 7 moves C from bit 0 to bit 7. That bit is tested below.
			regA = ( value >> 1 ) | ( buildCC() << 7 );

			setFlagsFromCC(buildCC() & 0xF0);

			flagN = (result >> 7) & 0x1;
			flagV = 0;
			flagZ = (result == 0 ? 1:0);

			// C ends up set when the correction carried out of bit 8 or C was already set. In the
			// 0x9A example, 0x100 sets C, and Z is set because the result byte is 0.
			if (( regA & 0x80 ) == 0x80) {
				flagC = 1;
			}

			regA = result;
			cycles+=2;
		}
			break;

		/**** Bitwise Operations ****/

		/* anda */
		case 0x84:
			// and8, xor8 and or8 all finish with setNZ8, so V is cleared and C is kept.
			regA = and8(regA, bus.readMemory(regPC++));
			cycles+=2;
			break;

		case 0x94:
			regA = and8(regA, bus.readMemory(regDP << 8 | bus.readMemory(regPC++)));
			cycles+=4;
			break;

		case 0xA4:
			regA = and8(regA, bus.readMemory(indexedAddress()));
			cycles+=4;
			break;

		case 0xB4:
			regA = and8(regA, bus.readMemory(fetchWord()));
			cycles+=5;
			break;

		/* andb */
		case 0xC4:
			regB = and8(regB, bus.readMemory(regPC++));
			cycles+=2;
			break;

		case 0xD4:
			regB = and8(regB, bus.readMemory(regDP << 8 | bus.readMemory(regPC++)));
			cycles+=4;
			break;

		case 0xE4:
			regB = and8(regB, bus.readMemory(indexedAddress()));
			cycles+=4;
			break;

		case 0xF4:
			regB = and8(regB, bus.readMemory(fetchWord()));
			cycles+=5;
			break;

		/* bita */
		case 0x85:
			// BIT runs the same AND and discards the value, so only N, Z and V change.
			and8(regA, bus.readMemory(regPC++));
			cycles+=2;
			break;

		case 0x95:
			and8(regA, bus.readMemory(regDP << 8 | bus.readMemory(regPC++)));
			cycles+=4;
			break;

		case 0xA5:
			and8(regA, bus.readMemory(indexedAddress()));
			cycles+=4;
			break;

		case 0xB5:
			and8(regA, bus.readMemory(fetchWord()));
			cycles+=5;
			break;

		/* bitb */
		case 0xC5:
			and8(regB, bus.readMemory(regPC++));
			cycles+=2;
			break;

		case 0xD5:
			and8(regB, bus.readMemory(regDP << 8 | bus.readMemory(regPC++)));
			cycles+=4;
			break;

		case 0xE5:
			and8(regB, bus.readMemory(indexedAddress()));
			cycles+=4;
			break;

		case 0xF5:
			and8(regB, bus.readMemory(fetchWord()));
			cycles+=5;
			break;

		/* eora */
		case 0x88:
			regA = xor8(regA, bus.readMemory(regPC++));
			cycles+=2;
			break;

		case 0x98:
			regA = xor8(regA, bus.readMemory(regDP << 8 | bus.readMemory(regPC++)));
			cycles+=4;
			break;

		case 0xA8:
			regA = xor8(regA, bus.readMemory(indexedAddress()));
			cycles+=4;
			break;

		case 0xB8:
			regA = xor8(regA, bus.readMemory(fetchWord()));
			cycles+=5;
			break;

		/* eorb */
		case 0xC8:
			regB = xor8(regB, bus.readMemory(regPC++));
			cycles+=2;
			break;

		case 0xD8:
			regB = xor8(regB, bus.readMemory(regDP << 8 | bus.readMemory(regPC++)));
			cycles+=4;
			break;

		case 0xE8:
			regB = xor8(regB, bus.readMemory(indexedAddress()));
			cycles+=4;
			break;

		case 0xF8:
			regB = xor8(regB, bus.readMemory(fetchWord()));
			cycles+=5;
			break;

		/* ora */
		case 0x8A:
			regA = or8(regA, bus.readMemory(regPC++));
			cycles+=2;
			break;

		case 0x9A:
			regA = or8(regA, bus.readMemory(regDP << 8 | bus.readMemory(regPC++)));
			cycles+=4;
			break;

		case 0xAA:
			regA = or8(regA, bus.readMemory(indexedAddress()));
			cycles+=4;
			break;

		case 0xBA:
			regA = or8(regA, bus.readMemory(fetchWord()));
			cycles+=5;
			break;

		/* orb */
		case 0xCA:
			regB = or8(regB, bus.readMemory(regPC++));
			cycles+=2;
			break;

		case 0xDA:
			regB = or8(regB, bus.readMemory(regDP << 8 | bus.readMemory(regPC++)));
			cycles+=4;
			break;

		case 0xEA:
			regB = or8(regB, bus.readMemory(indexedAddress()));
			cycles+=4;
			break;

		case 0xFA:
			regB = or8(regB, bus.readMemory(fetchWord()));
			cycles+=5;
			break;

		// Packs the flags, ORs in the immediate byte and unpacks the result. ANDCC below works the
		// same way, so 0xEF there clears only I.
		case 0x1A: /* orcc */
			setFlagsFromCC(buildCC() | bus.readMemory(regPC++));
			cycles += 3;
			break;

		case 0x1C: /* andcc */
			setFlagsFromCC(buildCC() & bus.readMemory(regPC++));
			cycles += 3;
			break;

		/**** Complement, Shifts and Rotates ****/

		/* com */
		case 0x43: /* coma */
			// complement always sets C and clears V.
			regA = complement(regA);
			cycles+=2;
			break;

		case 0x53: /* comb */
			regB = complement(regB);
			cycles+=2;
			break;

		case 0x03: /* com direct */
		{
			int address = regDP << 8 | bus.readMemory(regPC++);
			bus.writeMemory(address, complement(bus.readMemory(address)));
			cycles+=6;
		}
			break;

		case 0x63: /* com (indexed) */
		{
			int address = indexedAddress();
			bus.writeMemory(address, complement(bus.readMemory(address)));
			cycles+=6;
		}
			break;

		case 0x73: /* com extended */
		{
			int address = fetchWord();
			bus.writeMemory(address, complement(bus.readMemory(address)));
			cycles+=7;
		}
			break;

		/* lsr */
		case 0x44: /* lsra */
			// logicalShiftRight shifts in a zero, so N is always 0, and bit 0 goes to C.
			regA = logicalShiftRight(regA);
			cycles+=2;
			break;

		case 0x54: /* lsrb */
			regB = logicalShiftRight(regB);
			cycles+=2;
			break;

		case 0x04: /* lsr direct */
		// Opcode 0x05 is handled the same way as 0x04.
		case 0x05:
		{
			int address = regDP << 8 | bus.readMemory(regPC++);
			bus.writeMemory(address, logicalShiftRight(bus.readMemory(address)));
			cycles+=6;
		}
			break;

		case 0x64: /* lsr (indexed) */
		{
			int address = indexedAddress();
			bus.writeMemory(address, logicalShiftRight(bus.readMemory(address)));
			cycles+=6;
		}
			break;

		case 0x74: /* lsr extended */
		{
			int address = fetchWord();
			bus.writeMemory(address, logicalShiftRight(bus.readMemory(address)));
			cycles+=7;
		}
			break;

		/* ror */
		case 0x46: /* rora */
			// rotateRight moves the old C into bit 7 and bit 0 into C. V is left alone.
			regA = rotateRight(regA);
			cycles+=2;
			break;

		case 0x56: /* rorb */
			regB = rotateRight(regB);
			cycles+=2;
			break;

		case 0x06: /* ror direct */
		{
			int address = regDP << 8 | bus.readMemory(regPC++);
			bus.writeMemory(address, rotateRight(bus.readMemory(address)));
			cycles+=6;
		}
			break;

		case 0x66: /* ror (indexed) */
		{
			int address = indexedAddress();
			bus.writeMemory(address, rotateRight(bus.readMemory(address)));
			cycles+=6;
		}
			break;

		case 0x76: /* ror extended */
		{
			int address = fetchWord();
			bus.writeMemory(address, rotateRight(bus.readMemory(address)));
			cycles+=7;
		}
			break;

		/* asr */
		case 0x47: /* asra */
			// arithmeticShiftRight keeps the sign bit. For example, 0x81 becomes 0xC0 with C set.
			regA = arithmeticShiftRight(regA);
			cycles+=2;
			break;

		case 0x57: /* asrb */
			regB = arithmeticShiftRight(regB);
			cycles+=2;
			break;

		case 0x07: /* asr direct */
		{
			int address = regDP << 8 | bus.readMemory(regPC++);
			bus.writeMemory(address, arithmeticShiftRight(bus.readMemory(address)));
			cycles+=6;
		}
			break;

		case 0x67: /* asr (indexed) */
		{
			int address = indexedAddress();
			bus.writeMemory(address, arithmeticShiftRight(bus.readMemory(address)));
			cycles+=6;
		}
			break;

		case 0x77: /* asr extended */
		{
			int address = fetchWord();
			bus.writeMemory(address, arithmeticShiftRight(bus.readMemory(address)));
			cycles+=7;
		}
			break;

		/* asl */
		case 0x48: /* asla */
			// Shifting left is done as value + value, so H, V and C come from the same adder-flag
			// helpers as addition.
			regA = arithmeticShiftLeft(regA);
			cycles+=2;
			break;

		case 0x58: /* aslb */
			regB = arithmeticShiftLeft(regB);
			cycles+=2;
			break;

		case 0x08: /* asl direct */
		{
			int address = regDP << 8 | bus.readMemory(regPC++);
			bus.writeMemory(address, arithmeticShiftLeft(bus.readMemory(address)));
			cycles+=6;
		}
			break;

		case 0x68: /* asl (indexed) */
		{
			int address = indexedAddress();
			bus.writeMemory(address, arithmeticShiftLeft(bus.readMemory(address)));
			cycles+=6;
		}
			break;

		case 0x78: /* asl extended */
		{
			int address = fetchWord();
			bus.writeMemory(address, arithmeticShiftLeft(bus.readMemory(address)));
			cycles+=7;
		}
			break;

		/* rol */
		case 0x49: /* rola */
			// rotateLeft feeds the old C into bit 0. For example, 0x80 with C = 1 gives 0x01, with
			// C set again from the old bit 7.
			regA = rotateLeft(regA);
			cycles+=2;
			break;

		case 0x59: /* rolb */
			regB = rotateLeft(regB);
			cycles+=2;
			break;

		case 0x09: /* rol direct */
		{
			int address = regDP << 8 | bus.readMemory(regPC++);
			bus.writeMemory(address, rotateLeft(bus.readMemory(address)));
			cycles+=6;
		}
			break;

		case 0x69: /* rol (indexed) */
		{
			int address = indexedAddress();
			bus.writeMemory(address, rotateLeft(bus.readMemory(address)));
			cycles+=6;
		}
			break;

		case 0x79: /* rol extended */
		{
			int address = fetchWord();
			bus.writeMemory(address, rotateLeft(bus.readMemory(address)));
			cycles+=7;
		}
			break;

		/**** Test ****/

		case 0x4D: /* tsta */
			// TST goes through setNZ8, so it clears V and leaves C untouched.
			setNZ8(regA);
			cycles+=2;
			break;

		case 0x5D: /* tstb */
			setNZ8(regB);
			cycles+=2;
			break;

		case 0x0D: /* tst direct */
			setNZ8(bus.readMemory(regDP << 8 | bus.readMemory(regPC++)));
			cycles+=6;
			break;

		case 0x6D: /* tst (indexed) */
			setNZ8(bus.readMemory(indexedAddress()));
			cycles+=6;
			break;

		case 0x7D: /* tst extended */
			setNZ8(bus.readMemory(fetchWord()));
			cycles+=7;
			break;

		/**** Compare X ****/

		case 0xBC: /* cmpx extended */
			// CMPX is a 16-bit subtract whose result is discarded, so only N, Z, V and C change.
			subtract16(regX, readWord(fetchWord()));
			cycles+=7;
			break;

		case 0xAC: /* cmpx (indexed) */
			subtract16(regX, readWord(indexedAddress()));
			cycles+=6;
			break;

		case 0x9C: /* cmpx direct */
			subtract16(regX, readWord(regDP << 8 | bus.readMemory(regPC++)));
			cycles+=6;
			break;

		case 0x8C: /* cmpx immediate */
			subtract16(regX, fetchWord());
			cycles+=4;
			break;

		/**** Clear ****/

		case 0x7F: /* clr extended */
			// The written zero is matched by clearNZVC, which sets Z and clears N, V and C.
			bus.writeMemory(fetchWord(), 0x00);
			clearNZVC();
			cycles+=7;
			break;

		case 0x0F: /* clr direct */
			bus.writeMemory(regDP << 8 | bus.readMemory(regPC++), 0x00);
			clearNZVC();
			cycles+=6;
			break;

		case 0x6F:
			bus.writeMemory(indexedAddress(), 0x00);
			clearNZVC();
			cycles+=6;
			break;

		case 0x5F:	/* clrb */
			regB = 0x00;
			clearNZVC();
			cycles+=2;
			break;

		// Opcode 0x4E is handled the same way as CLRA.
		case 0x4E:
		case 0x4F:	/* clra */
			regA = 0x00;
			clearNZVC();
			cycles+=2;
			break;

		/**** Register Transfers ****/

		case 0x1F: /* tfr */
		{
			// The high nibble of the postbyte is the source and the low nibble the destination,
			// using readRegister's numbering. For example, 0x89 copies A to B. writeRegister masks
			// to the destination's width, so D to A keeps only the low byte of D.
			int postByte = bus.readMemory(regPC++);
			int source = postByte >> 4;
			writeRegister(postByte & 0xF, readRegister(source));
			cycles += 7;
		}
			break;

		case 0x1E: /* exg */
		{
			int postByte = bus.readMemory(regPC++);
			// The destination's old value is saved first, because the next line overwrites it;
			// without this both registers would end up holding the source value.
			int value = readRegister(postByte & 0xF);
			writeRegister(postByte & 0xF, readRegister(postByte >> 4));
			writeRegister(postByte >> 4, value);
			cycles += 7;
		}
			break;

		case 0x13: // SYNC
			// Every following execute call returns idle until an IRQ, masked or not, or an NMI
			// arrives.
			irq_status = 1;
			cycles += 2;
			break;

		case 0x12: cycles+=2; // NOP

			break;

		case 0x3C: /* cwai */
			// The immediate byte is ANDed into CC before stacking, so the cleared mask bits are
			// part of the saved CC. Setting E makes RTI pull the full set.
			setFlagsFromCC(buildCC() & bus.readMemory(regPC++));
			flagE = 1;
			pushRegisters(0xFF, 4, regU);
			// Marks the registers as already stacked, so the interrupt paths at the top of execute
			// skip their own push when this wait ends.
			irq_status = 2;

			cycles += 4;
			break;

		/**** Jumps ****/

		case 0x0E: /* jmp direct */
			// The target is the direct-page address itself; no memory is read.
			regPC = regDP << 8 | bus.readMemory(regPC++);
			cycles+=3;
			break;

		case 0x6E: /* jmp (indexed) */
			regPC = indexedAddress();
			cycles+=3;
			break;

		case 0x7E: /* jmp extended */
			regPC = fetchWord();
			cycles+=4;
			break;

		case 0x9D: /* jsr direct */
		{
			// The target is computed before pushWord, so the return address pushed on S is the PC
			// just past the operand.
			int address = regDP << 8 | bus.readMemory( regPC++ );
			pushWord(4, regPC);
			regPC = address;
			cycles+=7;
		}
			break;

		case 0xBD: /* jsr extended */
		{
			int address = fetchWord();
			pushWord(4, regPC);
			regPC = address;
			cycles+=8;
		}
			break;

		case 0xAD: /* jsr (indexed) */
		{
			int address = indexedAddress();
			pushWord(4, regPC);
			regPC = address;
			cycles+=7;
		}
			break;

		case 0x8D: /* bsr */
		{
			// The return address is the PC after the offset byte, and the signed displacement is
			// added to that. For example, a PC of 0x1002 with offset 0xFE gives 0x1000.
			int offset = bus.readMemory(regPC++);
			pushWord(4, regPC);
			regPC += signExtend8(offset);
			regPC &= 0xFFFF;
			cycles+=7;
		}
			break;

		case 0x17: /* lbsr */
		{
			int offset = fetchWord();
			pushWord(4, regPC);
			// The cast reads the 16-bit operand as signed, so 0xFFFE moves PC back by 2. The mask
			// wraps PC into 0..0xFFFF.
			regPC += (short) offset;
			regPC &= 0xFFFF;
			cycles+=9;
		}
			break;

		case 0x16: /* lbra */
		{
			int offset = fetchWord();
			regPC += (short) offset;
			regPC &= 0xFFFF;
			cycles += 5;
		}
			break;

		/**** Short Branches ****/

		case 0x20: /* bra */
		case 0x21: /* brn */
			// Each opcode pair shares a condition, and bit 0 of the opcode picks the inverted
			// test. With condition 0, BRA (even opcode) always branches and BRN never does.
			shortBranch(0, opcode);
			break;

		case 0x22: /* bhi */
		case 0x23: /* bls */
			// C | Z is 1 exactly when BLS should branch (odd opcode); BHI branches when it is 0.
			shortBranch(flagC | flagZ, opcode);
			break;

		case 0x24: /* bcc */
		case 0x25: /* bcs */
			shortBranch(flagC, opcode);
			break;

		case 0x26: /* bne */
		case 0x27: /* beq */
			shortBranch(flagZ, opcode);
			break;

		case 0x28: /* bvc */
		case 0x29: /* bvs */
			shortBranch(flagV, opcode);
			break;

		case 0x2A: /* bpl */
		case 0x2B: /* bmi */
			shortBranch(flagN, opcode);
			break;

		case 0x2C: /* bge */
		case 0x2D: /* blt */
			// N ^ V is 1 for a signed less-than result, which BLT (odd opcode) takes.
			shortBranch(flagN ^ flagV, opcode);
			break;

		case 0x2E: /* bgt */
		case 0x2F: /* ble */
			// Z | (N ^ V) is 1 for signed less-or-equal, which BLE takes and BGT skips.
			shortBranch(flagZ | (flagN ^ flagV), opcode);
			break;

		/**** Page 2 (prefix 0x10) ****/

		case 0x10:
		{
			int opcode2;

			// PC has already passed the 0x10 prefix, so this reads the second opcode byte.
			// Operands follow it.
			switch (opcode2 = bus.readMemory(regPC++))
			{
			case 0x20: /* lbra */
			case 0x21: /* lbrn */
				// Page-2 branches use a 16-bit offset. longBranch counts all their cycles, since
				// none are added here beforehand.
				longBranch(0, opcode2);
				break;

			case 0x22: /* lbhi */
			case 0x23: /* lbls */
				longBranch(flagC | flagZ, opcode2);
				break;

			case 0x24: /* lbcc */
			case 0x25: /* lbcs */
				longBranch(flagC, opcode2);
				break;

			case 0x26: /* lbne */
			case 0x27: /* lbeq */
				longBranch(flagZ, opcode2);
				break;

			case 0x28: /* lbvc */
			case 0x29: /* lbvs */
				longBranch(flagV, opcode2);
				break;

			case 0x2A: /* lbpl */
			case 0x2B: /* lbmi */
				longBranch(flagN, opcode2);
				break;

			case 0x2C: /* lbge */
			case 0x2D: /* lblt */
				longBranch(flagN ^ flagV, opcode2);
				break;

			case 0x2E: /* lbgt */
			case 0x2F: /* lble */
				longBranch(flagZ | (flagN ^ flagV), opcode2);
				break;

			case 0x3F: /* swi2 */
				flagE = 1;
				pushRegisters(0xFF, 4, regU);

				// $FFF4 = hi byte SWI2 vector
				// $FFF5 = lo byte SWI2 vector
				regPC = readWord(0xFFF4);
				cycles += 8;
				break;

			/* cmpd 16 bit */
			case 0x83: /* cmpd immediate */
				// CMPD subtracts from D without storing the result; subtract16 sets N, Z, V and C.
				subtract16(getD(), fetchWord());
				cycles+=5;
				break;

			case 0x93: /* cmpd direct */
				subtract16(getD(), readWord(regDP << 8 | bus.readMemory(regPC++)));
				cycles+=7;
				break;

			case 0xA3: /* cmpd (indexed) */
				subtract16(getD(), readWord(indexedAddress()));
				cycles+=7;
				break;

			case 0xB3: /* cmpd extended */
				subtract16(getD(), readWord(fetchWord()));
				cycles+=8;
				break;

			/* cmpy 16 bit */
			case 0x8C: /* cmpy immediate */
				subtract16(regY, fetchWord());
				cycles+=5;
				break;

			case 0x9C: /* cmpy direct */
				subtract16(regY, readWord(regDP << 8 | bus.readMemory(regPC++)));
				cycles+=7;
				break;

			case 0xAC: /* cmpy (indexed) */
				subtract16(regY, readWord(indexedAddress()));
				cycles+=7;
				break;

			case 0xBC: /* cmpy extended */
				subtract16(regY, readWord(fetchWord()));
				cycles+=8;
				break;

			case 0x8E: /* ldy #immediate */
				// The Y and S loads and stores use the same flag rule as the page-0 forms: N and Z
				// from the value, V cleared.
				setNZ16(regY = fetchWord());
				cycles+=4;
				break;

			case 0x9E: /* ldy direct */
				setNZ16(regY = readWord(regDP << 8 | bus.readMemory(regPC++)));
				cycles+=6;
				break;

			case 0x9F: /* sty direct */	// NZ0-
				writeWord(regDP << 8 | bus.readMemory(regPC++), regY);
				setNZ16(regY);
				cycles+=6;
				break;

			case 0xAE: /* ldy (indexed) */
				setNZ16(regY = readWord(indexedAddress()));
				cycles+=6;
				break;

			case 0xAF: /* sty (indexed) */	// NZ0-
				writeWord(indexedAddress(), regY);
				setNZ16(regY);
				cycles+=6;
				break;

			case 0xBE: /* ldy extended */
				setNZ16(regY = readWord(fetchWord()));
				cycles+=7;
				break;

			case 0xBF: /* sty extended */ // NZ0-
				writeWord(fetchWord(), regY);
				setNZ16(regY);
				cycles+=7;
				break;

			case 0xCE: /* lds #immediate */
				setNZ16(regS = fetchWord());
				cycles+=4;
				break;

			case 0xDE: /* lds direct */
				setNZ16(regS = readWord(regDP << 8 | bus.readMemory(regPC++)));
				cycles+=6;
				break;

			case 0xDF: /* sts direct */	// NZ0-
				writeWord(regDP << 8 | bus.readMemory(regPC++), regS);
				setNZ16(regS);
				cycles+=6;
				break;

			case 0xEE: /* lds (indexed) */
				setNZ16(regS = readWord(indexedAddress()));
				cycles+=6;
				break;

			case 0xEF: /* sts (indexed) */	// NZ0-
				writeWord(indexedAddress(), regS);
				setNZ16(regS);
				cycles+=6;
				break;

			case 0xFE: /* lds extended */
				setNZ16(regS = readWord(fetchWord()));
				cycles+=7;
				break;

			case 0xFF: /* sts extended */ // NZ0-
				writeWord(fetchWord(), regS);
				setNZ16(regS);
				cycles+=7;
				break;

			default:
				// An unrecognised second byte adds no cycles and reports no error. PC has moved
				// past both bytes.
				break;
			}
		}
			break;

		/**** Page 3 (prefix 0x11) ****/

		case 0x11:
			// PC has passed the 0x11 prefix; this reads the second opcode byte.
			switch (bus.readMemory(regPC++))
			{
			case 0x3F: /* swi3 */
				flagE = 1;
				pushRegisters(0xFF, 4, regU);

				// $FFF2 = hi byte SWI3 vector
				// $FFF3 = lo byte SWI3 vector
				regPC = readWord(0xFFF2);
				cycles += 8;
				break;

			/* cmpu 16 bit */
			case 0x83: /* cmpu immediate */
				subtract16(regU, fetchWord());
				cycles+=5;
				break;

			case 0x93: /* cmpu direct */
				subtract16(regU, readWord(regDP << 8 | bus.readMemory(regPC++)));
				cycles+=7;
				break;

			case 0xA3: /* cmpu (indexed) */
				subtract16(regU, readWord(indexedAddress()));
				cycles+=7;
				break;

			case 0xB3: /* cmpu extended */
				subtract16(regU, readWord(fetchWord()));
				cycles+=8;
				break;

			/* cmps 16 bit */
			case 0x8C: /* cmps immediate */
				subtract16(regS, fetchWord());
				cycles+=5;
				break;

			case 0x9C: /* cmps direct */
				subtract16(regS, readWord(regDP << 8 | bus.readMemory(regPC++)));
				cycles+=7;
				break;

			case 0xAC: /* cmps (indexed) */
				subtract16(regS, readWord(indexedAddress()));
				cycles+=7;
				break;

			case 0xBC: /* cmps extended */
				subtract16(regS, readWord(fetchWord()));
				cycles+=8;
				break;

			default:
				break;
			}
			break;

		default:
			// Prints the opcode and the PC, which is already past that byte, reports through the
			// bus error hook, and returns -1 so the caller can tell this apart from a cycle count.
			System.out.println("unknown opcode: " + Integer.toHexString(opcode) + " at " + Integer.toHexString(regPC));
			bus.errorReporter.report(bus.errorAddress);
			return -1;
		}

		return cycles;
	}

	/* computes the effective address for indexed addressing */
	private int indexedAddress()
	{
		// Bits 5 and 6 of the postbyte select the base register, and adding 1 maps 0..3 onto
		// readRegister's X = 1, Y = 2, U = 3, S = 4. For example, postbyte 0x24 gives 1 + 1 = 2,
		// which is Y.
		int offset, reg, address = 0;
		int postByte;

		reg = (((postByte = bus.readMemory(regPC++)) >> 5) & 0x3) + 1;

		// Cases list full postbyte values, so each mode repeats once for each of the four register
		// selections in bits 5 and 6.
		switch( postByte )
		{
		/* 5-bit offset,R (0..15) */
		case 0x00: case 0x01: case 0x02: case 0x03:
		case 0x04: case 0x05: case 0x06: case 0x07:
		case 0x08: case 0x09: case 0x0A: case 0x0B:
		case 0x0C: case 0x0D: case 0x0E: case 0x0F:

		case 0x20: case 0x21: case 0x22: case 0x23:
		case 0x24: case 0x25: case 0x26: case 0x27:
		case 0x28: case 0x29: case 0x2A: case 0x2B:
		case 0x2C: case 0x2D: case 0x2E: case 0x2F:

		case 0x40: case 0x41: case 0x42: case 0x43:
		case 0x44: case 0x45: case 0x46: case 0x47:
		case 0x48: case 0x49: case 0x4A: case 0x4B:
		case 0x4C: case 0x4D: case 0x4E: case 0x4F:

		case 0x60: case 0x61: case 0x62: case 0x63:
		case 0x64: case 0x65: case 0x66: case 0x67:
		case 0x68: case 0x69: case 0x6A: case 0x6B:
		case 0x6C: case 0x6D: case 0x6E: case 0x6F:

		// Bit 7 and bit 4 are clear, so the low nibble is a positive offset 0..15. For example,
		// 0x05 gives X + 5.
		address = readRegister(reg) + (postByte & 0xF);
			cycles++;
			break;

		/* 5-bit offset,R (-16..-1) */
		case 0x10: case 0x11: case 0x12: case 0x13:
		case 0x14: case 0x15: case 0x16: case 0x17:
		case 0x18: case 0x19: case 0x1A: case 0x1B:
		case 0x1C: case 0x1D: case 0x1E: case 0x1F:

		case 0x30: case 0x31: case 0x32: case 0x33:
		case 0x34: case 0x35: case 0x36: case 0x37:
		case 0x38: case 0x39: case 0x3A: case 0x3B:
		case 0x3C: case 0x3D: case 0x3E: case 0x3F:

		case 0x50: case 0x51: case 0x52: case 0x53:
		case 0x54: case 0x55: case 0x56: case 0x57:
		case 0x58: case 0x59: case 0x5A: case 0x5B:
		case 0x5C: case 0x5D: case 0x5E: case 0x5F:

		case 0x70: case 0x71: case 0x72: case 0x73:
		case 0x74: case 0x75: case 0x76: case 0x77:
		case 0x78: case 0x79: case 0x7A: case 0x7B:
		case 0x7C: case 0x7D: case 0x7E: case 0x7F:

		// Bit 4 is set, which makes the 5-bit offset negative: the low nibble minus 16. For
		// example, 0x1F gives R + 15 - 16 = R - 1.
		address = (readRegister(reg) + (postByte & 0xF)) - 16;
			cycles++;
			break;

		/* LOAD REGISTER THEN INCREMENT */
		/* ,R+ ,R++ */
		case 0x80: case 0x81: case 0xA0: case 0xA1:
		case 0xC0: case 0xC1: case 0xE0: case 0xE1:

		// Post-increment: the address is the register's old value, and the register then grows by
		// 1, or by 2 when bit 0 is set. For example, 0x81 (,X++) uses X and leaves X + 2.
		address = readRegister(reg);
			writeRegister(reg,(address + 1 + (postByte & 0x01)));
			cycles+=2+(postByte & 0x01);
			break;

		/* COMPUTE NEW ADDRESSES FIRST */
		/* ,-R ,--R */
		case 0x82: case 0x83: case 0xA2: case 0xA3:
		case 0xC2: case 0xC3: case 0xE2: case 0xE3:

		// Pre-decrement: the register is lowered by 1 or 2 first, and the new value is the
		// address. writeRegister keeps the register within 16 bits.
		writeRegister(reg,(readRegister(reg) - (1 +
					(postByte & 0x1))));
			address = readRegister(reg);
			cycles+=2+(postByte & 0x01);
			break;

		/* NO OFFSET ADDED */

		/* ,R */
		case 0x84: case 0xA4: case 0xC4: case 0xE4:

		// Plain register indirect adds no extra cycles.
		address = readRegister(reg);
			break;

		/* B,R */
		case 0x85: case 0xA5: case 0xC5: case 0xE5:

		// The accumulator is a signed offset, so B = 0xFF addresses R - 1.
		address = readRegister(reg) + signExtend8(regB);
			cycles++;
			break;

		/* A,R */
		case 0x86: case 0xA6: case 0xC6: case 0xE6:

		address = readRegister(reg) + signExtend8(regA);
			cycles++;
			break;

		/* ,R 8-bit offset */
		case 0x88: case 0xA8: case 0xC8: case 0xE8:

		// The 8-bit offset follows the postbyte and is sign-extended before it is added.
		offset=bus.readMemory(regPC++);
			address= readRegister(reg) + signExtend8(offset);
			cycles++;
			break;

		/* ,R 16-bit offset */
		case 0x89: case 0xA9: case 0xC9: case 0xE9:

		// fetchWord returns the offset unsigned, but the sum is masked to 16 bits at the end, so
		// it wraps as a signed offset would. For example, 0x1000 + 0xFFFE = 0x10FFE, which becomes
		// 0x0FFE.
		address = readRegister(reg) + fetchWord();
			cycles+=4;
			break;

		/* D,R */
		case 0x8B: case 0xAB: case 0xCB: case 0xEB:

		address = readRegister(reg) + getD();
			cycles+=4;
			break;

		/* ,PCR 8-bits */
		case 0x8C: case 0xAC: case 0xCC: case 0xEC:
			// PC has already moved past the offset byte, so the offset is relative to the byte
			// after this instruction's operands.
			offset = signExtend8(bus.readMemory(regPC++));
			address = regPC + offset;
			cycles++;
			break;

		/* ,PCR 16 bits */
		case 0x8D: case 0xAD: case 0xCD: case 0xED:
			// Same wrap-by-mask as the 16-bit register offset, measured from the PC after both
			// offset bytes.
			offset = fetchWord();
			address = regPC + offset;
			cycles+=5;
			break;

		/* [,R+ ,R++] */
		case 0x90: case 0x91: case 0xB0: case 0xB1:
		case 0xD0: case 0xD1: case 0xF0: case 0xF1:

		// Reads the pointer at the register's old value, then increments the register.
		address = readWord(readRegister(reg));
			writeRegister(reg,(readRegister(reg) + 1 +
					(postByte & 0x01)));
			cycles+=5+(postByte & 0x01);
			break;

		/* COMPUTE NEW ADDRESSES FIRST */
		/* [,-R ,--R] */
		case 0x92: case 0x93: case 0xB2: case 0xB3:
		case 0xD2: case 0xD3: case 0xF2: case 0xF3:

		// Decrements first, then reads the pointer word at the new register value.
		writeRegister(reg, ( readRegister( reg ) - (1 +
					(postByte & 0x1))));
			address = readWord(readRegister(reg));
			cycles+=5+(postByte & 0x01);
			break;

		/* indirect modes */
		case 0x94: case 0xB4: case 0xD4: case 0xF4:   // postbyte [,R]
			// The effective address is the word stored at the register's address, not the
			// register's value.
			address = readWord(readRegister(reg));
			cycles+=3;
			break;

		case 0x95: case 0xB5: case 0xD5: case 0xF5:  // postbyte [B,R]
			// The indirect forms return at once and bypass the final 16-bit mask. readWordWrapped
			// masks the summed pointer address before reading the word there.
			cycles+=4;
			address = signExtend8(regB);
			return readWordWrapped(address + readRegister(reg));

		case 0x96: case 0xB6: case 0xD6: case 0xF6:  // postbyte [A,R]
			cycles+=4;
			address = signExtend8(regA);
			return readWordWrapped(address + readRegister(reg));

		case 0x98: case 0xB8: case 0xD8: case 0xF8:  // postbyte [8-bit offset,R]
			cycles+=4;
			offset=bus.readMemory(regPC++);
			address = signExtend8(offset);
			return readWordWrapped(address + readRegister(reg));


		case 0x99: case 0xB9: case 0xD9: case 0xF9:  // postbyte [16-bit offset,R]
			cycles+=7;
			address = fetchWord();
			return readWordWrapped(address + readRegister(reg));

		case 0x9B: case 0xBB: case 0xDB: case 0xFB:  // postbyte [D,R]
			cycles+=7;
			address = getD();
			return readWordWrapped(address + readRegister(reg));

		case 0x9C: case 0xBC: case 0xDC: case 0xFC:  // postbyte [8-bit offset,PCR]
			offset=bus.readMemory(regPC++);
			cycles+=4;
			address = signExtend8(offset);
			return readWordWrapped(address + regPC);

		case 0x9D: case 0xBD: case 0xDD: case 0xFD:  // postbyte [16-bit offset,PCR]
			address = fetchWord();
			cycles+=8;
			return readWordWrapped(address + regPC);

		// Only 0x9F is extended indirect. The effective address is the word stored at the 16-bit
		// operand address.
		case 0x9F:  // postbyte [address]
			cycles+=5;
			return readWord(fetchWord());

		default:

			// After reporting, the case falls out of the switch with address still 0, so the
			// instruction operates on address 0.
			System.out.println("undefined post-byte: " + Integer.toHexString(postByte));
			bus.errorReporter.report(bus.errorAddress);
			break;
		}

		/* 6809 only 64k address space */
		address &= 0xFFFF;

		return address;

	}

	/**
	 * The numbering matches the TFR/EXG postbyte nibbles: 0 D, 1 X, 2 Y, 3 U, 4 S, 5 PC, 8 A, 9 B,
	 * 10 CC, 11 DP. The stack and indexed helpers reuse it.
	 */
	private int readRegister(int reg)
	{
		switch (reg)
		{
		case 0: return getD();
		case 1: return regX;
		case 2: return regY;
		case 3: return regU;
		case 4: return regS;
		case 5: return regPC;

		case 8: return regA;
		case 9: return regB;
		case 10: return buildCC();
		case 11: return regDP;
		}
		// Any other number prints a message and reads as 0xFFFF.
		System.out.println("Illegal Register: " + reg);
		return 0xFFFF;
	}


	/**
	 * Each value is masked to the register's width, 16 or 8 bits, so callers can pass unmasked
	 * sums such as SP - 1.
	 */
	private void writeRegister(int reg, int value)
	{
		switch (reg)
		{
		case 0: setD(value & 0xFFFF); return;
		case 1: regX = value & 0xFFFF; return;
		case 2: regY = value & 0xFFFF; return;
		case 3: regU = value & 0xFFFF; return;
		case 4: regS = value & 0xFFFF; return;
		case 5: regPC = value & 0xFFFF; return;

		case 8: regA = value & 0xFF; return;
		case 9: regB = value & 0xFF; return;
		// CC is written by unpacking into the flag fields, which are what instructions read.
		case 10: setFlagsFromCC(value & 0xFF); return;
		case 11: regDP = value & 0xFF; return;
		}
		System.out.println("Illegal Register: " + reg);
	}

	/**
	 * Expects a value in 0..255. H and C are left untouched.
	 */
	private void setNZ8(int value)
	{
		flagN = (value >> 7) & 1;
		flagZ = (value == 0 ? 1:0);
		flagV = 0;
	}

	/**
	 * Shifting by 8 and then 7 brings bit 15 down to bit 0 for N.
	 */
	private void setNZ16(int value)
	{
		flagN = (value >> 8 >> 7) & 1;
		flagZ = (value == 0 ? 1:0);
		flagV = 0;
	}

	/**
	 * Sets the flags a cleared register should show: Z = 1 and N, V, C = 0.
	 */
	private void clearNZVC()
	{
		flagN = 0x00;
		flagZ = 0x01;
		flagV = 0x00;
		flagC = 0x00;
	}

	/**
	 * Subtracting 1 equals adding 0xFF modulo 256, which is why overflow gets 0xFF as its second
	 * operand. For example, 0x80 gives 0x7F with V = 1. C is left unchanged.
	 */
	private int decrement(int value)
	{
		int carry_in = 0;
		int result = (value - 1 + carry_in) & 0xFF;

		flagN = (result >> 7) & 1;
		flagZ = (result == 0 ? 1:0);
		flagV = overflow(value, 0xFF, result);
		return result;
	}

	/**
	 * Subtracts by adding the one's complement plus 1. Flags come from the high bytes, since bit 7
	 * of each high byte is bit 15. The carry_in of 1 passed to carry inverts the carry-out, so C
	 * means borrow: 0x0000 - 0x0001 gives 0xFFFF with C = 1.
	 */
	private int subtract16(int a, int b)
	{
		int not_b = ~b;
		int carry_in = 0;
		int result = (a + not_b + 1 + carry_in) & 0xFFFF;

		flagN = (result >> 8 >> 7) & 1;
		flagZ = (result == 0 ? 1:0);
		flagV = overflow(a >> 8, not_b >> 8, result >> 8);
		flagC = carry(a >> 8, not_b >> 8, result >> 8, 1);
		return result;
	}

	/**
	 * Same high-byte flag method as subtract16, with no inversion, so C is the plain carry out of
	 * bit 15.
	 */
	private int add16(int a, int b)
	{
		int carry_in = 0;
		int result = (a + b + carry_in) & 0xFFFF;

		flagN = (result >> 8 >> 7) & 1;
		flagZ = (result == 0 ? 1:0);
		flagV = overflow(a >> 8, b >> 8, result >> 8);
		flagC = carry(a >> 8, b >> 8, result >> 8, 0);
		return result;
	}

	/**
	 * The incoming C is added to the sum. Shifting each operand left 4 puts bit 3 at bit 7, so the
	 * carry helper yields the half carry: 0x08 + 0x08 = 0x10 gives H = 1.
	 */
	private int addWithCarry8(int a, int b)
	{
		int carry_in = flagC;
		int result = (a + b + carry_in) & 0xFF;

		flagH = carry(a << 4, b << 4, result << 4, 0);
		flagN = (result >> 7) & 1;
		flagZ = (result == 0 ? 1:0);
		flagV = overflow(a, b, result);
		flagC = carry(a, b, result, 0);
		return result;
	}

	/**
	 * Same flag rules as addWithCarry8 with no carry-in.
	 */
	private int add8(int a, int b)
	{
		int carry_in = 0;
		int result = (a + b + carry_in) & 0xFF;

		flagH = carry(a << 4, b << 4, result << 4, 0);
		flagN = (result >> 7) & 1;
		flagZ = (result == 0 ? 1:0);
		flagV = overflow(a, b, result);
		flagC = carry(a, b, result, 0);
		return result;
	}

	/**
	 * a + ~b + 1 is a - b in 8 bits. carry's inverted carry_in makes C a borrow flag: 0x10 - 0x20
	 * gives 0xF0 with C = 1.
	 */
	private int subtract8(int a, int b)
	{
		int not_b = ~b;
		int carry_in = 0;
		int result = (a + not_b + 1 + carry_in) & 0xFF;

		flagH = carry(a << 4, not_b << 4, result << 4, 0);
		flagN = (result >> 7) & 1;
		flagZ = (result == 0 ? 1:0);
		flagV = overflow(a, not_b, result);
		flagC = carry(a, not_b, result, 1);
		return result;
	}

	/**
	 * Adding 1 - C means that with C = 1 the sum is a + ~b, which equals a - b - 1.
	 */
	private int subtractWithCarry8(int a, int b)
	{
		int not_b = ~b;
		int carry_in = flagC;
		int result = (a + not_b + (1 - carry_in)) & 0xFF;

		flagH = carry(a << 4, not_b << 4, result << 4, 0);
		flagN = (result >> 7) & 1;
		flagZ = (result == 0 ? 1:0);
		flagV = overflow(a, not_b, result);
		flagC = carry(a, not_b, result, 1);
		return result;
	}

	/**
	 * Flags are computed as for an add of 0x01. For example, 0x7F gives 0x80 with V = 1; C is
	 * unchanged.
	 */
	private int increment(int value)
	{
		int carry_in = 0;
		int result = (value +1 + carry_in) & 0xFF;

		flagN = (result >> 7) & 1;
		flagZ = (result == 0 ? 1:0);
		flagV = overflow(value, 0x01, result);
		return result;
	}

	/**
	 * XOR with -1 is a bitwise NOT, so bit 7 of sameSign is set when both operands agree in sign.
	 * V is 1 when they agree and the result's bit 7 differs, as in 0x7F + 0x01 = 0x80.
	 */
	private static int overflow(int operand1, int operand2, int result)
	{
		int sameSign = (operand1 ^ operand2) ^ -1;
		int signChanged = (operand1 ^ result);
		return ((sameSign & signChanged) >> 7) & 1;
	}

	/**
	 * There is a carry out of bit 7 when both operands have bit 7 set, or when either has it set
	 * and the result does not. A carry_in of 1 flips the answer to a borrow for subtraction.
	 */
	private static int carry(int operand1, int operand2, int result, int carry_in)
	{
		int carry = (operand1 | operand2) & ~result;
		carry = carry | (operand1 & operand2);
		// & binds tighter than ^, so this is ((carry >> 7) & 1) ^ carry_in.
		return (carry >> 7) & 1 ^carry_in;
	}


	/**
	 * Doubling through the adder makes C the old bit 7 and sets H from old bit 3.
	 */
	private int arithmeticShiftLeft(int value)
	{
		int carry_in = 0;
		int result = (value + value + carry_in) & 0xFF;

		flagH = carry(value << 4, value << 4, result << 4, 0);
		flagN = (result >> 7) & 1;
		flagZ = (result == 0 ? 1:0);
		// With equal operands, V is old bit 7 XOR the new bit 7, which is old bit 6.
		flagV = overflow(value, value, result);
		flagC = carry(value, value, result, 0);
		return result;
	}

	private int and8(int a, int b)
	{
		int result = a & b;
		setNZ8(result);
		return result;
	}

	/**
	 * Bit 7 is copied back in, so the sign is kept. V is not changed.
	 */
	private int arithmeticShiftRight(int value)
	{
		int result = (value >> 1) & 0x7F;
		result = result | (value & 0x80);

		flagN = (result >> 7) & 1;
		flagZ = (result == 0 ? 1:0);
		flagC = value & 1;
		return result;
	}

	/**
	 * The result is masked to 8 bits because ~ flips every bit of the int.
	 */
	private int complement(int value)
	{
		int result = ~value & 0xFF;

		flagN = (result >> 7) & 1;
		flagZ = (result == 0 ? 1:0);
		flagV = 0;
		flagC = 1;
		return result;
	}

	private int xor8(int a, int b)
	{
		int result = a ^ b;
		setNZ8(result);
		return result;
	}

	/**
	 * For example, 0x01 gives 0x00 with Z = 1 and C = 1.
	 */
	private int logicalShiftRight(int value)
	{
		int result = (value >> 1) & 0x7F;

		flagN = 0;
		flagZ = (result == 0 ? 1:0);
		flagC = value & 1;
		return result;
	}

	/**
	 * Computed as 0 + ~value + 1. C is 0 only for 0x00 (0 gives 0, C = 0), and 0x80 gives 0x80
	 * with V = 1 and C = 1.
	 */
	private int negate(int value)
	{
		int carry_in = 0;
		int not_value = ~value;
		int result = (0 + not_value + 1 + carry_in) & 0xFF;

		flagH = carry(0, not_value << 4, result << 4, 0);
		flagN = (result >> 7) & 1;
		flagZ = (result == 0 ? 1:0);
		flagV = overflow(0, not_value, result);
		flagC = carry(0, not_value, result, 1);
		return result;
	}

	/**
	 * The old C goes into bit 0 and old bit 7 into C; V is old bit 7 XOR old bit 6.
	 */
	private int rotateLeft(int value)
	{
		int carry_in = flagC;
		int result = (value + value + carry_in) & 0xFF;

		flagN = (result >> 7) & 1;
		flagZ = (result == 0 ? 1:0);
		flagV = overflow(value, value, result);
		flagC = carry(value, value, result, 0);
		return result;
	}

	/**
	 * The old C goes into bit 7 and bit 0 into C. For example, 0x01 with C = 0 gives 0x00 with Z =
	 * 1 and C = 1.
	 */
	private int rotateRight(int value)
	{
		int result = (value >> 1) & 0x7F;
		result |= (flagC << 7);

		flagN = (result >> 7) & 1;
		flagZ = (result == 0 ? 1:0);
		flagC = value & 1;
		return result;
	}

	private int or8(int a, int b)
	{
		int result = a | b;
		setNZ8(result);
		return result;
	}

	/**
	 * Pushes from the highest mask bit down: PC, the other stack pointer or U, Y, X, DP, B, A, CC.
	 * CC therefore ends at the lowest address, where RTI looks for it. Each word costs 2 cycles
	 * and each byte 1.
	 */
	private void pushRegisters(int mask, int stackReg, int otherStack)
	{
		if ((mask & 0x80) != 0) 	{ pushWord(stackReg,regPC); cycles+=2; }
		if ((mask & 0x40) != 0) 	{ pushWord(stackReg,otherStack);	cycles+=2;}
		if ((mask & 0x20) != 0) 	{ pushWord(stackReg,regY);	cycles+=2;}
		if ((mask & 0x10) != 0) 	{ pushWord(stackReg,regX);	cycles+=2;}
		if ((mask & 0x08) != 0) 	{ pushByte(stackReg,regDP);	++cycles;}
		if ((mask & 0x04) != 0) 	{ pushByte(stackReg,regB);	++cycles;}
		if ((mask & 0x02) != 0) 	{ pushByte(stackReg,regA);	++cycles;}
		if ((mask & 0x01) != 0) 	{ pushByte(stackReg, buildCC());++cycles;}
	}

	/**
	 * Pulls in the exact reverse of the push order. Bit 6 goes through writeRegister into
	 * otherReg, so PULS refills U and PULU refills S. For example, mask 0x81 pops CC and then PC.
	 */
	private void pullRegisters(int mask, int stackReg, int otherReg)
	{
		if ((mask & 0x01) != 0) 	{ setFlagsFromCC(popByte(stackReg));	++cycles;}
		if ((mask & 0x02) != 0) 	{ regA = popByte(stackReg); 	++cycles;}
		if ((mask & 0x04) != 0) 	{ regB = popByte(stackReg);		++cycles;}
		if ((mask & 0x08) != 0) 	{ regDP = popByte(stackReg); 	++cycles;}
		if ((mask & 0x10) != 0) 	{ regX = popWord(stackReg);		cycles+=2; }
		if ((mask & 0x20) != 0) 	{ regY = popWord(stackReg);		cycles+=2; }
		if ((mask & 0x40) != 0) 	{ writeRegister(otherReg,popWord(stackReg)); cycles+=2; }
		if ((mask & 0x80) != 0) 	{ regPC = popWord(stackReg);	cycles+=2; }
	}

	/**
	 * The byte is read at the current stack pointer, then the pointer moves up by one, wrapping at
	 * 16 bits through writeRegister.
	 */
	private int popByte(int stackReg)
	{
		int value = bus.readMemory(readRegister(stackReg));
		writeRegister(stackReg,readRegister(stackReg)+1);
		return value;
	}

	/**
	 * Java evaluates the left operand first, so the high byte, stored at the lower address, is
	 * popped first.
	 */
	private int popWord(int stackReg)
	{
		return (popByte(stackReg) << 8) | popByte(stackReg);
	}

	/**
	 * Pre-decrement: the pointer is lowered first, then the byte is written at its new value.
	 */
	private void pushByte(int stackReg, int value)
	{
		writeRegister(stackReg,readRegister(stackReg)-1);
		bus.writeMemory(readRegister(stackReg), value);
	}

	/**
	 * Pushing the low byte first leaves the high byte at the lower address, so the word is stored
	 * big-endian.
	 */
	private void pushWord(int stackReg, int value)
	{
		pushByte(stackReg, value & 0xFF);
		pushByte(stackReg, value >> 8);
	}

	/**
	 * ~(value & 0x80) + 1 is the negation of bit 7, which is -128 or 0. ORing in the low byte
	 * gives the signed value: 0xFE becomes -2, and 0x7F stays 127.
	 */
	private static int signExtend8(int value)
	{
		return (~(value & 0x80) + 1) | (value & 0xFF);
	}

	/**
	 * Always costs 3 cycles and always consumes the offset byte, whether or not the branch is
	 * taken.
	 */
	private void shortBranch(int condition, int opcode)
	{
		int offset;
		int mask;

		offset=bus.readMemory(regPC++);
		// condition must be 0 or 1. XOR with opcode bit 0 gives 0 when the branch is taken, so the
		// mask is -1 (keep the offset); a result of 1 gives mask 0 (add nothing). For example, BEQ
		// (0x27) with Z = 1 gives 1 ^ 1 = 0, so the branch is taken.
		mask = (condition ^ (opcode & 0x01)) - 1;

		regPC+= signExtend8(offset) & mask;
		regPC &= 0xFFFF;
		cycles+=3;
	}

	/**
	 * Uses the same mask as shortBranch, applied to a 16-bit offset that is then cast to short so
	 * it acts as a signed displacement.
	 */
	private void longBranch(int condition, int opcode)
	{
		int offset;
		int mask;

		offset=fetchWord();
		mask = (condition^(opcode & 0x01)) -1;
		regPC += (short) (offset & mask);
		regPC &= 0xFFFF;
		// The mask is -1 when the branch is taken and 0 when not, so this adds 6 cycles for a
		// taken branch and 5 otherwise.
		cycles += 5 - mask;
	}

}
