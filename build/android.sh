#!/usr/bin/env bash
# Run by Maven before compiling: puts the AARs' classes on the class paths (main AARs into
# target/classes, test-only ones into target/test-classes), compiles src/main/res with the AARs'
# resources through Debian's aapt into target/talralix.ap_, writes an R class for each library and
# tells Robolectric where the resources and the manifest are.
set -euo pipefail
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
pkgs=() res=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  [ -d "$d" ] && continue
  out=$t/classes; case $aar in */test/*) out=$t/test-classes ;; esac
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $out; done
  if [ $out = $t/classes ] && [ -d "$d/res" ]; then
    # aapt v1 wants ids as <item type="id"> and knows no android:lStar (Android 12).
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/talralix.ap_ -J $t/generated-sources/r
# The committed R.java is the app's own.
rm $t/generated-sources/r/com/talralix/app/R.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.talralix.app\n' \
  "$PWD/$t/talralix.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
