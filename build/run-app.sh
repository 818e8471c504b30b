#!/usr/bin/env bash
# Starts the app in its host (Robolectric launches MainActivity as Android would), keeps it serving
# its port until the given seconds pass (default 60) or "stop" is typed, and prints what the main
# screen shows. All traffic stays on 127.0.0.0/8. Usage: bash build/run-app.sh [seconds]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  net.telrovex.host.AppHost "${1:-60}"
