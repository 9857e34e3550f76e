#!/usr/bin/env bash
# Generates the binder interfaces, and brings the AARs that Maven unpacked into the build, as the Android Gradle plugin would:
# their classes onto the class path, their resources into one package linked by Debian's aapt,
# R classes for the app and every library package, and the config Robolectric loads them from.
# Usage: build/resources.sh <project dir>
set -euo pipefail
base=$1
target=$base/target
aars=$target/aar
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
app_package=com.galsario.streamer.wavelink
# R packages the code imports or uses besides the manifest's
extra=com.galsario.streamer:com.galsario.streamer.internal:com.galsario.streamer.resources

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"

# Binder interfaces from src/main/aidl, by Debian's aidl; build/aidl declares the framework's
# parcelables it needs, as no framework.aidl comes with it.
aidl_out=$target/generated-sources/aidl
mkdir -p "$aidl_out"
find "$base/src/main/aidl" -name '*.aidl' | while read -r file; do
    aidl --lang=java -I"$base/src/main/aidl" -I"$base/build/aidl" -o"$aidl_out" "$file"
done
res_args=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$aars/$name
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    case $name in
        monitor-*|espresso-*) classes=$target/test-classes ;;
        *) classes=$target/classes ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 takes ids only in the <item type="id"> form
        find "$dir/res" -name '*.xml' -path '*values*' -exec \
            sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"\s*>\s*</id>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$package" ] && extra=$extra:$package
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I "$framework" \
    -J "$gen" --extra-packages "$extra" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=$app_package
PROPS
