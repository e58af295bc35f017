#!/usr/bin/env bash
# Unpacks the aars that Maven copied into $1/aars (classes onto the classpaths, res/ to aapt), then runs
# Debian's aapt to make R (the app's package, ag.a24h and the aars' packages, same ids) and the resource
# package that Robolectric reads, $1/resources.ap_.
set -e
B=$1
S=""; P=ag.a24h
for f in "$B"/aars/*.aar; do
    d=${f%.aar}
    if [ ! -d "$d" ]; then
        unzip -q -o "$f" -d "$d"
        case $(basename "$d") in
            monitor*|espresso*) out="$B/test-classes" ;;
            *) out="$B/classes" ;;
        esac
        mkdir -p "$out"
        [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out" -x 'META-INF/*'
    fi
    if [ -d "$d/res" ]; then
        S="$S -S $d/res"
        P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
mkdir -p "$B/generated-sources/r" "$B/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$P" \
    -J "$B/generated-sources/r" -F "$B/resources.ap_"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$B/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=a24h.tv.ag.ufanet
END
