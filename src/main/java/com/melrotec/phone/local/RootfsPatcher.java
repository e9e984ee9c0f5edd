/*
 * Creates the directories and minimal OpenSSL config that an unpacked rootfs needs, without
 * overwriting anything already there. patch runs fixed steps in order: ssl and certs directories,
 * openssl.cnf, a presence check of the DSH entry script, workspace, then tmp. Each message goes
 * into a PatchResult and is replayed to the sink only at the end. A thrown error, such as a failed
 * mkdir or write, marks the result failed and skips the later steps. Permission failures only add
 * warning lines.
 */
package com.melrotec.phone.local;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * rootfs 兼容性修补。
 *
 * <p>补齐以下路径：
 * <ul>
 *   <li>{@code etc/ssl/openssl.cnf} —— 缺失时写入最小配置；</li>
 *   <li>{@code etc/ssl/certs}；</li>
 *   <li>{@code root/workspace}；</li>
 *   <li>{@code tmp}（权限 01777）。</li>
 * </ul>
 *
 * <p>修补为幂等操作：对已存在项不覆盖。权限设置失败只记录警告；目录创建或文件写入失败
 * 以及目标 rootfs 目录不存在时判为整体失败。
 */
final class RootfsPatcher {

    static final String OPENSSL_CNF_REL = "etc/ssl/openssl.cnf";
    static final String OPENSSL_CERTS_REL = "etc/ssl/certs";
    static final String WORKSPACE_REL = "root/workspace";
    static final String TMP_REL = "tmp";
    /** DSH 的启动入口（存在性仅作诊断记录）。 */
    static final String DSH_BIN_REL = "opt/dsh/node_modules/@deepseek-ai/dsh/lib/bin.js";

    /** 最小 openssl.cnf 内容。 */
    static final String OPENSSL_CNF_CONTENT = ""
            + "openssl_conf = openssl_init\n"
            + "\n"
            + "[openssl_init]\n"
            + "providers = provider_sect\n"
            + "\n"
            + "[provider_sect]\n"
            + "default = default_sect\n"
            + "\n"
            + "[default_sect]\n"
            + "activate = 1\n";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private RootfsPatcher() {
    }

    /**
     * On a successful run exactly one of the two openssl flags is set; if the run fails before
     * that step, both stay false. lines keeps every message in the order it was produced.
     */
    static final class PatchResult {
        /** 修补过程中出现无法继续的错误。 */
        boolean failed;
        String error = "";
        boolean opensslCnfCreated;
        boolean opensslCnfExisted;
        final List<String> lines = new ArrayList<>();

        boolean isOk() {
            return !failed;
        }

        String summaryLine() {
            // The success text claims certs, workspace and tmp are ready. That holds because any
            // directory failure throws and sets failed before this line is reached.
            if (failed) {
                return "rootfs 修补失败: " + error;
            }
            String cnf = opensslCnfExisted ? "openssl.cnf 已存在" : "已写入 openssl.cnf";
            return "rootfs 修补完成：" + cnf + "，certs/workspace/tmp 已就绪";
        }
    }

