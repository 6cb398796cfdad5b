#!/usr/bin/env bash
# Prepares the Android part of the Maven build: unpacks the AAR dependencies listed in $1 (a class
# path), puts their classes into target/classes, and runs Debian's aapt over the app's and the
# libraries' resources, writing R for the app and for each library package and the resource APK
# that Robolectric loads.
set -euo pipefail
list=$1 target=$2
aars=$target/aars classes=$target/classes gen=$target/generated-sources/r
rm -rf "$aars" "$gen"
mkdir -p "$aars" "$classes" "$gen"
res=(-S src/main/res)
packages=()
for aar in $(tr ':' ' ' < "$list"); do
  dir=$aars/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_"
# Each library reads its own R: a small class per package whose nested classes extend the app's.
app=$gen/lt/zalvanor/app/R.java
sed -i 's/public final class/public class/; s/public static final class/public static class/' "$app"
types=$(sed -n 's/^ *public static class \([a-z]*\) {/\1/p' "$app")
for package in $(printf '%s\n' "${packages[@]}" | sort -u); do
  [ "$package" = lt.zalvanor.app ] && continue
  mkdir -p "$gen/${package//.//}"
  {
    echo "package $package;"
    echo "public final class R {"
    for type in $types; do echo "  public static class $type extends lt.zalvanor.app.R.$type {}"; done
    echo "}"
  } > "$gen/${package//.//}/R.java"
done
