#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied all resolved
# AARs to target/aars. It
#  1. explodes each AAR and unzips its classes.jar (+ libs/*.jar) into target/classes, which is on
#     the kotlinc, javac and surefire classpaths;
#  2. compiles app + AAR resources with aapt v1 into target/resources.ap_ and generates R.java for
#     the app and for every AAR package that has resources (same ids as in the apk);
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources).
# Usage: android-res.sh <project basedir> <project build dir>
set -euo pipefail
BASE=$(cd "$1" && pwd); OUT=$(mkdir -p "$2" && cd "$2" && pwd)
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MAIN=$BASE/src/main; X=$OUT/aar-exploded; GEN=$OUT/generated-sources/r; FX=$OUT/fw-ext
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf "$X" "$GEN" "$FX"
mkdir -p "$X" "$GEN" "$FX/res/values" "$OUT/classes" "$OUT/test-classes/com/android/tools"

res_args=(); pkgs=()
for aar in "$OUT"/aars/*.aar; do
  d=$X/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$OUT/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt2-only shorthand <id name="x"/> (lifecycle, savedstate, activity, ...) -> aapt v1 syntax
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$d/res")
  fi
  # library code references <its package>.R (R classes are not in classes.jar) -> let aapt generate it
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"); fi
done

# framework-res.apk is Android 10 (API 29), but androidx.core >= 1.7 declares <attr name="android:lStar"/>
# (API 31). A tiny extra "android" package (-x => package id 0x01) defines it with its real id.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$FX/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$FX/res/values/attrs.xml"
aapt package -f -x -M "$FX/AndroidManifest.xml" -S "$FX/res" -F "$FX/fw-ext.apk"

assets=(); if [ -d "$MAIN/assets" ]; then assets=(-A "$MAIN/assets"); fi
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
# the first -S wins, later ones are overlays: app resources override library resources
aapt package -f -m --auto-add-overlay \
  -M "$MAIN/AndroidManifest.xml" -S "$MAIN/res" "${res_args[@]}" "${assets[@]}" \
  -I "$FW" -I "$FX/fw-ext.apk" --extra-packages "$extra" \
  -J "$GEN" -F "$OUT/resources.ap_" \
  2> >(grep -v -e 'entry count inconsistent' -e 'is beyond type entryCount' >&2)

pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MAIN/AndroidManifest.xml" | head -n1)
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MAIN/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$pkg
PROPS
