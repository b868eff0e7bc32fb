#!/bin/sh
# Stand-in for the shop's backend server (not the app): builds it into <outdir>/classes and, when
# missing, makes its self-signed certificate (<outdir>/server.p12), a trust store holding it
# (<outdir>/truststore.p12, both PKCS12, password changeit) and a hosts file (<outdir>/hosts) that
# names every host the app calls as 127.0.0.1. It runs with zxing's core (<outdir>/zxing-core.jar,
# copied by the build). Usage: sh stubs/server/setup.sh <outdir>
set -e
out=${1:?usage: setup.sh <outdir>}
src=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
[ -f "$out/zxing-core.jar" ] || mvn -q -B -f "$src/../../pom.xml" dependency:copy@server -Dserver.dir="$(cd "$out" && pwd)"
rm -rf "$out/classes"
javac -nowarn -encoding UTF-8 -cp "$out/zxing-core.jar" -d "$out/classes" "$src"/*.java

hosts="api.shop.example api.sample-tours.example api.kidtrip.example api.familyfun.example
api.coupon-shop.example api.coupon.example api.placeguide.example api.tripkids.example api.placeapp.example
api.travelguide.example api.travel-guide.example api.family-trips.example api.travel.example api.app.example
api.example api.comments-service.example images.example www-image-cdn.kidtrip.example image-cdn.example
images.app.example image-cdn.travel-guide.example images.travelguide.example www-image-cdn.familyfun.example
graph.facebook.com www.shop.example www.kidtrip.example www.familyfun.example www.placeguide.example
www.tripkids.example www.family-trips.example"
want=$(for h in $hosts; do echo "127.0.0.1 $h"; done)

# A changed host list makes all three files again, so certificate and hosts file always agree.
if [ ! -f "$out/server.p12" ] || [ ! -f "$out/truststore.p12" ] || [ "$(cat "$out/hosts" 2>/dev/null)" != "$want" ]; then
	rm -f "$out/server.p12" "$out/truststore.p12" "$out/server.crt"
	san="dns:localhost,ip:127.0.0.1"
	for h in $hosts; do san="$san,dns:$h"; done
	# Low PBE iteration counts: a throwaway test key, and the server starts faster.
	low="-J-Dkeystore.pkcs12.keyPbeIterationCount=1 -J-Dkeystore.pkcs12.macIterationCount=1 -J-Dkeystore.pkcs12.certPbeIterationCount=1"
	keytool $low -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=shop stand-in" \
		-ext "SAN=$san" -storetype PKCS12 -keystore "$out/server.p12" -storepass changeit -keypass changeit 2>/dev/null
	keytool -exportcert -rfc -alias server -keystore "$out/server.p12" -storepass changeit -file "$out/server.crt" 2>/dev/null
	# The trust store keeps its certificate unencrypted and without MAC: it then reads with or without
	# -Djavax.net.ssl.trustStorePassword.
	keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE -importcert -noprompt -alias server -file "$out/server.crt" -storetype PKCS12 \
		-keystore "$out/truststore.p12" -storepass changeit 2>/dev/null
	echo "$want" > "$out/hosts"
fi
