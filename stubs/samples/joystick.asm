; Stand-in for a program of the web catalog (joystick.bin): a BIN that shows both joysticks' axes
; and buttons, read the way the machine reads them, and the mouse registers $FF90-$FF92.

        .cpu M6809
LOAD    EQU $3000

        .org LOAD-5             ; BIN block header: 0, length, load address
        .db 0
        .dw END-LOAD
        .dw LOAD

START:  LDA #$34                ; $FF23 bit 3 clear: DAC writes make no sound here
        STA $FF23
        LDX #$0400
        LDD #$6060              ; spaces in the video chip's codes
ST1:    STD ,X++
        CMPX #$0600
        BNE ST1
        LDY #TEXTS
ST2:    LDX ,Y++
        BEQ LOOP
        JSR PRINT
        BRA ST2

; The select bits ($FF01 bit 3, $FF03 bit 3) pick the axis: 00 port 0 X, 01 port 0 Y,
; 10 port 1 X, 11 port 1 Y. $FF03 keeps bit 0 set so the field interrupt stays on.
LOOP:   LDA #$34
        LDB #$35
        JSR AXIS
        LDX #$0400+32*2+11
        JSR HEX
        LDA #$3C
        LDB #$35
        JSR AXIS
        LDX #$0400+32*2+19
        JSR HEX
        LDA #$34
        LDB #$3D
        JSR AXIS
        LDX #$0400+32*3+11
        JSR HEX
        LDA #$3C
        LDB #$3D
        JSR AXIS
        LDX #$0400+32*3+19
        JSR HEX
        LDA #$34                ; back to 00, as the machine leaves it
        STA $FF01
        LDA #$35
        STA $FF03
; Buttons: with no keyboard column strobed ($FF02 = $FF) a pressed button clears $FF00 bit 0
; (button 0) or bit 1 (button 1).
        LDA #$FF
        STA $FF02
        LDA $FF00
        PSHS A
        LDX #$0400+32*5+11
        LSRA
        JSR UPDOWN
        PULS A
        LDX #$0400+32*6+11
        LSRA
        LSRA
        JSR UPDOWN
; Mouse registers: $FF90 vertical, $FF91 horizontal, $FF92 0 while a button is down.
        LDA $FF90
        LDX #$0400+32*8+15
        JSR HEX
        LDA $FF91
        LDX #$0400+32*9+15
        JSR HEX
        LDA $FF92
        LDX #$0400+32*10+15
        JSR HEX
        JMP LOOP

; Reads one axis: A to $FF01 and B to $FF03 select it, then the DAC ($FF20 bits 2-7) steps up
; while the comparator ($FF00 bit 7) reports the stick above its level. Returns A = 0-63.
AXIS:   STA $FF01
        STB $FF03
        CLRB
AX1:    TFR B,A
        LSLA
        LSLA
        STA $FF20
        LDA $FF00
        BPL AX2
        INCB
        CMPB #63
        BNE AX1
AX2:    TFR B,A
        RTS

; Carry from the button's bit: set (released) writes UP, clear (pressed) DOWN.
UPDOWN: LDY #W_UP
        BCS UD1
        LDY #W_DOWN
UD1:    ; falls into PRINT

        .include "print.inc"

W_UP:   .db "UP  ", 0
W_DOWN: .db "DOWN", 0
TEXTS:  .dw $0400
        .db "JOYSTICKS AND MOUSE (HEX)", 0
        .dw $0440
        .db "PORT 0  X:      Y:", 0
        .dw $0460
        .db "PORT 1  X:      Y:", 0
        .dw $04A0
        .db "BUTTON 0:", 0
        .dw $04C0
        .db "BUTTON 1:", 0
        .dw $0500
        .db "MOUSE $FF90 Y:", 0
        .dw $0520
        .db "MOUSE $FF91 X:", 0
        .dw $0540
        .db "MOUSE $FF92  :", 0
        .dw $0580
        .db "MOVE THE MOUSE, OR PICK THE KEY", 0
        .dw $05A0
        .db "JOYSTICK IN THE JOYSTICK BOX.", 0
        .dw 0
END:

        .db $FF                 ; end block: exec address
        .dw 0
        .dw START

        .binfrom LOAD-5
        .binto END+4
