#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/dependency: their classes go to target/classes, their resources
# join the app's in Debian's aapt, which makes R for the app and each library, and target/app.apk for Robolectric.
set -e
cd target
res=() packages=nod.dealbob
for aar in dependency/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d classes
  if [ -d "$dir/res" ]; then
    # aapt v1 wants an item where AARs give the <id name="…"/> shorthand
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res+=(-S "$dir/res")
    packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  fi
done
mkdir -p r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk -J r -F app.apk
