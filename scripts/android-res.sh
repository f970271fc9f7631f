#!/usr/bin/env bash
# Build step (called by Maven in generate-sources): unpacks each library aar that
# maven-dependency-plugin copied into target/aar, puts its jars into target/classes and
# runs aapt once to write every R class and target/resources.ap_ for Robolectric.
set -euo pipefail
target=target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aar-unpacked"
packages=
res_dirs=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$name"
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "../../aar/$name.aar")
  for lib in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$lib" ] || continue
    lib=$(realpath "$lib")
    (cd "$target/classes" && jar xf "$lib")
  done
  rm -rf "$target/classes/META-INF"
  [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" \
  -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_dirs[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
