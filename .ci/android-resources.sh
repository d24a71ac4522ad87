#!/bin/sh
# Unpacks the support AARs' classes onto one class folder and makes R and resources.ap_ with
# Debian's aapt from src/main/res and the AARs' res (see ../README.md). Called by Maven.
set -e
target="$1"
base="$2"
export LC_ALL=C
unpack() { # folder of .aar files -> class folder
    rm -rf "$2"; mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar/$(basename "$aar" .aar)"
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
    rm -rf "$2/META-INF"
}
unpack "$target/aars" "$target/aar-classes"
unpack "$target/test-aars" "$target/test-aar-classes"
packages=""
resdirs=""
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages="${packages:+$packages:}$pkg"
    fi
    if [ -d "$dir/res" ]; then resdirs="$resdirs -S $dir/res"; fi
done
mkdir -p "$target/generated-sources/r"
assets=""
[ -d "$base/src/main/assets" ] && assets="-A $base/src/main/assets"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$packages" $assets \
    -S "$base/src/main/res" $resdirs
