#!/usr/bin/env bash
# Prepares an old-style Android (support library) app for javac + Robolectric:
#  1. unpacks every AAR copied by maven-dependency-plugin into its own folder
#  2. extracts the AARs' classes.jar (and libs/*.jar) into the class output folders
#  3. runs aapt over the app's res/ merged with all AAR res/ folders, producing
#     R.java for the app package and every AAR package (--extra-packages), and a
#     resource APK (compiled manifest + resources.arsc + res/) for Robolectric
# usage: android-prepare.sh BUILD_DIR MANIFEST APP_RES_DIR ASSETS_DIR GEN_DIR OUT_APK
set -euo pipefail
build=$1 manifest=$2 app_res=$3 assets=$4 gen_dir=$5 out_apk=$6
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

# 1 + 2
unpack() {  # $1 = folder of *.aar files, $2 = folder to unpack into, $3 = class output folder
  local files=$1 out=$2 classes=$3 aar name
  mkdir -p "$out" "$classes"
  for aar in "$files"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    if [ ! -d "$out/$name" ] || [ "$aar" -nt "$out/$name" ]; then
      rm -rf "${out:?}/$name"; mkdir -p "$out/$name"
      unzip -q -o "$aar" -d "$out/$name"
    fi
    for j in "$out/$name/classes.jar" "$out/$name"/libs/*.jar; do
      [ -f "$j" ] || continue
      # unzip exits 11 when the jar has no META-INF/ to exclude
      unzip -q -o "$j" -x 'META-INF/*' -d "$classes" 2> >(grep -v 'excluded filename not matched' >&2) || [ $? = 11 ]
    done
  done
}
unpack "$build/aar-files/main" "$build/aar/main" "$build/classes"
unpack "$build/aar-files/test" "$build/aar/test" "$build/test-classes"

# 3
res_args=(-S "$app_res")          # app first: on a conflict the leftmost -S wins
pkgs=()
for d in "$build"/aar/main/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  case "$(basename "$d")" in com.tencent.bugly.*) continue ;; esac   # Bugly's res stays out of aapt
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then     # only libraries that use resources need an R class
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
asset_args=()
if [ -d "$assets" ]; then asset_args=(-A "$assets"); fi

rm -rf "$gen_dir"; mkdir -p "$gen_dir" "$(dirname "$out_apk")"
aapt package -f -m --auto-add-overlay \
  --extra-packages "$extra" \
  -M "$manifest" \
  "${res_args[@]}" \
  "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$gen_dir" \
  -F "$out_apk"
echo "android-prepare.sh: R.java for $(echo "$extra" | tr ':' ' ' | wc -w) library packages + app; resources in $out_apk"
