#!/bin/sh
# Runs shell COMMANDS in private network and process namespaces: lo and a veth pair (v0 10.77.0.1/24,
# v1), so that mDNS browsing and advertising reach nothing outside. When COMMANDS end, every process
# they left running (e.g. a receiver started with &) gets SIGTERM (a receiver then unregisters) and
# is waited for. Ctrl-C ends the foreground command only. Needs root (unshare).
# Usage: stubs/netns.sh 'COMMANDS'
cd "$(dirname "$0")/.."
exec unshare -n -p -f sh -c '
ip link add v0 type veth peer name v1 && ip addr add 10.77.0.1/24 dev v0 && ip link set v0 up &&
ip link set v1 up && ip link set lo up || exit 1
trap "true" INT
eval "$1"; rc=$?
kill -TERM -1 2>/dev/null; wait
exit $rc' netns "$1"
