; Stand-in for dskbasic.gif, the 8K Disk Basic firmware at $C000-$DFFF.
; Written for this emulator from what MemoryBus and FloppyDiskController answer, not from the
; real ROM: its signature, a banner line, and DIR, DSKI T,S and DSKO T,S through the controller
; registers ($FF40 motor and NMI enable, $FF48 command, $FF4A sector, $FF4B data).

        .cpu M6809
        .include "ram.inc"

        .org $C000
        .db "DK"                ; signature
        JMP DINIT               ; $C002: called by the Color Basic stand-in at start
        JMP DCMD                ; $C005: X = the typed command; carry clear when it was ours

DINIT:  LDX #DBAN
        JSR PUTSTR
        JMP NEWLN

DCMD:   LDY #W_DIR
        JSR MATCH
        LBEQ DIR
        LDY #W_DSKI
        JSR MATCH
        BEQ DSKI
        LDY #W_DSKO
        JSR MATCH
        BEQ DSKO
        ORCC #1
        RTS

; DSKI T,S reads the sector into the top 8 screen lines; DSKO T,S writes them to it.
DSKI:   BSR TRKSEC
        LDX #SCREEN
        JSR RDSEC
        BRA DDONE
DSKO:   BSR TRKSEC
        LDX #SCREEN
        JSR WRSEC
DDONE:  CLR $FF40               ; motor off
        ANDCC #$FE
        RTS

; Track (0-34) and sector (1-18) in decimal, into DTRK and DSEC.
TRKSEC: JSR GETDEC
        BCS TS9
        CMPD #35
        BHS TS9
        STB DTRK
        JSR COMMA
        BCS TS9
        JSR GETDEC
        BCS TS9
        CMPD #1
        BLO TS9
        CMPD #18
        BHI TS9
        STB DSEC
        RTS
TS9:    LDX #E_TS
        JMP ERROR

; Motor on with the completion NMI enabled, restore, then seek to track A.
SEEK:   LDB #$28
        STB $FF40
        CLR NMIFLG
        LDB #$03                ; restore: head to track 0, NMI when done
        STB $FF48
        BSR WAITNMI
        STA $FF4B               ; seek: the target track goes through the data register
        LDB #$17
        STB $FF48
        RTS

; Waits (bounded) for the NMI handler in the Color Basic stand-in to set NMIFLG.
WAITNMI: PSHS X
        LDX #0
WN1:    TST NMIFLG
        BNE WN2
        LEAX -1,X
        BNE WN1
        LDX #E_DISK
        JMP ERROR
WN2:    PULS X,PC

; Reads sector DSEC of track DTRK to X: 256 reads of $FF4B, and the 257th ends the command
; with the NMI.
RDSEC:  LDA DTRK
        BSR SEEK
        LDA DSEC
        STA $FF4A
        CLR NMIFLG
        LDA #$80
        STA $FF48
        CLRB
RD1:    LDA $FF4B
        STA ,X+
        DECB
        BNE RD1
        LDA $FF4B
        BRA WAITNMI

; Writes 256 bytes from X to sector DSEC of track DTRK; the 257th write ends the command.
WRSEC:  LDA DTRK
        BSR SEEK
        LDA DSEC
        STA $FF4A
        CLR NMIFLG
        LDA #$A0
        STA $FF48
        CLRB
WR1:    LDA ,X+
        STA $FF4B
        DECB
        BNE WR1
        STA $FF4B
        BRA WAITNMI

; DIR: track 17, sectors 3 to 11, 32-byte entries (name 8, extension 3, file type); a first
; byte of 0 is a deleted entry, $FF ends the directory.
DIR:    LDA #17
        STA DTRK
        LDA #3
        STA DSEC
DI1:    LDX #BLKBUF
        BSR RDSEC
        LDX #BLKBUF
DI2:    LDA ,X
        BEQ DI5
        CMPA #$FF
        BEQ DI9
        PSHS X
        LDB #8
DI3:    LDA ,X+
        JSR PUTCHR
        DECB
        BNE DI3
        LDA #32
        JSR PUTCHR
        LDB #3
DI4:    LDA ,X+
        JSR PUTCHR
        DECB
        BNE DI4
        LDA #32
        JSR PUTCHR
        LDA ,X
        ADDA #$30
        JSR PUTCHR
        JSR NEWLN
        PULS X
DI5:    LEAX 32,X
        CMPX #BLKBUF+256
        BNE DI2
        INC DSEC
        LDA DSEC
        CMPA #12
        BNE DI1
DI9:    JMP DDONE

DBAN:   .db "DISK BASIC STAND-IN", 0
W_DIR:  .db "DIR", 0
W_DSKI: .db "DSKI", 0
W_DSKO: .db "DSKO", 0
E_TS:   .db "?BAD TRACK OR SECTOR", 0
E_DISK: .db "?DISK ERROR", 0

        .binfrom $C000
        .binto $DFFF
