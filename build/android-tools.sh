#!/usr/bin/env bash
# Makes sure the Debian packages the Android build needs are installed (idempotent):
# aapt, framework-res.apk (android-framework-res) and unzip.
# Called by Maven (antrun, phase initialize); CI may also call it before mvn.
set -euo pipefail
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
if command -v aapt >/dev/null 2>&1 && command -v unzip >/dev/null 2>&1 && [ -f "$FRAMEWORK_RES" ]; then
  exit 0
fi
SUDO=
if [ "$(id -u)" != 0 ]; then SUDO=sudo; fi
echo "android-tools.sh: installing Debian packages aapt android-framework-res unzip" >&2
export DEBIAN_FRONTEND=noninteractive
$SUDO apt-get update -qq
$SUDO apt-get install -y -qq --no-install-recommends aapt android-framework-res unzip >/dev/null
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f "$FRAMEWORK_RES" ]
