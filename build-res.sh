#!/bin/sh
# Unpacks every AAR, puts its classes into target/classes (on the compile and test classpath),
# compiles the app's and the libraries' resources with Debian's aapt, and writes the file that
# Robolectric's binary resource mode reads from the test classpath.
set -eu
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/aapt" "$T/test-classes/com/android/tools"
unz() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else mkdir -p "$2" && (cd "$2" && jar xf "$1"); fi; }
RES="-S src/main/res"; PKGS=""
for aar in $(tr ':' ' ' < "$T/aars.txt"); do
  d=$T/aar/$(basename "$aar" .aar)
  unz "$aar" "$d"
  unz "$d/classes.jar" "$T/classes"
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    grep -rl '<aapt:attr' "$d/res" | xargs -r rm -f        # aapt v1 can't compile inline <aapt:attr>
    RES="$RES -S $d/res"
    PKGS="$PKGS${PKGS:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
  fi
done
rm -f "$T"/aar/material-*/res/drawable-v21/design_password_eye.xml   # the only user of the two removed files
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$PKGS" \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.aventri.test18381
PROPS
