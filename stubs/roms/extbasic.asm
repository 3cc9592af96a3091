; Stand-in for extbasic.gif, the 8K Extended Basic firmware at $8000-$9FFF.
; Written for this emulator, not from the real ROM: it only carries the signature the Color
; Basic stand-in looks for and prints its banner line, so the screen shows the ROM level.

        .cpu M6809
        .include "ram.inc"

        .org $8000
        .db "EX"                ; signature
        JMP XINIT               ; $8002: called by the Color Basic stand-in at start

XINIT:  LDX #XBAN
        JSR PUTSTR
        JMP NEWLN

XBAN:   .db "EXTENDED BASIC STAND-IN", 0

        .binfrom $8000
        .binto $9FFF
