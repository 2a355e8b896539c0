#!/usr/bin/env bash
# Android steps that Maven has no plugin for, run in generate-sources:
# unpacks each AAR's classes onto the class path, links all resources with Debian's aapt2 into R
# classes and target/resources.ap_ (for Robolectric), and makes the stub servers' TLS key and
# host mapping.
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar-x $T/res-flat $T/generated-sources/r $T/stub

unpack() { # aar, classes dir
  local name; name=$(basename "$1" .aar)
  local dir=$T/aar-x/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      aapt2 compile --dir "$dir/res" -o $T/res-flat/"$name".zip
    fi
    touch "$dir/.done"
  fi
}

for aar in $T/aar/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/aar-test/*.aar; do
  [ -f $T/aar/"$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done

# Library packages that have resources get R classes of their own.
packages=()
for dir in $T/aar-x/*/; do
  name=$(basename "$dir")
  [ -f $T/res-flat/"$name".zip ] || continue
  [ -s "$dir/R.txt" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

rm -f $T/res-flat/app.zip
if [ -d src/main/res ]; then aapt2 compile --dir src/main/res -o $T/res-flat/app.zip; fi
libs=()
for z in $T/res-flat/*.zip; do [ "$z" = $T/res-flat/app.zip ] || libs+=(-R "$z"); done
[ -f $T/res-flat/app.zip ] && libs+=(-R $T/res-flat/app.zip)
extra=()
[ -f src/main/stable-ids.txt ] && extra+=(--stable-ids src/main/stable-ids.txt)
[ -d src/main/assets ] && extra+=(-A src/main/assets)
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt2 link --auto-add-overlay -I $FRAMEWORK --manifest src/main/AndroidManifest.xml \
  "${libs[@]}" "${extra[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  --java $T/generated-sources/r -o $T/resources.ap_

# The stub servers: their hosts map to this machine, and their key is trusted by the tests.
printf '127.0.0.1 prod-api.crm-api.example video-signal.example\n' > $T/stub/hosts
if [ ! -f $T/stub/stub.jks ]; then
  keytool -genkeypair -keystore $T/stub/stub.jks -storepass changeit -keypass changeit \
    -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=prod-api.crm-api.example \
    -ext SAN=dns:prod-api.crm-api.example,dns:video-signal.example >/dev/null 2>&1
fi
