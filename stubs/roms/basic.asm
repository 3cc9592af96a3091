; Stand-in for basic.gif, the machine's own 8K firmware at $A000-$BFFF (Color Basic).
; Written for this emulator from what MemoryBus does, not from the real ROM: it boots, runs a
; line editor on the keyboard matrix and offers CLOADM and CSAVEM on the cassette port. A user
; who owns the real image puts it on the classpath instead.

        .cpu M6809
        .include "ram.inc"

        .org $A000
; Entry points the Extended and Disk stand-ins call (addresses fixed in ram.inc)
        JMP DOPUTC
        JMP DOPUTS
        JMP DONEWL
        JMP DOGDEC
        JMP DOCOMMA
        JMP DOMATCH
        JMP DOERROR
        JMP DOSKIP

        .org $A027
; MemoryBus answers the reset vector with $A027.
        JMP RESET

        .org $A02A
; MemoryBus.loadProgram restarts here with Y = the program's exec address; a program that
; returns gets the prompt back on the bottom line.
        JSR ,Y
        JMP AFTERPG

RESET:  ORCC #$50               ; no interrupts until the vectors are in place
        LDS #STACK
        CLRA
        TFR A,DP
; RAM vectors: JMP instructions where MemoryBus.vectorBytes points the CPU
        LDX #VECTAB
        LDY #VSWI3
RS1:    LDA ,X+
        STA ,Y+
        CMPY #VFIRQ+3
        BNE RS1
; SAM: text mode (V2-V0 = 0) and display page $0400 (offset 2 in 512-byte units)
        STA $FFC0
        STA $FFC2
        STA $FFC4
        STA $FFC6
        STA $FFC9
        STA $FFCA
        STA $FFCC
        STA $FFCE
        STA $FFD0
        STA $FFD2
; PIAs: $FF03 bit 0 lets the field interrupt through, $FF23 bit 2 lets $FF22 writes take
; effect, $FF21 bit 3 clear keeps the cassette motor off, $FF22 = 0 selects text mode.
        LDA #$34
        STA $FF01
        STA $FF21
        STA $FF23
        LDA #$35
        STA $FF03
        CLR $FF22
        JSR CLS
        CLR CURON
; The first $FF02 write: MemoryBus saves RAM and the CPU registers here (every program load
; returns to this state) and enables the Setup button.
        LDA #$FF
        STA $FF02
        ANDCC #$AF              ; field IRQ on
        LDX #BANNER
        JSR DOPUTS
        JSR DONEWL
; The Extended and Disk stand-ins print their banners when their signatures are there.
        LDD $8000
        CMPD #$4558             ; "EX"
        BNE RS2
        JSR $8002
RS2:    LDD $C000
        CMPD #$444B             ; "DK"
        BNE WARM
        JSR $C002

WARM:   LDX #OKMSG
        JSR DOPUTS
        JSR DONEWL
MAIN:   JSR GETLIN
        LDX #LINBUF
        JSR DOSKIP
        BEQ MAIN                ; empty line
        JSR DOCMD
        BRA WARM

AFTERPG: LDX #SCREND-32         ; the program's screen stays; prompt on the bottom line
        STX CURPOS
        JSR DONEWL
        BRA WARM

; ---- commands ----
DOCMD:  LDY #W_CLOADM
        JSR DOMATCH
        LBEQ CLOADM
        LDY #W_CSAVEM
        JSR DOMATCH
        LBEQ CSAVEM
        LDD $C000               ; Disk stand-in: its handler clears carry when it took the line
        CMPD #$444B
        BNE DC1
        JSR $C005
        BCC DC2
DC1:    LDX #E_WHAT
        JMP DOERROR
DC2:    RTS

; ---- interrupts ----
; Field IRQ: reading $FF02 acknowledges it (MemoryBus re-arms its field flag), then the cursor
; blinks every 16 fields while the line editor waits.
IRQH:   LDA $FF02
        LDA CURON
        BEQ IRQX
        INC BLINK
        LDA BLINK
        ANDA #15
        BNE IRQX
        LDX CURPOS
        LDA ,X
        EORA #$CF               ; space ($60) <-> blue block ($AF)
        STA ,X
