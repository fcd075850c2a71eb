#!/usr/bin/env bash
# Runs Debian's mosquitto as the app's MQTT broker on this machine: TLS on 127.0.0.1:PORT, one
# user and password, key and certificate made at run time in DIR. The app (Paho, ssl://) trusts
# it through DIR/trust.p12:
#   -Djavax.net.ssl.trustStore=DIR/trust.p12 -Djavax.net.ssl.trustStorePassword=p8trust
# usage: tools/broker.sh DIR PORT USER PASS   (stays in the foreground)
set -euo pipefail
PATH=$PATH:/usr/sbin
mkdir -p "$1"
dir=$(cd "$1" && pwd)
openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=localhost \
  -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
rm -f "$dir/trust.p12"
keytool -importcert -noprompt -alias broker -file "$dir/cert.pem" -keystore "$dir/trust.p12" \
  -storetype PKCS12 -storepass p8trust >/dev/null 2>&1
mosquitto_passwd -c -b "$dir/passwd" "$3" "$4"
chmod 644 "$dir"/*.pem "$dir/passwd"
cat > "$dir/mosquitto.conf" <<CONF
listener $2 127.0.0.1
certfile $dir/cert.pem
keyfile $dir/key.pem
password_file $dir/passwd
allow_anonymous false
persistence false
CONF
exec mosquitto -c "$dir/mosquitto.conf"
