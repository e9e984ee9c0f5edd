// Stand-in for the DSH package @deepseek-ai/dsh-native-command (lib/index.js), used to run the app
// under Robolectric; it is NOT the real package. It only opens a path with the platform's own
// opener, and holds the statement that NativeCommandPatcher looks for (OLD_SNIPPET) at the end of
// openPath, so the patch adds its android branch there. build/make-bionic-bundle.sh puts it at
// NativeCommandPatcher.REL_PATH. Tabs, as the patch's snippets have them.
"use strict";
const { spawn } = require("node:child_process");

const OPENERS = { linux: "xdg-open", darwin: "open" };

/** Opens path with the native opener of platform; intent ("default", "text-editor", "reveal") says what for. */
async function openPath(path, intent = "default", platform = process.platform) {
	const opener = OPENERS[platform];
	if (opener) {
		await new Promise((resolve, reject) => {
			const child = spawn(opener, [path], { stdio: "ignore", detached: true });
			child.on("error", reject);
			child.on("spawn", () => resolve(child.unref()));
		});
		return;
	}
	throw new Error(`native path opener is unsupported on ${platform}`);
}

module.exports = { openPath };
