#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied into target/aars and
# target/aars-test, makes R.java and the resource table with Debian's aapt, puts the AARs' classes on the
# class paths and writes the test config Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
pkg=com.ValteRix.flipimagemirrorimage

unpack() { # aar folder, destination of its classes
  local aar=$1 classes=$2 dir
  dir=$t/aar/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt 1 reads neither <id name=".."/> nor format= on android: attributes inside a declare-styleable
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
        s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/<attr\s+format="[^"]*"\s+(name="android:)/<attr $1/g;
        s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g'
    fi
  fi
  mkdir -p "$classes"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  return 0
}

main_aars=()
for aar in $t/aars/*/*.aar; do
  main_aars+=("$aar")
  unpack "$aar" $t/classes
done
for aar in $t/aars-test/*/*.aar; do
  [ -f "$t/aars/$(basename "$(dirname "$aar")")/$(basename "$aar")" ] || unpack "$aar" $t/test-classes
done

# aapt 1 refuses a reference to an id declared later in the same file: declare every id up front
res_args=(-S src/main/res)
packages=()
for aar in "${main_aars[@]}"; do
  dir=$t/aar/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
mkdir -p $t/ids/values
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_.]+' src/main/res $t/aar/*/res 2>/dev/null | sed -E 's/@\+?id\///' | sort -u |
    sed 's/.*/  <item type="id" name="&"\/>/'
  echo '</resources>'
} > $t/ids/values/ids.xml

mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -S $t/ids \
  -I $framework --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $t/generated-sources/r -F $t/resources.ap_

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=$pkg
EOF
