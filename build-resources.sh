#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the support library's AARs onto the class path and
# makes R and the resource package with Debian's aapt.
set -e
mkdir -p target/generated-sources/r target/classes
for a in target/aar/*.aar; do unzip -qo "$a" -d "${a%.aar}"; unzip -qo "${a%.aar}/classes.jar" -d target/classes; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S target/aar/gridlayout-v7/res \
     -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
     --extra-packages android.support.v7.gridlayout -J target/generated-sources/r -F target/resources.ap_
