#!/usr/bin/env bash
# Android part of the build, run by maven-antrun-plugin in generate-sources:
# AAR classes onto the class path, R and resources through aapt, AIDL through aidl,
# the native MemFillTool through gcc, and Robolectric's test_config.properties.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar-res $T/generated-sources/r $T/generated-sources/aidl $T/native

# AARs: classes.jar into the class path, res/ kept for aapt
res_args=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" 'classes.jar' 'res/*' -d "$dir" || [ $? -eq 11 ]  # 11: no such entry
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d $T/classes
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
for aar in $T/aar-test/*.aar; do
  name=$(basename "$aar" .aar)
  [ -f "$T/aar/$name.aar" ] && continue
  dir=$T/aar-res/test-$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" 'classes.jar' -d "$dir" || [ $? -eq 11 ]
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d $T/test-classes
  fi
done

# Resources: R for the app, the com.example packages and appcompat (androidx.core's R is committed)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  --extra-packages com.example.memory:com.example.chartline:androidx.appcompat \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I $FW -J $T/generated-sources/r -F $T/resources.ap_

# AIDL interfaces
if [ -d src/main/aidl ]; then
  find src/main/aidl -name '*.aidl' | while read -r f; do
    aidl --lang=java -I src/main/aidl -o $T/generated-sources/aidl "$f"
  done
fi

# Native libraries
if [ -d src/main/cpp ]; then
  jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
  for c in src/main/cpp/*.c; do
    gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$T/native/lib$(basename "$c" .c).so" "$c"
  done
fi

# Robolectric reads the resources from here
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.dorsazo.factorydetection
PROPS
