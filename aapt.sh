#!/bin/sh
# Build step (called by pom.xml): unpacks the AARs, puts their classes on the class path, makes R
# with Debian's aapt and tells Robolectric where the app's resources are.
# Arguments: the AAR folder, the classes folder, the R source folder, the resource package to write,
# the test classes folder.
set -e
aars=$1 classes=$2 rdir=$3 apk=$4 testclasses=$5
base=$(pwd)
res='' pkgs=''
cd "$aars"
for a in *.aar; do
  d=${a%.aar}
  rm -rf "$d"; mkdir "$d"; (cd "$d" && unzip -qo "../$a")
  if [ -f "$d/classes.jar" ]; then
    mkdir -p "$classes"; (cd "$classes" && unzip -qo "$aars/$d/classes.jar" -x 'META-INF/*')
  fi
  case $d in monitor-*) continue ;; esac
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    res="$res -S $aars/$d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    # androidx.cardview's R is part of the sources already.
    [ "$p" = androidx.cardview ] || pkgs="$pkgs:$p"
  fi
done
cd "$base"
mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J "$rdir" -F "$apk" --extra-packages "${pkgs#:}"
mkdir -p "$testclasses/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=cn.com.evvarix.handerstarbms\n' \
  "$apk" "$base/src/main/AndroidManifest.xml" "$base/src/main/assets" > "$testclasses/com/android/tools/test_config.properties"
