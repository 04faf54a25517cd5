#!/bin/bash
# Run by Maven (generate-sources) after dependency:copy-dependencies put the AARs in target/aar/<scope>/.
# Unzips each AAR's classes.jar onto the class path (target/classes, or target/test-classes for test AARs),
# links src/main/res + every AAR's res with Debian's aapt into target/resources.ap_ + R.java for the app and
# every AAR package, compiles the R classes, and writes Robolectric's test_config.properties.
set -euo pipefail
T=target; S=(); P=()
for a in $T/aar/*/*.aar; do
  d=${a%.aar}; unzip -qo $a -d $d
  if [[ $a == */test/* ]]; then unzip -qo $d/classes.jar -d $T/test-classes; continue; fi
  unzip -qo $d/classes.jar -d $T/classes
  [ -d $d/res ] || continue
  grep -q 'package="android\.\(support\|arch\)' $d/AndroidManifest.xml && continue  # support library: classes only
  # aapt (v1) rejects three aapt2-isms: <id name=../>, forward "@id/" references, format= on android: attrs
  find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/"@id\//"@+id\//g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  S+=(-S $d/res); P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  $([ -d src/main/assets ] && echo -A src/main/assets) --extra-packages $(IFS=:; echo "${P[*]}") \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/generated-sources/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.bramerex\n' \
  $PWD/src/main/AndroidManifest.xml $PWD/$T/resources.ap_ > $T/test-classes/com/android/tools/test_config.properties
