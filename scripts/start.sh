#!/usr/bin/env bash
# The start command: builds the app, then runs MainActivity under Robolectric (stubs/host/AppHost)
# with the page's plugin calls read from CALLS.jsonl. Usage: scripts/start.sh CALLS.jsonl [key=value ...]
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund >/dev/null
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >/dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts -Djava.library.path=target/native \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" stubs.host.AppHost "$@"
