#!/usr/bin/env bash
# Test fixtures for the stub server, made by the build into $OUT (target/stub-release), never committed:
#  ais-update.apk   a real, tiny APK: com.beltelor.ais versionCode 20 / 1.2.7, no code, signed with jarsigner (v1)
#  signer.p12/.der  its signing key (alias ais) and certificate
#  tls.p12          the stub's HTTPS key (alias stub, SAN ip:127.0.0.1, dns:localhost)
#  truststore.p12   that certificate only (surefire passes it as javax.net.ssl.trustStore)
# Store passwords: changeit. Files that exist are kept.
set -euo pipefail
: "${OUT:?}"
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
jdk() { if [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/$1" ]; then echo "$JAVA_HOME/bin/$1"; else command -v "$1"; fi; }
KEYTOOL=$(jdk keytool) JARSIGNER=$(jdk jarsigner)
P=changeit
mkdir -p "$OUT/build"; cd "$OUT"

if [ ! -f signer.p12 ]; then
  "$KEYTOOL" -genkeypair -alias ais -keyalg RSA -keysize 2048 -validity 10000 -dname "CN=AIS Release Stub" \
    -storetype PKCS12 -keystore signer.p12 -storepass $P -keypass $P
  rm -f signer.der ais-update.apk
fi
[ -f signer.der ] || "$KEYTOOL" -exportcert -alias ais -keystore signer.p12 -storepass $P -file signer.der

if [ ! -f ais-update.apk ]; then
  cat > build/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.beltelor.ais"
    android:versionCode="20" android:versionName="1.2.7">
    <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="34" />
    <application android:label="AIS" android:hasCode="false" />
</manifest>
XML
  "$AAPT" package -f -M build/AndroidManifest.xml -I "$FRAMEWORK_RES" -F build/unsigned.apk
  "$JARSIGNER" -keystore signer.p12 -storetype PKCS12 -storepass $P -signedjar ais-update.apk build/unsigned.apk ais
fi

if [ ! -f tls.p12 ]; then
  "$KEYTOOL" -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost" \
    -ext SAN=ip:127.0.0.1,dns:localhost -storetype PKCS12 -keystore tls.p12 -storepass $P -keypass $P
  rm -f truststore.p12
fi
if [ ! -f truststore.p12 ]; then
  "$KEYTOOL" -exportcert -alias stub -keystore tls.p12 -storepass $P -file build/tls.der
  "$KEYTOOL" -importcert -noprompt -alias stub -file build/tls.der -storetype PKCS12 -keystore truststore.p12 -storepass $P
fi
echo "release-fixture: $OUT:" *.apk *.p12 *.der
