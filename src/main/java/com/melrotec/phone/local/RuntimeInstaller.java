/*
 * Locates the app's private runtime directories (rt and tmp under getFilesDir), reads the bundle
 * manifest from APK assets, checks free space, and delegates install and cleanup to InstallerCore.
 * The asset source is created lazily by loadBundleInfo and held until close. bundleInfo caches the
 * last manifest read, and install and checkStorage load it themselves when it is null (install
 * also when close has released the asset source). install runs manifest loading, the storage
 * check, tmp creation and then InstallerCore.install, all on the calling thread.
 */
package com.melrotec.phone.local;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * 运行依赖安装器。
 *
 * <p>负责读取 bundle 清单、安装前存储检查，并把安装与清理委托给 {@link InstallerCore}。
 * 线程：耗时方法同步执行，调用方负责放到后台线程。
 */
final class RuntimeInstaller {

    private static final String TAG = "DSHLocalInstaller";

    /** 存储余量：在解包后总大小之上额外要求的 256 MB。 */
    private static final long STORAGE_MARGIN_BYTES = 256L * 1024L * 1024L;
    /** 未拿到解包后总大小时的兜底最小可用空间。 */
    private static final long MIN_FREE_BYTES = 512L * 1024L * 1024L;

    private final Context context;
    private final FileSys fs = new AndroidFileSys();

    private final File filesDir;   // app 私有根：<filesDir>（=getFilesDir()）
    private final File rtDir;      // 运行依赖树：<filesDir>/rt
    private final File tmpDir;     // 临时目录：<filesDir>/tmp（PROOT_TMP_DIR）

    /**
     * Set on the first loadBundleInfo and reset to null by close. install reloads it when null and
     * passes it to InstallerCore.
     */
    private ApkAssetSource assets;
    private BundleInfo bundleInfo;

    RuntimeInstaller(Context context) {
        // Keeping the application context rather than the caller's avoids holding on to an
        // Activity for the installer's lifetime.
        this.context = context.getApplicationContext();
        this.filesDir = this.context.getFilesDir();
        this.rtDir = new File(filesDir, "rt");
        this.tmpDir = new File(filesDir, "tmp");
    }

    FileSys getFileSys() {
        return fs;
    }

    // ===== 目录访问 =====

    File getFilesDir() {
        return filesDir;
    }

    File getRtDir() {
        return rtDir;
    }

    File getTmpDir() {
        return tmpDir;
    }

    File getRootfsDir() {
        return InstallerCore.rootfsDir(rtDir);
    }

    File getProotDir() {
        return InstallerCore.prootDir(rtDir);
    }

    File getMarkerFile() {
        return InstallerCore.markerFile(rtDir);
    }

    File getBootLogFile() {
        return InstallerCore.bootLogFile(rtDir);
    }

    // ===== 资产清单 =====

    /** 最近一次读取到的 bundle 清单（{@link #loadBundleInfo} 后可用）。 */
    BundleInfo getBundleInfo() {
        return bundleInfo;
    }

    /** 读取 bundle 清单并记录资产存在性。 */
    BundleInfo loadBundleInfo(LogSink sink) {
        // The asset source is reused across calls. A new one is built only on first use or after
        // close has released the old one.
        if (assets == null) {
            assets = new ApkAssetSource(context);
        }
        bundleInfo = BundleInfo.load(assets, sink);
        sink.log("[assets] 读取方式: " + assets.describeSource());
        if (!assets.exists(BundleInfo.ROOTFS_ASSET)) {
            sink.log("[assets][error] APK 内缺少 " + BundleInfo.ROOTFS_ASSET);
        }
        if (!assets.exists(BundleInfo.PROOT_ASSET)) {
            sink.log("[assets][error] APK 内缺少 " + BundleInfo.PROOT_ASSET);
        }
        // Packed sizes are logged only when the manifest reports a positive rootfs size. The
        // missing-asset errors above are logged regardless.
        if (bundleInfo.rootfsPackedBytes > 0) {
            sink.log("[assets] rootfs.tar.gz=" + BundleInfo.formatBytes(bundleInfo.rootfsPackedBytes)
                    + "，proot.tar.gz=" + BundleInfo.formatBytes(bundleInfo.prootPackedBytes)
                    + "，BUNDLE-INFO.json=" + (bundleInfo.infoPresent ? "有" : "缺失"));
        }
        return bundleInfo;
    }

    // ===== 存储 =====

    /** filesDir 当前可用字节数；读取失败返回 -1。 */
    long availableBytes() {
        return availableBytes(filesDir);
    }

