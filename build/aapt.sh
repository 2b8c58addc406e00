#!/bin/bash
# Unpacks the androidx AARs (classes into target/classes, res for aapt) and makes R with Debian's aapt.
set -e
FRAMEWORK="$1"
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r
RES=""
PKGS="com.evdadex.wallet:com.evdadex.common:com.evdadex.location:com.evdadex.shopper:com.evdadex.tools:com.evdadex.barcodescanner"
for aar in $T/aar/*.aar; do
  [ -e "$aar" ] || continue
  d="${aar%.aar}"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && (cd "$d" && jar xf "../$(basename "$aar")")
    [ -f "$d/classes.jar" ] && (cd $T/classes && jar xf "../../$d/classes.jar")
    if [ -d "$d/res" ]; then
      for f in "$d"/res/values*/*.xml; do
        [ -e "$f" ] || continue
        sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' "$f"
      done
    fi
  fi
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && PKGS="$PKGS:$p"
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS \
  -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$PKGS"
