#!/bin/sh
# Stand-in for the app's MQTT broker (Aliyun MQ, config/MqttConstants): Debian's mosquitto bound to
# 127.0.0.1:1883, accepting any client and credentials (stubs/mosquitto.conf). Installs it when
# missing. Usage: stubs/mosquitto.sh [run|start|stop]  (run = foreground; start/stop use a pid file).
set -e
here=$(cd "$(dirname "$0")" && pwd)
pidfile=${MOSQUITTO_PID:-/tmp/serveddesk-mosquitto.pid}
if ! command -v mosquitto >/dev/null 2>&1 && [ "${1:-run}" != stop ]; then
    apt-get update -qq
    apt-get install -y mosquitto mosquitto-clients
fi
mosquitto=$(command -v mosquitto || echo /usr/sbin/mosquitto)
case "${1:-run}" in
    run)
        exec "$mosquitto" -c "$here/mosquitto.conf"
        ;;
    start)
        if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; then
            echo "mosquitto already running (pid $(cat "$pidfile"))"
            exit 0
        fi
        "$mosquitto" -c "$here/mosquitto.conf" >"${pidfile%.pid}.log" 2>&1 &
        echo $! >"$pidfile"
        sleep 1
        kill -0 "$(cat "$pidfile")" || { cat "${pidfile%.pid}.log"; rm -f "$pidfile"; exit 1; }
        echo "mosquitto on 127.0.0.1:1883 (pid $(cat "$pidfile"), log ${pidfile%.pid}.log)"
        ;;
    stop)
        if [ -f "$pidfile" ]; then
            pid=$(cat "$pidfile")
            kill "$pid" 2>/dev/null || true
            for i in 1 2 3 4 5 6 7 8 9 10; do kill -0 "$pid" 2>/dev/null && sleep 0.3; done
            rm -f "$pidfile"
        fi
        ;;
    *)
        echo "usage: $0 [run|start|stop]" >&2
        exit 2
        ;;
esac
