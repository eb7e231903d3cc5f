#!/bin/bash
# Android build steps Maven lacks: unpacks the AAR dependencies onto the class path, makes R with
# Debian's aapt, writes Robolectric's test config, and makes the stand-in server's hosts file and
# certificate.
set -e
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar $T/generated-sources/r $T/test-classes/com/android/tools $T/stubs
RES=(-S src/main/res)
PKGS=()
for aar in $T/aars/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && unzip -qo "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
        for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
        # aapt v1 does not take <id name="x"/>.
        [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" -I $FW \
    -J $T/generated-sources/r --extra-packages "$EXTRA" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.renlano
PROPS
# The stand-in server answers for the names the app calls, on this machine.
HOSTS="api.example app-server.example pay-service.example geo.ridehost.example geocoder.example api.ridehost.example audio-host.example"
: > $T/stubs/hosts
for h in $HOSTS; do echo "127.0.0.1 $h" >> $T/stubs/hosts; done
echo "127.0.0.2 client-ridehail.example" >> $T/stubs/hosts
if [ ! -f $T/stubs/stub.p12 ]; then
    SAN=$(for h in $HOSTS client-ridehail.example; do printf 'dns:%s,' $h; done)
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
        -ext "san=${SAN%,}" -keystore $T/stubs/stub.p12 -storetype PKCS12 -storepass renlano -keypass renlano
fi
