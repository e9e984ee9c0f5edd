// Stand-in for the DSH package @deepseek-ai/dsh-session-persistence-jsonl (lib/index.js), used to
// run the app under Robolectric; it is NOT the real package. It saves a session's records as JSONL
// and publishes them with hard links, holding the two link statements that NativeCommandPatcher
// replaces (SESSION_REL_PATH). build/make-bionic-bundle.sh puts it there.
"use strict";
const fsPromises = require("node:fs/promises");
const { link, mkdir, readFile, rm, writeFile } = fsPromises;
const { join } = require("node:path");

const internals = { fs: fsPromises };
const CURRENT = "current.jsonl";

/**
 * Saves records as dir/<id>.jsonl, which is never overwritten (link fails with EEXIST), then
 * publishes the same records as dir/current.jsonl, staged beside it first.
 */
async function saveSession(dir, id, records) {
	await mkdir(dir, { recursive: true });
	const text = records.map((record) => JSON.stringify(record) + "\n").join("");
	const finalPath = join(dir, `${id}.jsonl`);
	const tmp = `${finalPath}.${process.pid}.tmp`;
	await writeFile(tmp, text);
	try {
		await link(tmp, finalPath);
	} finally {
		await rm(tmp, { force: true });
	}
	const currentPath = join(dir, CURRENT);
	const staged = `${currentPath}.${process.pid}.staged`;
	await internals.fs.writeFile(staged, text);
	await internals.fs.rm(currentPath, { force: true });
	try {
		await internals.fs.link(staged, currentPath);
	} finally {
		await internals.fs.rm(staged, { force: true });
	}
	return finalPath;
}

/** The records of dir/current.jsonl; none before the first save. */
async function loadCurrent(dir) {
	let text;
	try {
		text = await readFile(join(dir, CURRENT), "utf8");
	} catch (error) {
		if (error.code === "ENOENT") return [];
		throw error;
	}
	return text.split("\n").filter((line) => line.trim()).map((line) => JSON.parse(line));
}

module.exports = { saveSession, loadCurrent };
