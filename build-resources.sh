#!/usr/bin/env bash
# Run by Maven (generate-sources) after it has copied the AARs into target/aar.
# Maven puts no AAR on a class path: each AAR's classes.jar is unpacked into target/classes,
# and its res/ goes through Debian's aapt with the app's own resources, so that R.java is
# written for the app and for each library package, with the resource package Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
aars=target/aar
res=(-S src/main/res)
packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
  fi
  # lifecycle-runtime's one <id> tag is rejected by aapt 1; it belongs to ViewTreeLifecycleOwner,
  # which the platform Activity does not use.
  if [ -d "$dir/res" ] && [[ $(basename "$dir") != lifecycle-runtime* ]]; then
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
mkdir -p target/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
