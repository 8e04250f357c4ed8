#!/usr/bin/env bash
# Puts the Android libraries (AARs) into the build and makes R with Debian's aapt:
#  - the classes of each AAR go to target/classes (test AARs: target/test-classes);
#  - src/main/res and each AAR's res are copied, with what only aapt2 accepts rewritten for aapt v1;
#  - aapt writes R.java for the app, for com.example.im_camera and for each library package,
#    and packs the resources (and src/main/assets) into target/im.ap_ where Robolectric reads them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
W=$T/aapt
rm -rf "$W" "$T/generated-sources/r"
mkdir -p "$W/res" "$W/unpacked" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

unpack() { # $1 = folder of AARs, $2 = class folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    local name; name=$(basename "$aar" .aar)
    local dir="$W/unpacked/$name"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    echo "$dir"
  done
}
unpack "$T/aars/test" "$T/test-classes" > /dev/null
libs=$(unpack "$T/aars/main" "$T/classes")

fix_res() { # rewrites in a copied res folder what aapt v1 refuses
  find "$1" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r perl -0pi -e '
    s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/<attr format="[^"]*" (name="android:[^"]+")/<attr $1/g;
    s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
    s/<dimen name="[^"]+">[0-9.]+%<\/dimen>//g;'
  find "$1" -name '*.xml' -path '*/layout*' -print0 | xargs -0 -r perl -0pi -e '
    my %def; $def{$1}=1 while /\@\+id\/(\w+)/g;
    my %seen; s/(["\s])\@id\/(\w+)/(!$seen{$2} && $def{$2}) ? "$1\@+id\/$2" : "$1\@id\/$2"/ge;
    $seen{$1}=1 while /\@\+id\/(\w+)/g;'
}

res_args=(-S src/main/res)
packages=com.example.im_camera
for dir in $libs; do
  [ -d "$dir/res" ] || continue
  name=$(basename "$dir")
  cp -r "$dir/res" "$W/res/$name"
  fix_res "$W/res/$name"
  res_args+=(-S "$W/res/$name")
  if [ -s "$dir/R.txt" ]; then
    packages+=":$(perl -ne 'if (/package="([^"]+)"/) { print $1; exit }' "$dir/AndroidManifest.xml")"
  fi
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$packages" -F "$T/im.ap_"

# aapt v1 writes a javadoc block for every styleable attribute: drop them, javac gets faster
find "$T/generated-sources/r" -name R.java -print0 | xargs -0 perl -0pi -e 's{/\*\*.*?\*/}{}gs'
