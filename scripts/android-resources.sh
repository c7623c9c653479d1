#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path (test AARs on the test
# class path) and compiles the app's resources together with theirs through Debian's aapt, which
# writes the R classes and the resource package that Robolectric loads.
set -euo pipefail
aars=$1 framework=$2 apk=$3 target=$4
cd "$(dirname "$0")/.."
res_args=()
packages=()
for kind in main test; do
  classes=$target/classes
  [ "$kind" = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$aars/$kind"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    if [ "$kind" = main ] && [ -d "$dir/res" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$framework" -J "$target/generated-sources/r" -F "$apk" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
