#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied to target/aars and makes R with Debian's aapt.
# Run by exec-maven-plugin in generate-sources; $1 is framework-res.apk, $2 the build directory.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=${2:-$PWD/target}
U=$T/aar
rm -rf "$U" "$T/generated-sources/r"
mkdir -p "$U" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/generated-test-resources/com/android/tools"

unpack() { # aar dir, classes dir
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d=$U/$(basename "$f" .aar)
    [ -d "$d" ] && continue
    mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -q -o "$j" -x 'META-INF/*' -d "$2" 2>/dev/null
    done
    echo "$d" >> "$U/$3.list"
  done
}
unpack "$T/aars/main" "$T/classes" main
[ -d "$T/aars/test" ] && unpack "$T/aars/test" "$T/test-classes" test

# aapt (API 29) can't read some newer forms in the libraries' values: mend the copies.
RES=(-S src/main/res)
PKGS=()
for d in $(cat "$U/main.list"); do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
  [ -d "$d/res" ] || continue
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
    -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
    -e 's|(<attr name="android:[A-Za-z]+") format="[^"]*"|\1|g' \
    -e 's|<attr format="[^"]*" (name="android:[A-Za-z]+")|<attr \1|g' {} +
  RES+=(-S "$d/res")
done
# ids that library layouts use but no library declares
mkdir -p "$U/ids/res/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  cat "$U"/*/R.txt 2>/dev/null | awk '$2=="id"{print $3}' | sort -u | sed 's|.*|<item type="id" name="&"/>|'
  echo '</resources>'
} > "$U/ids/res/values/ids.xml"
RES+=(-S "$U/ids/res")

aapt package -f -m --auto-add-overlay --no-crunch \
  -M src/main/AndroidManifest.xml "${RES[@]}" -A src/main/assets -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"

cat > "$T/generated-test-resources/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=kh.ipay.mobile
EOF
