#!/usr/bin/env bash
# Puts the AARs that Maven copied into target/ on the class paths, and makes R and the resource apk
# that Robolectric loads with Debian's aapt. Called by the pom (antrun) with the project's folder.
set -euo pipefail
cd "$1"
T=target
unpack() { # $1: folder of .aar files, $2: class folder
    for aar in "$1"/*.aar; do
        d=${aar%.aar}
        unzip -qo "$aar" -d "$d"
        unzip -qo "$d/classes.jar" -d "$2"
        for jar in "$d"/libs/*.jar; do if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi; done
    done
}
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
unpack $T/aar $T/classes
unpack $T/test-aar $T/test-classes
res=() packages=()
for d in $T/aar/*/; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/generated-sources/r -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.obvaria.utilityappandroid
PROPS
