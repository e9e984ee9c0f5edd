/*
 * Installer core of the older proot route, kept for RuntimeInstaller and for LocalRuntime's
 * cleanup of the legacy rt directory; the app itself now runs the bionic route. Layout under the
 * runtime directory: rootfs/ holds bundle/rootfs.tar.gz, proot/ holds bundle/proot.tar.gz, and the
 * marker and boot.log sit at the top, named as in BionicInstallerCore. install deletes rootfs,
 * proot and the old marker, extracts both archives with TarGzExtractor, checks that each
 * directory received entries and writes the marker (bundle version on the first line) last, so a
 * failure or a cancel (checked before each step as well as during extraction) leaves no marker. Deletion, the listener and cancel types are shared with
 * BionicInstallerCore.
 */
package com.melrotec.phone.local;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * 旧版 proot 运行依赖的安装核心（仅依赖 JDK + 注入的接口，无任何 Android 依赖）。
 *
 * <p>rt 目录布局：{@code rootfs/}（rootfs.tar.gz 解包）、{@code proot/}（proot.tar.gz 解包）、
 * 顶层完成标记与 boot.log。删除、进度与取消接口复用 {@link BionicInstallerCore}。
 */
final class InstallerCore {

    /** rootfs 解包目录名（rt 下）。 */
    private static final String ROOTFS_DIR = "rootfs";
    /** proot 解包目录名（rt 下）。 */
    private static final String PROOT_DIR = "proot";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private InstallerCore() {
    }

    /** 进度回调：与 {@link BionicInstallerCore.ProgressListener} 相同（percent 0..100，未知 -1）。 */
    interface ProgressListener extends BionicInstallerCore.ProgressListener {
    }

    /** 取消检查：与 {@link BionicInstallerCore.CancelCheck} 相同。 */
    interface CancelCheck extends BionicInstallerCore.CancelCheck {
    }

    static File rootfsDir(File rtDir) {
        return new File(rtDir, ROOTFS_DIR);
    }

    static File prootDir(File rtDir) {
        return new File(rtDir, PROOT_DIR);
    }

    /** 完成标记文件（与 bionic 路线同名，位于 rt 顶层）。 */
    static File markerFile(File rtDir) {
        return BionicInstallerCore.markerFile(rtDir);
    }

    /** rt 下的启动日志文件（boot.log）。 */
    static File bootLogFile(File rtDir) {
        return BionicInstallerCore.bootLogFile(rtDir);
    }

    /** 删除整个 rt 目录（不跟随符号链接；失败只记录不抛）。 */
    static void clean(File rtDir, FileSys fs, LogSink sink) {
        BionicInstallerCore.clean(rtDir, fs, sink);
    }

    /** 递归删除（对符号链接不跟随，直接删链接本身）。 */
    static void deleteRecursive(File f, FileSys fs, LogSink sink) throws IOException {
        BionicInstallerCore.deleteRecursive(f, fs, sink);
    }

    /**
     * 执行完整安装：① 删除 rootfs/proot 与旧标记；② 解包 rootfs.tar.gz；③ 解包 proot.tar.gz；
     * ④ 校验两个目录非空；⑤ 写完成标记。
     *
     * @param source   APK asset 源
     * @param rtDir    目标 rt 目录
     * @param info     bundle 清单（用于版本写标记与总大小百分比，可 null）
     * @param fs       文件系统
     * @param listener 进度（可 null）
     * @param cancel   取消检查（可 null）
     * @param sink     诊断日志（不可为 null）
     * @throws IOException 安装失败或被取消时抛出
     */
    static void install(
            AssetSource source,
            File rtDir,
            BundleInfo info,
            FileSys fs,
            ProgressListener listener,
            CancelCheck cancel,
            LogSink sink) throws IOException {
        if (source == null || rtDir == null || fs == null) {
            throw new IllegalArgumentException("install 参数缺失");
        }
        if (!rtDir.isDirectory() && !rtDir.mkdirs() && !rtDir.isDirectory()) {
            throw new IOException("无法创建运行依赖目录: " + rtDir.getAbsolutePath());
        }

        long start = System.currentTimeMillis();
        sink.log("[rt] ===== 开始安装运行依赖（proot 路线） =====");
        sink.log("[rt] 目标目录: " + rtDir.getAbsolutePath());
        if (info != null) {
            sink.log("[rt] bundle " + info.version + " · " + info.summaryLine());
        }

        // ① 清理旧数据：先删标记，再删两个解包目录。
        File marker = markerFile(rtDir);
        if (fs.exists(marker) && !marker.delete()) {
            throw new IOException("无法删除旧完成标记: " + marker.getAbsolutePath());
        }
        deleteRecursive(rootfsDir(rtDir), fs, sink);
        deleteRecursive(prootDir(rtDir), fs, sink);

        final long total = info == null ? 0L : info.totalUnpackedBytes();
        // ② rootfs（每一步之前检查取消：小档案可能一次进度回调都不触发）
        checkCancelled(cancel);
        long rootfsBytes = extractAsset(source, BundleInfo.ROOTFS_ASSET, rootfsDir(rtDir), "rootfs",
                0L, total, fs, listener, cancel, sink);
        // ③ proot
        checkCancelled(cancel);
        long prootBytes = extractAsset(source, BundleInfo.PROOT_ASSET, prootDir(rtDir), "proot",
                rootfsBytes, total, fs, listener, cancel, sink);
        long unpacked = rootfsBytes + prootBytes;

        if (listener != null) {
            listener.onProgress(99, "verify", unpacked, total);
        }
        // ④ 校验
        verifyNotEmpty(rootfsDir(rtDir), "rootfs");
        verifyNotEmpty(prootDir(rtDir), "proot");

        // ⑤ 完成标记
        checkCancelled(cancel);
        writeMarker(marker, info, unpacked);
        sink.log("[rt] ===== 安装完成 ===== 用时 "
                + ((System.currentTimeMillis() - start) / 1000.0d) + " 秒，解包 "
                + BundleInfo.formatBytes(unpacked));
        if (listener != null) {
            listener.onProgress(100, "done", unpacked, total);
        }
    }

