#!/usr/bin/env bash
# Starts the stand-in PC (studio.py) in a network namespace of its own, reached over a veth pair,
# because the app accepts only a private IPv4 address. Run as root; run again, it restarts cleanly.
# Settings: STUDIO_ADDRESS (default 10.76.54.2, inside; this side takes .1 of the same /24),
# STUDIO_PASSWORD (default buehne). The server's log is studio.log beside this script.
set -euo pipefail
cd "$(dirname "$0")"
address=${STUDIO_ADDRESS:-10.76.54.2}
password=${STUDIO_PASSWORD:-buehne}
local_address=${address%.*}.1
namespace=studio

[ -f cert.pem ] || openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Stand-in studio" \
    -keyout key.pem -out cert.pem 2>/dev/null

if ip netns list | grep -qw "$namespace"; then
    pids=$(ip netns pids "$namespace")
    [ -z "$pids" ] || kill $pids
    for _ in $(seq 50); do [ -z "$(ip netns pids "$namespace")" ] && break; sleep 0.1; done
    ip netns del "$namespace"
fi
ip link del studio0 2>/dev/null || true
ip netns add "$namespace"
ip link add studio0 type veth peer name studio1
ip link set studio1 netns "$namespace"
ip addr add "$local_address/24" dev studio0
ip link set studio0 up
ip netns exec "$namespace" ip addr add "$address/24" dev studio1
ip netns exec "$namespace" ip link set studio1 up
ip netns exec "$namespace" ip link set lo up

STUDIO_PASSWORD=$password nohup ip netns exec "$namespace" python3 studio.py >studio.log 2>&1 &
for _ in $(seq 100); do
    curl -ksf "https://$address:8765/api/hello" >/dev/null && break
    sleep 0.1
done
curl -ksf "https://$address:8765/api/hello" >/dev/null || { cat studio.log; exit 1; }
echo "Stand-in PC: address $address, password $password"
