#!/usr/bin/env bash
# Starts the media stand-in (stubs/serve.sh), then runs the app under Robolectric with AppRunner:
# the dashboard, the player of tile ${1:-0}, and its first track playing. Screens: target/screens/.
cd "$(dirname "$0")/.."
bash stubs/serve.sh >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
sleep 1
mvn -B -q test -Dtest=AppRunner -Dsurefire.failIfNoSpecifiedTests=false -Dtile="${1:-0}"
