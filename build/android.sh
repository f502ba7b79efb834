#!/usr/bin/env bash
# Joins the AARs that Maven copied (in its repository layout) into AARS to the build; Maven puts no
# AAR on a class path.
#   android.sh classes AARS CLASSES
#     (build/android-libs) unpacks each AAR's classes into CLASSES, the classes of that module.
#   android.sh resources AARS MAIN GEN APK TESTJAR
#     (build/app) puts androidx.test's classes into TESTJAR for the tests alone, and runs one aapt over
#     MAIN/res, MAIN/assets and every AAR's res/: it makes R for each package that the code imports
#     (in GEN) and the resource package that Robolectric reads (APK).
set -euo pipefail
mode=$1 aars=$2
unpack() { mkdir -p "$2" && (cd "$2" && jar xf "$1"); }
for aar in $(find "$aars" -name '*.aar' | sort); do
  [ -d "${aar%.aar}" ] || unpack "$aar" "${aar%.aar}"
done
if [ "$mode" = classes ]; then
  for jar in $(find "$aars" -path '*/classes.jar' -o -path '*/libs/*.jar' | sort); do
    unpack "$jar" "$3"
  done
  rm -rf "$3/META-INF"
  exit 0
fi
main=$3 gen=$4 apk=$5 testjar=$6
rm -rf "$testjar.d"
for jar in $(find "$aars/androidx/test" -path '*/classes.jar'); do unpack "$jar" "$testjar.d"; done
jar cf "$testjar" -C "$testjar.d" .
res=() pkgs=flipboard.core:flipboard.resources:flipboard.res:flipboard.cn
for manifest in $(find "$aars" -name AndroidManifest.xml | sort); do
  [ -d "$(dirname "$manifest")/res" ] && res+=(-S "$(dirname "$manifest")/res")
  pkgs+=:$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)
done
[ -d "$main/assets" ] && res+=(-A "$main/assets")
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$apk" --extra-packages "$pkgs"
