#!/bin/bash
# Build step (run by Maven in generate-sources): jetifies the support-library packages, unpacks
# every AAR onto the class path, and links the resources with Debian's aapt2 so that every id
# keeps the value of the committed R.java. Arguments: <aapt2> <jetifier class path>.
set -e
AAPT2=$1
T=target
mkdir -p $T/flat $T/classes $T/test-classes $T/generated-sources/r

for f in $T/support/*; do
	[ $T/aars/$(basename $f) -nt $f ] || java -cp "$2" build/Jetify.java $f $T/aars/$(basename $f)
done
unpack() { # <archive> <class folder>
	local d=$T/aar/$(basename $1)
	if [ ! -d $d ]; then
		mkdir -p $d && unzip -qo $1 -d $d
		for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $2 -x 'META-INF/*'; done
		[ -f $d/AndroidManifest.xml ] || unzip -qo $1 -d $2 -x 'META-INF/*'
	fi
	return 0
}
for f in $T/aars/*; do unpack $f $T/classes; done
for f in $T/test-aars/*; do unpack $f $T/test-classes; done

packages=
libs=
for d in $T/aar/*/; do
	n=$(basename $d)
	if [ -f $d/AndroidManifest.xml ]; then
		packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
	fi
	if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
		[ -f $T/flat/$n.zip ] || $AAPT2 compile --dir $d/res -o $T/flat/$n.zip
		libs="$libs -R $T/flat/$n.zip"
	fi
done
$AAPT2 compile --dir src/main/res -o $T/flat-app.zip

# the committed R.java as aapt2's stable ids; an attr that only its styleable array names is pinned from it
awk 'function hex(s,  n, i) { n = 0; for (i = 3; i <= length(s); i++) n = n * 16 + index("0123456789abcdef", tolower(substr(s, i, 1))) - 1; return n }
	/static final class/ { type = $5 }
	/static final int\[\]/ { array = $5; split($0, v, /[{}]/); n = split(v[2], ids, /, */) }
	/static final int [A-Za-z0-9_]+ = 0x/ {
		name = $5; value = $7; sub(/;/, "", value)
		if (type == "styleable") {
			attr = substr(name, length(array) + 2); id = ids[hex(value) + 1] + 0
			if (id >= 2130706432 && !(attr in seen)) printf "com.welnedor.abic:attr/%s = 0x%08x\n", attr, id
			next
		}
		if (type == "style") gsub(/_/, ".", name)
		if (type == "attr") seen[name] = 1
		print "com.welnedor.abic:" type "/" name " = " value
	}' src/main/java/com/welnedor/abic/R.java > $T/stable-ids.txt

$AAPT2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
	--java $T/generated-sources/r --extra-packages ${packages#:} --stable-ids $T/stable-ids.txt \
	--auto-add-overlay $libs -R $T/flat-app.zip -o $T/resources.ap_
rm -f $T/generated-sources/r/com/welnedor/abic/R.java

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.welnedor.abic
END