    /**
     * 对 rootfs 做必要的文件补齐与权限设置。
     *
     * @param rootfsDir rootfs 解包目录（须已存在）
     * @param fs        文件系统抽象（负责设置权限位）
     * @param sink      全量日志输出；可为 null
     */
    static PatchResult patch(File rootfsDir, FileSys fs, LogSink sink) {
        PatchResult res = new PatchResult();
        // This early return bypasses the replay loop at the end, so the failure line is sent to
        // the sink here directly.
        if (rootfsDir == null || !rootfsDir.isDirectory()) {
            res.failed = true;
            res.error = "rootfs 目录不存在: " + rootfsDir;
            res.lines.add("[patch] 失败: " + res.error);
            if (sink != null) {
                sink.log("[patch] 失败: " + res.error);
            }
            return res;
        }
        try {
            // 1) etc/ssl 目录（含空的 certs 目录）。mkdirs 对已存在目录返回 false，需二次确认。
            File sslDir = new File(rootfsDir, "etc/ssl");
            File certsDir = new File(rootfsDir, OPENSSL_CERTS_REL);
            ensureDir(sslDir, fs, res);
            ensureDir(certsDir, fs, res);
            res.lines.add("[patch] 目录就绪: " + certsDir.getAbsolutePath());

            // 2) openssl.cnf —— 已存在则保持，不覆盖。
            File cnf = new File(rootfsDir, OPENSSL_CNF_REL);
            // Only a regular file counts as present. Any other entry at this path goes to
            // writeFile, whose FileOutputStream truncates and rewrites the target.
            if (cnf.isFile()) {
                res.opensslCnfExisted = true;
                res.lines.add("[patch] openssl.cnf 已存在: " + cnf.getAbsolutePath());
            } else {
                writeFile(cnf, OPENSSL_CNF_CONTENT);
                setPermissionsQuietly(fs, cnf, 0644, res);
                res.opensslCnfCreated = true;
                res.lines.add("[patch] 已写入最小 openssl.cnf: " + cnf.getAbsolutePath()
                        + "（" + OPENSSL_CNF_CONTENT.length() + " 字符）");
            }

            // 3) DSH 入口文件（仅记录存在性）。
            File dshBin = new File(rootfsDir, DSH_BIN_REL);
            res.lines.add("[patch] DSH 入口" + (dshBin.isFile() ? "存在" : "缺失（异常！）")
                    + ": " + dshBin.getAbsolutePath());

            // 4) 工作目录 root/workspace。
            File workspace = new File(rootfsDir, WORKSPACE_REL);
            ensureDir(workspace, fs, res);
            res.lines.add("[patch] 工作目录就绪: " + workspace.getAbsolutePath());

            // 5) tmp 目录（权限 01777）。
            File tmp = new File(rootfsDir, TMP_REL);
            ensureDir(tmp, fs, res);
            try {
                // Unlike ensureDir, which sets 0755 only on directories it creates, this mode is
                // applied on every run. A tmp that already existed is still reset to
                // world-writable with the sticky bit.
                fs.setPermissions(tmp, 01777);
                res.lines.add("[patch] 已设置 tmp 权限 01777: " + tmp.getAbsolutePath());
            } catch (IOException e) {
                // 失败只记录，不阻断主流程。
                res.lines.add("[patch] 警告: 设置 tmp 权限失败: " + e.getMessage());
            }
        } catch (Throwable t) {
            // error is the exception's simple class name, plus ": message" when the message is
            // non-null, e.g. "IOException: ..." from ensureDir.
            res.failed = true;
            res.error = t.getClass().getSimpleName()
                    + (t.getMessage() == null ? "" : ": " + t.getMessage());
            res.lines.add("[patch] 失败: " + res.error);
            if (sink != null) {
                sink.logThrowable("[patch] rootfs 修补失败", t);
            }
        }
        // The summary is appended last, then all collected lines are replayed. On a thrown failure
        // the sink therefore receives the stack trace first and the step lines after it.
        res.lines.add("[patch] 结果: " + res.summaryLine());
        if (sink != null) {
            for (String line : res.lines) {
                sink.log(line);
            }
        }
        return res;
    }

    /** 幂等地确保目录存在；新建的目录权限设为 0755。 */
    private static void ensureDir(File dir, FileSys fs, PatchResult res) throws IOException {
        if (!dir.isDirectory()) {
            // mkdirs also returns false when the directory appeared concurrently, so isDirectory
            // is checked again before treating this as an error.
            if (!dir.mkdirs() && !dir.isDirectory()) {
                throw new IOException("无法创建目录: " + dir.getAbsolutePath());
            }
            // 权限失败不阻断。
            setPermissionsQuietly(fs, dir, 0755, res);
        }
    }

    private static void writeFile(File file, String content) throws IOException {
        File parent = file.getParentFile();
        // The parent is created only if missing, using the same recheck after a false mkdirs.
        // patch always makes etc/ssl first, so this normally finds it present.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("无法创建目录: " + parent.getAbsolutePath());
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(content.getBytes(UTF8));
            out.flush();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable ignored) {
                    // best-effort
                }
            }
        }
    }

    /**
     * Catching Throwable turns even unchecked errors from the FileSys implementation into a
     * warning line. The mode is printed in octal, e.g. 0644 appears as "644".
     */
    private static void setPermissionsQuietly(FileSys fs, File file, int mode, PatchResult res) {
        try {
            fs.setPermissions(file, mode);
        } catch (Throwable t) {
            res.lines.add("[patch] 警告: 设置权限 " + Integer.toOctalString(mode)
                    + " 失败 " + file.getAbsolutePath() + ": " + t.getMessage());
        }
    }
}
