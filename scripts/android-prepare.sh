#!/usr/bin/env bash
# Build step run by Maven (generate-sources): Maven puts no AAR on a class path, so this unpacks
# each AAR's classes onto the class paths, runs Debian's aapt over the app's and the AARs'
# resources (R classes + packed resources for Robolectric) and writes Robolectric's test config.
set -euo pipefail
framework_res=$1
top=$(cd "$(dirname "$0")/.." && pwd)
target=$top/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt"

res_args=()
packages=()
unpack() { # $1 aar dir, $2 class output dir
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        # Test AARs already on the main class path are unpacked once.
        [ "$1" = "$target/aars/main" ] || [ ! -e "$target/aars/main/$(basename "$aar")" ] || continue
        local name dir
        name=$(basename "$aar" .aar)
        dir=$target/aars/unpacked/$name
        if [ ! -f "$dir/.done" ]; then
            rm -rf "$dir" && mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ -e "$jar" ] || continue
                unzip -qq -o "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]  # 11: no META-INF
            done
            touch "$dir/.done"
        fi
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            local pkg
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
            # The kept me/dm7/barcodescanner/zxing/R.java stands for that package's R.
            if [ "$pkg" != "me.dm7.barcodescanner.zxing" ]; then packages+=("$pkg"); fi
        fi
    done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$top/src/main/AndroidManifest.xml" -I "$framework_res" \
    -S "$top/src/main/res" "${res_args[@]}" \
    -J "$target/generated-sources/aapt" -F "$target/resources.ap_" \
    ${extra:+--extra-packages "$extra"}

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ru.wellalix.customerdisplay
PROPS
