#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the class path, resources for aapt),
# then makes R and the resource package with Debian's aapt.
set -euo pipefail
target=target
rm -rf "$target/aar-unpacked" && mkdir -p "$target/aar-unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
resources=() packages=()
for dir in aar aar-test; do
  classes="$target/classes"; [ "$dir" = aar-test ] && classes="$target/test-classes"
  for aar in "$target/$dir"/*.aar; do
    [ -e "$aar" ] || continue
    out="$target/aar-unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$out"
    for jar in "$out/classes.jar" "$out"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ "$dir" = aar ] || continue
    if [ -d "$out/res" ]; then
      # aapt v1 can't read these two forms in the androidx resources.
      { grep -rl --include='*.xml' -e '<id name=' -e 'android:lStar' "$out/res" || true; } | xargs -r sed -i \
        -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
        -e 's/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g'
      resources+=(-S "$out/res")
    fi
    if [ -s "$out/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$extra"
