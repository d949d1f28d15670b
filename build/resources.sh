#!/usr/bin/env bash
# Unpacks the AARs Maven copied to <build>/aars (classes onto the class path, res/ into aapt),
# makes R for the app, NfcActivity's package and every AAR's package with Debian's aapt, and writes
# the resource APK and test_config.properties that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$(realpath -m "${1:-target}")
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
res_args=(-S src/main/res)
packages=com.cyrelio.read.nfc
for aar in "$out"/aars/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        # aapt 1 knows neither android:lStar (absent from the API-29 framework) nor <id name=".."/>
        if [ -d "$dir/res" ]; then
            { grep -rl --include='*.xml' -e 'android:lStar' -e '<id name=' "$dir/res" || true; } \
                | xargs -r sed -i -e '/<attr name="android:lStar"/d' -e 's/<id name=/<item type="id" name=/g'
        fi
        target="$out/classes"
        case "$(basename "$dir")" in monitor-*) target="$out/test-classes" ;; esac
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target"
    fi
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    packages="$packages:$pkg"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$packages"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_resource_apk=$out/resources.ap_
android_merged_assets=$(realpath -m src/main/assets)
android_custom_package=com.cyrelio.read.demo
PROPS
