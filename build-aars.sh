#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: unpacks each AAR that dependency:copy-dependencies
# put in aar/, puts its classes on the class path (target/classes) and makes R.java with
# Debian's aapt from the app's manifest and resources and every AAR's resources.
# Arguments: the project folder, the framework-res.apk to link against.
set -euo pipefail
base=$1; framework=$2
rm -rf aar-x generated-sources/r; mkdir -p aar-x generated-sources/r classes
res=(); pkgs=()
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    # This API-29 aapt knows no android:lStar and no <id name=…/> item.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<attr name="android:lStar"/>##g' -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J generated-sources/r -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" ${extra:+--extra-packages "$extra"} -I "$framework" -F resources.ap_
