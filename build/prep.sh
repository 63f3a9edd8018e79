#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts it can't handle itself: it unpacks the
# classes of the AARs that maven-dependency-plugin copied, builds the resource table with
# Debian's aapt, generates the libraries' R classes and tells Robolectric where the table is.
set -euo pipefail
target=$1
aar=$target/aar
res=$aar/res
rm -rf "$res" "$aar/r" && mkdir -p "$res" "$aar/r" "$target/classes" "$target/test-classes"

# $1 AAR, $2 folder that receives its classes
unpack() {
    local work=$aar/x/$(basename "$1" .aar)
    rm -rf "$work" && mkdir -p "$work" && unzip -qo "$1" -d "$work"
    for jar in "$work"/classes.jar "$work"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}

packages=()
resdirs=()
for f in "$aar"/main/*.aar; do
    unpack "$f" "$target/classes"
    work=$aar/x/$(basename "$f" .aar)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n 1)")
    if [ -d "$work/res" ]; then
        # aapt 1 reads neither aapt2's <id/> nor the API 31 attribute android:lStar
        cp -r "$work/res" "$res/$(basename "$f" .aar)"
        find "$res/$(basename "$f" .aar)" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr[^>]*name="android:lStar"[^>]*/>##g' {} +
        resdirs+=(-S "$res/$(basename "$f" .aar)")
    fi
done
for f in "$aar"/test/*.aar; do
    [ -f "$aar/main/$(basename "$f")" ] || unpack "$f" "$target/test-classes"
done

# aapt 1 knows no attributes newer than the framework-res.apk of API 29
sed -e 's# android:dataExtractionRules="[^"]*"##' src/main/AndroidManifest.xml > "$aar/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$aar/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${resdirs[@]}" -J "$aar/r" -F "$aar/resources.ap_" --extra-packages "$extra"
# The app's own R.java is the hand-written one of src/main/java.
rm -f "$aar/r/de/evberen/phantomkingdom/R.java"
# androidx.core still reads the index of the dropped android:lStar: point it at its lStar.
find "$aar/r" -name R.java -exec sed -i \
    's#^\(\s*\)public static final int ColorStateListItem_lStar=\([0-9]*\);#&\n\1public static final int ColorStateListItem_android_lStar=\2;#' {} +

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$aar/resources.ap_
android_merged_manifest=$aar/AndroidManifest.xml
android_custom_package=de.evberen.phantomkingdom
PROPS
