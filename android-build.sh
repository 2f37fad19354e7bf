#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the AARs' classes on the class paths, then has aapt
# make R and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes $t/aar-res $t/generated-sources/r
for aar in $(find $t/aars -name '*.aar'); do
    name=$(basename "$aar" .aar)
    case "$aar" in
        */androidx/test/*) out=$t/test-classes ;;
        *) out=$t/classes ;;
    esac
    unzip -p "$aar" classes.jar > $t/aar-classes.jar
    unzip -qo $t/aar-classes.jar -d $out
    rm -rf "$t/aar-res/$name" && unzip -qo "$aar" 'res/*' -d "$t/aar-res/$name" 2>/dev/null || true
done
res=""
for lib in appcompat-v7 support-compat coordinatorlayout; do
    res="$res -S $(ls -d $t/aar-res/$lib-*/res)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages com.ixnenex.droidutils:android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -J $t/generated-sources/r -F $t/resources.ap_
