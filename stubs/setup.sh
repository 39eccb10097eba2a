#!/usr/bin/env bash
# Run by Maven before the tests: makes what the stand-in backend (stubs/stubs/BackendServer.kt)
# needs before the test JVM starts: a hosts file that points the app's domains at this machine,
# and a certificate for those domains with a trust store that holds it. Surefire's argLine hands
# both to the JVM; the app's code keeps its https URLs. A lookup that a cancelled load cuts off
# (an interrupted read of the hosts file) is not remembered as a failure.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/stubs
mkdir -p "$out"
echo "127.0.0.1 localhost coda.io staging.coda.io head.coda.io dev.coda.io" > "$out/hosts"
echo "networkaddress.cache.negative.ttl=0" > "$out/java.security"
if [ ! -f "$out/trust.p12" ]; then
  rm -f "$out/server.p12" "$out/backend.cer"
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=coda.io \
    -ext SAN=dns:coda.io,dns:staging.coda.io,dns:head.coda.io,dns:dev.coda.io \
    -keystore "$out/server.p12" -storetype PKCS12 -storepass stand-in
  keytool -exportcert -alias backend -keystore "$out/server.p12" -storepass stand-in -file "$out/backend.cer"
  keytool -importcert -noprompt -alias backend -file "$out/backend.cer" \
    -keystore "$out/trust.p12" -storetype PKCS12 -storepass stand-in
fi
