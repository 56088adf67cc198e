#!/usr/bin/env bash
# Called by the Maven build (generate-sources): unpacks the AARs that Maven copied into
# target/aars, puts their classes on the class path and makes R and resources.ap_ with aapt.
set -e
target=$1
framework=$2
cd "$(dirname "$0")/.."
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=(-S src/main/res)
packages=()
unpack() { # aar, folder its jars go to
	local dir=${1%.aar}
	rm -rf "$dir"
	mkdir -p "$dir"
	unzip -qo "$1" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		# exit 11: a jar that holds nothing outside META-INF
		[ ! -f "$jar" ] || unzip -qqo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
	done
}
for aar in "$target"/aars/main/*.aar; do
	unpack "$aar" "$target/classes"
	dir=${aar%.aar}
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
	if [ -s "$dir/R.txt" ]; then
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
for aar in "$target"/aars/test/*.aar; do
	[ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/generated-sources/r" -F "$target/resources.ap_"
