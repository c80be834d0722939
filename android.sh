#!/usr/bin/env bash
# Android's part of the build that Maven can't do: unpack the AARs onto the class paths, link the
# resources with Debian's aapt into target/resources.ap_ (R classes for the app and each library),
# and tell Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-res $T/r-src && mkdir -p $T/classes $T/test-classes $T/aar-res $T/r-src $T/r-classes
res=() packages=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  case "$name" in androidx.test*|androidx.compose.ui-ui-test*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  dir=$T/aar-res/$name && mkdir -p "$dir"
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $out || [ $? -eq 1 ]; fi  # 1: an empty classes.jar
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 reads neither aapt2's <id name="x"/> nor API 31's android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $FRAMEWORK -A src/main/assets -J $T/r-src --extra-packages "$extra" -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/r-src -name '*.java')
mkdir -p $T/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_custom_package=app.solsalio.mobile\n' "$PWD/$T/resources.ap_" \
  > $T/test-classes/com/android/tools/test_config.properties
# The messaging engine's native library stand-in, loaded by MessagingService (surefire passes
# -Djava.library.path=target/native).
mkdir -p $T/native && gcc -shared -fPIC -o $T/native/libapp-lib.so stubs/engine/app-lib.c
