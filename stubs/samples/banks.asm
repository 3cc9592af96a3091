; Stand-in for a cartridge of the web catalog (banks.ccc): a 64K image of four 16K banks. An
; image over 16K is banked by MemoryBus.loadProgram: bank 0 at $C000 to start, and a write of n
; to $FF40 maps bank n there. Each bank runs its own routine; then the program writes and reads
; RAM at $C000 in 64K mode ($FFDF) and goes back to ROM mode ($FFDE).

        .cpu M6809
RAM     EQU $3000               ; code that must keep running while $C000 changes

; ---- bank 0 (started at $C000 with Y = $C000) ----
        .org $0000
        .phase $C000
        JMP MAIN
        JMP BANK0               ; $C003 in every bank: that bank's own routine

MAIN:   LDX #$0400
        LDD #$6060              ; spaces in the video chip's codes
MN1:    STD ,X++
        CMPX #$0600
        BNE MN1
        LDX #RAMSRC             ; copy the RAM part
        LDY #RAM
MN2:    LDA ,X+
        STA ,Y+
        CMPY #RAMEND
        BNE MN2
        LDX #$0400+32*2         ; Basic's prompt scrolls the top two lines away on return
        LDY #TITLE
        JSR PRINT
        LDX #$0400+32*3
        LDY #TITLE2
        JSR PRINT
        LDA #1                  ; banks 1, 2, 3, then 0 again, each through $FF40
MN3:    JSR CALLBANK
        INCA
        ANDA #3
        BNE MN3
        JSR CALLBANK
        JSR RAM64
        LDX #$0400+32*12        ; ROM mode again: $C000 shows bank 0's first byte (JMP)
        LDY #ROMMSG
        JSR PRINT
        LDA $C000
        JSR HEX
        ANDCC #$AF              ; let Basic's cursor blink again
        RTS

BANK0:  LDX #$0400+32*8
        LDY #MSG0
        JMP PRINT

TITLE:  .db "CARTRIDGE OF 4 BANKS, 16K EACH,", 0
TITLE2: .db "MAPPED AT $C000 BY $FF40:", 0
MSG0:   .db "BANK 0 BACK, RUNNING ITS CODE", 0
ROMMSG: .db "ROM MODE ($FFDE): $C000 = $", 0

; ---- the RAM part, copied to RAM by MAIN ----
RAMSRC:
        .dephase
        .phase RAM
; Maps bank A at $C000, runs its routine at $C003, then maps bank 0 back. Keeps A.
CALLBANK: PSHS A
        STA $FF40
        JSR $C003
        CLR $FF40
        PULS A,PC

; 64K mode: $8000-$FEFF reads and writes RAM. Interrupts stay off meanwhile, as their handlers
; live in the ROM that is switched out.
RAM64:  PSHS CC
        ORCC #$50
        STA $FFDF
        LDX #$C000              ; a line copied into RAM at $C000 ...
        LDY #MSG64B
R1:     LDA ,Y+
        STA ,X+
        BNE R1
        LDX #$0400+32*10        ; ... and printed from there
        LDY #$C000
        BSR PRINT
        STA $FFDE
        PULS CC
        LDX #$0400+32*9
        LDY #MSG64
        BRA PRINT

        .include "print.inc"

MSG64:  .db "64K MODE ($FFDF), FROM RAM AT", 0
MSG64B: .db "$C000: STORED THERE, READ BACK", 0
RAMEND:
        .dephase

; ---- banks 1 to 3: the same entry at $C003, their own code and text ----
        .org $4000
        .phase $C000
        .db 0, 0, 0
        LDX #$0400+32*5
        LDY #MSG1
        JMP PRINT
MSG1:   .db "BANK 1 MAPPED, RUNNING ITS CODE", 0
        .dephase

        .org $8000
        .phase $C000
        .db 0, 0, 0
        LDX #$0400+32*6
        LDY #MSG2
        JMP PRINT
MSG2:   .db "BANK 2 MAPPED, RUNNING ITS CODE", 0
        .dephase

        .org $C000
        .phase $C000
        .db 0, 0, 0
        LDX #$0400+32*7
        LDY #MSG3
        JMP PRINT
MSG3:   .db "BANK 3 MAPPED, RUNNING ITS CODE", 0
        .dephase

        .binfrom $0000
        .binto $FFFF
