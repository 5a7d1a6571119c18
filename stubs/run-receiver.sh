#!/bin/sh
# Starts the stand-in receiver (stubs/java/receiver/StandInReceiver.java) from the last build of
# stubs/run-app.sh. It advertises by mDNS: run it only inside a namespace (stubs/netns.sh).
# Usage: stubs/run-receiver.sh NAME DEVICE_ID PASSWORD PIN WIDTH HEIGHT BIND_ADDRESS
#   e.g. stubs/run-receiver.sh "Living Room" AA:BB:CC:DD:EE:01 "" false 1920 1080 10.77.0.1
cd "$(dirname "$0")/.."
B=${BUILD_DIR:-$PWD/target}
[ -f "$B/host-classpath.txt" ] || { echo "build first: stubs/run-app.sh --build" >&2; exit 1; }
exec java -cp "$B/classes:$(cat "$B/host-classpath.txt")" receiver.StandInReceiver "$@"
