#!/usr/bin/env bash
# Run by Maven (generate-sources) with Capacitor's src/main as $1, after the AARs were copied to
# target/aar: puts each AAR's classes on the class path (target/classes) and compiles the app's,
# Capacitor's and every AAR's resources with Debian's aapt into target/app.apk (with Capacitor's
# assets), generating the libraries' R classes. The app's own R.java is the one in src/main/java.
set -euo pipefail
cap=$1 t=target fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar-x $t/generated-sources/r $t/lstar
mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/lstar/res/values
res=(-S src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $t/classes; done
  if [ -d $d/res ]; then
    # aapt v1 does not know aapt2's <id name="x"/> shorthand.
    find $d/res -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name=#<item type="id" name=#g' {} +
    res+=(-S $d/res)
  fi
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# Debian's framework-res (API 29) lacks android:lStar (API 31), which androidx.core uses: a tiny
# package "android" defines it at its real id, and aapt warns of the gap each time it reads it.
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
  -I $t/lstar.apk -I $fw --extra-packages $pkgs -m -J $t/generated-sources/r -F $t/app.apk \
  2> >(grep -Eiv 'entry ?count' >&2)
rm $t/generated-sources/r/br/com/mellatra/app/R.java
