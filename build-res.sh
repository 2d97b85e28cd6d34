#!/usr/bin/env bash
# Puts the AARs' classes on the class path and compiles the app's and the AARs' resources with
# Debian's aapt, making R for the app and each library, and the resource package Robolectric loads.
set -eu
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar/x $T/generated-sources/r && mkdir -p $T/aar/x $T/classes $T/test-classes $T/generated-sources/r
res_args=() packages=()
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  [ -d $T/aar/x/$name ] && continue
  out=$T/classes; case "$aar" in */test/*) out=$T/test-classes;; esac
  unzip -q -o "$aar" -d $T/aar/x/$name
  for jar in $T/aar/x/$name/classes.jar $T/aar/x/$name/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d $out 2>/dev/null
  done
  if [ "$out" = $T/classes ] && [ -d $T/aar/x/$name/res ] && [ -n "$(ls -A $T/aar/x/$name/res)" ]; then
    # aapt v1 refuses three forms that aapt2 takes: rewrite them
    find $T/aar/x/$name/res -name '*.xml' -exec sed -i -E \
      -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find $T/aar/x/$name/res -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res_args+=(-S $T/aar/x/$name/res)
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/x/$name/AndroidManifest.xml | head -1))
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${res_args[@]}" -J $T/generated-sources/r \
  --extra-packages "$extra" -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=cz.lannotra.android
PROPS
