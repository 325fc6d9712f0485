#!/usr/bin/env bash
# Android build prestep, run by exec-maven-plugin in generate-sources (after
# maven-dependency-plugin copied the AARs to target/aars/{main,all}).
#  1. unpack every AAR; its classes.jar (and libs/*.jar) go into target/classes
#     (main AARs) or target/test-classes (test-only AARs), so kotlinc, javac and
#     surefire see them without any Maven class-path trickery;
#  2. aapt: app res + every main AAR's res -> the library R.java files (--extra-packages)
#     and the binary resource apk. The app's own R is the hand-written
#     src/main/java/com/beltelor/ais/R.java, whose ids res/values/public.xml pins, so
#     aapt's generated app R.java is deleted;
#  3. com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
: "${BASEDIR:?}" "${TARGET:?}" "${GEN:?}" "${APP_PACKAGE:?}"
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "prestep: $AAPT missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "prestep: $FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

U=$TARGET/aar-unpacked
mkdir -p "$U" "$TARGET/classes" "$TARGET/test-classes" "$TARGET/android"

res_args=(-S "$BASEDIR/src/main/res")
pkgs=()
for aar in "$TARGET"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  d=$U/$name
  if [ ! -f "$d/.unpacked" ] || [ "$aar" -nt "$d/.unpacked" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    touch "$d/.unpacked"
  fi
  if [ -f "$TARGET/aars/main/$name.aar" ]; then dest=$TARGET/classes; main=1; else dest=$TARGET/test-classes; main=0; fi
  stamp=$dest/.aar-$name
  if [ ! -f "$stamp" ]; then
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
    done
    touch "$stamp"
  fi
  if [ "$main" = 1 ]; then
    if [ -d "$d/res" ]; then
      # AAR res is written for aapt2; Debian's aapt (v1, Android 10) needs two fixes:
      #  - <id name="x"/> (aapt2 shorthand)  -> <item type="id" name="x"/>
      #  - androidx.core declares <attr name="android:lStar"/> (API 31) in a styleable;
      #    framework-res.apk here is API 29, so drop that one reference.
      r=$TARGET/aar-res/$name/res
      if [ ! -d "$r" ] || [ "$d/.unpacked" -nt "$r" ]; then
        rm -rf "$r"; mkdir -p "$(dirname "$r")"; cp -r "$d/res" "$r"
        find "$r" -path '*/values*' -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
          -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
      fi
      res_args+=(-S "$r")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # a library needs an R class when its R.txt lists anything
    if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
  fi
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  --extra-packages "$extra" \
  --min-sdk-version 26 --target-sdk-version 34 \
  -F "$TARGET/android/resources.ap_"

# the hand-written app R.java stays the app's R (its ids are pinned by public.xml)
rm -f "$GEN/$(echo "$APP_PACKAGE" | tr . /)/R.java"

mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/android/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
echo "prestep: $(ls "$TARGET"/aars/all/*.aar | wc -l) AARs, R for ${#pkgs[@]} library packages (app R is hand-written)"
