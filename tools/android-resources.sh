#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path,
# compiles all resources with Debian's aapt (v1) and writes Robolectric's test_config.properties.
# Usage: android-resources.sh <basedir> <build-dir> <app-package> <framework: dir or apk> <own library packages, : separated>
set -euo pipefail
BASE=$1; OUT=$2; PKG=$3; FW=$4; OWN=$5
AARS=$OUT/aars; X=$OUT/aar; GEN=$OUT/generated-sources/r; APT=$OUT/aapt
rm -rf "$X" "$GEN" "$APT"; mkdir -p "$X" "$GEN" "$APT" "$OUT/classes" "$OUT/test-classes/com/android/tools"

unpack() {  # $1 = aar, $2 = class output dir
  local name d; name=$(basename "$1" .aar); d=$X/$name
  mkdir -p "$d"; (cd "$d" && jar xf "$1")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$2" && jar xf "$j")
  done
  rm -rf "$2/META-INF/MANIFEST.MF"
}

RES_ARGS=(-S "$BASE/src/main/res"); IFS=: read -r -a PKGS <<< "$OWN"
for aar in "$AARS"/main/*.aar; do
  unpack "$aar" "$OUT/classes"
  d=$X/$(basename "$aar" .aar)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$PKG" ] && PKGS+=("$p")
  fi
done
for aar in "$AARS"/test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$OUT/test-classes"; done

# aapt v1 (Android 10) does not know some things newer AARs' res/values contain; rewrite them:
#  <macro> (material >= 1.8, expanded at compile time by aapt2) -> expand @macro/x references, drop definitions
#  <id name="x"/> (lifecycle 2.6, savedstate 1.2, activity 1.6) -> <item type="id" name="x"/>
#  <attr format=".." name="android:x"/> inside declare-styleable (constraintlayout 2.0) -> drop the format
#  <dimen name="x">30%</dimen> (material 1.9) -> <item name="x" type="dimen" format="fraction">30%</item>
{ find "$X" -path '*/res/*' -name '*.xml' -print0 | xargs -0 grep -h '<macro ' || true; } | \
  perl -ne 'print "$1\t$2\n" while /<macro name="([^"]+)">([^<]*)<\/macro>/g' > "$APT/macros.tsv"
find "$X" -path '*/res/*' -name '*.xml' -print0 | \
  { xargs -0 grep -l -E '@macro/|<macro |<id name=|<attr format="[^"]*" name="android:|%</dimen>' || true; } | \
  xargs -r perl -i -pe 'BEGIN { open(F, "<", shift @ARGV); while (<F>) { chomp; my ($k, $v) = split /\t/; $m{$k} = $v } }
    s/\@macro\/([A-Za-z0-9_.]+)/exists $m{$1} ? $m{$1} : "\@macro\/$1"/ge;
    s/^\s*<macro name="[^"]*">[^<]*<\/macro>\s*$//;
    s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
    s/<dimen name="([^"]+)">([-0-9.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;' "$APT/macros.tsv"
#  "@id/x" referring to an id declared further down a layout (aapt v1 needs it declared first) -> "@+id/x"
find "$X" -path '*/res/*' -not -path '*/res/values*' -name '*.xml' -print0 | { xargs -0 grep -l '"@id/' || true; } | \
  xargs -r perl -i -pe 's/"\@id\//"\@+id\//g'

# A directory with resources.arsc + AndroidManifest.xml is zipped into an apk for aapt -I.
if [ -d "$FW" ]; then (cd "$FW" && jar --create --no-manifest --no-compress --file "$APT/framework.apk" resources.arsc AndroidManifest.xml); FW=$APT/framework.apk; fi

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -J "$GEN" --extra-packages "$EXTRA" -F "$APT/resources.ap_"

cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$APT/resources.ap_
android_custom_package=$PKG
PROPS
echo "aapt: ${#RES_ARGS[@]} -S args, $(echo "$EXTRA" | tr ':' '\n' | wc -l) extra packages"
