#!/bin/bash
# Usage: android-res.sh <target dir> <project root> <app-package>
# Runs after maven-dependency-plugin copied every AAR (transitively) into target/aar-files/.
# 1. copies classes.jar (+ libs/*.jar) of test-scope-only AARs (e.g. androidx.test:monitor from Robolectric)
#    into target/aar-test-classes (surefire additionalClasspathElements); compile AAR classes come from android-deps
# 2. runs Debian aapt over app res + all AAR res: R.java for app + every library package, resource apk
# 3. writes Robolectric's com/android/tools/test_config.properties
set -euo pipefail
T="$1"; BASE="$2"; PKG="$3"
AARS="$T/aars"
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-test-classes"
mkdir -p "$T/aar-test-classes" "$T/generated-sources/r" "$T/robolectric-config/com/android/tools"
rm -rf "$AARS"; mkdir -p "$AARS"
for a in "$T"/aar-files/*.aar; do n=$(basename "$a" .aar); unzip -q -o "$a" -d "$AARS/$n"; done
# aapt (v1) rejects a format= on a reference to a framework attr inside <declare-styleable>
# (constraintlayout 2.x: <attr format="float" name="android:alpha"/> -> 'Attribute "android:alpha" has already been defined')
# and the aapt2-only shorthand <id name="x"/> (savedstate 1.1, lifecycle 2.3): "Found tag id where item is expected"
find "$AARS" -path '*/res/values*/*.xml' -exec sed -i -E \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
  -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
RES_ARGS=(-S "$BASE/src/main/res")
EXTRA=()
for d in "$AARS"/*/; do
  d="${d%/}"
  if [ ! -f "$T/aar-files-main/$(basename "$d").aar" ]; then
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/aar-test-classes" -x 'META-INF/*'; fi
    done
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$PKG" ] && EXTRA+=("$p")
done
EXTRA_JOINED=$(printf '%s\n' "${EXTRA[@]}" | sort -u | paste -sd: -)
ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FW" \
  -J "$T/generated-sources/r" \
  --extra-packages "$EXTRA_JOINED" \
  -F "$T/resources.ap_"
cat > "$T/robolectric-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS
echo "android-res: ${#EXTRA[@]} library packages, $(( ${#RES_ARGS[@]} / 2 )) res dirs"
