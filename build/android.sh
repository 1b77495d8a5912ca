#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs and the apklib that
# maven-dependency-plugin copied, merges their classes into the class output, runs Debian's aapt
# for R.java and the resources apk that Robolectric reads, and builds the native stand-in.
# Usage: android.sh <build dir> <java.home> <framework-res.apk>
set -euo pipefail
out=$1; jhome=$2; fwres=$3
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out/aar-unpacked" "$out/classes" "$out/generated-sources/r" "$out/native" \
         "$out/test-classes/com/android/tools"

res_args=(-S "$root/src/main/res")
packages=()
if [ -d "$root/stubs/res" ]; then   # resources of the pull-to-refresh stand-in
  res_args+=(-S "$root/stubs/res"); packages+=(uk.co.senab.actionbarpulltorefresh.library)
fi
for f in "$out"/aar/*; do
  name=$(basename "$f"); name=${name%.*}
  dir="$out/aar-unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$f" -d "$dir"
    rm -f "$dir/libs/android-support-v4.jar"   # the apklib's bundled copy; support-v4 28.0.0 supplies it
    # the apklib's IcsLinearLayout narrows a method that is protected in today's LinearLayout
    [ -d "$dir/src" ] && sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' \
      "$dir/src/com/viewpagerindicator/IcsLinearLayout.java"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out/classes"; fi
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
  -I "$fwres" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  ${extra:+--extra-packages "$extra"}

if [ -d "$root/stubs/native" ]; then
  gcc -shared -fPIC -O1 -Wall -I "$jhome/include" -I "$jhome/include/linux" \
      -o "$out/native/libmondo-jni.so" "$root"/stubs/native/*.c -lpthread
fi

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.jalnolix.mondo
PROPS
