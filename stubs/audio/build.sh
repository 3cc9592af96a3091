#!/usr/bin/env bash
# Compiles the Java Sound stand-in (a mixer provider whose line plays into a file) into
# $OUT/audio, with its META-INF/services registration, for the test and start classpaths.
set -e
cd "$(dirname "$0")"
rm -rf "$OUT/audio"
mkdir -p "$OUT/audio"
javac -nowarn --release 17 -d "$OUT/audio" *.java
cp -r META-INF "$OUT/audio/"
