#!/usr/bin/env bash
# Starts the app under Robolectric and runs a calls file through the React Native host stand-in.
#   bash scripts/run.sh CALLS_FILE [more Maven options]
set -euo pipefail
calls=$(realpath "$1")
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
mvn -q -B -Dtest=HostRun -Dsurefire.failIfNoSpecifiedTests=false -Dcalls="$calls" "${@:2}" test
