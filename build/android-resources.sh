#!/usr/bin/env bash
# Maven's generate-sources step (maven-antrun-plugin): unpacks the AARs that maven-dependency-plugin copied into
# target/aar (compile) and target/aar-test (test), patches what Debian's aapt1 rejects in their resources, compiles
# the app's and the libraries' resources into R (app package and each library package) and target/app.ap_, and
# puts the libraries' classes into target/classes (test AARs into target/test-classes).
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
target=target
gen=$target/generated-sources/aapt
rm -rf "$gen" "$target/aar-x"
mkdir -p "$gen" "$target/classes" "$target/test-classes" "$target/aar-x"

unpack() { # aar, destination of its classes
  local aar=$1 classes=$2 dir
  dir=$target/aar-x/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' > /dev/null
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes" -x 'META-INF/*' > /dev/null
  done
  return 0
}

packages=()
res_args=()
for aar in "$target"/aar/*.aar; do
  unpack "$aar" "$target/classes"
  dir=$target/aar-x/$(basename "$aar" .aar)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  packages+=("$pkg")
  if [ -d "$dir/res" ]; then
    # aapt1 does not know <id name=".."/>, attr redefinitions with a format, nor forward @id references
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
done
for aar in "$target"/aar-test/*.aar; do # the test-only AARs
  [ -f "$aar" ] && [ ! -f "$target/aar/$(basename "$aar")" ] && unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_args[@]}" "${assets[@]}" -J "$gen" --extra-packages "$extra" -F "$target/app.ap_"
