#!/bin/sh
# Build step (called by the pom): unpacks the AARs, then Debian's aapt merges their res/ with the
# app's, writes the resource package Robolectric loads and the R classes of the libraries.
# The app's own R.java stays as written; res/values/public.xml keeps its ids.
set -e
T="$(cd "$1" && pwd)"; FW="$2"; B="$(pwd)"
unpack() {
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$2/$(basename "$f" .aar)"
    [ -d "$d" ] && continue
    mkdir -p "$d"
    (cd "$d" && unzip -qo "$f" classes.jar 'libs/*' 'res/*' AndroidManifest.xml R.txt 2>/dev/null || true)
    # Debian's aapt reads ids as <item type="id">, not <id>, and its framework (API 29) lacks
    # android:lStar: a local attr of the same R name stands in for it
    if [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#' {} +
    fi
  done
}
unpack "$T/aar-files" "$T/aar"
unpack "$T/aar-test-files" "$T/aar-test"
RES=""; PKGS=""
for d in "$T"/aar/*; do
  if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
  if [ -s "$d/R.txt" ]; then
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
mkdir -p "$T/generated-sources/r" "$T/robolectric/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES -I "$FW" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "${PKGS#:}" --non-constant-id
rm -f "$T/generated-sources/r/com/lanmevel/app/R.java"
cat > "$T/robolectric/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.lanmevel.app
P
