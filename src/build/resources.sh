#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that dependency:copy-dependencies
# left in target/aars, puts their classes in target/classes, and runs aapt over the app's and the
# libraries' resources to make R.java and the resources apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/../.."
target=target
aars=$target/aar
rdir=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$aars" "$rdir"
mkdir -p "$aars" "$rdir" "$target/classes" "$target/test-classes/com/android/tools"

res_args=(-S src/main/res)
packages=(io.coda.pods io.coda.viewcomponents)
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/$name
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 10 reads an older resource syntax than the libraries are written in.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
      -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*<manifest[^>]*package="([^"]*)".*/\1/p' <(tr '\n' ' ' < "$dir/AndroidManifest.xml"))")
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  --min-sdk-version 24 --target-sdk-version 29 \
  -J "$rdir" -F "$target/resources.ap_"

# The generated comments are most of R.java's size and slow the compilers down.
find "$rdir" -name R.java -exec perl -0pi -e 's#/\*.*?\*/##gs; s#\n\s*\n#\n#g' {} +

root=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$target/resources.ap_
android_custom_package=io.coda.codaapp
EOF