IRQX:   RTI

NMIH:   INC NMIFLG              ; the disk controller's completion
RTIH:   RTI

VECTAB: .db $7E
        .dw RTIH                ; SWI3
        .db $7E
        .dw RTIH                ; SWI2
        .db $7E
        .dw RTIH                ; SWI
        .db $7E
        .dw NMIH                ; NMI
        .db $7E
        .dw IRQH                ; IRQ
        .db $7E
        .dw RTIH                ; FIRQ

; ---- screen ----
CLS:    LDX #SCREEN
        STX CURPOS
        LDD #(BLANK * 256 + BLANK)
CL1:    STD ,X++
        CMPX #SCREND
        BNE CL1
        RTS

; A = ASCII character (13 = new line); the video chip shows $40-$5F as they are and $20-$3F
; at $60-$7F; lower case is shown as upper case.
DOPUTC: PSHS A,B,X
        CMPA #13
        BNE PC1
        JSR DONEWL
        BRA PCX
PC1:    CMPA #$60
        BLO PC2
        SUBA #$20
PC2:    CMPA #$40
        BHS PC3
        ADDA #$40
PC3:    LDX CURPOS
        STA ,X+
        STX CURPOS
        CMPX #SCREND
        BLO PCX
        JSR SCROLL
PCX:    PULS A,B,X,PC

DONEWL: PSHS A,B,X
        LDD CURPOS
        ANDB #$E0
        ADDD #32
        STD CURPOS
        CMPD #SCREND
        BLO NLX
        JSR SCROLL
NLX:    PULS A,B,X,PC

SCROLL: LDX #SCREEN
SC1:    LDD 32,X
        STD ,X++
        CMPX #SCREND-32
        BNE SC1
        LDD #(BLANK * 256 + BLANK)
SC2:    STD ,X++
        CMPX #SCREND
        BNE SC2
        LDD CURPOS
        SUBD #32
        STD CURPOS
        RTS

DOPUTS: LDA ,X+
        BEQ PS1
        JSR DOPUTC
        BRA DOPUTS
PS1:    RTS

; ---- keyboard ----
; Scans the matrix as MemoryBus.readMemory answers it: a 0 bit written to $FF02 selects a
; column, a pressed key in it clears its row bit in $FF00 (bit 7 is the joystick comparator).
; Rows that read low with no column selected are the joystick buttons, not keys. KPREV keeps
; each column's keys from the last scan, so a key is seen once as it goes down, whatever else
; is held. Returns A = the key's code, else 0.
KEYIN:  LDB #$FF
        STB $FF02
        LDA $FF00
        ORA #$80
        STA KMASK
        LDX #KPREV
        LDB #$FE
KI1:    STB $FF02
        STB KCOL
        LDA $FF00
        ORA #$80
        CMPB #$7F
        BNE KI2
        ORA #$40                ; SHIFT (column 7, row 6) is not a key by itself
KI2:    COMA
        ANDA KMASK              ; A = keys down in this column
        PSHS A
        LDB ,X
        ANDB ,S                 ; released keys are forgotten
        STB ,X
        COMB
        ANDB ,S+                ; B = keys that went down since the last scan
        BNE KI3
        LEAX 1,X
        LDB KCOL
        ORCC #1
        ROLB
        CMPB #$FF
        BNE KI1
KI8:    CLRA
        RTS
KI3:    LDA #$FF                ; nor is a button pressed during the scan
        STA $FF02
        ANDB $FF00
        BEQ KI8
        PSHS B
        NEGB
        ANDB ,S                 ; the lowest of them; the next scans see any others
        STB ,S
        ORB ,X
        STB ,X
        TFR X,D
        SUBD #KPREV             ; B = row * 8 + column
        LDA ,S+
KI4:    LSRA
        BCS KI5
        ADDB #8
        BRA KI4