    /** 解包一个 tar.gz 资产到 destDir，返回解包内容字节数；进度按 base + 已解包 / total 计算。 */
    private static long extractAsset(AssetSource source, String asset, File destDir, final String stage,
                                     final long base, final long total, FileSys fs,
                                     final ProgressListener listener, final CancelCheck cancel,
                                     LogSink sink) throws IOException {
        if (!source.exists(asset)) {
            throw new IOException("APK 内缺少运行依赖资产: assets/" + asset);
        }
        InputStream raw;
        try {
            raw = source.open(asset);
        } catch (IOException e) {
            throw new IOException("无法打开 APK 资产 assets/" + asset + ": " + e.getMessage(), e);
        }
        if (raw == null) {
            throw new IOException("无法打开 APK 资产 assets/" + asset);
        }
        InputStream in = new BufferedInputStream(raw, 128 * 1024);
        TarGzExtractor extractor = new TarGzExtractor(in, fs, sink);
        try {
            extractor.extract(destDir, new TarGzExtractor.ProgressListener() {
                @Override
                public boolean onProgress(long unpacked, int entryCount) {
                    if (listener != null) {
                        long done = base + unpacked;
                        int percent = total > 0 ? (int) Math.min(99, done * 100L / total) : -1;
                        listener.onProgress(percent, stage, done, total);
                    }
                    return cancel == null || !cancel.isCancelled();
                }
            });
        } finally {
            try { in.close(); } catch (Throwable ignored) {}
        }
        sink.log("[rt] " + stage + " 解包完成: " + extractor.getEntryCount() + " 个条目，"
                + BundleInfo.formatBytes(extractor.getUnpackedBytes()));
        return extractor.getUnpackedBytes();
    }

    /** 调用方已请求取消时抛出（与 TarGzExtractor 相同的取消文本）。 */
    private static void checkCancelled(CancelCheck cancel) throws IOException {
        if (cancel != null && cancel.isCancelled()) {
            throw new IOException("解压已取消");
        }
    }

    private static void verifyNotEmpty(File dir, String name) throws IOException {
        String[] children = dir.list();
        if (children == null || children.length == 0) {
            throw new IOException(name + " 解包结果为空（bundle 资产可能不完整）: " + dir.getAbsolutePath());
        }
    }

    /** 写完成标记：第一行为 bundle 版本（未知为 "unknown"），其后为时间与体积。 */
    private static void writeMarker(File marker, BundleInfo info, long unpacked) throws IOException {
        String version = (info == null || info.version == null || info.version.isEmpty())
                ? "unknown" : info.version;
        StringBuilder sb = new StringBuilder();
        sb.append(version).append('\n');
        sb.append("installed_at=").append(new Date().toString()).append('\n');
        sb.append("unpacked_bytes=").append(unpacked).append('\n');
        FileOutputStream out = new FileOutputStream(marker);
        try {
            out.write(sb.toString().getBytes(UTF8));
            out.flush();
        } finally {
            try { out.close(); } catch (Throwable ignored) {}
        }
    }
}
