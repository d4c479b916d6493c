#!/usr/bin/env bash
# Compiles src/main/res with the AARs' resources (unpacked by aars.xml) into $1/resources.ap_,
# writes the R classes of the AARs' packages into $1/generated-sources/aapt (the app's own R.java
# stays the one in src/main/java) and Robolectric's test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$1
aars="$root/target/aars/unpacked"
framework=/usr/share/android-framework-res/framework-res.apk
gen="$out/generated-sources/aapt"
mkdir -p "$out" "$gen" "$out/test-classes/com/android/tools"
aapt package -f -x -M "$root/build/framework-shim/AndroidManifest.xml" -S "$root/build/framework-shim/res" \
  -F "$out/framework-shim.apk"
res=(-S "$root/src/main/res")
packages=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$root/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$out/framework-shim.apk" -I "$framework" -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$out/resources.ap_" 2>&1 | { grep -v 'ResourceType W' || true; }
[ -f "$out/resources.ap_" ]
rm -f "$gen/tech/elrerex/android/R.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=tech.elrerex.android
PROPS
