#!/usr/bin/env bash
# Builds the stand-ins into the folder given (Maven passes target/stubs): installs the pinned
# assembler, then runs each stubs/<part>/build.sh with OUT (that folder) and ASM80 set.
set -e
cd "$(dirname "$0")"
mkdir -p "${1:-../target/stubs}"
OUT=$(cd "${1:-../target/stubs}" && pwd)
[ -x node_modules/.bin/asm80 ] || npm ci --no-audit --no-fund
export OUT ASM80="$PWD/node_modules/.bin/asm80"
for part in */build.sh; do
    if [ -f "$part" ]; then bash "$part"; fi
done
