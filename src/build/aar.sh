#!/usr/bin/env bash
# Puts the Support Library aars on the classpath and makes R with Debian's aapt.
# Usage: aar.sh TARGET_DIR (Maven's target folder, with the aars copied into TARGET/aar).
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    # androidx.test aars are Robolectric's own: test classpath only
    case $name in
        monitor-*|espresso-*) out="$target/test-classes" ;;
        *) out="$target/classes" ;;
    esac
    if [[ -f $dir/classes.jar ]]; then
        (cd "$out" && jar xf "$dir/classes.jar" && rm -rf META-INF)
    fi
    if [[ -d $dir/res && $out == "$target/classes" ]]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    ${extra:+--extra-packages "$extra"} \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
