#!/bin/sh
# Unpacks each AAR that Maven copied to target/aars and makes R classes with aapt:
# com.norvenia.creepyartist.R from src/main/res, the same ids under com.norvenia.stickers
# and each AAR's package, plus target/resources.ap_ for Robolectric.
set -e
base=$1
target=$2
aars=$target/aars
res="-S $base/src/main/res"
pkgs=com.norvenia.stickers
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  fi
  [ -d "$dir/res" ] && res="$res -S $dir/res"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" $res \
  $([ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets") \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$pkgs" -F "$target/resources.ap_"
