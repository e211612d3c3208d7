#!/usr/bin/env bash
# Compiles the app's resources with Debian's aapt so that every id in the committed R.java keeps
# its number, merges the AARs' resources and classes, and points Robolectric at the result.
# Usage: build/android-resources.sh <framework-res.apk>   (run from the project root by Maven)
set -euo pipefail
framework=$1
t=target
rm -rf "$t/res-work" "$t/generated-sources/aapt"
mkdir -p "$t/res-work/app" "$t/res-work/assets" "$t/generated-sources/aapt" "$t/classes" "$t/test-classes/com/android/tools"

# The app's resources, with a public.xml made from R.java.
cp -r src/main/res/. "$t/res-work/app/"
mkdir -p "$t/res-work/app/values"
awk '
  /static final class [a-z]+/ { type = $5 }
  /public static int [A-Za-z0-9_]+ = [0-9]+;/ {
    name = $4; id = $6; sub(/;/, "", id)
    if (type == "style") gsub(/_/, ".", name)
    printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id
  }
  BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" }
  END { print "</resources>" }
' src/main/java/net/dorranex/android/R.java > "$t/res-work/app/values/public.xml"
[ -d src/main/assets ] && cp -r src/main/assets/. "$t/res-work/assets/"

# Each AAR: classes on the class path, resources and assets into the merge.
sources=(-S "$t/res-work/app")
packages=()
unpack() { # aar, class folder
  local aar=$1 dest=$2 name work
  name=$(basename "$aar" .aar)
  work="$t/res-work/aar/$name"
  mkdir -p "$work"
  unzip -qo "$aar" -d "$work"
  [ -f "$work/classes.jar" ] && unzip -qo "$work/classes.jar" -d "$dest" -x 'META-INF/*'
  for jar in "$work"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'; done
  if [ -d "$work/res" ]; then
    find "$work/res" -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
    sources+=(-S "$work/res")
  fi
  [ -d "$work/assets" ] && cp -r "$work/assets/." "$t/res-work/assets/"
  if [ -s "$work/R.txt" ]; then
    local pkg
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n 1)
    # androidx.fragment's R is a committed source.
    [ -n "$pkg" ] && [ "$pkg" != androidx.fragment ] && packages+=("$pkg")
  fi
  return 0
}
for aar in "$t"/aar/main/*.aar; do unpack "$aar" "$t/classes"; done
# Test AARs (androidx.test's monitor): those the app doesn't already hold.
for aar in "$t"/aar/test/*.aar; do
  [ -f "$t/aar/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I "$framework" "${sources[@]}" -A "$t/res-work/assets" \
  -m -J "$t/generated-sources/aapt" --extra-packages "$extra" -F "$t/resources.ap_"
rm -f "$t/generated-sources/aapt/net/dorranex/android/R.java"
echo "android_resource_apk=$(pwd)/$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
