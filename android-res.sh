#!/usr/bin/env bash
# Build step (maven generate-sources): unpacks the androidx and Cordova libraries that the dependency
# plugin copied to target/libs into target/classes, then links the app's, Capacitor's and the libraries'
# resources and assets with Debian's aapt into target/res.apk and the R classes, for Robolectric.
set -euo pipefail
t=target; cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/r $t/assets; mkdir -p $t/classes $t/aar $t/r $t/assets $t/test-config/com/android/tools
res=(-S src/main/res -S $cap/res); pkgs=com.getcapacitor.android
for f in $t/libs/*.jar; do unzip -qo "$f" -d $t/classes; done
for f in $t/libs/*.aar; do
  d=$t/aar/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  if [ -d "$d/res" ]; then
    # aapt v1 knows no <id name=".."/>, and android:lStar is newer than its framework
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"); fi
done
cp -r src/main/assets/. $cap/assets/native-bridge.js $t/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $pkgs -J $t/r -F $t/res.apk
# the app compiles its own R.java, whose ids res/values/public.xml pins; androidx.core still reads android_lStar
rm $t/r/com/velmelor/app/R.java
sed -i 's/^\( *public static int ColorStateListItem_\)lStar = \([0-9]*\);/&\n\1android_lStar = \2;/' $(grep -rl ColorStateListItem_lStar $t/r)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.velmelor.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/res.apk" > $t/test-config/com/android/tools/test_config.properties
