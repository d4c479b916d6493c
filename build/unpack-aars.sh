#!/usr/bin/env bash
# Unpacks each AAR copied to $1/files into $1/unpacked/<name>/ and its classes.jar into $1/classes.
# aapt v1 rejects <id name="x"/> in values: rewrite those as <item type="id" name="x"/>.
set -euo pipefail
out=$1
mkdir -p "$out/unpacked" "$out/classes"
for aar in "$out"/files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/unpacked/$name"
  [ -f "$dir/.done" ] && continue
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  if [ -f "$dir/classes.jar" ]; then (cd "$out/classes" && jar xf "$dir/classes.jar"); fi
  if [ -d "$dir/res/values" ]; then
    sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$dir"/res/values/*.xml
  fi
  touch "$dir/.done"
done
find "$out/classes/META-INF" -mindepth 1 ! -name "*.kotlin_module" -delete  # Kotlin needs the .kotlin_module files (viewModelScope, lifecycleScope)
