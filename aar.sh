#!/bin/bash
# Build step run by Maven (exec-maven-plugin): unpacks each AAR listed by dependency:build-classpath,
# puts its jars' classes on the class path (test-only AARs in target/test-aar-classes, which
# surefire adds) and makes R and the resource package with aapt. Usage: aar.sh <target folder>
set -e
T=$1
cd "$T/.."
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-aar-classes" "$T/generated-sources/r"
main=$(tr ':' '\n' < "$T/aar-main.txt")
only_test=$(tr ':' '\n' < "$T/aar-test.txt" | grep -vxF "$main" || true)
res=()
pkgs=()
i=0

# unpacks an AAR into its own numbered folder (two AARs share the name runtime-1.1.1.aar) and
# its jars' classes into the given folder; d is left naming the AAR's folder
unpack() {
    i=$((i + 1))
    d=$T/aar/$i
    mkdir -p "$d"
    unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] || continue
        unzip -qqo "$j" -x 'META-INF/*' -d "$2" 2>/dev/null || [ $? = 11 ]
    done
}

for a in $main; do
    unpack "$a" "$T/classes"
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for a in $only_test; do
    unpack "$a" "$T/test-aar-classes"
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/jsoc.ap_"
