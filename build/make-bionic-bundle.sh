#!/usr/bin/env bash
# Builds the runtime bundle assets for running the app on the host (Robolectric):
#   <outdir>/bionic/bionic.tar.gz     runtime tree unpacked by the app into files/rt2
#   <outdir>/bionic/BIONIC-INFO.json  metadata read by BionicInfo
# The tree stands in for the Android (bionic) Node + DSH bundle:
#   bin/node                                     copy of this machine's node (ELF, as the installer checks)
#   lib/                                         required by the installer (empty: host node uses system libs)
#   etc/ssl/cert.pem                             host CA bundle, if found (SSL_CERT_FILE / NODE_EXTRA_CA_CERTS)
#   home/workspace/, tmp/                        process cwd and TMPDIR (nothing else creates them)
#   dsh/node_modules/@deepseek-ai/dsh/lib/bin.js stubs/bin.js (stand-in, not the real program)
#   dsh/node_modules/@deepseek-ai/dsh/package.json
#   dsh/node_modules/@deepseek-ai/dsh-native-command/lib/index.js            stubs/dsh-native-command.js
#   dsh/node_modules/@deepseek-ai/dsh-session-persistence-jsonl/lib/index.js stubs/dsh-session-persistence-jsonl.js
#   dsh/node_modules/@deepseek-ai/dsh-attachment-local/lib/index.js          stubs/dsh-attachment-local.js
#     (stand-ins of the packages that the app's NativeCommandPatcher patches, at the paths it names)
# The archive is deterministic (sorted names, fixed owner and mtime, gzip -n), so the bundle
# version, which embeds its sha256, changes only when the content does; the app reinstalls the
# runtime when that version differs from the installed one.
# Usage: build/make-bionic-bundle.sh <outdir>
set -euo pipefail
umask 022

[ $# -eq 1 ] || { echo "usage: $0 <outdir>" >&2; exit 2; }
OUT="$1/bionic"
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
STUB="$ROOT/stubs/bin.js"
PACKAGES=(dsh-native-command dsh-session-persistence-jsonl dsh-attachment-local)
INPUTS=("$STUB")
for p in "${PACKAGES[@]}"; do INPUTS+=("$ROOT/stubs/$p.js"); done
SELF="$ROOT/build/make-bionic-bundle.sh"
TGZ="$OUT/bionic.tar.gz"
INFO="$OUT/BIONIC-INFO.json"

NODE_CMD="$(command -v node)" || { echo "node not found on PATH (needed as the bundle's bin/node)" >&2; exit 1; }
NODE="$(readlink -f "$NODE_CMD")"
for f in "${INPUTS[@]}"; do [ -f "$f" ] || { echo "missing $f" >&2; exit 1; }; done
tar --version 2>/dev/null | grep -q 'GNU tar' || { echo "GNU tar is required" >&2; exit 1; }

# The installer rejects a bin/node that is not an ELF file of at least 1 MiB.
if [ "$(head -c 4 "$NODE" | od -An -c | tr -d ' ')" != '177ELF' ] || [ "$(stat -c %s "$NODE")" -lt 1048576 ]; then
    echo "$NODE is not an ELF executable of at least 1 MiB (a wrapper script or shim?)" >&2; exit 1
fi

# Up to date: both outputs exist and are newer than every input.
if [ -s "$TGZ" ] && [ -s "$INFO" ]; then
    fresh=1
    for f in "$NODE" "$SELF" "${INPUTS[@]}"; do
        { [ "$TGZ" -nt "$f" ] && [ "$INFO" -nt "$f" ]; } || fresh=0
    done
    if [ "$fresh" = 1 ]; then echo "bionic bundle up to date: $TGZ"; exit 0; fi
fi

STAGE="$(mktemp -d "${TMPDIR:-/tmp}/bionic-bundle.XXXXXX")"
trap 'rm -rf "$STAGE"' EXIT
R="$STAGE/root"
DSH="$R/dsh/node_modules/@deepseek-ai/dsh"
mkdir -p "$R/bin" "$R/lib" "$R/home/workspace" "$R/tmp" "$DSH/lib"
cp "$NODE" "$R/bin/node"
chmod 0755 "$R/bin/node"
cp "$STUB" "$DSH/lib/bin.js"
chmod 0755 "$DSH/lib/bin.js"
for p in "${PACKAGES[@]}"; do
    mkdir -p "$R/dsh/node_modules/@deepseek-ai/$p/lib"
    cp "$ROOT/stubs/$p.js" "$R/dsh/node_modules/@deepseek-ai/$p/lib/index.js"
done
for ca in /etc/ssl/certs/ca-certificates.crt /etc/pki/tls/certs/ca-bundle.crt /etc/ssl/cert.pem; do
    if [ -f "$ca" ]; then mkdir -p "$R/etc/ssl"; cp "$ca" "$R/etc/ssl/cert.pem"; chmod 0644 "$R/etc/ssl/cert.pem"; break; fi
done

NODE_VERSION="$("$R/bin/node" --version)"
DSH_VERSION="$("$R/bin/node" "$DSH/lib/bin.js" --version)"
cat > "$DSH/package.json" <<JSON
{
  "name": "@deepseek-ai/dsh",
  "version": "$DSH_VERSION",
  "description": "Stand-in for the DSH runtime, used to run the app under Robolectric; not the real program",
  "private": true,
  "bin": { "dsh": "lib/bin.js" }
}
JSON

mkdir -p "$OUT"
# GNU format (the extractor reads ustar/GNU headers, GNU long names and PAX records); modes are
# kept as staged (the installer also sets bin/node to 0755 itself).
mapfile -t TOP < <(cd "$R" && ls -A)
tar --format=gnu --sort=name --owner=0 --group=0 --numeric-owner --mtime='@1704067200' \
    -C "$R" -cf - "${TOP[@]}" | gzip -n -6 > "$TGZ.tmp"
mv -f "$TGZ.tmp" "$TGZ"

SHA="$(sha256sum "$TGZ" | cut -d' ' -f1)"
UNPACKED="$(find "$R" -type f -printf '%s\n' | awk '{s+=$1} END {print s+0}')"
FILES="$(find "$R" -type f | wc -l)"
PACKED="$(stat -c %s "$TGZ")"

I_DSH="$DSH_VERSION" I_NODE="$NODE_VERSION" I_SHA="$SHA" I_UNPACKED="$UNPACKED" I_PACKED="$PACKED" \
I_FILES="$FILES" I_ARCH="$(uname -m)" "$R/bin/node" -e '
const e = process.env;
const info = {
  version: e.I_DSH + "+" + e.I_SHA.slice(0, 12),
  nodeVersion: e.I_NODE,
  dshVersion: e.I_DSH,
  buildTime: new Date().toISOString(),
  unpackedBytes: Number(e.I_UNPACKED),
  packedBytes: Number(e.I_PACKED),
  fileCount: Number(e.I_FILES),
  sha256: e.I_SHA,
  arch: e.I_ARCH,
  note: "stand-in bundle: host node + stubs/bin.js, for running the app under Robolectric",
};
require("fs").writeFileSync(process.argv[1], JSON.stringify(info, null, 2) + "\n");
' "$INFO.tmp"
mv -f "$INFO.tmp" "$INFO"
echo "bionic bundle: $TGZ ($PACKED bytes, unpacked $UNPACKED bytes, node $NODE_VERSION, dsh $DSH_VERSION)"
