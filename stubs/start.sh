#!/usr/bin/env bash
# Starts the program with the stand-ins, as a user would: the stand-in web server
# (stubs/server/CatalogServer.java) on a free port serving target/stubs/www, then the built jar
# with Java's proxy settings pointing at that server, so the program's own URLs reach it. The
# server stops when the program exits. Run `mvn package` first.
set -e
cd "$(dirname "$0")/.."
if [ ! -f target/mocha.jar ] || [ ! -d target/stubs/www ]; then
    echo "target/mocha.jar or target/stubs is missing: run mvn package first" >&2
    exit 1
fi
portfile=$(mktemp)
rm -f "$portfile"                       # the server creates it once it is listening
java stubs/server/CatalogServer.java target/stubs/www 0 "$portfile" >/dev/null &
server=$!
trap 'kill $server 2>/dev/null; rm -f "$portfile"' EXIT
trap 'exit 1' INT TERM
for i in $(seq 200); do
    [ -s "$portfile" ] && break
    kill -0 $server 2>/dev/null || { echo "the catalog server did not start" >&2; exit 1; }
    sleep 0.1
done
[ -s "$portfile" ] || { echo "the catalog server did not start" >&2; exit 1; }
# Any arguments are options for java, e.g. -Dstub.audio.file=sound.raw.
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$(cat "$portfile")" "$@" \
    -cp target/mocha.jar:target/stubs/roms:target/stubs/audio CoCoApplet
