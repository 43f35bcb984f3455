#!/usr/bin/env bash
# Starts the stand-in Windows server (Samba's smbd, as root, on 127.0.0.1:445) unless it runs
# already. Login: administrator / Adm1nPass (mapped to root, so the service manager opens with full
# rights). The C$ share holds the folder that the app deletes from a server.
set -euo pipefail
DIR=${SAMBA_DIR:-/tmp/serverhealthmonitor-samba}
HERE=$(cd "$(dirname "$0")" && pwd)
if [ -f "$DIR/smbd.pid" ] && kill -0 "$(cat "$DIR/smbd.pid")" 2>/dev/null; then
    exit 0
fi
mkdir -p "$DIR"/{private,lock,state,cache,pid,ncalrpc} "$DIR/cdrive/Users/Default/AppData/Roaming/CalvoDexServerMonitorAndroid"
sed "s#@DIR@#$DIR#g" "$HERE/smb.conf.in" > "$DIR/smb.conf"
echo 'root = administrator' > "$DIR/users.map"
printf 'Adm1nPass\nAdm1nPass\n' | smbpasswd -c "$DIR/smb.conf" -s -a root > /dev/null
/usr/sbin/smbd --foreground -s "$DIR/smb.conf" --debug-stdout -d 1 > "$DIR/smbd.out" 2>&1 &
echo $! > "$DIR/smbd.pid"
for _ in $(seq 50); do
    (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && exit 0
    sleep 0.2
done
echo "smbd did not start: see $DIR/smbd.out" >&2
exit 1
