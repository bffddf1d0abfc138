#!/usr/bin/env bash
# Android build steps that Maven has no plugin for; run by pom.xml (maven-antrun-plugin).
# $1 = target directory, $2 = framework-res.apk (Debian's android-framework-res).
# 1. Each AAR in target/aars: its classes.jar onto the class path (target/classes), its res and manifest
#    into target/aar/<name>.
# 2. aapt compiles AndroidManifest.xml and res (the app's, filtered into target/res, and the AARs')
#    into target/app.apk, Robolectric's resources APK, and writes the libraries' R classes; the app's
#    R.java is the hand-written one in src/main/java.
# 3. test_config.properties tells Robolectric where the APK and manifest are.
set -euo pipefail
t=$1; fw=$2; base=$(cd "$t/.." && pwd)
rm -rf "$t/aar" "$t/gen"; mkdir -p "$t/aar" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
for a in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$a" .aar)"; mkdir -p "$d"
  (cd "$d" && jar xf "$a")
  [ -f "$d/classes.jar" ] && (cd "$t/classes" && jar xf "$d/classes.jar")
done
rm -rf "$t/classes/META-INF"
# this aapt knows no <id name="x"/> (the same as <item name="x" type="id"/>), and Debian's framework has
# no android:lStar (API 31)
sed -i -e 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g' -e '/<attr name="android:lStar"\/>/d' \
  "$t"/aar/*/res/values*/*.xml
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t"/aar/*/AndroidManifest.xml | sort -u | paste -sd:)
res=(); for d in "$t"/aar/*/res; do res+=(-S "$d"); done
aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/src/main/AndroidManifest.xml" \
  -S "$t/res" "${res[@]}" -I "$fw" -F "$t/app.apk" -J "$t/gen" --extra-packages "$packages"
rm "$t/gen/com/mivatix/baecha/R.java"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
printf '%s\n' "android_resource_apk=$t/app.apk" "android_merged_manifest=$base/src/main/AndroidManifest.xml" \
  "android_custom_package=com.mivatix.baecha" > "$t/test-classes/com/android/tools/test_config.properties"
