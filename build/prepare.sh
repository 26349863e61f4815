#!/usr/bin/env bash
# Puts the support library's AARs on the class path and makes R and the resources APK with aapt.
# Run by Maven in generate-sources (pom.xml); the AARs were copied to target/aar by then.
set -euo pipefail
target=target
res_args=()
unpack() { # unpack <aar dir> <classes dir>
    for aar in "$target/aar/$1"/*.aar; do
        name=$(basename "$aar" .aar)
        dir="$target/aar/x/$name"
        [ -d "$dir" ] && [ "$1" = test ] && continue
        rm -rf "$dir" && mkdir -p "$dir" "$2"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
        done
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
    done
}
unpack main "$target/classes"
main_res=("${res_args[@]}")
unpack test "$target/test-classes"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${main_res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.v7.recyclerview:android.support.compat:android.support.mediacompat
