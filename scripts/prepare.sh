#!/usr/bin/env bash
# Build step run by Maven (generate-sources): what Android's Gradle plugin would do for this app.
# - unpacks each AAR's classes.jar into target/classes (Maven puts no AAR on a class path);
# - compiles the manifest and resources with Debian's aapt, with play-services-basement's own R;
# - points Robolectric at the resource apk (test_config.properties);
# - builds the native speech runtime stand-in (stubs/native) for java.library.path.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
mkdir -p "$T/classes" "$T/aar-res" "$T/generated-sources/aapt" "$T/test-classes/com/android/tools" "$T/native"
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  stamp="$T/aar-res/$name.done"
  [ -f "$stamp" ] && continue
  if unzip -l "$aar" classes.jar >/dev/null 2>&1; then
    unzip -p "$aar" classes.jar > "$T/aar-res/$name.jar"
    unzip -qo "$T/aar-res/$name.jar" -d "$T/classes"
    rm "$T/aar-res/$name.jar"
  fi
  case "$name" in play-services-basement-*) unzip -qo "$aar" 'res/*' -d "$T/aar-res/basement" ;; esac
  touch "$stamp"
done
# Debian's framework-res is API 29, which has no "microphone" foreground-service type (API 30):
# aapt compiles a copy without it. Robolectric does not check the type.
sed 's/connectedDevice|microphone/connectedDevice/' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f --auto-add-overlay -M "$T/AndroidManifest.xml" -S src/main/res -S "$T/aar-res/basement/res" \
  --extra-packages com.google.android.gms.common -I /usr/share/android-framework-res/framework-res.apk \
  -F "$T/resources.ap_" -J "$T/generated-sources/aapt"
# Debian's aapt writes every package's R to one R.java: the last, play-services-basement's, stays.
# The app's own R.java is committed with its fixed ids.
echo "android_resource_apk=$(realpath "$T")/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
JDK=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" stubs/native/localwhisper.c -larchive -lm \
  -o "$T/native/liblocalwhisper.so"
