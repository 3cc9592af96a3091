; Stand-in for a program of the web catalog (video.bin): a BIN that steps through the video modes,
; one per key press: text with semigraphics-4 blocks (both CSS values), the semigraphics
; layouts the SAM's V bits ($FFC0-$FFC5) select, the eight graphics modes with CSS 0 and 1, and
; a mode-15 pattern whose artifact colours the Video box and F5 change.

        .cpu M6809
LOAD    EQU $3000
PAGE    EQU $0E00               ; graphics page: SAM offset 7 (512-byte units), 6K long

        .org LOAD-5             ; BIN block header: 0, length, load address
        .db 0
        .dw END-LOAD
        .dw LOAD

START:  LDA #$34                ; $FF23 bit 2: $FF22 writes reach the video chip; no sound
        STA $FF23
ST1:    LDU #MODES
ST2:    JSR SHOW
        JSR WAITKEY
        LEAU 3,U
        CMPU #MODEND
        BNE ST2
        BRA ST1

; One step per entry: $FF22 value (bit 7 graphics, bits 4-6 mode, bit 3 CSS), SAM V bits, and
; what the page holds (0 text page, 1 semigraphics blocks, 2 colour bands, 3 artifact bands).
MODES:  .db $00, 0, 0           ; text and SG4 blocks, CSS 0
        .db $08, 0, 0           ; the same with CSS 1
        .db $00, 2, 1           ; SG8
        .db $00, 4, 1           ; SG12
        .db $00, 6, 1           ; SG24
        .db $80, 1, 2           ; CG1  64x64 4 colours
        .db $88, 1, 2
        .db $90, 1, 2           ; RG1  128x64 2 colours
        .db $98, 1, 2
        .db $A0, 2, 2           ; CG2  128x64 4 colours
        .db $A8, 2, 2
        .db $B0, 3, 2           ; RG2  128x96 2 colours
        .db $B8, 3, 2
        .db $C0, 4, 2           ; CG3  128x96 4 colours
        .db $C8, 4, 2
        .db $D0, 5, 2           ; RG3  128x192 2 colours
        .db $D8, 5, 2
        .db $E0, 6, 2           ; CG6  128x192 4 colours
        .db $E8, 6, 2
        .db $F0, 6, 2           ; RG6  256x192 2 colours
        .db $F8, 6, 2
        .db $F0, 6, 3           ; RG6 artifact colours, CSS 0 and 1
        .db $F8, 6, 3
MODEND:

; Shows the step at U: fills its page, then sets the SAM and $FF22.
SHOW:   LDA 2,U
        BNE SH1
        JSR TEXTPG
        LDA #2                  ; text page at $0400
        BRA SH2
SH1:    JSR FILL
        LDA #PAGE/512
SH2:    LDX #$FFC6              ; SAM display offset, 7 bits
        LDB #7
        JSR SAMSET
        LDA 1,U                 ; SAM V0-V2
        LDX #$FFC0
        LDB #3
        JSR SAMSET
        LDA ,U
        STA $FF22
        RTS

; Writes A to a group of SAM bits the way the chip takes them: one address pair per bit, the
; even address clears it, the odd one sets it. X = first pair, B = number of bits.
SAMSET: LSRA
        BCS SS1
        STA ,X
        BRA SS2
SS1:    STA 1,X
SS2:    LEAX 2,X
        DECB
        BNE SAMSET
        RTS

; Fills the 6K page; B (the low address byte, as PAGE is page-aligned) picks the pattern.
FILL:   LDX #PAGE
FL1:    TFR X,D
        LDA 2,U
        CMPA #2
        BEQ FL3
        BHI FL4
        ANDB #$7F               ; 1: block characters, colour in bits 4-6
        ORB #$80
        BRA FL5
FL3:    LSRB                    ; 2: bands 4 bytes wide of $00, $55, $AA, $FF
        LSRB
        ANDB #3
        LDY #BANDS
        LDB B,Y
        BRA FL5
FL4:    LSRB                    ; 3: bands 2 bytes wide of $00, $11, ... $FF
        ANDB #15
        LDA #$11
        MUL
FL5:    STB ,X+
        CMPX #PAGE+6144
        BNE FL1
        RTS
BANDS:  .db $00, $55, $AA, $FF

; The text page: the list of steps and two rows of SG4 blocks (all 8 colours, 32 patterns).
TEXTPG: LDX #$0400
        LDD #$6060              ; spaces in the video chip's codes
TX1:    STD ,X++
        CMPX #$0600
        BNE TX1
        LDY #TEXTS
TX2:    LDX ,Y++
        BEQ TX3
        JSR PRINT
        BRA TX2
TX3:    LDX #$0400+32*3
        LDA #$8F                ; full blocks, colours 0-7
TX4:    LDB #4
TX5:    STA ,X+
        DECB
        BNE TX5
        ADDA #$10
        BCC TX4
        LDA #$80                ; patterns 0-15 in two colours
TX6:    STA ,X+
        INCA
        CMPA #$A0
        BNE TX6
        RTS

        .include "print.inc"

; Waits for a key press and its release: all columns strobed in $FF02, a pressed key clears
; its row bit in $FF00 (bit 7 is the joystick comparator and is ignored).
WAITKEY: BSR KEYDOWN
        BEQ WAITKEY
WK1:    BSR KEYDOWN
        BNE WK1
        RTS
KEYDOWN: CLR $FF02
        LDA $FF00
        ORA #$80
        COMA                    ; Z clear while a key is down
        RTS

TEXTS:  .dw $0400
        .db "VIDEO MODES: A KEY SHOWS THE", 0
        .dw $0420
        .db "NEXT. TEXT AND SG4 BLOCKS:", 0
        .dw $04C0
        .db "NEXT: THIS PAGE WITH CSS 1,", 0
        .dw $04E0
        .db "SG8 SG12 SG24 ($FFC0-$FFC5),", 0
        .dw $0500
        .db "CG1 RG1 CG2 RG2 CG3 RG3 CG6 RG6", 0
        .dw $0520
        .db "EACH WITH CSS 0 THEN 1, THEN", 0
        .dw $0540
        .db "RG6 ARTIFACT BANDS: THE VIDEO", 0
        .dw $0560
        .db "BOX OR F5 CHANGES THEIR COLOURS.", 0
        .dw 0
END:

        .db $FF                 ; end block: exec address
        .dw 0
        .dw START

        .binfrom LOAD-5
        .binto END+4
