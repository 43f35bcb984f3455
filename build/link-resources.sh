#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class paths and links the app's
# resources with the libraries' through Debian's aapt, which writes R.java and the resources apk
# that Robolectric loads.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-res" "$T/generated-sources/r" "$T/generated-test-resources/robolectric"
mkdir -p "$T/aar-res" "$T/generated-sources/r" "$T/classes" "$T/test-classes" \
         "$T/generated-test-resources/robolectric/com/android/tools"

# Unpacks classes.jar and libs/*.jar of each AAR in $1 into $2.
unpack_classes() {
    local aar tmp
    for aar in "$1"/*.aar; do
        tmp=$(mktemp -d)
        unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
        for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2" > /dev/null
        done
        rm -rf "$tmp"
    done
}
unpack_classes "$T/aar/main" "$T/classes"
unpack_classes "$T/aar/test" "$T/test-classes"

# Copies each main AAR's res/ and notes its package; aapt v1 needs three fixes in the copies.
packages=()
for aar in "$T"/aar/main/*.aar; do
    name=$(basename "$aar" .aar)
    [ -n "$(unzip -Z1 "$aar" 'res/*' 2>/dev/null)" ] || continue
    mkdir -p "$T/aar-res/$name"
    unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$T/aar-res/$name"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar-res/$name/AndroidManifest.xml" | head -1)
    [ "$pkg" = androidx.cardview ] || packages+=("$pkg")
    find "$T/aar-res/$name/res" -name '*.xml' -path '*/values*' -exec \
        sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g;
                   s#(<attr name="android:[^"]*") format="[^"]*"#\1#g;
                   s#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    find "$T/aar-res/$name/res" -name '*.xml' -not -path '*/values*' -exec \
        sed -i -E 's#"@id/#"@+id/#g' {} +
done

# The first -S wins: the app, then dependents before their dependencies.
order=(material appcompat appcompat-resources)
res_args=(-S src/main/res)
for first in "${order[@]}"; do
    for d in "$T"/aar-res/"$first"-[0-9]*; do res_args+=(-S "$d/res"); done
done
for d in "$T"/aar-res/*; do
    case "$(basename "$d")" in material-[0-9]*|appcompat-[0-9]*|appcompat-resources-[0-9]*) continue;; esac
    res_args+=(-S "$d/res")
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets -I "$FRAMEWORK" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

base=$(pwd)
cat > "$T/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$T/resources.ap_
android_custom_package=com.calvodex.serverhealthmonitor
EOF
