#!/usr/bin/env bash
# Starts the server stand-in, runs the app's example under Robolectric against it, then prints what
# the stand-in received and answered, and stops it.
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8480}
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeArtifactIds=android-all -Dmdep.outputFile=target/android-all.cp
java -cp "target/classes:$(cat target/android-all.cp)" standin.CollectionServer "$port" stubs/standin-data.json > target/standin.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
sleep 1
mvn -q -B surefire:test -Dtest=ExampleApp -Dadbrix.server.url="http://localhost:$port" | grep '\[example\]' || true
echo "== what the stand-in received and answered =="
cat target/standin.log
