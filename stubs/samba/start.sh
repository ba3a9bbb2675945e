#!/usr/bin/env bash
# Stand-in SMB server for the tests and the start: Debian's Samba (smbd) on loopback with one
# share, "media" (folders Movies and Recordings, and Movies/readme.nfo), and one user, tivra with
# password tivra-pass. Usage: stubs/samba/start.sh [DIR]. State goes under DIR (target/samba by
# default) and a server started earlier there is stopped first. It listens on port 445 (jcifs
# lists shares on that port only) of a free loopback address 127.0.0.N, so several can run at
# once. Prints the server address to give the app and writes it to DIR/server. Runs as root or
# through sudo.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "${1:-target/samba}"
dir=$(cd "${1:-target/samba}" && pwd)
sudo=""; [ "$(id -u)" -eq 0 ] || sudo="sudo"
user=tivra pass=tivra-pass

if [ -f "$dir/run/smbd.pid" ]; then
    $sudo kill "$(cat "$dir/run/smbd.pid")" 2>/dev/null || true
    sleep 0.5
fi
id -u "$user" >/dev/null 2>&1 || $sudo useradd -M -s /usr/sbin/nologin "$user"
$sudo rm -rf "$dir/share" "$dir/private" "$dir/state" "$dir/lock" "$dir/cache" "$dir/ncalrpc" "$dir/run"
mkdir -p "$dir"/{run,lock,state,cache,private,ncalrpc} "$dir/share/Movies" "$dir/share/Recordings"
echo "<movie><title>Sample</title></movie>" > "$dir/share/Movies/readme.nfo"
$sudo chown -R "$user" "$dir/share"

# A loopback address whose port 445 nothing answers on.
for try in $(seq 100); do
    addr=127.0.0.$((2 + RANDOM % 250))
    (exec 3<>"/dev/tcp/$addr/445") 2>/dev/null || break
    [ "$try" -lt 100 ] || { echo "no free loopback address for port 445 (is another smbd on 0.0.0.0?)" >&2; exit 1; }
done
sed -e "s|@DIR@|$dir|g" -e "s|@ADDR@|$addr|g" "$here/smb.conf.in" > "$dir/smb.conf"
printf '%s\n%s\n' "$pass" "$pass" | $sudo smbpasswd -c "$dir/smb.conf" -s -a "$user" >/dev/null
$sudo smbd -D -s "$dir/smb.conf"
for _ in $(seq 50); do
    (exec 3<>"/dev/tcp/$addr/445") 2>/dev/null && break
    sleep 0.2
done
echo "$addr" | tee "$dir/server"
