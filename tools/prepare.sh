#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AAR libraries that
# dependency:copy-dependencies left in target/aars on the class path (target/classes), and makes
# R and the resource package (target/resources.ap_) with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/classes target/aar-res target/generated-sources/r
for aar in target/aars/*.aar; do
  name=$(basename "$aar" .aar)
  if [ ! -e "target/aar-res/$name.done" ]; then
    unzip -p "$aar" classes.jar > target/aar-res/classes.jar
    unzip -qo target/aar-res/classes.jar -d target/classes -x 'META-INF/*'
    touch "target/aar-res/$name.done"
  fi
done
# Glide (R.id.glide_custom_view_target_tag) and Play services' basement (R.string, read by
# FirebaseApp) read their own R: their resources go in with the app's.
for lib in glide play-services-basement; do
  rm -rf "target/aar-res/$lib" && mkdir -p "target/aar-res/$lib"
  unzip -qo target/aars/$lib-*.aar 'res/*' -d "target/aar-res/$lib"
done
aapt package -f -m --auto-add-overlay --extra-packages com.bumptech.glide:com.google.android.gms.common \
  -J target/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res -S target/aar-res/glide/res -S target/aar-res/play-services-basement/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
