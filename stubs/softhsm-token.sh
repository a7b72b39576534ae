#!/bin/bash
# Stand-in for the citizen card and its middleware: makes a fresh SoftHSM2 token (PIN 1234) holding
# an RSA key and a self-signed certificate under the card's alias "CITIZEN SIGNATURE CERTIFICATE".
set -e
cd "$(dirname "$0")"
while softhsm2-util --delete-token --token "CITIZEN CARD" >/dev/null 2>&1; do :; done
softhsm2-util --init-token --free --label "CITIZEN CARD" --so-pin 12345678 --pin 1234 >/dev/null
keytool -genkeypair -keystore NONE -storetype PKCS11 -addprovider SunPKCS11 -providerArg softhsm.cfg \
  -storepass 1234 -alias "CITIZEN SIGNATURE CERTIFICATE" -keyalg RSA -dname "CN=Citizen Test, C=PT"
