#!/bin/bash
# Android build steps that Maven has no plugin for: unpacks the classes and assets of the AARs that
# the pom copied to target/aars, writes androidx.core's R ids, packs the manifest, res/ and the
# assets with Debian's aapt, and points Robolectric at the result.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-tmp $t/assets
mkdir -p $t/classes $t/aar-tmp $t/assets $t/generated-sources/androidx/androidx/core $t/test-classes/com/android/tools
for aar in $t/aars/*.aar; do
  unzip -qo "$aar" classes.jar -d $t/aar-tmp
  unzip -qo $t/aar-tmp/classes.jar -d $t/classes -x 'META-INF/*'
  unzip -qo "$aar" 'assets/*' -d $t 2>/dev/null || true
done
{
  echo 'package androidx.core; public final class R { public static final class id {'
  unzip -p $t/aars/core-*.aar R.txt | awk '$1 == "int" && $2 == "id" { print "public static final int " $3 " = " $4 ";" }'
  echo '} }'
} > $t/generated-sources/androidx/androidx/core/R.java
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.zaldedor.james.app
PROPS
