#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the Android libraries (AARs) into
# target/classes, makes R and the resources apk with Debian's aapt, and builds the native
# stand-in libnative-lib.so.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/classes" "$T/aar-x" "$T/generated-sources/r" "$T/native"

for aar in "$T"/aar/*.aar; do
    dir="$T/aar-x/$(basename "$aar" .aar)"
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$T/classes"
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res \
    -S "$T"/aar-x/play-services-basement-*/res \
    -S "$T"/aar-x/play-services-base-*/res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -A src/main/assets \
    -J "$T/generated-sources/r" \
    -F "$T/resources.ap_" \
    --extra-packages com.dallania.privacyagent:com.google.android.gms.common:com.google.android.gms.base

jdk="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" \
    stubs/native/native-lib.c -o "$T/native/libnative-lib.so"
