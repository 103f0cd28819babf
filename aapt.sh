#!/bin/bash
# Compiles src/main/res and the res/ of every AAR into target/resources.ap_ and the R classes,
# unpacks each AAR's classes.jar into target/classes, and tells Robolectric where it all is.
# Usage: aapt.sh <target dir>   (Maven runs it in generate-sources)
set -e
t=$1
cd "$(dirname "$0")"
mkdir -p "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

# Our packages that use R without importing com.ixnora.ttsnote.R.
packages=(com.sp.ispeecher com.LorleRix com.xiaomi.ad.demo)
res=(-S src/main/res)
for aar in "$t"/aar/*.aar; do
  [ -e "$aar" ] || continue
  d=${aar%.aar}
  rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml 2>/dev/null || true)
  [ -f "$d/classes.jar" ] && (cd "$t/classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*' 2>/dev/null || true)
  if [ -d "$d/res" ]; then
    # aapt v1 wants ids declared where a layout first names them, and <item type="id"> in values.
    find "$d/res" -name '*.xml' -path '*layout*' -exec sed -i 's|"@id/|"@+id/|g' {} +
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && packages+=("$p")
  fi
done

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.ixnora.ttsnote
P
