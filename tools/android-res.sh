#!/usr/bin/env bash
# Build step, run by Maven in generate-sources after the AARs are copied to target/aar:
# unpacks each AAR and unzips its classes.jar into target/classes (Maven puts no AAR on a class
# path; the compile and test class paths both hold target/classes), has Debian's aapt make R.java
# and the resources package from the app's and the AARs' resources, and writes Robolectric's
# test_config.properties.
set -euo pipefail
target=$(cd "$1" && pwd)
base=$(dirname "$target")
framework=/usr/share/android-framework-res/framework-res.apk
aars=$target/aars
gen=$target/generated-sources/r
rm -rf "$aars" "$gen"
mkdir -p "$aars" "$gen" "$target/classes"

res_args=(-S "$base/src/main/res")
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$aars/$name"
  if [ -f "$aars/$name/classes.jar" ]; then
    unzip -q -o "$aars/$name/classes.jar" -d "$target/classes"
  fi
  if [ -d "$aars/$name/res" ]; then
    res_args+=(-S "$aars/$name/res")
  fi
done
rm -rf "$target/classes/META-INF"

# androidx.cardview keeps the first commit's R.java; its ids are pinned in res/values/public.xml.
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_" \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.recyclerview:com.bumptech.glide

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.misalia.instagrab
PROPS
