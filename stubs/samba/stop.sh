#!/usr/bin/env bash
# Stops the smbd that start.sh started, by its PID.
DIR=${SAMBA_DIR:-/tmp/serverhealthmonitor-samba}
if [ -f "$DIR/smbd.pid" ]; then
    kill "$(cat "$DIR/smbd.pid")" 2>/dev/null || true
    rm -f "$DIR/smbd.pid"
fi
