#!/usr/bin/env bash
# Starts the app on this machine: builds it, starts the stand-ins of its peers (stubs.StandIns:
# cloud API and files on 127.0.0.1:18080, LAN master on 17001/17003; log in target/stand-ins.log)
# and the MQTT broker (stubs/mosquitto.sh), then runs the app under Robolectric in stubs.AppHost
# (the stand-in for the Android device) for SECONDS seconds, tapping the views whose ids follow,
# in order. Each screen shown is saved as target/screens/NN-Activity.png. Stops what it started.
# Usage: stubs/start.sh [--boot] [SECONDS] [VIEW_ID...]      e.g. stubs/start.sh 40 sel_queue_layout
# --boot starts the device as after a boot (BOOT_COMPLETED) instead of opening the launch activity.
# A VIEW_ID may be an Android id (android:id/button1) or NAME:N, the N-th child (from 0) of NAME;
# +N makes the next tap wait N seconds more.
# Stand-ins or a broker already listening are used as they are: to act for other devices, start
# the stand-ins in another terminal first (`mvn -q test-compile exec:java`; its stdin is their
# console).
# Extra Maven flags (e.g. -o) may be given in MVN_FLAGS.
set -e
cd "$(dirname "$0")/.."
boot=false
[ "${1:-}" = --boot ] && { boot=true; shift; }
seconds=${1:-20}
[ $# -gt 0 ] && shift
taps=$(IFS=,; echo "$*")
mvn="mvn -B -q ${MVN_FLAGS:-}"
export MOSQUITTO_PID=${MOSQUITTO_PID:-$PWD/target/mosquitto.pid}
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

standins= broker=
stop() {
    set +e
    [ -n "$standins" ] && kill "$standins" 2>/dev/null && wait "$standins" 2>/dev/null
    [ -n "$broker" ] && sh stubs/mosquitto.sh stop
}
trap 'rc=$?; stop; exit $rc' EXIT
trap 'exit 130' INT TERM

$mvn test-compile
if ! listening 18080; then
    $mvn exec:java </dev/null >target/stand-ins.log 2>&1 &
    standins=$!
    until listening 18080; do
        kill -0 "$standins" 2>/dev/null || { cat target/stand-ins.log; exit 1; }
        sleep 0.2
    done
    echo "stand-ins on 127.0.0.1 (log: target/stand-ins.log)"
fi
if ! listening 1883; then
    sh stubs/mosquitto.sh start
    broker=1
fi
$mvn surefire:test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false \
    -Dhost.seconds="$seconds" -Dhost.taps="$taps" -Dhost.boot="$boot"
ls target/screens/*.png
