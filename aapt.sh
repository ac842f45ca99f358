#!/bin/bash
# Unpacks each AAR's classes into target/classes and makes R for the app and its libraries with aapt.
# The assets are src/main/assets plus the device keystores, which the build makes for the stand-in
# broker (the real ones hold the device's own key and can't be had).
set -e
cd "$(dirname "$0")"
t=target; rm -rf $t/aar; mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools $t/assets
res=(); pkgs=()
for f in $t/aars/*.aar; do
  d=$t/aar/$(basename $f .aar); mkdir -p $d; unzip -q -o $f -d $d
  [ -f $d/classes.jar ] && (cd $t/classes && unzip -q -o ../../$d/classes.jar -x 'META-INF/*')
  # aapt (v1) reads <item type="id"> where the AARs write <id>, refuses a format on an android: attribute,
  # and lacks android:lStar (API 31), which androidx.core declares
  [ -d $d/res ] && find $d/res -name '*.xml' -path '*values*' -exec sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g; s|<attr format="[^"]*" name="android:|<attr name="android:|g; /<attr name="android:lStar"\/>/d' {} +
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then res+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)); fi
done
chmod -R u+rwX,go+rX $t/classes
[ -d src/main/assets ] && cp -r src/main/assets/. $t/assets/
for ks in my.keystore test_new.keystore; do
  [ -f $t/assets/$ks ] || keytool -genkeypair -noprompt -alias device -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=watch-${ks%%.*}" -storetype PKCS12 -keystore $t/assets/$ks -storepass KEYSTORE_PASSWORD -keypass KEYSTORE_PASSWORD
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A $t/assets "${res[@]}" ${extra:+--extra-packages $extra} \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
echo "android_resource_apk=$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
echo "android_custom_package=com.telvanex.commonservice" >> $t/test-classes/com/android/tools/test_config.properties
echo "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" >> $t/test-classes/com/android/tools/test_config.properties
