#!/usr/bin/env bash
# Android build step, run by Maven (antrun) after copy-dependencies: unpacks the AARs in
# target/aars, puts their classes on the class paths (compile and runtime scope into
# target/classes, test scope into target/test-classes), makes R with Debian's aapt, builds the
# ffmpeg library stand-in (stubs/ffwaper.c), makes the unpacked FFmpeg 4.4 programs in $3
# runnable and tells Robolectric where the resources are.
set -euo pipefail
base=$1 jdk=$2 ffmpeg=$3
chmod +x "$ffmpeg/ffmpeg" "$ffmpeg/ffprobe"
t=$base/target
rm -rf "$t/aar"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/native"
res=() pkgs=()
for scope in compile runtime test; do
  [ -d "$t/aars/$scope" ] || continue
  dest=$t/classes
  [ "$scope" = test ] && dest=$t/test-classes
  for aar in "$t/aars/$scope"/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    [ "$scope" = test ] && continue
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" "$base/stubs/ffwaper.c" -o "$t/native/libffwaper.so"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.elberio.cutter
PROPS
