#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that copy-dependencies put in target/aar
# (classes into target/classes, res/ for aapt), links all resources with aapt into R
# (target/gen) and target/resources.ap_, and writes Robolectric's test_config.properties.
set -e
base=$1; fw=$2
cd "$base/target"
res="-S $base/src/main/res"; pkgs=""
mkdir -p classes gen test-classes/com/android/tools
for aar in aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d classes || [ $? -eq 11 ]; fi
    done
    if [ -d "$d/res" ]; then
        res="$res -S $d/res"
        pkgs="$pkgs${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" $res \
    -A "$base/src/main/assets" -I "$fw" --extra-packages "$pkgs" -J gen -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.melrozo.xjzshou\n' \
    "$base/src/main/AndroidManifest.xml" "$base/target/resources.ap_" "$base/src/main/assets" \
    > test-classes/com/android/tools/test_config.properties
