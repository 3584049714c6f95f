#!/usr/bin/env bash
# Puts the AARs that maven-dependency-plugin copied under target/aar on the class paths (main ones
# into target/classes, test-only ones into target/test-classes) and makes R with aapt from
# src/main/res plus each main AAR's res. $1 is the framework-res.apk to compile against.
set -euo pipefail
t=target
rm -rf $t/aar/x $t/generated-sources/r
mkdir -p $t/aar/x $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
for aar in $t/aar/test/*.aar; do
  n=$(basename "$aar" .aar)
  d=$t/aar/x/$n
  unzip -qo "$aar" -d "$d"
  out=$t/test-classes
  [ -e $t/aar/main/$n.aar ] && out=$t/classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
  [ $out = $t/classes ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt 1 does not know the short <id name=".."/> tag
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I "$1" -A src/main/assets -J $t/generated-sources/r -F $t/resources.ap_
