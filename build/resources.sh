#!/bin/bash
# Puts the AARs' classes on the class path and compiles every res/ (the app's, Capacitor's and the
# AARs') into target/aapt/resources.ap_ with Debian's aapt, which also writes the libraries' R classes.
set -euo pipefail
[ -d node_modules/@capacitor/android ] || npm ci
out=target/aapt
rm -rf "$out" && mkdir -p "$out/gen" "$out/shim/res/values" target/classes target/test-classes
res=() packages=com.getcapacitor.android
for aar in target/aar/*/*.aar; do
  dir=$out/aar/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  classes=target/classes && [[ $aar == */test/* ]] && classes=target/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"; done
  [[ $aar == */test/* || ! -d $dir/res ]] && continue
  # aapt v1 rejects <id name="x"/> in values
  find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ "$package" = androidx.viewpager ] || packages+=:$package
done
# aapt's harmless warnings about the second framework package
quiet() { grep -v -e typeSpec -e 'beyond type entryCount' || true; }
# androidx.core declares android:lStar (API 31), which Debian's API-29 framework lacks.
echo '<manifest package="android"/>' >"$out/shim/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' >"$out/shim/res/values/attrs.xml"
aapt package -f -x -M "$out/shim/AndroidManifest.xml" -S "$out/shim/res" -I /usr/share/android-framework-res/framework-res.apk -F "$out/shim.apk" 2>&1 | quiet
capacitor=node_modules/@capacitor/android/capacitor/src/main
aapt package -f -m --auto-add-overlay --min-sdk-version 23 --target-sdk-version 35 -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -I "$out/shim.apk" -A "$capacitor/assets" -F "$out/resources.ap_" -J "$out/gen" \
  -S src/main/res -S "$capacitor/res" "${res[@]}" --extra-packages "$packages" 2>&1 | quiet
# The committed com.gartarel.app.R holds the app's ids.
rm "$out/gen/com/gartarel/app/R.java"
