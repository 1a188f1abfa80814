#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): puts the AARs' classes on the class path,
# makes R classes and the resources APK with Debian's aapt2, writes Robolectric's
# test_config.properties, and makes the card-service stand-in's TLS key and trust store.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$out/aar-x" "$out/aapt" "$out/generated-sources/r"
mkdir -p "$out/aar-x" "$out/aapt" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

packages=()
libzips=()
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aar-x/$name"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"
  done
  rm -f "$out/classes/module-info.class"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$out/aapt/$name.zip"
    libzips+=(-R "$out/aapt/$name.zip")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # The committed androidx/cardview/R.java serves CardView; no second R for its package
    [ "$package" != androidx.cardview ] && packages+=("$package")
  fi
done

# Pin every id that the committed androidx/cardview/R.java holds
awk '/static final class (attr|color|dimen|style) /{type=$5}
     /static final class styleable/{type=""}
     type && /static final int [A-Za-z_]+ = [0-9]+;/{
       gsub(";", "", $7); printf "au.gov.brarero.abtc:%s/%s = 0x%08x\n", type, $5, $7 }' \
  src/main/java/androidx/cardview/R.java > "$out/aapt/stable-ids.txt"

aapt2 compile --dir src/main/res -o "$out/aapt/app.zip"
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${libzips[@]}" -R "$out/aapt/app.zip" -A src/main/assets \
  --stable-ids "$out/aapt/stable-ids.txt" \
  --java "$out/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -o "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=au.gov.brarero.abtc
EOF

# Certificate of the card-service stand-in (stubs/card-service) for localhost, and a trust store
# holding it and the JDK's CAs, which runs and tests name in javax.net.ssl.trustStore
tls="$out/tls"
if [ ! -f "$tls/truststore.p12" ]; then
  mkdir -p "$tls"
  keytool -genkeypair -alias cardservice -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
    -storetype PKCS12 -keystore "$tls/cardservice.p12" -storepass changeit -keypass changeit
  keytool -exportcert -alias cardservice -keystore "$tls/cardservice.p12" -storepass changeit \
    -file "$tls/cardservice.cer"
  # The JDK's own CAs stay trusted beside it
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v keytool)")")")
  keytool -importkeystore -noprompt -srckeystore "$jdk/lib/security/cacerts" -srcstorepass changeit \
    -deststoretype PKCS12 -destkeystore "$tls/truststore.p12" -deststorepass changeit >/dev/null 2>&1
  keytool -importcert -noprompt -alias cardservice -file "$tls/cardservice.cer" \
    -storetype PKCS12 -keystore "$tls/truststore.p12" -storepass changeit
fi
