/*
 * Decides whether a runtime directory holds a complete install and, when it does not, rebuilds it
 * from a gzip tar asset, using the file-system and asset interfaces the caller supplies.
 * isInstalled needs the marker file, a matching version on the marker's first line, and the
 * required files. install runs in order: it deletes the managed subdirectories and the old marker,
 * streams the asset through a buffered counting stream into TarGzExtractor, sets permissions,
 * verifies key files and ELF headers, and writes the marker last. Because of that order, any
 * exception before writeMarker leaves no marker, and the next isInstalled call returns false.
 * clean removes the whole directory without following symlinks.
 */
package com.melrotec.phone.local;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * bionic 运行时的纯逻辑核心实现（仅依赖 JDK + 注入的接口，无任何 Android 依赖）。
 *
 * <p>所有"解压/权限/可执行位/完成标记"的判定与流程都在这里，文件系统与资产来源通过
 * {@link FileSys}/{@link AssetSource} 注入。
 */
final class BionicInstallerCore {

    /**
     * These paths are relative to the runtime directory, and every use joins them with new
     * File(runtimeDir, rel).
     */
    static final String BASH_BIN = "bin/bash";
    static final String BUSYBOX_BIN = "bin/busybox";
    static final String CERT_FILE = "etc/ssl/cert.pem";
    static final String DSH_BIN = "dsh/node_modules/@deepseek-ai/dsh/lib/bin.js";
    static final String HOME_DIR = "home";
    static final String LIB_DIR = "lib";
    /** 完成标记文件名（写在 runtimeDir 顶层）。 */
    static final String MARKER_NAME = ".installed";
    static final String NODE_BIN = "bin/node";
    static final String TMP_DIR = "tmp";
    static final String WORKSPACE_DIR = "home/workspace";
    /**
     * applyPermissions sets EXECUTABLE_FILES to 0755. Both isInstalled and verifyRuntime check
     * REQUIRED_FILES, so adding an entry makes both of them demand it.
     */
    static final String[] EXECUTABLE_FILES = {NODE_BIN, BASH_BIN, BUSYBOX_BIN};
    static final String[] REQUIRED_FILES = {NODE_BIN, DSH_BIN};
    /**
     * cleanPartial deletes only these top-level entries and the marker before extraction, so other
     * files under runtimeDir, such as boot.log, survive a reinstall.
     */
    static final String[] CLEAN_DIRS = {"bin", "lib", "libexec", "share", "etc", "home", "tmp", "dsh", "patches"};

    /** gzip-tar 资产位于 APK 内源 asset 的路径。 */
    private static final String ASSET_BUNDLE = "bionic/bionic.tar.gz";

    /**
     * The marker is read and written with the same charset, so a non-ASCII version string
     * round-trips intact.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** ELF 魔数 \x7fELF。 */
    private static final byte[] ELF_MAGIC = {0x7F, 'E', 'L', 'F'};

    private BionicInstallerCore() {
    }

    /** 完成标记文件。 */
    static File markerFile(File runtimeDir) {
        return new File(runtimeDir, MARKER_NAME);
    }

    /** runtime 目录下的启动日志文件（boot.log）。 */
    static File bootLogFile(File runtimeDir) {
        return new File(runtimeDir, "boot.log");
    }

    // ------------------------------------------------------------------
    // 版本相等判定
    // ------------------------------------------------------------------

