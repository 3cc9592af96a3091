#!/usr/bin/env bash
# Builds the sample programs and their tape and disk images into $OUT/www, next to the catalog
# (stubs/www), for the stand-in web server. Assembles in a temporary copy so that no .bin or .lst
# is left in the source tree.
set -e
here="$(cd "$(dirname "$0")" && pwd)"
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
cp "$here"/*.asm "$here"/*.inc "$work"/
mkdir -p "$OUT/www"
for prog in hello video joystick tone tape banks; do
    (cd "$work" && "$ASM80" -m M6809 -t bin "$prog.asm" >/dev/null)
    # asm80 reports errors on stdout but exits 0; a missing image is the sign.
    if [ ! -s "$work/$prog.bin" ]; then
        echo "stubs/samples: $prog.asm did not assemble" >&2
        (cd "$work" && "$ASM80" -m M6809 -t bin "$prog.asm") >&2 || true
        exit 1
    fi
done
cp "$work"/hello.bin "$work"/video.bin "$work"/joystick.bin "$work"/tone.bin "$OUT/www/"
cp "$work/banks.bin" "$OUT/www/banks.ccc"
node "$here/images.js" "$work" "$OUT/www"
cp "$here/../www/"* "$OUT/www/"
