#!/usr/bin/env bash
# Called by Maven (pom.xml, generate-sources): unpacks the AAR dependencies, puts their classes in
# the output folder, and compiles the app's and the AARs' resources with Debian's aapt into
# target/resources.ap_ and one R class for each package that has resources.
# Usage: aapt.sh AAR_DIR CLASSES_DIR R_DIR
set -euo pipefail
aars=$1 classes=$2 rdir=$3
unpacked=$aars/unpacked
rm -rf "$unpacked" "$rdir"
mkdir -p "$unpacked" "$classes" "$rdir"
res_args=()
packages=com.welnebex.activeappdetector
for aar in "$aars"/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res/values" ]; then
        res_args+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F target/resources.ap_ -J "$rdir" --extra-packages "$packages"
