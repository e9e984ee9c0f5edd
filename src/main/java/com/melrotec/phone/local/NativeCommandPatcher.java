/*
 * Rewrites JavaScript files inside an unpacked DSH bundle so they run in the Android container.
 * One target gains an android branch that hands path-open requests to a directory the app reads.
 * Two others route hard-link calls through helpers that fall back to rename or exclusive copy when
 * linking is refused. defaultTargets describes each target as a TargetSpec: a list of text
 * Replacements plus a helper function appended at the end of the file. applyTarget reads the file,
 * edits it in memory, backs up the untouched bytes once, appends the helper if absent and writes
 * through a temporary file, reporting a PatchResult and optional LogSink lines.
 */
package com.melrotec.phone.local;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地版兼容补丁。
 *
 * DSH bundle 的 {@code dsh/node_modules/@deepseek-ai/dsh-native-command/lib/index.js}
 * 中打开路径对不支持的平台会 throw。
 * 补丁在抛错前插入 android 分支：把「打开」请求原子写成 {@code $DSH_LOCAL_OPEN_DIR/*.json}，
 * 交给 App 原生查看器。幂等；首次修改前备份原文件，写回失败时原文件保持不变。
 *
 * 此外补两个小问题（Android 容器可能禁止 hard link）：
 *  - session-persistence：会话日志 link 原子发布回退（同目录 rename，保持 EEXIST）；
 *  - attachment-local：附件本地缓存 link 回退（copy + COPYFILE_EXCL，保持 EEXIST）。
 */
final class NativeCommandPatcher {

    /**
     * Both readText and the final getBytes call use this charset, so the patched text is encoded
     * the same way it was decoded.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Resolved against the app root by fileOf and by the first default target, so isApplied,
     * hasBackup and apply all look at this one file.
     */
    static final String REL_PATH = "dsh/node_modules/@deepseek-ai/dsh-native-command/lib/index.js";
    /**
     * isApplied(File) only checks that this name appears anywhere in the file text; it is also the
     * name of the appended JavaScript helper.
     */
    static final String MARKER = "__dshLocalOpenRequest";
    /**
     * Must match byte for byte, including the leading tab and the closing brace; any whitespace
     * change makes indexOf fail and sends applyTarget to the LOOSE_KEYWORD path.
     */
    static final String OLD_SNIPPET =
            "\tthrow new Error(`native path opener is unsupported on ${platform}`);\n}";
    /**
     * Keeps the original throw as the last statement, so platforms other than android still fail
     * as before; applyTarget also treats text containing this whole snippet as an already-done
     * replacement.
     */
    static final String NEW_SNIPPET =
            "\tif (platform === \"android\") {\n" +
            "\t\tawait " + MARKER + "(path, intent);\n" +
            "\t\treturn;\n" +
            "\t}\n" +
            "\tthrow new Error(`native path opener is unsupported on ${platform}`);\n" +
            "}";
    /** 抛错点宽松匹配：文本指纹失效时按关键词所在行重新打补丁。 */
    static final String LOOSE_KEYWORD = "throw new Error(`native path opener is unsupported on";
    /** 宽松匹配时插在 throw 所在行之前的分支。 */
    static final String NATIVE_LOOSE_INSERT =
            "\tif (platform === \"android\") {\n" +
            "\t\tawait " + MARKER + "(path, intent);\n" +
            "\t\treturn;\n" +
            "\t}\n";

    /**
     * The JavaScript helper needs DSH_LOCAL_OPEN_DIR and throws if it is unset. It reads content
     * only for regular files of at most 400000 bytes, and a failed stat leaves size -1 and content
     * null. The JSON is written to a .tmp name and then renamed, so a reader of the directory
     * never sees half-written JSON.
     */
    static final String HELPER =
            "\n/** DSH 本地版：android 平台「打开路径」请求转交给 App 原生查看器。 */\n" +
            "async function " + MARKER + "(path, intent) {\n" +
            "\tconst fs = await import(\"node:fs/promises\");\n" +
            "\tconst dir = process.env.DSH_LOCAL_OPEN_DIR;\n" +
            "\tif (!dir) throw new Error(\"local open bridge is not configured (DSH_LOCAL_OPEN_DIR)\");\n" +
            "\tawait fs.mkdir(dir, { recursive: true });\n" +
            "\tlet content = null;\n" +
            "\tlet size = -1;\n" +
            "\ttry {\n" +
            "\t\tconst stat = await fs.stat(path);\n" +
            "\t\tsize = stat.size;\n" +
            "\t\tif (stat.isFile() && size <= 400000) content = await fs.readFile(path, \"utf8\");\n" +
            "\t} catch (error) {\n" +
            "\t\tcontent = null;\n" +
            "\t}\n" +
            "\tconst payload = JSON.stringify({ path: String(path), intent: String(intent || \"default\"), size, content, at: Date.now() });\n" +
            "\tconst name = Date.now() + \"-\" + Math.random().toString(36).slice(2, 10) + \".json\";\n" +
            "\tconst target = dir + \"/\" + name;\n" +
            "\tawait fs.writeFile(target + \".tmp\", payload, \"utf8\");\n" +
            "\tawait fs.rename(target + \".tmp\", target);\n" +
            "}\n";

    /** session-persistence 与 attachment-local 共用的 hard link 不可用判定与日志记录。 */
    static final String HARD_LINK_CHECK =
            "/** DSH 本地版：Android 容器可能禁止 hard link（EACCES/EPERM 等），自动回退。 */\n" +
            "function isHardLinkUnsupported(error) {\n" +
            "\tconst code = error && typeof error === \"object\" ? error.code : void 0;\n" +
            "\treturn code === \"EACCES\" || code === \"EPERM\" || code === \"ENOTSUP\" || code === \"EOPNOTSUPP\" || code === \"EXDEV\" || code === \"EMLINK\";\n" +
            "}\n" +
            "async function __dshLocalCompatNote(from, to, error) {\n" +
            "\ttry {\n" +
            "\t\tconst logPath = process.env.DSH_LOCAL_COMPAT_LOG;\n" +
            "\t\tif (!logPath) return;\n" +
            "\t\tconst fsPromises = await import(\"node:fs/promises\");\n" +
            "\t\tconst code = error && typeof error === \"object\" ? error.code : \"unknown\";\n" +
            "\t\tawait fsPromises.appendFile(logPath, `[compat] hardlink fallback: ${String(from)} -> ${String(to)} (code=${String(code)})\\n`);\n" +
            "\t} catch (logError) { /* noop */ }\n" +
            "}\n";

    /**
     * Both session replacements and SESSION_HELPER are applied to this file; it is skipped if the
     * bundle lacks it.
     */
    static final String SESSION_REL_PATH = "dsh/node_modules/@deepseek-ai/dsh-session-persistence-jsonl/lib/index.js";
    static final String SESSION_MARKER = "__dshLocalPublish";
    /**
     * Errors from link whose code is not in the isHardLinkUnsupported list are rethrown unchanged.
     * For listed codes the destination is lstat'ed: if it exists, an EEXIST error is thrown as
     * link would; if ENOENT, the source is renamed onto it; any other stat error is rethrown. The
     * logging helper skips silently when DSH_LOCAL_COMPAT_LOG is unset and swallows its own
     * errors.
     */
    static final String SESSION_HELPER =
            "\n/** DSH 本地版：Android 容器可能禁止 hard link（EACCES 等），回退为同目录 rename 原子发布。 */\n" +
            HARD_LINK_CHECK +
            "async function __dshLocalPublish(from, to) {\n" +
            "\ttry {\n" +
            "\t\tawait link(from, to);\n" +
            "\t\treturn;\n" +
            "\t} catch (error) {\n" +
            "\t\tif (!isHardLinkUnsupported(error)) throw error;\n" +
            "\t\tawait __dshLocalCompatNote(from, to, error);\n" +
            "\t}\n" +
            "\tconst fsPromises = await import(\"node:fs/promises\");\n" +
            "\tlet exists = false;\n" +
            "\ttry {\n" +
            "\t\tawait fsPromises.lstat(to);\n" +
            "\t\texists = true;\n" +
            "\t} catch (statError) {\n" +
            "\t\tif (!statError || statError.code !== \"ENOENT\") throw statError;\n" +
            "\t}\n" +
            "\tif (exists) {\n" +
            "\t\tconst conflict = new Error(`EEXIST: file already exists, link publish fallback \"${to}\"`);\n" +
            "\t\tconflict.code = \"EEXIST\";\n" +
            "\t\tthrow conflict;\n" +
            "\t}\n" +
            "\tawait fsPromises.rename(from, to);\n" +
            "}\n";

    static final String ATTACHMENT_REL_PATH = "dsh/node_modules/@deepseek-ai/dsh-attachment-local/lib/index.js";
    static final String ATTACHMENT_MARKER = "__dshLocalLinkOrCopy";
    /**
     * COPYFILE_EXCL makes copyFile fail when the destination already exists, keeping link's EEXIST
     * behaviour; unlike the session fallback, the source file stays in place.
     */
    static final String ATTACHMENT_HELPER =
            "\n/** DSH 本地版：Android 容器可能禁止 hard link，回退为内容复制发布（保持 EEXIST 语义）。 */\n" +
            HARD_LINK_CHECK +
            "async function __dshLocalLinkOrCopy(from, to) {\n" +
            "\ttry {\n" +
            "\t\tawait link(from, to);\n" +
            "\t\treturn;\n" +
            "\t} catch (error) {\n" +
            "\t\tif (!isHardLinkUnsupported(error)) throw error;\n" +
            "\t\tawait __dshLocalCompatNote(from, to, error);\n" +
            "\t}\n" +
            "\tconst fsPromises = await import(\"node:fs/promises\");\n" +
            "\tconst fsConstants = await import(\"node:fs\");\n" +
            "\tawait fsPromises.copyFile(from, to, fsConstants.constants.COPYFILE_EXCL);\n" +
            "}\n";

    /**
     * PatchResult.isApplied treats both applied and already-applied as success; skipped and failed
     * are not.
     */
    static final String STATUS_APPLIED = "applied";
    static final String STATUS_ALREADY = "already-applied";
    static final String STATUS_SKIPPED = "skipped";
    static final String STATUS_FAILED = "failed";

    /**
     * Appended to the target's own file name by backupOf, so the backup sits in the same directory
     * as the file.
     */
    static final String BACKUP_SUFFIX = ".dshlocal.orig";

    /**
     * 单个补丁目标的定义。{@link #marker}/{@link #replacements}/{@link #helper} 显式携带，
     * 可直接构造自定义 TargetSpec。replacements 的 oldText 只替换第一处匹配。
     */
    static final class TargetSpec {
        final String label;
        final String relativePath;
        /**
         * Only quoted in the already-applied message; detection uses helperMarker instead.
         */
        final String marker;
        /** helper 函数声明（helper 代码含它，用于「是否已拼接过 helper」判定）。 */
        final String helperMarker;
        final String helper;
        /**
         * Applied in list order, each to the text already edited by the ones before it.
         */
        final List<Replacement> replacements;

        TargetSpec(String label, String relativePath, String marker,
                   String helperMarker, String helper, List<Replacement> replacements) {
            this.label = label;
            this.relativePath = relativePath;
            this.marker = marker;
            this.helperMarker = helperMarker;
            this.helper = helper;
            this.replacements = replacements;
        }
    }

    static final class Replacement {
        /**
         * Located with indexOf, so only its first occurrence is replaced.
         */
        final String oldText;
        /**
         * Also used as the done test: if the file already contains this text (or looseInsertText),
         * the replacement is skipped entirely.
         */
        final String newText;
        /** 非空：精确匹配 oldText 失败时，用此关键词做宽松行匹配。 */
        final String looseKeyword;
        /** 宽松匹配时插到 keyword 所在行之前的文本；null 表示用 newText 替换该行。 */
        final String looseInsertText;

        Replacement(String oldText, String newText, String looseKeyword, String looseInsertText) {
            this.oldText = oldText;
            this.newText = newText;
            this.looseKeyword = looseKeyword;
            this.looseInsertText = looseInsertText;
        }
    }

    /**
     * bytesBefore and bytesAfter are file lengths on disk; replacements counts edits made in
     * memory, even when the file was not written.
     */
    static final class PatchResult {
        final String label;
        final String status;
        final String message;
        final String targetPath;
        final boolean backupCreated;
        final long bytesBefore;
        final long bytesAfter;
        final int replacements;

        PatchResult(String label, String status, String message, String targetPath,
                    boolean backupCreated, long bytesBefore, long bytesAfter, int replacements) {
            this.label = label;
            this.status = status;
            this.message = message;
            this.targetPath = targetPath;
            this.backupCreated = backupCreated;
            this.bytesBefore = bytesBefore;
            this.bytesAfter = bytesAfter;
            this.replacements = replacements;
        }

        /**
         * isSuccess returns exactly the same value as this method.
         */
        boolean isApplied() { return STATUS_APPLIED.equals(status) || STATUS_ALREADY.equals(status); }
        boolean isSuccess() { return isApplied(); }
    }

    /** 默认补丁目标集合（顺序执行，互不依赖）。 */
    static List<TargetSpec> defaultTargets() {
        // Builds fresh lists on every call; apply relies on the native-command target being at
        // index 0.
        List<TargetSpec> targets = new ArrayList<TargetSpec>();

        // 1) native-command — 打开配置文件桥
        List<Replacement> nativeReps = new ArrayList<Replacement>();
        nativeReps.add(new Replacement(OLD_SNIPPET, NEW_SNIPPET,
                LOOSE_KEYWORD, NATIVE_LOOSE_INSERT));
        targets.add(new TargetSpec("native-command（打开配置文件桥）",
                REL_PATH, MARKER, "async function " + MARKER, HELPER, nativeReps));

        // 2) session-persistence — 会话日志 hard link 原子发布回退（同目录 rename，保持 EEXIST）
        List<Replacement> sessionReps = new ArrayList<Replacement>();
        // The loose keywords omit "await", so a loose match replaces the whole matching line with
        // its indentation plus newText, which restores the await.
        sessionReps.add(new Replacement("await link(tmp, finalPath);", "await __dshLocalPublish(tmp, finalPath);",
                "link(tmp, finalPath)", null));
        sessionReps.add(new Replacement("await internals.fs.link(staged, currentPath);",
                "await __dshLocalPublish(staged, currentPath);", "internals.fs.link(staged, currentPath)", null));
        targets.add(new TargetSpec("session-persistence（会话日志 hardlink 回退）",
                SESSION_REL_PATH,
                SESSION_MARKER, "async function " + SESSION_MARKER, SESSION_HELPER, sessionReps));

        // 3) attachment-local — 附件本地缓存 hard link 回退（copy + COPYFILE_EXCL 保持 EEXIST）
        List<Replacement> attachReps = new ArrayList<Replacement>();
        attachReps.add(new Replacement("await link(source, target);", "await __dshLocalLinkOrCopy(source, target);",
                "link(source, target)", null));
        attachReps.add(new Replacement("await link(staged.path, target);", "await __dshLocalLinkOrCopy(staged.path, target);",
                "link(staged.path, target)", null));
        targets.add(new TargetSpec("attachment-local（附件 hardlink 回退）",
                ATTACHMENT_REL_PATH,
                ATTACHMENT_MARKER, "async function " + ATTACHMENT_MARKER, ATTACHMENT_HELPER, attachReps));

        return targets;
    }

    /**
     * Only static members; no instances are created.
     */
    private NativeCommandPatcher() {
    }

    /** native-command 目标文件。 */
    static File fileOf(File dshAppRoot) {
        return new File(dshAppRoot, REL_PATH);
    }

    /**
     * For example, lib/index.js maps to lib/index.js.dshlocal.orig in the same directory.
     */
    static File backupOf(File file) {
        return new File(file.getParentFile(), file.getName() + BACKUP_SUFFIX);
    }

    /**
     * Checks the native-command target only; a missing or unreadable file gives null text and so
     * false.
     */
    static boolean isApplied(File dshAppRoot) {
        String text = readText(fileOf(dshAppRoot));
        return text != null && text.contains(MARKER);
    }

    /**
     * Refers to the native-command backup only.
     */
    static boolean hasBackup(File dshAppRoot) {
        return backupOf(fileOf(dshAppRoot)).isFile();
    }

    /** 仅对 native-command 打补丁。 */
    static PatchResult apply(File dshAppRoot, LogSink sink) {
        return applyTarget(dshAppRoot, defaultTargets().get(0), sink);
    }

    /** 依次对全部目标打补丁；每个目标独立备份/应用，互不影响。 */
    static List<PatchResult> applyAll(File dshAppRoot, LogSink sink) {
        // Results are appended in target order, and a failed or skipped target is reported in the
        // list instead of stopping the loop.
        List<PatchResult> results = new ArrayList<PatchResult>();
        for (TargetSpec spec : defaultTargets()) {
            results.add(applyTarget(dshAppRoot, spec, sink));
        }
        return results;
    }

    /**
     * 对单个目标执行：幂等（已应用即 already-applied）、首次备份原始字节（同目录
     * {@code <name>.dshlocal.orig}）、原子写回。未修改文件不建备份。
     */
    static PatchResult applyTarget(File dshAppRoot, TargetSpec spec, LogSink sink) {
        File file = new File(dshAppRoot, spec.relativePath);
        String path = file.getAbsolutePath();
        // A missing file is reported as skipped with zero sizes and no backup, because there is
        // nothing to patch.
        if (!file.isFile()) {
            String msg = "目标文件不存在（bundle 未包含该包）: " + path;
            log(sink, "[compat-patch] [" + spec.label + "] " + msg);
            return new PatchResult(spec.label, STATUS_SKIPPED, msg, path,
                    false, 0, 0, 0);
        }
        long before = file.length();
        String text = readText(file);
        // The backup flag here reports whether a backup already exists, not that one was made in
        // this call.
        if (text == null) {
            String msg = "无法读取目标文件: " + path;
            log(sink, "[compat-patch] [" + spec.label + "] " + msg);
            return new PatchResult(spec.label, STATUS_FAILED, msg, path,
                    backupOf(file).isFile(), before, before, 0);
        }
        // Computed on the unedited text, before any replacement can alter it.
        boolean helperPresent = text.contains(spec.helperMarker);
        // marker 判定：helper 已拼接 且 没有待应用的替换 → 整体已应用（幂等跳过）
        List<String> missing = new ArrayList<String>();
        int replacedCount = 0;
        for (Replacement r : spec.replacements) {
            // A replacement already present (newText, or the insert of an earlier loose match)
            // counts as neither replaced nor missing, which lets a rerun reach the already-applied
            // branch.
            if (text.contains(r.newText) || (r.looseInsertText != null && text.contains(r.looseInsertText))) {
                continue; // 本 replacement 已在文件中（之前已应用）
            }
            int idx = text.indexOf(r.oldText);
            if (idx >= 0) {
                // Splices newText over the first match; for example, oldText at index 100 with
                // length 10 keeps text[0,100), then newText, then text from index 110 on.
                text = text.substring(0, idx) + r.newText + text.substring(idx + r.oldText.length());
                replacedCount++;
                continue;
            }
            boolean loose = false;
            if (r.looseKeyword != null) {
                // Loose matching finds the first line containing the keyword, tolerating edits
                // elsewhere on that line or in surrounding whitespace.
                int lineStart = findLineContaining(text, r.looseKeyword);
                if (lineStart >= 0) {
                    int lineEnd = text.indexOf('\n', lineStart);
                    // If the keyword is on the last line with no trailing newline, that line runs
                    // to the end of the text.
                    if (lineEnd < 0) lineEnd = text.length();
                    String line = text.substring(lineStart, lineEnd);
                    // The insert goes before the line and the line itself is kept, so for
                    // native-command the original throw still follows the new android branch.
                    if (r.looseInsertText != null) {
                        text = text.substring(0, lineStart) + r.looseInsertText + text.substring(lineStart);
                    } else {
                        // With no insert text, everything on the matched line is dropped and
                        // replaced by its spaces and tabs plus newText.
                        String indent = leadingWhitespace(line);
                        text = text.substring(0, lineStart) + indent + r.newText + text.substring(lineEnd);
                    }
                    replacedCount++;
                    loose = true;
                }
            }
            if (!loose) {
                // Records oldText only for the count; the message does not list which ones failed.
                missing.add(r.oldText);
            }
        }
        // If any replacement found no match, the target is skipped and nothing is written, so a
        // partly patched file never reaches disk; replacedCount still reports the in-memory edits.
        if (!missing.isEmpty()) {
            String msg = "未找到全部目标代码（" + replacedCount + "/" + spec.replacements.size()
                    + " 处已匹配），未修改文件；可能 DSH 版本已变更";
            log(sink, "[compat-patch] [" + spec.label + "] " + msg);
            return new PatchResult(spec.label, STATUS_SKIPPED, msg, path,
                    backupOf(file).isFile(), before, before, replacedCount);
        }
        // Everything is already present and nothing changed. If replacedCount is 0 but the helper
        // is absent, control continues and the file is rewritten with only the helper appended.
        if (replacedCount == 0 && helperPresent) {
            String msg = "已应用过（marker " + spec.marker + " 存在），跳过";
            log(sink, "[compat-patch] [" + spec.label + "] " + msg);
            return new PatchResult(spec.label, STATUS_ALREADY, msg, path,
                    false, before, before, 0);
        }
        boolean backupCreated = false;
        File backup = backupOf(file);
        // An existing backup is never overwritten, so it keeps the bytes from before the first
        // patch even across later reruns.
        if (!backup.isFile()) {
            try {
                // The backup is read again from disk rather than taken from the edited text, so it
                // holds the exact original bytes.
                writeBytes(backup, readBytes(file)); // 备份 = 修改前原始字节
                log(sink, "[compat-patch] [" + spec.label + "] 已备份原始文件: " + backup.getAbsolutePath());
                backupCreated = true;
            } catch (Throwable backupError) {
                // Without a backup the patch is abandoned, and the file is left untouched.
                String msg = "创建备份失败，取消补丁以保护文件: " + backupError;
                log(sink, "[compat-patch] [" + spec.label + "] " + msg);
                return new PatchResult(spec.label, STATUS_FAILED, msg, path,
                        false, before, before, 0);
            }
        }
        if (!helperPresent) {
            // Ensures the helper's leading blank line starts on a new line instead of joining the
            // file's last statement.
            if (!text.endsWith("\n")) {
                text = text + "\n";
            }
            text = text + spec.helper;
        }
        try {
            writeAtomic(file, text.getBytes(UTF8));
        } catch (Throwable writeError) {
            String msg = "写回失败（原文件保持不变）: " + writeError;
            log(sink, "[compat-patch] [" + spec.label + "] " + msg);
            // bytesAfter is measured again here, after the failed write attempt.
            return new PatchResult(spec.label, STATUS_FAILED, msg, path,
                    backupCreated, before, file.length(), replacedCount);
        }
        String msg = "补丁已应用（替换 " + replacedCount + " 处 + helper），"
                + before + " → " + file.length() + " 字节";
        log(sink, "[compat-patch] [" + spec.label + "] " + msg + ": " + path);
        return new PatchResult(spec.label, STATUS_APPLIED, msg, path, backupCreated,
                before, file.length(), replacedCount);
    }

    /** 返回第一处包含 needle 的行的行首索引；找不到返回 -1。 */
    private static int findLineContaining(String text, String needle) {
            // Walks successive occurrences of needle. For example, in "a\n\tthrow x" with needle
            // "throw", idx is 3, the preceding newline is at 1, so lineStart is 2.
            int from = 0;
            while (true) {
                int idx = text.indexOf(needle, from);
                if (idx < 0) {
                    return -1;
                }
                // When no newline precedes idx, lastIndexOf gives -1, so lineStart becomes 0.
                int lineStart = text.lastIndexOf('\n', idx) + 1;
                int lineEnd = text.indexOf('\n', idx);
                if (lineEnd < 0) lineEnd = text.length();
                String line = text.substring(lineStart, lineEnd);
                // This fails only when needle itself contains a newline; the search then resumes
                // past this occurrence.
                if (line.contains(needle)) {
                    return lineStart;
                }
                from = idx + needle.length();
            }
        }

    /**
     * Counts only spaces and tabs; for "\t\tawait link(a, b);" it returns "\t\t", and for an empty
     * line it returns "".
     */
    private static String leadingWhitespace(String line) {
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c != ' ' && c != '\t') {
                break;
            }
            i++;
        }
        return line.substring(0, i);
    }

    /**
     * A null from readBytes (missing, not a regular file or unreadable) is passed through as null.
     */
    static String readText(File file) {
        byte[] bytes = readBytes(file);
        return bytes == null ? null : new String(bytes, UTF8);
    }

    /**
     * Every error, including directories and I/O failures, yields null rather than an exception.
     */
    static byte[] readBytes(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream input = null;
        try {
            input = new FileInputStream(file);
            // The initial capacity is the file length clamped to between 1 KiB and 4 MiB; a
            // 500-byte file starts at 1024 and a 10 MiB file at 4 MiB, growing as needed.
            ByteArrayOutputStream output = new ByteArrayOutputStream((int) Math.min(Math.max(file.length(), 1024L), 4L * 1024L * 1024L));
            byte[] buffer = new byte[32 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } catch (Throwable ignored) {
            return null;
        } finally {
            closeQuietly(input);
        }
    }

    /**
     * Creates or truncates the file, and lets IOException reach the caller, where applyTarget
     * turns it into a failed result.
     */
    private static void writeBytes(File file, byte[] bytes) throws IOException {
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);
            output.write(bytes);
            output.flush();
        } finally {
            closeQuietly(output);
        }
    }

    /** 先写同目录临时文件再 rename 覆盖。 */
    private static void writeAtomic(File file, byte[] bytes) throws IOException {
        // The temporary name is in the target's directory, so renameTo stays within one directory.
        File tmp = new File(file.getParentFile(), file.getName() + ".dshlocal.tmp");
        writeBytes(tmp, bytes);
        // When renameTo returns false, the bytes are written straight to the target, and the
        // temporary file is deleted or, failing that, scheduled for deletion at JVM exit.
        if (!tmp.renameTo(file)) {
            writeBytes(file, bytes); // rename 失败时兜底直写
            if (!tmp.delete()) {
                tmp.deleteOnExit();
            }
        }
    }

    /**
     * A null sink turns logging into a no-op, so callers may pass null.
     */
    private static void log(LogSink sink, String line) {
        if (sink != null) {
            sink.log(line);
        }
    }

    /**
     * Close failures are ignored so that they cannot mask the result or exception of the enclosing
     * try.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }
}