KI5:    LDX #KEYTAB
        LDA B,X
        LDB #$7F                ; SHIFT held? shifted digits and signs give the other sign
        STB $FF02
        LDB $FF00
        BITB #$40
        BNE KI7
        CMPA #$2C
        BLO KI7
        CMPA #$30
        BLO KI6
        CMPA #$3B
        BHI KI7
        SUBA #$10               ; 1 -> !, 8 -> (, : -> *, ; -> +
        BRA KI7
KI6:    ADDA #$10               ; , -> <, - -> =, . -> >, / -> ?
KI7:    RTS

; row by row, 8 columns each: 8 = LEFT, 9 = RIGHT, 10 = DOWN, 11 = UP, 13 = ENTER,
; 12 = CLEAR, 3 = BREAK
KEYTAB: .db "@ABCDEFG"
        .db "HIJKLMNO"
        .db "PQRSTUVW"
        .db "XYZ", 11, 10, 8, 9, 32
        .db "01234567"
        .db "89:;,-./"
        .db 13, 12, 3, 0, 0, 0, 0, 0

; Waits for a key with the cursor blinking.
GETKEY: LDX CURPOS
        LDA #BLANK
        STA ,X
        INC CURON
GK1:    JSR KEYIN
        TSTA
        BEQ GK1
        CLR CURON
        LDX CURPOS
        LDB #BLANK
        STB ,X
        RTS

; Line editor: echoes, LEFT deletes, CLEAR clears the screen, ENTER ends the line.
GETLIN: CLR LINLEN
GL1:    JSR GETKEY
        CMPA #13
        BEQ GL4
        CMPA #8
        BEQ GL2
        CMPA #12
        BEQ GL3
        CMPA #32
        BLO GL1                 ; other control keys do nothing here
        LDB LINLEN
        CMPB #63
        BHS GL1
        LDX #LINBUF
        STA B,X
        INC LINLEN
        JSR DOPUTC
        BRA GL1
GL2:    LDB LINLEN
        BEQ GL1
        DEC LINLEN
        LDX CURPOS
        LEAX -1,X
        STX CURPOS
        BRA GL1
GL3:    JSR CLS
        CLR LINLEN
        BRA GL1
GL4:    LDX #LINBUF
        LDB LINLEN
        CLR B,X
        JMP DONEWL

; ---- text parsing ----
DOSKIP: LDA ,X
        CMPA #32
        BNE SK1
        LEAX 1,X
        BRA DOSKIP
SK1:    TSTA
        RTS

DOCOMMA: JSR DOSKIP
        CMPA #$2C               ; ','
        BNE NUMBAD
        LEAX 1,X
        ANDCC #$FE
        RTS

; Z set and X past the word when the text at X starts with the word at Y.
DOMATCH: PSHS X
MA1:    LDA ,Y+
        BEQ MA2
        CMPA ,X+
        BEQ MA1
        PULS X,PC               ; Z clear from the compare
MA2:    LEAS 2,S
        ORCC #4
        RTS

DOGDEC: JSR DOSKIP
        CLR VAL
        CLR VAL+1
        CLR NDIG
GD1:    LDA ,X
        SUBA #'0'
        BLO NUMEND
        CMPA #9
        BHI NUMEND
        STA DIGIT
        LEAX 1,X
        INC NDIG
        LDD VAL                 ; VAL = VAL * 10 + digit
        ASLB
        ROLA
        STD TMP2
        ASLB
        ROLA
        ASLB
        ROLA
        ADDD TMP2
        ADDB DIGIT
        ADCA #0
        STD VAL
        BRA GD1
NUMEND: LDA NDIG
        BEQ NUMBAD
        LDD VAL
        ANDCC #$FE
        RTS
NUMBAD: ORCC #1
        RTS

GETHEX: JSR DOSKIP
        CLR VAL
        CLR VAL+1
        CLR NDIG
GH1:    LDA ,X
        SUBA #'0'
        BLO NUMEND
        CMPA #9
        BLS GH2
        SUBA #7                 ; 'A' - '0' - 10
        CMPA #10
        BLO NUMEND
        CMPA #15
        BHI NUMEND
GH2:    STA DIGIT
        LEAX 1,X
        INC NDIG
        LDD VAL                 ; VAL = VAL * 16 + digit
        ASLB
        ROLA
        ASLB
        ROLA
        ASLB
        ROLA
        ASLB
        ROLA
        ORB DIGIT
        STD VAL
        BRA GH1

