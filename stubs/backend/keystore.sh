#!/bin/bash
# Stands in for the research backend's certificate (https://api.backend.example/): makes, with
# keytool, a key pair and self-signed certificate for api.backend.example that the stand-in server
# (stubs/backend/java) serves, and a truststore holding that certificate, which the tests and the
# start trust through -Djavax.net.ssl.trustStore.
# Usage: keystore.sh OUTPUT_DIR
# Writes OUTPUT_DIR/server.p12 (PKCS12, alias backend) and OUTPUT_DIR/truststore.jks (JKS), both
# with the password changeit. Files already made are kept, so a running server and the truststore
# stay in step.
set -euo pipefail

out="${1:?usage: keystore.sh OUTPUT_DIR}"
mkdir -p "$out"
if [ -s "$out/server.p12" ] && [ -s "$out/truststore.jks" ]; then
    exit 0
fi
rm -f "$out/server.p12" "$out/truststore.jks" "$out/backend.crt"

keytool -genkeypair -noprompt -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=api.backend.example" -ext "SAN=dns:api.backend.example" \
    -storetype PKCS12 -keystore "$out/server.p12" -storepass changeit -keypass changeit
keytool -exportcert -noprompt -alias backend -keystore "$out/server.p12" -storepass changeit \
    -rfc -file "$out/backend.crt"
keytool -importcert -noprompt -alias backend -file "$out/backend.crt" \
    -storetype JKS -keystore "$out/truststore.jks" -storepass changeit
