#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs and the apklib that dependency:copy-dependencies put in
# target/aars, puts their classes into target/classes, and builds R and resources.ap_ with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf "$T/aar" "$T/generated-sources/r" "$T/generated-sources/apklib"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/generated-sources/apklib" "$T/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=com.facebook
for a in "$T"/aars/*.aar "$T"/aars/*.apklib; do
  d="$T/aar/$(basename "$a")"
  unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
  if [[ "$a" == *.apklib ]]; then
    cp -r "$d/src/." "$T/generated-sources/apklib/"
    # IcsLinearLayout declares private a method that LinearLayout has as protected in the API that Robolectric runs,
    # which javac refuses; the app uses neither it nor the two indicators built on it
    rm -f "$T"/generated-sources/apklib/com/viewpagerindicator/{IcsLinearLayout,IconPageIndicator,TabPageIndicator}.java
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m -M src/main/AndroidManifest.xml -A src/main/assets "${res[@]}" --auto-add-overlay --extra-packages "$pkgs" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_"
# the first commit holds its own com.bradaren.funa.Manifest
rm -f "$T/generated-sources/r/com/bradaren/funa/Manifest.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.bradaren.funa
EOF