    /**
     * 判断运行时是否已是"完成"状态。
     *
     * <p>条件：runtimeDir 下存在 {@value #MARKER_NAME} **并且** 关键文件齐备（node、DSH 入口）。
     * 若期望版本已知且标记中记录了版本，两者须一致。
     * 任一不满足即视为旧/残缺版本需重新解压安装。
     *
     * @param runtimeDir 期望的运行时目录
     * @param expected   bundle info（可 null）；提供 null 时只校验完成标记与关键文件，不比对版本
     * @param sink       诊断日志
     * @return true 表示已就绪可直接使用
     */
    static boolean isInstalled(File runtimeDir, BionicInfo expected, LogSink sink) {
        // A missing marker alone means not installed. The check for a non-empty directory only
        // decides whether to log, so an absent or empty directory returns false without a message.
        File marker = markerFile(runtimeDir);
        if (!marker.isFile()) {
            // 目录存在但无标记，说明是残缺/异常状态，需要清理重装
            if (runtimeDir.isDirectory()) {
                String[] children = runtimeDir.list();
                if (children != null && children.length > 0) {
                    sink.log("[bionic] 检测到不完整的运行时目录（缺少 " + MARKER_NAME + " 标记），将重新安装");
                }
            }
            return false;
        }

        // 1) 版本比对
        String markerVersion = readMarkerVersion(runtimeDir);
        // A null expected value becomes "unknown", which skips the version comparison. The
        // comparison is also skipped when the marker has no readable first line, so only two
        // present, differing versions force a reinstall. Example: marker "1.2.0" and bundle
        // "1.3.0" return false, and so do a marker reading "unknown" and bundle "1.3.0".
        String expectedVersion = expected == null ? "unknown" : expected.version;
        if (expectedVersion != null && !expectedVersion.isEmpty()
                && !"unknown".equals(expectedVersion)
                && markerVersion != null
                && !markerVersion.equals(expectedVersion)) {
            sink.log("[bionic] 已安装运行时版本(" + markerVersion + ")与 APK 内 bundle("
                    + expectedVersion + ")不一致，将重新安装");
            return false;
        }

        // 2) 关键文件齐备
        for (String rel : REQUIRED_FILES) {
            if (!new File(runtimeDir, rel).isFile()) {
                sink.log("[bionic] 运行时缺少关键文件: " + rel + "，将重新安装");
                return false;
            }
        }
        return true;
    }

