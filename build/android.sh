#!/usr/bin/env bash
# Unpacks the Android libraries that Maven copied to target/aar (Maven puts no AAR on a class path)
# into the compiler's output folder, then makes R for the app and every library with aapt, and the
# resource package that Robolectric reads (target/resources.ap_).
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
aar="$target/aar"
mkdir -p "$target/classes" "$target/generated-sources/r"

res_args=(-S "$base/src/main/res")
packages=()
for lib in "$aar"/*.aar "$aar"/*.apklib; do
    [ -e "$lib" ] || continue
    dir="${lib%.*}"
    if [ ! -d "$dir" ] || [ "$lib" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$lib" -d "$dir"
        # An apklib's own libs/ holds an old support library that would overwrite the AAR's.
        if [ "${lib##*.}" = aar ]; then
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$target/classes"
            done
        fi
        touch "$dir"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# LatLng (play-services-maps 17) needs basement 17's parcel classes: only those basement 8.4.0 lacks
unzip -qo "$target/gms/basement-17.zip" classes.jar -d "$target/gms"
unzip -qn "$target/gms/classes.jar" 'com/google/android/gms/common/internal/ReflectedParcelable.class' \
    'com/google/android/gms/common/internal/safeparcel/*' -d "$target/classes"

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
    --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
