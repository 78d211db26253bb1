#!/bin/bash
# Run by Maven (pom.xml) before compiling: unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes in target/classes, makes R for the app and for each AAR's package with
# aapt, and the resource package and test_config.properties that Robolectric loads.
set -e
cd "$(dirname "$0")"
T=$PWD/target
res=(-S src/main/res)
pkgs=()
mkdir -p "$T/classes" "$T/gen" "$T/test-classes/com/android/tools"
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}
  mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$T/classes" && jar xf "$j"); fi
  done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/gen" -F "$T/resources.ap_" 2> "$T/aapt.log" \
  || { cat "$T/aapt.log"; exit 1; }
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
