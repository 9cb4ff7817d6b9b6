#!/usr/bin/env bash
# Prepares what Maven can't do for an Android app: unpacks the AARs onto the class path,
# links the resources with aapt (R classes), writes BuildConfig and Robolectric's config.
set -euo pipefail
B=$1; TEST_MODE=${2:-false}; TOOLED_MODE=${3:-false}
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r" "$B/aar"

res_args=(); packages=()
for aar in "$B"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir="$B/aar/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$B/classes"
    done
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${res_args[@]}" \
  -A "$ROOT/src/main/assets" \
  -I "$FRAMEWORK" -J "$B/generated-sources/r" -F "$B/resources.ap_" --extra-packages "$extra"

cat > "$B/generated-sources/r/com/obdaro/android/mln/BuildConfig.java" <<JAVA
package com.obdaro.android.mln;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.obdaro.android.mln";
    public static final boolean TEST_MODE = $TEST_MODE;
    public static final boolean TOOLED_MODE = $TOOLED_MODE;
}
JAVA

cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_custom_package=com.obdaro.android.mln
PROPS
