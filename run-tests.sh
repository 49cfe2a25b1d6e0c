#!/usr/bin/env bash
# Builds the app and runs every test.
# The tests run inside a network namespace made here (unshare -n): loopback plus one veth end holding
# 192.168.77.1/24 and 192.168.77.2/24, so the scan's sweep of the phone's /24 never leaves this
# machine. Maven runs offline in there, so everything it needs is fetched and built first, outside.
# Needs root (unshare -n, ip) and Debian's aapt, android-framework-res, unzip, iproute2.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test -Dtest=none -Dsurefire.failIfNoSpecifiedTests=false
exec unshare -n sh -c 'ip link set lo up &&
  ip link add v0 type veth peer name v1 &&
  ip addr add 192.168.77.1/24 dev v0 &&
  ip addr add 192.168.77.2/24 dev v0 &&
  ip link set v0 up && ip link set v1 up &&
  exec mvn -o -B -ntp test "$@"' sh "$@"
