#!/bin/sh
# Runs shell COMMANDS in a private network namespace: lo and a veth pair (v0 10.77.0.1/24, v1), so
# that mDNS browsing and advertising reach nothing outside. When COMMANDS end, background jobs
# they left running get SIGTERM (the receiver then unregisters) and are waited for. Needs root.
# Usage: stubs/netns.sh 'COMMANDS'
cd "$(dirname "$0")/.."
exec unshare -n sh -c '
ip link add v0 type veth peer name v1 && ip addr add 10.77.0.1/24 dev v0 && ip link set v0 up &&
ip link set v1 up && ip link set lo up || exit 1
trap "true" INT
eval "$1"; rc=$?
pids=$(jobs -p); [ -z "$pids" ] || { kill $pids 2>/dev/null; wait; }
exit $rc' netns "$1"
