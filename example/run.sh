#!/usr/bin/env bash
# Runs the plugin as Gradle would on an Android app folder (default example/app): builds the plugin,
# starts the upload server stand-in (stubs/backend) on a free loopback port, runs the host driver
# (example/host) against it with the plugin's tasks, then stops the server.
# Usage: example/run.sh [appDir] [-Pname=value ...] [task ...]
#   e.g. example/run.sh example/app -Pembrace.useAsmTransformApi=true
set -euo pipefail
cd "$(dirname "$0")/.."
APP=example/app
if [ $# -gt 0 ] && [ -d "$1" ]; then
    APP=$1
    shift
fi
BUILD_DIR=${BUILD_DIR:-$PWD/target}
MVN=(mvn -B -q -Dstyle.color=never -Dbuild.dir="$BUILD_DIR")

# Offline first (everything cached); online only if something is missing.
"${MVN[@]}" -o test-compile -DskipTests || "${MVN[@]}" test-compile -DskipTests
CP_FILE=$BUILD_DIR/example-classpath.txt
"${MVN[@]}" -o dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$CP_FILE" >/dev/null \
    || "${MVN[@]}" dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$CP_FILE" >/dev/null

PORT_FILE=$(mktemp)
rm -f "$PORT_FILE"
java stubs/backend/UploadServer.java 0 "$PORT_FILE" &
SERVER_PID=$!
trap 'kill "$SERVER_PID" 2>/dev/null || true; rm -f "$PORT_FILE"' EXIT
for _ in $(seq 1 300); do
    [ -s "$PORT_FILE" ] && break
    kill -0 "$SERVER_PID" 2>/dev/null || { echo "upload server did not start" >&2; exit 1; }
    sleep 0.1
done
PORT=$(cat "$PORT_FILE")

java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED \
    -Dhost.stubs=stubs -Dhost.work="$BUILD_DIR/example-work" \
    -cp "$BUILD_DIR/classes:$BUILD_DIR/test-classes:$(cat "$CP_FILE")" \
    host.HostDriver "$APP" -Pembrace.uploadUrl="http://127.0.0.1:$PORT" \
    injectEmbraceResourcesDebug injectEmbraceResourcesRelease \
    ndkUploadTaskRelease embraceRNSourcemapGeneratorForRelease deobfuscationArtifactUploadTaskRelease \
    generateEmbraceSwazzlingRulesForRelease "$@"
