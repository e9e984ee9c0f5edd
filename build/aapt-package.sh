#!/usr/bin/env bash
# 构建步骤：生成运行时包，用 Debian 的 aapt 打包清单、资源与 assets 并生成 R.java
# （target/aapt/gen，作为源码目录编译），再写出 Robolectric 读取的 test_config.properties。
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$T/assets" "$T/aapt"
mkdir -p "$T/assets" "$T/aapt/gen" "$T/test-classes/com/android/tools"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
bash build/make-bionic-bundle.sh "$T/assets"

aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A "$T/assets" \
    -I "$FRAMEWORK" -J "$T/aapt/gen" -F "$T/aapt/resources.ap_"
# aapt 会把 .gz 资源解压后以原名去掉 .gz 存入；应用读取的是 bionic/bionic.tar.gz 本身，原样放回（不压缩存储）
aapt remove "$T/aapt/resources.ap_" assets/bionic/bionic.tar
jar -u -0 -M -f "$T/aapt/resources.ap_" -C "$T" assets/bionic/bionic.tar.gz

P=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_merged_resources=$P/src/main/res
android_merged_assets=$P/$T/assets
android_resource_apk=$P/$T/aapt/resources.ap_
android_custom_package=com.melrotec.phone.local
PROPS
