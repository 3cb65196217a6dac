#!/usr/bin/env bash
# Run by the build at generate-sources: unpacks the AARs that Maven copied, puts their classes on the
# class path, runs Debian's aapt for R and for the resource package Robolectric reads, and builds the
# JNI stand-in (stubs/jni). Arguments: project folder, target folder, java.home.
set -euo pipefail
base=$1 out=$2 jdk=$3
rm -rf "$out/aar"
mkdir -p "$out/aar" "$out/classes" "$out/test-classes" "$out/generated-sources/r" "$out/native"
res=() pkgs=()
for a in "$out"/aars/main/*.aar; do
  d="$out/aar/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out/classes"; fi
  if [ -d "$d/res" ]; then
    # aapt v1 reads <id name="x"/> only as an item.
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"); fi
done
for a in "$out"/aars/test/*.aar; do
  if [ -f "$out/aars/main/$(basename "$a")" ]; then continue; fi
  unzip -p "$a" classes.jar > "$out/aar/test.jar"
  unzip -qo "$out/aar/test.jar" -d "$out/test-classes"
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
  -A "$base/src/main/assets" -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/app.ap_"
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o "$out/native/libincredibletool.so" \
  "$base/stubs/jni/incredibletool.c"
