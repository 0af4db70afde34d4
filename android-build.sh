#!/bin/bash
# Called by Maven (generate-sources): puts the classes of the AARs that copy-dependencies left in
# target/aars into target/classes, links the resources with Debian's aapt (writing the R classes
# of the library packages whose code runs), tells Robolectric where the manifest and resource
# table are, and makes the stand-in station's self-signed certificate.
set -e
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
for aar in $T/aars/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d $T/classes; fi
done
# androidx.core declares the API 31 attribute android:lStar, which the API 29 framework can't link.
sed -i '/name="android:lStar"/d' $T/aar/core-1.*/res/values/values.xml
aapt package -f -m --auto-add-overlay --extra-packages androidx.media3.session:androidx.core:androidx.media \
    -M src/main/AndroidManifest.xml -S src/main/res \
    -S $T/aar/media3-session-*/res -S $T/aar/core-1.*/res -S $T/aar/media-1.*/res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_
# The app's own R.java is hand-written and keeps its ids through res/values/public.xml.
rm $T/generated-sources/r/com/ralvazo/app/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.ralvazo.app
PROPS
if [ ! -f $T/station.p12 ]; then
    keytool -genkeypair -keystore $T/station.p12 -storetype PKCS12 -storepass changeit -alias station \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=radio.station.example \
        -ext SAN=dns:radio.station.example
fi