    static long availableBytes(File dir) {
        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            // Any failure from StatFs is logged and mapped to -1. checkStorage reads -1 as unknown
            // free space.
            return statFs.getAvailableBytes();
        } catch (Throwable t) {
            Log.w(TAG, "statfs failed", t);
            return -1;
        }
    }

    /**
     * 安装前存储检查。
     *
     * <p>最小可用空间 = bundle 声明的解包后总大小 + 256 MB 余量。解包后总大小未知时
     * 退化为 {@link #MIN_FREE_BYTES} 兜底。空间不足抛出 {@link IOException}（中文原因）。
     */
    void checkStorage(LogSink sink) throws IOException {
        if (bundleInfo == null) {
            loadBundleInfo(sink);
        }
        long freeBytes = availableBytes();
        long needed = bundleInfo.totalUnpackedBytes();
        sink.log("[rt] 存储检查：预计安装后占用 "
                + (needed > 0 ? BundleInfo.formatBytes(needed) : "未知（按资产大小估算）")
                + "，filesDir 可用 " + BundleInfo.formatBytes(freeBytes));

        // Unknown free space skips the check instead of failing, so install continues.
        if (freeBytes < 0) {
            // 无法读取可用空间：记录警告并跳过检查。
            sink.log("[rt] 警告: 无法获取可用存储，跳过空间检查");
            return;
        }

        // A totalUnpackedBytes of zero or less means the manifest gave no size. In that case only
        // the fixed 512 MB floor applies and the 256 MB margin is not added.
        if (needed <= 0) {
            // bundle 未提供解包后总大小，仅按兜底值检查。
            if (freeBytes < MIN_FREE_BYTES) {
                throw new IOException("存储空间可能不足：当前可用 "
                        + BundleInfo.formatBytes(freeBytes) + "，建议至少保留 "
                        + BundleInfo.formatBytes(MIN_FREE_BYTES)
                        + " 再安装运行环境。请清理手机存储后重试。");
            }
            return;
        }

        // Example: 1200 MB unpacked plus the 256 MB margin requires 1456 MB free. With 1300 MB
        // free this throws; with 1500 MB it passes.
        long requiredTotal = needed + STORAGE_MARGIN_BYTES;
        if (freeBytes < requiredTotal) {
            throw new IOException("存储空间不足：安装运行环境需要约 "
                    + BundleInfo.formatBytes(requiredTotal)
                    + " 空闲空间，当前只有 " + BundleInfo.formatBytes(freeBytes)
                    + "。请清理手机存储后重试。");
        }
    }

    // ===== 安装 / 清理 =====

    /**
     * 执行安装（后台线程调用）。流程：存储检查 → 确保 tmp 目录 → 委托
     * {@link InstallerCore#install}。
     */
    void install(InstallerCore.ProgressListener listener, InstallerCore.CancelCheck cancel,
                 LogSink sink) throws IOException {
        if (bundleInfo == null || assets == null) {
            loadBundleInfo(sink);
        }
        checkStorage(sink);

        // Creation counts as failed only if tmp is still not a directory after mkdirs returns
        // false.
        if (!tmpDir.isDirectory() && !tmpDir.mkdirs() && !tmpDir.isDirectory()) {
            throw new IOException("无法创建 PROOT_TMP_DIR: " + tmpDir.getAbsolutePath());
        }
        InstallerCore.install(assets, rtDir, bundleInfo, fs, listener, cancel, sink);
    }

    /** 清理 rt 树（见 InstallerCore.clean）与 tmp 目录内容。 */
    void clean(LogSink sink) {
        InstallerCore.clean(rtDir, fs, sink);
        cleanTmp(sink);
    }

    /** 清理 tmp 目录内的文件。 */
    void cleanTmp(LogSink sink) {
        try {
            // listFiles returns null when tmp does not exist or cannot be listed, which is treated
            // as nothing to clean. The tmp directory itself is never removed, only its entries.
            File[] children = tmpDir.listFiles();
            if (children == null) {
                return;
            }
            for (File child : children) {
                // The per-entry catch logs an entry that cannot be deleted and moves on to the
                // remaining entries.
                try {
                    InstallerCore.deleteRecursive(child, fs, sink);
                } catch (Throwable t) {
                    sink.logThrowable("[rt] 清理临时文件失败: " + child.getName(), t);
                }
            }
        } catch (Throwable t) {
            sink.logThrowable("[rt] 清理 tmp 目录失败", t);
        }
    }

    /** 供 UI/诊断展示的资产清单摘要行。 */
    String describeBundle() {
        if (bundleInfo == null) {
            return "bundle 信息未加载";
        }
        // The version is read from the cached manifest, so this reflects the last loadBundleInfo
        // call rather than the current APK contents.
        return "bundle " + bundleInfo.version + " · " + bundleInfo.summaryLine();
    }

    /** 释放 APK 资产句柄。 */
    synchronized void close() {
        // Only the asset handle is released; bundleInfo stays cached. The next loadBundleInfo
        // opens a fresh asset source.
        if (assets != null) {
            assets.close();
            assets = null;
        }
    }
}
