#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs onto the class path,
# fetches Apache Cordova's Android framework from npm, and runs Debian's aapt to make
# R classes and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/classes $T/test-libs $T/generated-sources/r $T/test-classes/com/android/tools $T/assets

# AAR classes go into target/classes (as in an APK); their res/ and manifests go to aapt
RES_ARGS=()
PKGS=(com.obrovio.gui)
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    [ -d "$dir" ] || { mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"; }
    if [ ! -f $T/classes/.aar-$name ]; then
        [ -f "$dir/classes.jar" ] && { unzip -q -o "$dir/classes.jar" -d $T/classes -x "META-INF/*" || [ $? -eq 11 ]; }
        for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && { unzip -q -o "$lib" -d $T/classes -x "META-INF/*" || [ $? -eq 11 ]; }; done
        touch $T/classes/.aar-$name
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS+=(-S "$dir/res")
    fi
    PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1))
done
for aar in $T/test-aars/*.aar; do
    unzip -q -o -p "$aar" classes.jar > $T/test-libs/$(basename "$aar" .aar | sed 's/-[0-9.]*$//').jar
done

# Apache Cordova's Android framework (Java sources and cordova.js), not committed
if [ ! -d $T/cordova/package ]; then
    mkdir -p $T/cordova
    (cd $T/cordova && npm pack --silent cordova-android@8.1.0 >/dev/null && tar xzf cordova-android-8.1.0.tgz)
fi

# assets: the app's own, plus cordova.js
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
mkdir -p $T/assets/www
cp $T/cordova/package/bin/templates/project/assets/www/cordova.js $T/assets/www/

EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
    -A $T/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$EXTRA"

B=$(pwd)/$T
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_resources=$(pwd)/src/main/res
android_merged_assets=$B/assets
android_resource_apk=$B/resources.ap_
android_custom_package=com.obrovio.core
PROPS
