#!/usr/bin/env bash
# Build step (antrun, phase generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aar/{main,test} (classes to target/classes or target/test-classes), makes every R and
# the resources apk with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
shopt -s nullglob
t=target
pkgs=()
res=(-S src/main/res)
acts=
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  mkdir -p $out
  for aar in $t/aar/$scope/*.aar; do
    d=$t/aar/x/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
    # their code reads its own R at run time
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ $scope = test ] && acts+=$(perl -0ne 'print "$1\n" while /(<activity\b[^>]*\/>|<activity\b.*?<\/activity>)/sg' "$d/AndroidManifest.xml")
    [ -d "$d/res" ] || continue
    # aapt v1 knows the API-29 framework only: drop -v30 and up, mend what it cannot read
    find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    find "$d/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$d/res")
  done
done
mkdir -p $t/android $t/generated-sources/r $t/test-classes/com/android/tools
# the app's manifest with the test AARs' activities (ui-test-manifest's for createComposeRule)
ACTS="$acts" perl -0pe 's|</application>|$ENV{ACTS}\n    </application>|' src/main/AndroidManifest.xml > $t/android/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M $t/android/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/android/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${res[@]}"
javac -nowarn -d $t/classes $(find $t/generated-sources/r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.calvelia.p8\n' \
  "$PWD/$t/android/resources.ap_" "$PWD/$t/android/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
