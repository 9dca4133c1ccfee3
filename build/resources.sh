#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars: their classes go into target/classes
# (test AARs into target/test-classes), their res/ folders to Debian's aapt, which makes R for the
# app and for each library package whose classes use their own R, and the resource APK that
# Robolectric reads (named in com/android/tools/test_config.properties on the test class path).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=com.pridenor.minimalist.scanning
# The app's own media picker library keeps its resources in the app's res/ under its own R.
OWN_PACKAGES=lib.media.picker.core
# aapt takes the first definition it meets: libraries that depend on others come first.
ORDER="qmui material BaseRecyclerViewAdapterHelper constraintlayout appcompat-resources appcompat
  glide oss-android-sdk viewpager2 recyclerview coordinatorlayout swiperefreshlayout transition
  cardview fragment lifecycle-viewmodel lifecycle-runtime savedstate core"

mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar"
# Unpacked again whenever the set of AARs changes.
stamp=$(ls "$T"/aars)
if [ "$(cat "$T/aar/.done" 2>/dev/null)" != "$stamp" ]; then
  for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    case "$name" in
      monitor-*|espresso-idling-resource-*) out="$T/test-classes" ;;
      *) out="$T/classes" ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null || true
    if [ -d "$dir/res" ]; then
      # aapt v1 refuses <id name="x"/>, format= on the framework's translation attributes and
      # forward @id/ references; mend them on the unpacked copy.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:translation[XYZ])"#<attr name="\1"#g' {} +
      find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
  done
  echo "$stamp" > "$T/aar/.done"
fi

res_args=(-S src/main/res)
packages="$OWN_PACKAGES"
ordered=""
for prefix in $ORDER; do
  for d in "$T"/aar/"$prefix"-[0-9]*; do ordered="$ordered $d"; done
done
for d in "$T"/aar/*; do
  case " $ordered " in *" $d "*) ;; *) ordered="$ordered $d" ;; esac
done
for d in $ordered; do
  case "$(basename "$d")" in monitor-*|espresso-idling-resource-*) continue ;; esac
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ] && [ -f "$d/classes.jar" ] &&
     { unzip -p "$d/classes.jar" || true; } | grep -aq "${pkg//.//}/R\\$"; then
    packages="$packages:$pkg"
  fi
done

GEN="$T/generated-sources/aapt"
rm -rf "$GEN" && mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -A src/main/assets -I "$FRAMEWORK" \
  "${res_args[@]}" --extra-packages "$packages" \
  -J "$GEN" -F "$T/resources.ap_"

here=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$here/$T/resources.ap_
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_merged_assets=$here/src/main/assets
android_custom_package=$APP_PACKAGE
EOF
