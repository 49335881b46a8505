#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar and
# target/aar-test, puts their classes on the class paths, links the app's and the AARs' resources
# with Debian's aapt into target/resources.ap_ and writes R for the app and for each AAR's package.
set -eu
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

unpack() { # aar, class folder
  local d="$t/aar-x/$(basename "$1" .aar)"
  unzip -qo "$1" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  true
}
for a in "$t"/aar/*.aar; do unpack "$a" "$t/classes"; done
for a in "$t"/aar-test/*.aar; do unpack "$a" "$t/test-classes"; done
rm -rf "$t/classes/META-INF" "$t/test-classes/META-INF"

# aapt v1 on API 29 cannot read some of the AARs' newer resource syntax: each is rewritten to an
# older form it reads.
res_args=()
for d in "$t"/aar-x/*/; do
  [ -d "$d/res" ] || continue
  rm -rf "$d"/res/*-v3[0-9]*
  find "$d/res" -name '*.xml' -exec sed -i -E \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' \
    -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
    -e 's/<dimen name="([^"]*)">([^<]*%)<\/dimen>/<item name="\1" type="dimen" format="fraction">\2<\/item>/g' \
    -e 's/"@id\//"@+id\//g' {} +
  res_args+=(-S "$d/res")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.ap_" --output-text-symbols "$t"

# Each AAR's classes read their own R: written from the AAR's R.txt with the linked values.
for d in "$t"/aar-x/*/; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  out="$t/generated-sources/r/${pkg//.//}"
  mkdir -p "$out"
  sort -k2,2 -s "$d/R.txt" | awk -v pkg="$pkg" '
    NR == FNR { key = $2 " " $3; $1 = $2 = $3 = ""; value[key] = substr($0, 4); next }
    FNR == 1 { print "package " pkg ";\npublic final class R {" }
    ($2 " " $3) in value {
      if ($2 != type) { if (type != "") print "}"; type = $2; print "public static final class " type " {" }
      print "public static " $1 " " $3 " = " value[$2 " " $3] ";"
    }
    END { if (type != "") print "}"; print "}" }' "$t/R.txt" - > "$out/R.java"
done
