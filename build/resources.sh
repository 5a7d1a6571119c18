#!/usr/bin/env bash
# Unpacks the support-library AARs, puts their classes on the class path and runs Debian's aapt
# over the app's resources and theirs: R.java for the app and every library package, and the
# resource apk that Robolectric reads (test_config.properties).
# Argument: the build directory (default: target).
set -euo pipefail
cd "$(dirname "$0")/.."
out=${1:-target}
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aars" "$out/generated-sources/r"
mkdir -p "$out/aars" "$out/generated-sources/r" "$out/classes" "$out/test-classes"

res_args=()
packages=()
i=0
for aar in $(tr ':' ' ' < "$out/aars-main.txt"); do
    i=$((i + 1))
    dir="$out/aars/$i"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes"
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# AARs that only the tests use (Robolectric's): classes only, no resources.
for aar in $(tr ':' ' ' < "$out/aars-test.txt"); do
    if ! tr ':' '\n' < "$out/aars-main.txt" | grep -qxF "$aar"; then
        i=$((i + 1))
        dir="$out/aars/$i"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/test-classes"
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -I "$framework" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -J "$out/generated-sources/r" -F "$out/app.ap_"
