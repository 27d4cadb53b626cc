#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of every AAR that Maven copied on the
# class paths (main ones into target/classes, test-only ones into target/test-classes), makes R.java
# for the app and each library package and the resource apk with Debian's aapt, and writes the
# test_config.properties that Robolectric reads.
set -euo pipefail
cd "$1"
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools" "$T/assets"

unpack() { # $1 the aar, $2 where its classes go
  local dir=$T/aar-unpacked/$(basename "$1" .aar)
  unzip -qo "$1" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$2"; fi
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
  return 0
}
for aar in "$T"/aars/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aars/test/*.aar; do unpack "$aar" "$T/test-classes"; done

# aapt v1 refuses <id name="x"/> in values files, and knows only the framework attributes of
# Debian's framework-res (API 29): a newer one named in a declare-styleable becomes a local attr
# android_<name>, which keeps the R.styleable field that the library code reads.
known=$(aapt dump resources "$FRAMEWORK" | sed -n 's/.*android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u)
res_args=() packages=()
for aar in "$T"/aars/main/*.aar; do
  dir=$T/aar-unpacked/$(basename "$aar" .aar)
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -d "$dir/res" ] || continue
  res_args+=(-S "$dir/res")
  for values in "$dir"/res/values*/*.xml; do
    [ -f "$values" ] || continue
    sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' "$values"
    for attr in $(grep -o 'attr name="android:[A-Za-z0-9_]*"' "$values" | sed 's/.*android:\([A-Za-z0-9_]*\)"/\1/' | sort -u); do
      grep -qx "$attr" <<<"$known" || sed -i "s/attr name=\"android:$attr\"/attr name=\"android_$attr\" format=\"float\"/g" "$values"
    done
  done
done
[ -d src/main/res ] && res_args=(-S src/main/res "${res_args[@]}")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  "${res_args[@]}" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.example.africancashless
PROPS
