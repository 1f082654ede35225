#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpack the AARs' classes, run aapt over the app's
# and the AARs' resources (R.java and the packaged resources Robolectric loads), and write
# Robolectric's test_config.properties. Called by pom.xml in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK" ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

# unpack CLASSES_DIR AAR...: each AAR into $T/aar/<name>, its jars into CLASSES_DIR
unpack() {
    local dest=$1; shift
    mkdir -p "$dest"
    for aar in "$@"; do
        local dir=$T/aar/$(basename "$aar" .aar)
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qq -o "$jar" -d "$dest"
        done
    done
    return 0
}
unpack $T/classes $T/aars/*.aar
unpack $T/test-classes $T/test-aars/*.aar

# Resource directories: the app first, then dependents before their dependencies.
res=(-S src/main/res) packages=()
for dir in $T/aar/*.design-* $T/aar/*.appcompat-v7-* $(ls -d $T/aar/* | grep -v -e '\.design-' -e '\.appcompat-v7-'); do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

mkdir -p $T/generated-sources/r $T/android
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    $([ -d src/main/assets ] && echo -A src/main/assets) -I "$FRAMEWORK" ${extra:+--extra-packages "$extra"} \
    -J $T/generated-sources/r -F $T/android/resources.ap_
rm -f $T/generated-sources/r/com/veltadex/moocmate/Manifest.java  # src/main/java holds it

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=com.veltadex.moocmate
EOF
