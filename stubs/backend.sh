#!/bin/bash
# Starts the local stand-in backend of the Seating app (stubs/backend): PostgreSQL with PostGIS and one
# Node process on 127.0.0.1:1337 serving parse-server (/parse), the PayPal (/paypal) and Google Places
# (/places) stand-ins and the info pages (/assets). Runs as root on Debian 12; installs what is missing.
# Usage: stubs/backend.sh [start|stop]   Both are idempotent; start does nothing when the server answers.
# Runtime files (git-ignored) go to stubs/backend/data/: server.log, server.pid, mails.log, paypal/.
set -e
DIR="$(cd "$(dirname "$0")/backend" && pwd)"
DATA="$DIR/data"
PIDFILE="$DATA/server.pid"

answers() {
  node -e "fetch('http://127.0.0.1:1337/parse/health').then(r => process.exit(r.ok ? 0 : 1), () => process.exit(1))"
}
running_pid() {
  [ -f "$PIDFILE" ] && grep -qs index.js "/proc/$(cat "$PIDFILE")/cmdline" && cat "$PIDFILE"
}

if [ "$1" = stop ]; then
  if pid=$(running_pid); then
    kill "$pid"
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
    echo "backend stopped"
  fi
  rm -f "$PIDFILE"
  exit 0
fi

if answers; then echo "backend already running"; exit 0; fi

if ! dpkg -s postgresql postgresql-15-postgis-3 >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql postgresql-15-postgis-3
fi

sum=$(sha256sum "$DIR/package.json" | cut -d' ' -f1)
if [ "$(cat "$DIR/node_modules/.package-json.sha256" 2>/dev/null)" != "$sum" ]; then
  (cd "$DIR" && npm install --no-audit --no-fund)
  echo "$sum" > "$DIR/node_modules/.package-json.sha256"
fi

pg_lsclusters -h | grep -q '^15 *main' || pg_createcluster 15 main
pg_lsclusters -h | grep -q '^15 *main .*online' || pg_ctlcluster 15 main start
for _ in $(seq 30); do pg_isready -q -h 127.0.0.1 && break; sleep 1; done
sql() { (cd /tmp && runuser -u postgres -- psql -qtAX -v ON_ERROR_STOP=1 "$@"); }
[ "$(sql -c "SELECT 1 FROM pg_roles WHERE rolname = 'seating'")" = 1 ] ||
  sql -c "CREATE ROLE seating LOGIN PASSWORD 'seating'"
[ "$(sql -c "SELECT 1 FROM pg_database WHERE datname = 'seating'")" = 1 ] ||
  sql -c "CREATE DATABASE seating OWNER seating"
sql -d seating -c "SET client_min_messages TO warning" -c "CREATE EXTENSION IF NOT EXISTS postgis"

mkdir -p "$DATA"
if ! running_pid >/dev/null; then
  cd "$DIR"
  setsid node index.js >>"$DATA/server.log" 2>&1 </dev/null &
  echo $! > "$PIDFILE"
fi
for _ in $(seq 120); do
  if answers; then echo "backend running on http://127.0.0.1:1337"; exit 0; fi
  running_pid >/dev/null || break
  sleep 0.5
done
echo "backend did not start; see $DATA/server.log" >&2
exit 1
