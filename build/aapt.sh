#!/bin/sh
# Run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied, puts their
# classes where kotlinc, javac and Surefire see them, and makes R and the resource apk with aapt,
# with src/test/res as an overlay for runs here. Writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=""
pkgs=""
for a in "$t"/test-aars/*.aar; do
  n=$(basename "$a" .aar)
  d="$t/aar/$n"
  unzip -qo "$a" -d "$d"
  out="$t/classes"
  [ -f "$t/aars/$n.aar" ] || out="$t/test-classes"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  if [ "$out" = "$t/classes" ] && [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
    # aapt 1 rejects <id name="..."/>; <item type="id"> is the same resource.
    find "$d/res" -name '*.xml' -path '*values*' \
      -exec sed -i -e 's|<id name=|<item type="id" name=|g' -e 's|</id>|</item>|g' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/test/res -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.garvefen\n' \
  "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
