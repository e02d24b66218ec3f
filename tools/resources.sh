#!/usr/bin/env bash
# Compiles and links the Android resources with aapt2 (run by Maven in generate-sources):
# the framework resources come from android-all 14, the libraries' from their unpacked AARs,
# whose classes join target/classes. Writes target/resources.ap_ and the R sources.
set -euo pipefail
T=target
mkdir -p $T/res $T/classes $T/generated-sources/r

if [ ! -f $T/framework-res.apk ]; then
    rm -rf $T/fw && mkdir -p $T/fw
    (cd $T/fw && unzip -q ../android-all-14.jar AndroidManifest.xml resources.arsc 'res/*' \
        && zip -q -0 -r ../framework-res.apk AndroidManifest.xml resources.arsc res)
fi

links=()
packages=com.miverel.module.registration
for file in $T/aar/*.aar; do
    name=$(basename "$file" .aar)
    aar=$T/aar/$name
    [ -d "$aar" ] || unzip -q "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && [ ! -f "$T/classes/.$name" ] && unzip -q -o "$aar/classes.jar" -d $T/classes && touch "$T/classes/.$name"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    packages="$packages:$package"
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        [ -f $T/res/$name.zip ] || aapt2 compile --dir "$aar/res" -o $T/res/$name.zip
        links+=(-R $T/res/$name.zip)
    fi
done

aapt2 compile --dir src/main/res -o $T/res/app.zip
aapt2 link -o $T/resources.ap_ -I $T/framework-res.apk --manifest src/main/AndroidManifest.xml \
    "${links[@]}" -R $T/res/app.zip --auto-add-overlay --java $T/generated-sources/r \
    --extra-packages "$packages" > $T/aapt2.log 2>&1 || { grep -v "Unknown chunk type" $T/aapt2.log; exit 1; }
