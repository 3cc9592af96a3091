; Stand-in for a program of the web catalog (hello.bin, also served gzipped as hello.cbin): a BIN
; that clears the text screen, prints a few lines and returns to Basic.

        .cpu M6809
LOAD    EQU $3000

; BIN file: a block header (0, length, load address), the code, then the end block ($FF, 0,
; exec address), as MemoryBus.loadProgram reads it.
        .org LOAD-5
        .db 0
        .dw END-LOAD
        .dw LOAD

START:  JSR CLS
        LDX #$0400+32*2+4
        LDU #LINE1
        JSR PRINT
        LDX #$0400+32*4+4
        LDU #LINE2
        JSR PRINT
        LDX #$0400+32*5+4
        LDU #LINE3
        JSR PRINT
        RTS                     ; the Basic prompt comes back below the text

; Fills the text page at $0400 with spaces ($60 in the video chip's codes).
CLS:    LDX #$0400
        LDD #$6060
CL1:    STD ,X++
        CMPX #$0600
        BNE CL1
        RTS

; Writes the 0-terminated upper-case text at U to the screen at X: the video chip shows
; $40-$5F as they are and space, digits and signs at $60-$7F.
PRINT:  LDA ,U+
        BEQ PR2
        CMPA #$40
        BHS PR1
        ADDA #$40
PR1:    STA ,X+
        BRA PRINT
PR2:    RTS

LINE1:  .db "HELLO FROM A CATALOG BIN!", 0
LINE2:  .db "LOADED AT $3000, STARTED BY", 0
LINE3:  .db "THE ROM WITH Y = EXEC ADDRESS.", 0
END:

        .db $FF
        .dw 0
        .dw START

        .binfrom LOAD-5
        .binto END+4
