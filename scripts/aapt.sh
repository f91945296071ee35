#!/usr/bin/env bash
# Resource pipeline (run by Maven in generate-sources): puts each AAR's classes on the class path,
# compiles the app's resources together with the AARs' with aapt, writes R for the app package,
# com.obdetra.libmoneywiz and each library package, adds the chart pages' library to the assets and
# packages everything for Robolectric.
set -euo pipefail
FRAMEWORK_RES="$1"
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r $T/classes/com/android/tools
res_args=() ; pkgs=com.obdetra.libmoneywiz
for f in $T/aar-files/*.aar; do
  d=$T/aars/$(basename "$f" .aar); [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$f" -d "$d"; }
done
for aar in $T/aars/*/; do
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d $T/classes && rm -rf $T/classes/META-INF
  for lib in "$aar"libs/*.jar; do [ -f "$lib" ] && unzip -qo "$lib" -d $T/classes && rm -rf $T/classes/META-INF; done
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    pkgs="$pkgs:$pkg"
  fi
done
rm -rf $T/assets && mkdir -p $T/assets && cp -r src/main/assets/. $T/assets/ && rm -f $T/assets/obdetra-schema.sql
python3 scripts/build-db.py src/main/assets/obdetra-schema.sql $T/assets/obdetra.sql
# The chart pages' library: Highcharts from the npm registry by name and version, kept in target/
# and in npm's cache, so rebuilds and offline runs take the tarball already fetched.
HC=highcharts-9.2.2
[ -f $T/$HC.tgz ] || npm pack --silent --prefer-offline --pack-destination $T ${HC/-/@} >/dev/null
tar xzf $T/$HC.tgz -C $T/assets/HighCharts --strip-components=1 package/highcharts.js package/modules/drilldown.js
assets=(-A $T/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK_RES" -J $T/generated-sources/r --extra-packages "$pkgs" \
  -F $T/resources.ap_
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=com.brivivik.androidphone_free
PROPS
