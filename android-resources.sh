#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin) after maven-dependency-plugin copied the AARs to target/aar: puts their classes
# in target/classes, compiles the project's and their resources with aapt into R.java and target/resources.ap_,
# and tells Robolectric where those are.
set -euo pipefail
cd "$(dirname "$0")/target"
res=()
packages=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d classes
    fi
    if [ -d "$dir/res" ]; then
        # Debian's aapt 1 reads an id only as <item type="id" .../>
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_custom_package=in.braneren.book
PROPERTIES