DOERROR: LDA #$34               ; motor off
        STA $FF21
        JSR DOPUTS
        JSR DONEWL
        LDS #STACK
        JMP WARM

; ---- cassette ----
; One bit from $FF20 bit 0. MemoryBus plays a 1 bit as 5 high, 6 low, 1 high samples and a
; 0 bit as 11 high, 12 low, 1 high: the length of the low run tells them apart.
; Returns carry = the bit; keeps B and X.
RDBIT:  PSHS B
RB1:    LDA $FF20               ; wait for high
        LSRA
        BCC RB1
RB2:    LDA $FF20               ; wait for low
        LSRA
        BCS RB2
        LDB #1
RB3:    LDA $FF20               ; count the low samples
        LSRA
        BCS RB4
        INCB
        BRA RB3
RB4:    CMPB #9                 ; carry set (a 1 bit) for a short run
        PULS B,PC

; A = next byte, least significant bit first; keeps B and X.
RDBYTE: LDA #8
        STA BITCNT
RY1:    BSR RDBIT
        ROR SHREG
        DEC BITCNT
        BNE RY1
        LDA SHREG
        RTS

; Shifts bits in until they make the sync byte $3C, for at most 640 bytes (more than a gap and
; a leader): past the end of a tape MemoryBus gives 0 bits, and the search ends in ?NO SYNC.
FINDSYNC: PSHS X
        LDX #8 * 640
FS1:    BSR RDBIT
        ROR SHREG
        LDA SHREG
        CMPA #$3C
        BEQ FS2
        LEAX -1,X
        BNE FS1
        LDX #E_SYNC
        JMP DOERROR
FS2:    PULS X,PC

; Reads one block (sync, type, length, data, checksum) into BLKBUF.
RDBLK:  BSR FINDSYNC
        BSR RDBYTE
        STA BLKTYPE
        STA CHKSUM
        BSR RDBYTE
        STA BLKLEN
        ADDA CHKSUM
        STA CHKSUM
        LDX #BLKBUF
        LDB BLKLEN
        BEQ RK2
RK1:    BSR RDBYTE
        STA ,X+
        ADDA CHKSUM
        STA CHKSUM
        DECB
        BNE RK1
RK2:    BSR RDBYTE
        CMPA CHKSUM
        BNE RK3
        RTS
RK3:    LDX #E_CHK
        JMP DOERROR

CLOADM: LDA #$3C                ; motor on ($FF21 bit 3)
        STA $FF21
        JSR RDBLK
        LDA BLKTYPE             ; the name block comes first
        BNE CM4
        LDX #BLKBUF
        LDY #NAMEBUF
CM1:    LDA ,X+
        STA ,Y+
        CMPY #NAMEBUF+15
        BNE CM1
        LDA NAMEBUF+8           ; file type 2: machine language
        CMPA #2
        BNE CM5
        LDD NAMEBUF+13
        STD LOADPTR
CM2:    JSR RDBLK
        LDA BLKTYPE
        CMPA #$FF
        BEQ CM3
        CMPA #1
        BNE CM4
        LDX #BLKBUF             ; data block: to the load address
        LDY LOADPTR
        LDB BLKLEN
        BEQ CM2
CM6:    LDA ,X+
        STA ,Y+
        DECB
        BNE CM6
        STY LOADPTR
        BRA CM2
CM3:    LDA #$34                ; motor off
        STA $FF21
        LDX #NAMEBUF
        LDB #8
CM7:    LDA ,X+
        JSR DOPUTC
        DECB
        BNE CM7
        JSR DONEWL
        LDX NAMEBUF+11
        JMP ,X                  ; a program that returns lands back at the prompt
CM4:    LDX #E_TAPE
        JMP DOERROR
CM5:    LDX #E_NOTML
        JMP DOERROR

; One bit to the tape writer: $FF20 gets 130, then 146 for a 0 bit or 250 for a 1 bit, which is
; how MemoryBus decodes them. WRBYTE sends A, least significant bit first; keeps A, B and X.
WRBYTE: PSHS A,B
        LDB #8
