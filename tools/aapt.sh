#!/usr/bin/env bash
# Unpacks every AAR that Maven copied to target/aar-files into target/aars/NAME (the pom puts their classes on
# the class path), then links the app's resources with every unpacked AAR's res/ (target/aars/*), making R.java for the app and each
# AAR package, the resource APK and the test_config.properties through which Robolectric reads them.
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
for file in target/aar-files/*.aar; do
    dir=target/aars/$(basename "$file" .aar)
    [ -d "$dir" ] || { mkdir -p "$dir" && (cd "$dir" && jar xf "$OLDPWD/$file"); }
done
gen=target/generated-sources/r
mkdir -p "$gen" target/classes/com/android/tools
res=(-S src/main/res)
packages=()
for aar in target/aars/*/; do
    [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] && res+=(-S "$aar/res")
    if [ -s "$aar/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I "$framework" -J "$gen" -F target/resources.ap_ ${extra:+--extra-packages "$extra"}
cat > target/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
PROPS
