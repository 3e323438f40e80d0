#!/bin/bash
# Build step run by Maven in generate-sources, in the build directory:
# unpacks the AARs onto the class path, lets aapt make R and the resource table
# Robolectric reads, and makes the key pair the local stand-in servers use.
set -e
base="$1"; fwres="$2"
mkdir -p classes generated-sources/r
for n in appcompat-v7 support-v4 support-vector-drawable animated-vector-drawable monitor; do
  if [ ! -d "aar/$n" ]; then
    mkdir -p "aar/$n"; (cd "aar/$n" && jar xf "../$n.aar")
    if [ "$n" != monitor ]; then
      (cd classes && jar xf "../aar/$n/classes.jar" && for l in ../aar/$n/libs/*.jar; do [ -f "$l" ] && jar xf "$l"; done; rm -rf META-INF)
    fi
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.appcompat \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -S aar/appcompat-v7/res \
  -I "$fwres" -J generated-sources/r -F resources.ap_
[ -f stub-tls.p12 ] || keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1,dns:s3.amazonaws.com,dns:*.s3.amazonaws.com -storetype PKCS12 \
  -keystore stub-tls.p12 -storepass changeit -keypass changeit 2>/dev/null
