; Stand-in for a program of the web catalog (tone.bin): a BIN that plays a tone through the DAC
; ($FF20) and a second through the one-bit output ($FF22 bit 1), in turn, with sound enabled
; in $FF23. A key press returns to Basic.

        .cpu M6809
LOAD    EQU $3000

        .org LOAD-5             ; BIN block header: 0, length, load address
        .db 0
        .dw END-LOAD
        .dw LOAD

START:  LDX #$0400
        LDD #$6060              ; spaces in the video chip's codes
ST1:    STD ,X++
        CMPX #$0600
        BNE ST1
        LDY #TEXTS
ST2:    LDX ,Y++
        BEQ ST3
        JSR PRINT
        BRA ST2
ST3:    LDA #$34                ; sound selector ($FF01/$FF03 bit 3) = 00: the DAC
        STA $FF01
        LDA #$35
        STA $FF03
        LDA #$3C                ; $FF23 bit 3: sound enabled
        STA $FF23

; DAC tone: a square wave between levels 16 and 48 (bits 2-7 of $FF20), about 440 Hz at the
; machine's speed, for about a second.
TONES:  LDA #$3E                ; '>' marks the tone playing
        STA $0400+32*3
        LDA #$60
        STA $0400+32*4
        LDX #440
T1:     LDA #$C0
        STA $FF20
        LDB #240
        BSR DELAY
        LDA #$40
        STA $FF20
        LDB #240
        BSR DELAY
        BSR KEYDOWN
        BNE DONE
        LEAX -1,X
        BNE T1
; One-bit tone: $FF22 bit 1 toggled, the other bits left at text mode, about 660 Hz.
        LDA #$60
        STA $0400+32*3
        LDA #$3E
        STA $0400+32*4
        LDX #660
T2:     LDA #$02
        STA $FF22
        LDB #160
        BSR DELAY
        CLR $FF22
        LDB #160
        BSR DELAY
        BSR KEYDOWN
        BNE DONE
        LEAX -1,X
        BNE T2
        BRA TONES

DONE:   BSR KEYDOWN             ; wait for the release, so Basic does not see the key
        BNE DONE
        LDA #$34                ; sound off again
        STA $FF23
        RTS

; About 5 cycles per count in B.
DELAY:  DECB
        BNE DELAY
        RTS

; Z clear while a key is down: all columns strobed in $FF02, a pressed key clears its row bit
; in $FF00 (bit 7 is the joystick comparator and is ignored).
KEYDOWN: CLR $FF02
        LDA $FF00
        ORA #$80
        COMA
        RTS

        .include "print.inc"

TEXTS:  .dw $0400
        .db "TWO TONES, IN TURN. TURN ON THE", 0
        .dw $0420
        .db "SOUND BOX (F6) TO HEAR THEM.", 0
        .dw $0461
        .db "DAC ($FF20), 440 HZ", 0
        .dw $0481
        .db "ONE-BIT ($FF22 BIT 1), 660 HZ", 0
        .dw $04C0
        .db "ANY KEY RETURNS TO BASIC.", 0
        .dw 0
END:

        .db $FF                 ; end block: exec address
        .dw 0
        .dw START

        .binfrom LOAD-5
        .binto END+4
