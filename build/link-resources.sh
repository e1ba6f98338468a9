#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AARs that the dependency plugin
# listed in target/aars-main.txt and target/aars-test.txt on the class path, and links their resources with the app's through
# Debian's aapt into target/resources.ap_ and the R classes under target/generated-sources/r.
set -euo pipefail
framework_res=$1
target=target
rm -rf "$target/generated-sources/r" "$target/aars" "$target/aar-res" "$target/merged-assets"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" \
  "$target/aar-res" "$target/merged-assets"
[ -d src/main/assets ] && cp -r src/main/assets/. "$target/merged-assets/"
for scope in main test; do
  tr ':' '\n' < "$target/aars-$scope.txt" | while read -r aar; do
    [ -z "$aar" ] && continue
    dir="$target/aars/$scope/$(basename "$aar" .aar)"
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  done
done

res_args=()
packages=()
for aar in "$target"/aars/main/*/; do
  name=$(basename "$aar")
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
  for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"; done
  [ -d "$aar/assets" ] && cp -r "$aar/assets/." "$target/merged-assets/"
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # aapt v1 does not know aapt2's <id name="x"/> form.
    cp -r "$aar/res" "$target/aar-res/$name"
    find "$target/aar-res/$name" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$target/aar-res/$name")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
# Test-only AARs (androidx.test:monitor, brought by Robolectric) go on the test class path.
for aar in "$target"/aars/test/*/; do
  [ -d "$target/aars/main/$(basename "$aar")" ] && continue
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A "$target/merged-assets" \
  -I "$framework_res" -J "$target/generated-sources/r" \
  --custom-package com.evvotec.vistaplayer --extra-packages "$extra" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.evvotec.vistaplayer
PROPS
