// Stand-in for the DSH package @deepseek-ai/dsh-attachment-local (lib/index.js), used to run the
// app under Robolectric; it is NOT the real package. It keeps attachments in a local cache under
// their content's sha256 and holds the two link statements that NativeCommandPatcher replaces
// (ATTACHMENT_REL_PATH). build/make-bionic-bundle.sh puts it there.
"use strict";
const { createHash } = require("node:crypto");
const { link, mkdir, readFile, rm, writeFile } = require("node:fs/promises");
const { extname, join } = require("node:path");

const digest = (data) => createHash("sha256").update(data).digest("hex");

/**
 * Caches an attachment in dir and returns its path there. A file (source: its path) is linked
 * in as it is; data (a Buffer or string) is staged in dir first. An attachment already cached
 * (EEXIST) is kept.
 */
async function storeAttachment(dir, source) {
	await mkdir(dir, { recursive: true });
	if (typeof source === "string") {
		const target = join(dir, digest(await readFile(source)) + extname(source));
		try {
			await link(source, target);
		} catch (error) {
			if (error.code !== "EEXIST") throw error;
		}
		return target;
	}
	const staged = { path: join(dir, `.staged-${process.pid}-${Date.now()}`) };
	const target = join(dir, digest(source));
	await writeFile(staged.path, source);
	try {
		await link(staged.path, target);
	} catch (error) {
		if (error.code !== "EEXIST") throw error;
	} finally {
		await rm(staged.path, { force: true });
	}
	return target;
}

module.exports = { storeAttachment };
