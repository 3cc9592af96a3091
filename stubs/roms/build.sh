#!/usr/bin/env bash
# Assembles the stand-in ROMs into $OUT/roms (basic.gif, extbasic.gif, dskbasic.gif, 8K each),
# in a temporary copy so that no .bin or .lst is left in the source tree.
set -e
here="$(cd "$(dirname "$0")" && pwd)"
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
cp "$here"/*.asm "$here"/*.inc "$work"/
mkdir -p "$OUT/roms"
for rom in basic extbasic dskbasic; do
    # asm80 prints errors on stderr and exits non-zero, which stops the build here.
    (cd "$work" && "$ASM80" -m M6809 -t bin "$rom.asm" >/dev/null)
    size=$(stat -c %s "$work/$rom.bin")
    if [ "$size" != 8192 ]; then
        echo "stubs/roms: $rom.bin is $size bytes, not the 8192 of its ROM slot" >&2
        exit 1
    fi
    cp "$work/$rom.bin" "$OUT/roms/$rom.gif"
done
