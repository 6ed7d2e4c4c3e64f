#!/usr/bin/env bash
# Run by Maven (generate-sources): jetifies the support-library AARs, unpacks every AAR's classes into
# target/classes, rewrites AAR res XML that Debian's aapt can't read, gathers the assets, and makes R.java
# and the resource apk (target/resources.ap_) with aapt.
# Arguments: the jetifier's class path.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar-in $T/aar-x $T/classes $T/assets $T/generated-sources/r
for lib in com.afollestad.material-dialogs.core me.zhanghai.android.materialprogressbar.library; do
  mv $T/aar/$lib.aar $T/aar-in/
  set -- "$@" $T/aar-in/$lib.aar $T/aar/$lib.aar
done
java -cp "$1" build/Jetify.java "${@:2}"

packages=()
resdirs=()
for f in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d $T/classes
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    resdirs+=(-S "$d/res")
  fi
done

cp src/main/assets/* $T/assets/
cp $T/webjars/META-INF/resources/webjars/jquery/3.1.1/jquery.min.js $T/assets/jquery-3.1.1.min.js

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${resdirs[@]}" -A $T/assets -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$extra"
