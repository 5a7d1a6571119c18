#!/bin/sh
# Starts the app under Robolectric (stubs/host/.../AppHost.java) and lets you drive it from the
# terminal: one action a line (tap N, menu refresh|manual|qr|support|about, type TEXT, ok, cancel,
# press LABEL, notification [LABEL], rotate, scan TEXT, wifi off|on, back, quit). It browses the
# network it runs on: run it only inside a namespace (stubs/netns.sh).
# Usage: stubs/run-app.sh [--build | --no-build] [LAUNCH_URL]
#   --build     only build (offline) and write the class path, then exit
#   --no-build  run what the last build made
# Env: BUILD_DIR (default target), JAVA_OPTS (e.g. -Drobolectric.logging=stdout for the app's log).
set -e
cd "$(dirname "$0")/.."
B=${BUILD_DIR:-$PWD/target}
mode=run
case "$1" in --build|--no-build) mode=$1; shift;; esac
if [ "$mode" != --no-build ]; then
  # Offline: the dependencies must have been fetched once (mvn test) outside any namespace.
  mvn -q -o -DbuildDir="$B" test-compile dependency:build-classpath \
      -Dmdep.outputFile="$B/host-classpath.txt" -Dmdep.includeScope=test >&2
fi
[ "$mode" = --build ] && exit 0
exec java -Drobolectric.usePreinstrumentedJars=false $JAVA_OPTS -Dapphost.url="${1:-}" \
    -cp "$B/test-classes:$B/classes:$(cat "$B/host-classpath.txt")" \
    org.junit.runner.JUnitCore com.sytatra.airserverconnect.host.AppHost
