#!/bin/bash
# Puts the unpacked AARs' classes on the class path and compiles all Android resources with
# Debian's aapt into target/resources.ap_ (read by Robolectric) and R classes for the libraries.
# The first commit's own R classes stay as written; res/values/public.xml keeps their ids.
set -e
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
CAPACITOR=node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/classes target/generated-sources/r
res=(-S src/main/res -S "$CAPACITOR/res")
packages=com.getcapacitor.android
# Capacitor reads its bridge script from the assets, beside the app's web assets
mkdir -p target/assets
cp -r "$CAPACITOR"/assets/. src/main/assets/. target/assets/
for file in target/aar/*.aar; do
    aar=target/aar/$(basename "$file" .aar)/
    if [ ! -d "$aar" ]; then
        unzip -qo "$file" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$aar" >/dev/null 2>&1 || true
        # What aapt 1 and the API 29 framework can't read: newer API folders and attributes, <macro> (inlined),
        # <id> tags, formats given again for framework attributes, ids used before they are made, fractions as dimens
        rm -rf "$aar"res/*-v3[0-9]* "$aar"res/*-v3[0-9]
        if [ -d "$aar"res ]; then
            sed -n 's|.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*|s#@macro/\1\\([<"]\\)#\2\\1#g|p' \
                "$aar"res/values/values.xml > "$aar"macros.sed 2>/dev/null || true
            find "$aar"res -name '*.xml' -exec sed -i -f "$aar"macros.sed -e '/<macro /d' -e '/<attr name="android:lStar"\/>/d' \
                -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
                -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' -e 's|="@id/|="@+id/|g' \
                -e 's|<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>|<item name="\1" type="dimen">\2</item>|' {} +
        fi
    fi
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d target/classes >/dev/null 2>&1
    done
    [ -d "$aar"res ] && res+=(-S "$aar"res)
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)
    [ -n "$package" ] && packages="$packages:$package"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
    -A target/assets -I "$FRAMEWORK" -J target/generated-sources/r -F target/resources.ap_ \
    --extra-packages "$packages"
# androidx.core reads android:lStar, which API 29 lacks: its index points at core's own lStar
grep -rl 'ColorStateListItem_lStar = ' target/generated-sources/r | xargs sed -i \
    's/^\(\s*\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/'
rm -rf target/generated-sources/r/education target/generated-sources/r/digital \
    target/generated-sources/r/com/getcapacitor/community