    /** 读取完成标记里记录的版本号（第一行），无法解析时返回 null。 */
    static String readMarkerVersion(File runtimeDir) {
        File marker = markerFile(runtimeDir);
        if (marker == null || !marker.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(marker);
            // The version comes from one read of at most 512 bytes: the text before the first
            // newline, trimmed. A first line longer than that chunk is cut at the chunk's end.
            byte[] buf = new byte[512];
            int n = in.read(buf);
            if (n <= 0) {
                return null;
            }
            String text = new String(buf, 0, n, UTF8);
            int nl = text.indexOf('\n');
            String line = nl >= 0 ? text.substring(0, nl) : text;
            line = line.trim();
            return line.isEmpty() ? null : line;
        } catch (Throwable t) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    // ------------------------------------------------------------------
    // 清理
    // ------------------------------------------------------------------

    /**
     * 递归清理运行时目录（用于"重装"与"清理并重建"）。
     *
     * <p>对符号链接整体删除（不跟随），防止符号链接跳出 runtimeDir 误删外部数据；
     * 最终删除 runtimeDir 本身（目录不存在则无操作）。
     */
    static void clean(File runtimeDir, FileSys fs, LogSink sink) {
        // A null runtimeDir or fs makes this a no-op. Errors are logged, not thrown, so callers
        // learn the outcome only by checking the directory afterwards. This is the only method
        // that tolerates a null sink.
        if (runtimeDir == null || fs == null) {
            return;
        }
        try {
            if (fs.exists(runtimeDir)) {
                deleteRecursive(runtimeDir, fs, sink);
            }
        } catch (Throwable t) {
            if (sink != null) {
                sink.logThrowable("[bionic] 清理运行时目录失败", t);
            }
        }
    }

    /** 只清理 runtimeDir 下我们管理的子目录与完成标记。 */
    private static void cleanPartial(File runtimeDir, FileSys fs, LogSink sink) throws IOException {
        // Unlike clean, this keeps runtimeDir itself and anything not listed in CLEAN_DIRS. Any
        // failed deletion throws and aborts install before extraction begins.
        for (String sub : CLEAN_DIRS) {
            deleteRecursive(new File(runtimeDir, sub), fs, sink);
        }
        File marker = markerFile(runtimeDir);
        if (fs.exists(marker) && !marker.delete()) {
            throw new IOException("无法删除旧完成标记: " + marker.getAbsolutePath());
        }
    }

    /** 递归删除（对符号链接不跟随，直接删链接本身）。 */
    static void deleteRecursive(File f, FileSys fs, LogSink sink) throws IOException {
        if (f == null || !fs.exists(f)) {
            return;
        }
        // The symlink test must come before isDirectory because File.isDirectory follows links.
        // Otherwise a link pointing outside runtimeDir would have its target's contents deleted.
        if (fs.isSymlink(f)) {
            // 先删链接本身，绝不跟随
            if (!f.delete()) {
                throw new IOException("无法删除符号链接: " + f.getAbsolutePath());
            }
            return;
        }
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) {
                for (File kid : kids) {
                    deleteRecursive(kid, fs, sink);
                }
            }
        }
        // A failed delete is tolerated when the file is gone anyway. Only a file that still exists
        // raises an error.
        if (!f.delete() && fs.exists(f)) {
            throw new IOException("无法删除: " + f.getAbsolutePath());
        }
    }

    // ------------------------------------------------------------------
    // 解压 + 安装后处理
    // ------------------------------------------------------------------

    /** 进度回调：percent 0..100（未知时 -1），stage 描述当前阶段。 */
    interface ProgressListener {
        /**
         * During extraction, install reports -1 when the total size is unknown and caps percent at
         * 99. It then sends 99 with stage "verify" and finally 100 with stage "done".
         */
        void onProgress(int percent, String stage, long doneBytes, long totalBytes);
    }

    /** 取消检查：返回 true 表示调用方请求取消，安装应尽快中止。 */
    interface CancelCheck {
        boolean isCancelled();
    }

    /**
     * 执行完整安装。
     *
     * <p>流程：① 清理旧残缺目录；② 解压 tar.gz 到 runtimeDir；③ 设可执行 + 关键目录权限；
     * ④ 核心文件校验；⑤ 写完成标记。
     *
     * @param source     APK asset 源
     * @param runtimeDir 目标目录
     * @param info       bundle info（用于版本写标记与总大小百分比）
     * @param fs         文件系统
     * @param listener   进度（可 null）
     * @param cancel     取消检查（可 null）
     * @param sink       诊断日志
     * @throws IOException 安装失败时抛出
     */
    static void install(
            AssetSource source,
            File runtimeDir,
            BionicInfo info,
            FileSys fs,
            ProgressListener listener,
            CancelCheck cancel,
            LogSink sink) throws IOException {
        // sink is used without a null check throughout install, so callers must pass a non-null
        // one.
        if (source == null || runtimeDir == null || fs == null) {
            throw new IllegalArgumentException("install 参数缺失");
        }
        // mkdirs returns false if the directory appeared in the meantime. The second isDirectory
        // check keeps that case from counting as a failure.
        if (!runtimeDir.isDirectory()) {
            if (!runtimeDir.mkdirs() && !runtimeDir.isDirectory()) {
                throw new IOException("无法创建运行时目录: " + runtimeDir.getAbsolutePath());
            }
        }

        long start = System.currentTimeMillis();
        sink.log("[bionic] ===== 开始安装 bionic 原生运行时 =====");
        sink.log("[bionic] 目标目录: " + runtimeDir.getAbsolutePath());
        if (info != null) {
            sink.log("[bionic] 版本: " + info.version
                    + (info.nodeVersion.isEmpty() ? "" : "，Node " + info.nodeVersion)
                    + (info.dshVersion.isEmpty() ? "" : "，DeepSeek Harness " + info.dshVersion)
                    + (info.buildTime.isEmpty() ? "" : "，构建于 " + info.buildTime));
            sink.log("[bionic] bionic.tar.gz=" + info.packedLabel()
                    + "，预计安装后 " + info.unpackedSizeLabel());
        }

        // ① 清理旧残缺目录
        cleanPartial(runtimeDir, fs, sink);

        // ② 解压
        if (!source.exists(ASSET_BUNDLE)) {
            throw new IOException("APK 内缺少 bionic 运行时资产: assets/" + ASSET_BUNDLE
                    + "（构建 APK 时未打包？占位/损坏的 bundle 无法运行）");
        }

        // With a null info, totalUnpacked is 0 and every extraction callback reports -1. Example:
        // 150 MB unpacked of 300 MB gives 50. At 300 MB, min caps the value at 99, so 100 is sent
        // only after the marker is written.
        final long totalUnpacked = info == null ? 0L : info.totalUnpackedBytes();
        InputStream rawIn;
        try {
            rawIn = source.open(ASSET_BUNDLE);
        } catch (IOException e) {
            throw new IOException("无法打开 APK 资产 assets/" + ASSET_BUNDLE + ": " + e.getMessage(), e);
        }
        // Closing counted closes the 128 KiB buffer and then rawIn beneath it, because
        // FilterInputStream.close delegates to the wrapped stream.
        CountingInputStream counted = new CountingInputStream(new BufferedInputStream(rawIn, 128 * 1024));
        TarGzExtractor extractor = new TarGzExtractor(counted, fs, sink);
        try {
            extractor.extract(runtimeDir, new TarGzExtractor.ProgressListener() {
                @Override
                public boolean onProgress(long unpacked, int entryCount) {
                    if (listener != null) {
                        int percent = totalUnpacked > 0
                                ? (int) Math.min(99, unpacked * 100L / totalUnpacked)
                                : -1;
                        listener.onProgress(percent, "bundle", unpacked, totalUnpacked);
                    }
                    // Returning false asks the extractor to stop. A null cancel check never
                    // cancels.
                    return cancel == null || !cancel.isCancelled();
                }
            });
        } finally {
            // The finally block releases the asset stream even when extraction throws.
            closeQuietly(counted);
        }

        if (listener != null) {
            listener.onProgress(99, "verify", extractor.getUnpackedBytes(), totalUnpacked);
        }
        sink.log("[bionic] 解压完成: " + extractor.getEntryCount() + " 个条目，"
                + BionicInfo.formatBytes(extractor.getUnpackedBytes()));

        // ③ 权限
        applyPermissions(runtimeDir, fs, sink);

        // ④ 关键文件校验
        verifyRuntime(runtimeDir, fs, sink);

        // ⑤ 写完成标记
        writeMarker(runtimeDir, info);
        // Reaching this line means the marker has been written. Elapsed time is milliseconds
        // divided by 1000.0, so 12345 ms is logged as 12.345 seconds.
        sink.log("[bionic] ===== 安装完成 ===== 用时 "
                + ((System.currentTimeMillis() - start) / 1000.0d) + " 秒，安装后 "
                + BionicInfo.formatBytes(extractor.getUnpackedBytes()));
        if (listener != null) {
            listener.onProgress(100, "done", extractor.getUnpackedBytes(), totalUnpacked);
        }
    }

    /** 设置可执行、库权限、tmp/home 权限（尽力而为，失败只记录不抛）。 */
    private static void applyPermissions(File runtimeDir, FileSys fs, LogSink sink) {
        // 可执行文件
        for (String rel : EXECUTABLE_FILES) {
            // A missing executable is only noted here; verifyRuntime later decides which absences
            // are fatal.
            File f = new File(runtimeDir, rel);
            if (!f.isFile()) {
                sink.log("[bionic] 提示: bundle 不含 " + rel);
                continue;
            }
            try {
                fs.setPermissions(f, 0755);
                sink.log("[bionic] 可执行位已设置: " + rel);
            } catch (Throwable t) {
                sink.log("[bionic] 警告: 设置可执行位失败 " + rel + ": " + t.getMessage());
            }
        }

        // lib 下库文件权限
        File libDir = new File(runtimeDir, LIB_DIR);
        // Only regular files directly under lib get 0644; subdirectories are left untouched. A
        // missing lib directory makes listFiles return null, and the loop is skipped.
        File[] libs = libDir.listFiles();
        if (libs != null) {
            for (File f : libs) {
                if (f.isFile()) {
                    try {
                        fs.setPermissions(f, 0644);
                    } catch (Throwable t) {
                        sink.log("[bionic] 警告: 设置库权限失败 " + f.getName() + ": " + t.getMessage());
                    }
                }
            }
        }

        // tmp 目录权限（0777：所有人可写）
        setPermQuietly(fs, new File(runtimeDir, TMP_DIR), 0777, sink);
        // home / workspace 可执行（进入目录）
        setPermQuietly(fs, new File(runtimeDir, HOME_DIR), 0755, sink);
        setPermQuietly(fs, new File(runtimeDir, WORKSPACE_DIR), 0755, sink);
        // CA 证书可读
        setPermQuietly(fs, new File(runtimeDir, CERT_FILE), 0644, sink);
    }

    private static void setPermQuietly(FileSys fs, File f, int mode, LogSink sink) {
        try {
            // Paths that do not exist are skipped silently. Failures are logged with the mode in
            // octal, so 0777 appears as "777".
            if (f.exists() || f.isDirectory()) {
                fs.setPermissions(f, mode);
            }
        } catch (Throwable t) {
            sink.log("[bionic] 警告: 设置权限 " + Integer.toOctalString(mode) + " 失败 "
                    + f.getName() + ": " + t.getMessage());
        }
    }

    /** 校验 node / DSH 入口 / 关键目录存在且 node 为 ELF。 */
    static void verifyRuntime(File runtimeDir, FileSys fs, LogSink sink) throws IOException {
        // A required file must be a regular file with a length above zero. Every gap is collected
        // before throwing, so one message names them all.
        List<String> missing = new ArrayList<String>();
        for (String rel : REQUIRED_FILES) {
            File f = new File(runtimeDir, rel);
            if (!f.isFile() || f.length() <= 0L) {
                missing.add(rel);
            }
        }
        if (!missing.isEmpty()) {
            throw new IOException("bionic 运行时缺少关键文件: " + missing
                    + "（bundle 资产可能不完整）");
        }

        // node 为 ELF 校验：魔数 + 最小体积
        checkElf(new File(runtimeDir, NODE_BIN), "node", 1024 * 1024L, sink);

        // bash 存在时同样做 ELF 校验，缺失只提示
        File bash = new File(runtimeDir, BASH_BIN);
        // bash is optional, but when present it must pass the ELF check with a 100 KiB minimum,
        // where node needs 1 MiB.
        if (bash.isFile()) {
            checkElf(bash, "bash", 100 * 1024L, sink);
        } else {
            sink.log("[bionic] 提示: 缺少 bin/bash（不影响 Node 直启，但 DSH 的 shell 类工具不可用）");
        }
        File busybox = new File(runtimeDir, BUSYBOX_BIN);
        if (!busybox.isFile()) {
            sink.log("[bionic] 提示: 缺少 bin/busybox（部分工具命令不可用）");
        }

        File dshBin = new File(runtimeDir, DSH_BIN);
        if (!dshBin.isFile() || dshBin.length() <= 0L) {
            throw new IOException("bionic 运行时缺少 DSH 入口: " + DSH_BIN);
        }

        // cert / lib
        if (!new File(runtimeDir, CERT_FILE).isFile()) {
            sink.log("[bionic] 提示: 缺少 etc/ssl/cert.pem（HTTPS 请求的 CA 证书可能不可用）");
        }
        // A missing lib directory is fatal, while a missing certificate or busybox only produces a
        // log line.
        if (!new File(runtimeDir, LIB_DIR).isDirectory()) {
            throw new IOException("bionic 运行时缺少 lib 目录（依赖库不完整）");
        }

        sink.log("[bionic] 运行时文件校验通过（node / DSH 入口 / lib 目录 / 证书检查）");
    }

    /** ELF 魔数(\x7fELF) + 最小体积检查。失败抛 IOException（bundle 损坏）。 */
    private static void checkElf(File f, String name, long minBytes, LogSink sink) throws IOException {
        // The size check runs before the file is opened. The loop reads up to 6 bytes because a
        // single read may return fewer, and at least 4 are needed to compare the magic.
        long len = f.length();
        if (len < minBytes) {
            throw new IOException(name + " 文件过小（" + len + " 字节 < " + minBytes
                    + "），不是有效的 bionic 程序: " + f.getAbsolutePath());
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            byte[] head = new byte[6];
            int read = 0;
            while (read < head.length) {
                int n = in.read(head, read, head.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            if (read < 4) {
                throw new IOException(name + " 文件不完整: " + f.getAbsolutePath());
            }
            for (int i = 0; i < ELF_MAGIC.length; i++) {
                if (head[i] != ELF_MAGIC[i]) {
                    throw new IOException(name + " 不是 ELF 可执行文件（bundle 资产可能损坏）: "
                            + f.getAbsolutePath());
                }
            }
            // EI_CLASS：32/64 位（byte[4]）
            int elfClass = read >= 5 ? (head[4] & 0xFF) : -1;
            // head[4] is the ELF class, where 2 means 64-bit. Any other value, including -1 for a
            // file of only 4 bytes, is logged as 32. The value only affects the log line.
            String bits = elfClass == 2 ? "64" : "32";
            sink.log("[bionic] " + name + " 校验通过: ELF" + bits + "，大小 "
                    + BionicInfo.formatBytes(len));
        } finally {
            closeQuietly(in);
        }
    }

    /** 写完成标记（含版本与时间戳）。 */
    private static void writeMarker(File runtimeDir, BionicInfo info) throws IOException {
        File marker = markerFile(runtimeDir);
        // The version must be the first line for readMarkerVersion to find it. A null or empty
        // version is written as "unknown", which still mismatches a known bundle version in
        // isInstalled and forces a reinstall.
        String version = (info == null || info.version == null || info.version.isEmpty())
                ? "unknown" : info.version;
        StringBuilder sb = new StringBuilder();
        sb.append(version).append('\n');
        sb.append("installed_at=").append(new Date().toString()).append('\n');
        sb.append("node_version=").append(info == null ? "" : info.nodeVersion).append('\n');
        sb.append("dsh_version=").append(info == null ? "" : info.dshVersion).append('\n');
        sb.append("unpacked_bytes=").append(info == null ? 0L : info.unpackedBytes).append('\n');
        FileOutputStream out = null;
        try {
            // Opening the stream truncates any existing marker, so a stale version never survives
            // behind the new text.
            out = new FileOutputStream(marker);
            out.write(sb.toString().getBytes(UTF8));
            out.flush();
        } finally {
            closeQuietly(out);
        }
    }

    // ------------------------------------------------------------------
    // 工具
    // ------------------------------------------------------------------

    private static void closeQuietly(Closeable c) {
        // Close errors are swallowed so that cleanup inside a finally block never replaces the
        // exception already propagating.
        if (c != null) {
            try {
                c.close();
            } catch (Throwable ignored) {
                // 静默忽略
            }
        }
    }

    /** 统计已读字节数的输入流。 */
    private static final class CountingInputStream extends FilterInputStream {

        /**
         * Counts bytes actually delivered. read() adds one per byte before end of stream, the
         * array read adds n only when n is positive, and skip adds the number of bytes really
         * skipped.
         */
        private long count;

        CountingInputStream(InputStream delegate) {
            super(delegate);
        }

        long count() {
            return count;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) {
                count++;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                count += n;
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = super.skip(n);
            if (skipped > 0) {
                count += skipped;
            }
            return skipped;
        }
    }
}