WY1:    PSHS B
        LDB #130
        STB $FF20
        LSRA
        LDB #146
        BCC WY2
        LDB #250
WY2:    STB $FF20
        PULS B
        DECB
        BNE WY1
        PULS A,B,PC

LEADER: LDA #$55
        LDB #128
LD1:    BSR WRBYTE
        DECB
        BNE LD1
        RTS

; Writes one block: sync, BLKTYPE, BLKLEN, BLKLEN bytes from X, checksum, and a $55 after it
; so that the next sync search cannot match across the checksum.
WRBLK:  LDA #$3C
        BSR WRBYTE
        LDA BLKTYPE
        STA CHKSUM
        BSR WRBYTE
        LDA BLKLEN
        BSR WRBYTE
        ADDA CHKSUM
        STA CHKSUM
        LDB BLKLEN
        BEQ WK2
WK1:    LDA ,X+
        BSR WRBYTE
        ADDA CHKSUM
        STA CHKSUM
        DECB
        BNE WK1
WK2:    LDA CHKSUM
        BSR WRBYTE
        LDA #$55
        BRA WRBYTE

; CSAVEM NAME,START,END,EXEC (hex, END inclusive)
CSAVEM: JSR DOSKIP
        LDY #NAMEBUF
        LDB #8
CS1:    LDA ,X
        LBEQ CS9
        CMPA #$2C               ; ','
        BEQ CS2
        LEAX 1,X
        STA ,Y+
        DECB
        BNE CS1
CS2:    TSTB                    ; pad the name with spaces
        BEQ CS3
        LDA #32
        STA ,Y+
        DECB
        BRA CS2
CS3:    JSR DOCOMMA
        LBCS CS9
        JSR GETHEX
        LBCS CS9
        STD START
        JSR DOCOMMA
        LBCS CS9
        JSR GETHEX
        LBCS CS9
        STD ENDA
        JSR DOCOMMA
        LBCS CS9
        JSR GETHEX
        LBCS CS9
        STD EXECA
        LDD ENDA
        SUBD START
        LBLO CS9
        ADDD #1
        STD COUNT
        LDD #$0200              ; machine language, binary
        STD NAMEBUF+8
        CLR NAMEBUF+10          ; no gaps
        LDD EXECA
        STD NAMEBUF+11
        LDD START
        STD NAMEBUF+13
        LDA #$3C                ; motor on
        STA $FF21
        JSR LEADER
        CLR BLKTYPE             ; name block
        LDA #15
        STA BLKLEN
        LDX #NAMEBUF
        JSR WRBLK
        LDA #$34                ; motor off and on: MemoryBus writes its gap before the next byte
        STA $FF21
        LDA #$3C
        STA $FF21
        JSR LEADER
        LDA #1
        STA BLKTYPE
        LDX START
CS4:    LDD COUNT               ; data blocks of at most 255 bytes
        BEQ CS6
        CMPD #255
        BLS CS5
        LDD #255
CS5:    STB BLKLEN
        JSR WRBLK
        LDD COUNT
        SUBB BLKLEN
        SBCA #0
        STD COUNT
        BRA CS4
CS6:    LDA #$FF                ; end block
        STA BLKTYPE
        CLR BLKLEN
        JSR WRBLK
        LDA #$34                ; motor off
        STA $FF21
        RTS
CS9:    LDX #E_ARGS
        JMP DOERROR

BANNER: .db "COLOR BASIC STAND-IN", 0
OKMSG:  .db "OK", 0
W_CLOADM: .db "CLOADM", 0
W_CSAVEM: .db "CSAVEM", 0
E_WHAT: .db "?UNKNOWN COMMAND", 0
E_SYNC: .db "?NO SYNC", 0
E_CHK:  .db "?CHECKSUM ERROR", 0
E_TAPE: .db "?TAPE ERROR", 0
E_NOTML: .db "?NOT MACHINE CODE", 0
E_ARGS: .db "?BAD ARGUMENTS", 0

        .binfrom $A000
        .binto $BFFF
