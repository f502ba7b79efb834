#!/usr/bin/env bash
# Joins the AARs that Maven copied into target/aar to the build. Maven puts no AAR on a class path, so
# each AAR's classes go with the app's classes (androidx.test's into one jar for the tests alone); its
# res/ and the app's go through one aapt call, which makes R for every package that the code imports
# and the resource package that Robolectric reads.
set -euo pipefail
aars=$1 classes=$2 gen=$3 apk=$4 testjar=$5
res=() pkgs=flipboard.core:flipboard.resources:flipboard.res:flipboard.cn
mkdir -p "$classes" "$gen" "$(dirname "$testjar")/test-aar"
for aar in $(find "$aars" -name '*.aar' | sort); do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then mkdir -p "$dir"; (cd "$dir" && jar xf "$aar"); fi
  case $aar in
    "$aars"/androidx/*) (cd "$(dirname "$testjar")/test-aar" && jar xf "$dir/classes.jar") ;;
    *) for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
         [ -f "$j" ] && (cd "$classes" && jar xf "$j" && rm -rf META-INF)
       done ;;
  esac
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
done
jar cf "$testjar" -C "$(dirname "$testjar")/test-aar" .
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$apk" --extra-packages "$pkgs"
