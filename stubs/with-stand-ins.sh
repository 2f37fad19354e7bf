#!/usr/bin/env bash
# Starts the stand-ins on this machine (the commons backend on 18080, firebase-server on 18081,
# the ports res/values/settings.xml names), runs the command given, and stops them after.
# Usage: stubs/with-stand-ins.sh COMMAND [ARGS...]
set -u
stubs=$(cd "$(dirname "$0")" && pwd)
secret=stand-in-firebase-secret
[ -d "$stubs/firebase/node_modules" ] || (cd "$stubs/firebase" && npm ci --no-audit --no-fund >/dev/null)
logs=$stubs/../target/stand-ins
mkdir -p "$logs"
node "$stubs/commons-backend/server.js" 18080 "$secret" > "$logs/commons-backend.log" 2>&1 &
backend=$!
node "$stubs/firebase/node_modules/.bin/firebase-server" -p 18081 -a 127.0.0.1 -n localhost:18081 -s "$secret" -e \
    > "$logs/firebase.log" 2>&1 &
firebase=$!
trap 'kill $backend $firebase 2>/dev/null' EXIT
for _ in $(seq 50); do
    grep -q listening "$logs/commons-backend.log" && grep -q Listening "$logs/firebase.log" && break
    sleep 0.2
done
"$@"
