; Stand-in for a tape of the web catalog (tape.cas, built by images.js from this BIN):
; a machine-language program that CLOADM loads at its load address and starts at its exec
; address. It prints two lines and returns to Basic.

        .cpu M6809
LOAD    EQU $3000

        .org LOAD-5             ; BIN block header: 0, length, load address
        .db 0
        .dw END-LOAD
        .dw LOAD

TEXT1:  .db "LOADED FROM TAPE BY CLOADM,", 0
TEXT2:  .db "STARTED AT ITS EXEC ADDRESS.", 0

START:  LDX #$0400+32*12
        LDY #TEXT1
        BSR PRINT
        LDX #$0400+32*13
        LDY #TEXT2
        BSR PRINT
        RTS

        .include "print.inc"
END:

        .db $FF                 ; end block: exec address
        .dw 0
        .dw START

        .binfrom LOAD-5
        .binto END+4
