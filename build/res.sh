#!/usr/bin/env bash
# Resource step, run by exec-maven-plugin in generate-sources (after dependency:copy-dependencies put
# the AAR files into target/aar/main and target/aar/test).
#  - unzips every AAR; puts its classes.jar (+ libs/*.jar) into target/classes (main) / target/test-classes (test)
#  - aapt2 compile: app res + every AAR's res; aapt2 link against framework-res.apk (API 29)
#  - writes R.java (app package + every library package) to target/generated-sources/r
#  - writes the binary resource apk target/resources.ap_
#  - writes com/android/tools/test_config.properties (Robolectric) to target/generated-test-resources/robolectric
set -euo pipefail
BASE="$1"; TARGET="$2"; PKG="$3"
FRAMEWORK="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
AAPT2="${AAPT2:-/usr/lib/android-sdk/build-tools/debian/aapt2}"
MANIFEST="$BASE/src/main/AndroidManifest.xml"
RES="$BASE/src/main/res"
STABLE_IDS="$BASE/build/stable-ids.txt"        # optional: "pkg:type/name = 0x7f......" lines
RSRC="$TARGET/generated-sources/r"
APK="$TARGET/resources.ap_"
COMPILED="$TARGET/aapt2"
CFG="$TARGET/generated-test-resources/robolectric/com/android/tools"

[ -x "$AAPT2" ] || { echo "aapt2 not found at $AAPT2: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install android-framework-res" >&2; exit 1; }

# --- unzip AARs; classes into class output dirs; compile each AAR's res (only when the .aar is new/changed) ---
extract_aars() { # $1 = dir holding .aar files, $2 = dest classes dir, $3 = compile res? (1/0)
  local root="$1" dest="$2" compile="$3" a d j n
  mkdir -p "$dest" "$COMPILED"
  [ -d "$root" ] || return 0
  for a in "$root"/*.aar; do
    [ -f "$a" ] || continue
    d="${a%.aar}"; n="$(basename "$d")"
    if [ -f "$d/.stamp" ] && [ "$d/.stamp" -nt "$a" ] && [ -f "$dest/.aar-$n" ]; then continue; fi
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
    rm -f "$COMPILED/lib-$n.zip"
    if [ "$compile" = 1 ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      "$AAPT2" compile --no-crunch --dir "$d/res" -o "$COMPILED/lib-$n.zip"
    fi
    touch "$d/.stamp" "$dest/.aar-$n"
  done
}
extract_aars "$TARGET/aar/main" "$TARGET/classes" 1
extract_aars "$TARGET/aar/test" "$TARGET/test-classes" 0

# --- link (skipped when nothing changed) ---
STAMP="$COMPILED/link.stamp"
ASSETS="$BASE/src/main/assets"
if [ -f "$STAMP" ] && [ -f "$APK" ] && [ -z "$(find "$RES" "$MANIFEST" "$COMPILED" $( [ -f "$STABLE_IDS" ] && echo "$STABLE_IDS" ) $( [ -d "$ASSETS" ] && echo "$ASSETS" ) -newer "$STAMP" -print -quit)" ]; then
  echo "[res.sh] resources up to date"
else
  "$AAPT2" compile --no-crunch --dir "$RES" -o "$COMPILED/app.zip.tmp"
  mv "$COMPILED/app.zip.tmp" "$COMPILED/app.zip"   # (.tmp so that -newer test above is not confused)
  overlays=(); pkgs=()
  for z in "$COMPILED"/lib-*.zip; do
    [ -f "$z" ] || continue
    n="$(basename "$z" .zip)"; n="${n#lib-}"
    overlays+=(-R "$z")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$TARGET/aar/main/$n/AndroidManifest.xml" | head -1)
    # gms.maps keeps the R.java that src holds
    [ -n "$p" ] && [ "$p" != com.google.android.gms.maps ] && pkgs+=("$p")
  done
  pkgs+=(com.lanbetro)   # the core layer imports com.lanbetro.R
  # the libraries' assets go into the APK as the Android build merges them (e.g. phone number metadata)
  libassets=()
  for a in "$TARGET"/aar/main/*/assets; do [ -d "$a" ] && libassets+=(-A "$a"); done
  extra=$(IFS=:; echo "${pkgs[*]:-}")
  rm -rf "$RSRC"; mkdir -p "$RSRC"
  set -x
  "$AAPT2" link --auto-add-overlay \
    -I "$FRAMEWORK" \
    --manifest "$MANIFEST" \
    ${extra:+--extra-packages "$extra"} \
    $( [ -f "$STABLE_IDS" ] && echo --stable-ids "$STABLE_IDS" ) \
    $( [ -d "$ASSETS" ] && echo -A "$ASSETS" ) "${libassets[@]}" \
    --java "$RSRC" \
    -o "$APK" \
    "${overlays[@]}" -R "$COMPILED/app.zip"
  { set +x; } 2>/dev/null
  touch "$STAMP"
fi

mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$PKG
EOF
echo "[res.sh] ok: $(find "$RSRC" -name R.java | wc -l) R.java files, apk $(stat -c %s "$APK") bytes"
