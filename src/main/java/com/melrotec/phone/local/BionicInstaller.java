/*
 * Adds the Android side to BionicInstallerCore: the application context, a runtime directory rt2
 * under the app's files directory, an asset reader over the APK, and free-space queries through
 * StatFs. loadInfo creates the asset reader on first use and caches the parsed BionicInfo.
 * checkStorage calls loadInfo when nothing is cached, install also when close dropped the reader,
 * and install checks storage and creates rt2 before passing the assets, info and file system to
 * the core. isInstalled passes the cached info as it stands, which is null before any loadInfo.
 * close drops the reader, and a later loadInfo builds a new one.
 */
package com.melrotec.phone.local;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Bionic <strong>清理/安装/存储检查</strong> 的领域逻辑（框架特定部分）。
 *
 * <p>运行时目录固定为 {@code Context#getFilesDir()/rt2}；安装前通过 StatFs 获取实时可用空间，
 * 按预估的解压后体积加安全余量做一次检查。</p>
 */
final class BionicInstaller {
    private static final String TAG = "DSHLocalBionic";

    /**
     * 安装前存储检查在预计解压后体积之上要求的安全余量（256MB）。
     */
    private static final long STORAGE_MARGIN_BYTES = 256L * 1024 * 1024;

    /**
     * 最小空闲空间：解压后体积未知时使用此阈值作为底线。
     */
    private static final long MIN_FREE_BYTES = 256L * 1024 * 1024;

    /**
     * The application context, so no activity is kept alive by this object.
     */
    private final Context context;
    private final FileSys fs = new AndroidFileSys();
    private final File filesDir;
    private final File rtDir;
    /**
     * Null until loadInfo runs, and replaced on every call to it.
     */
    private BionicInfo info;
    /** 惰性初始化的资产读取器。 */
    private ApkAssetSource assets;

    BionicInstaller(Context context) {
        this.context = context.getApplicationContext();
        // 使用 Context#getFilesDir 作为运行时目录的父目录
        this.filesDir = this.context.getFilesDir();
        // Every directory getter below derives from this fixed path.
        this.rtDir = new File(filesDir, "rt2");
    }

    FileSys getFileSys() {
        return fs;
    }

    File getFilesDir() { return filesDir; }
    File getRtDir() { return rtDir; }
    File getWorkspaceDir() { return new File(rtDir, BionicInstallerCore.WORKSPACE_DIR); }
    File getTmpDir() { return new File(rtDir, BionicInstallerCore.TMP_DIR); }
    File getMarkerFile() { return BionicInstallerCore.markerFile(rtDir); }
    File getBootLogFile() { return BionicInstallerCore.bootLogFile(rtDir); }

    BionicInfo getInfo() {
        return info;
    }

    /**
     * 从 assets 加载 bionic 体积信息（BIONIC-INFO.json + bionic.tar.gz 大小）。
     *
     * <p>逻辑：
     * <ul>
     *   <li>若 assets 树中缺失 bionic.tar.gz，将在日志中输出明确错误；</li>
     *   <li>允许 BIONIC-INFO.json 缺失（容错）；</li>
     *   <li>解析失败时使用默认信息，所有字段都"可选、非必需"。</li>
     * </ul>
     */
    BionicInfo loadInfo(LogSink log) {
        // Created once and reused by install, which hands this same reader to the core.
        if (assets == null) {
            assets = new ApkAssetSource(context);
        }
        info = BionicInfo.load(assets, log);
        log.log("[bionic] assets 读取方式: " + assets.describeSource());
        // A missing archive is only logged here, not thrown.
        if (!assets.exists(BionicInfo.BUNDLE_ASSET)) {
            log.log("[bionic][error] APK 内缺少 " + BionicInfo.BUNDLE_ASSET);
        }
        log.log("[bionic] bionic.tar.gz=" + info.packedLabel()
                + "，预计安装后 " + info.unpackedSizeLabel()
                + "，BIONIC-INFO.json=" + (info.infoPresent ? "有" : "缺失"));
        return info;
    }

    /** 返回应用私有数据目录(filesDir)剩余可用字节数；失败时返回 -1。 */
    long availableBytes() {
        return availableBytes(filesDir);
    }

    static long availableBytes(File f) {
        try {
            // Any failure, such as an unusable path, yields -1 instead of an exception.
            return new StatFs(f.getAbsolutePath()).getAvailableBytes();
        } catch (Throwable t) {
            Log.w(TAG, "statfs failed", t);
            return -1L;
        }
    }

    /**
     * 安装前存储检查：按 BIONIC-INFO 中声明的解压后体积校验；若未声明则按压缩包体积的 3 倍估算；
     * 两者都不可得时按最小空闲空间校验。
     */
    void checkStorage(LogSink log) throws IOException {
        if (info == null) {
            loadInfo(log);
        }
        long free = availableBytes();
        long required = info.totalUnpackedBytes();
        // Example: no declared size and a 50 MiB archive give required 150 MiB, so need becomes
        // 406 MiB with the margin.
        if (required <= 0 && info.packedBytes > 0) {
            // 没有声明解压后体积，使用"压缩体积 × 3"作为估算
            required = info.packedBytes * 3L;
        }
        log.log("[bionic] 存储检查：预计安装后 " + BionicInfo.formatBytes(required)
                + "，filesDir 可用 " + BionicInfo.formatBytes(free));
        // A failed StatFs skips both checks below.
        if (free < 0) {
            // 无法获取可用空间：继续让后续操作通过 IOException 自报故障
            log.log("[bionic] 警告: 无法获取可用存储，跳过空间检查");
            return;
        }
        if (required > 0) {
            long need = required + STORAGE_MARGIN_BYTES;
            if (free < need) {
                throw new IOException(
                        "存储空间不足：安装运行环境需要约 " + BionicInfo.formatBytes(need)
                        + " 空闲空间，当前只有 " + BionicInfo.formatBytes(free)
                        + "。请清理手机存储后重试。");
            }
        }
        // 解压后体积未知时，按最小空闲空间兜底
        if (required <= 0 && free < MIN_FREE_BYTES) {
            // Reached only when neither a declared nor an estimated size exists.
            throw new IOException(
                    "存储空间可能不足：当前可用 " + BionicInfo.formatBytes(free)
                    + "，建议至少保留 " + BionicInfo.formatBytes(MIN_FREE_BYTES)
                    + " 再安装运行环境。请清理手机存储后重试。");
        }
    }

    /**
     * 检查存储、创建 rt2 目录后解包 bionic 运行环境。
     */
    void install(BionicInstallerCore.ProgressListener listener, BionicInstallerCore.CancelCheck cancel, LogSink log)
            throws IOException {
        if (info == null || assets == null) {
            loadInfo(log);
        }
        checkStorage(log);
        // The second isDirectory covers mkdirs returning false because the directory appeared in
        // the meantime.
        if (!rtDir.isDirectory() && !rtDir.mkdirs() && !rtDir.isDirectory()) {
            throw new IOException("无法创建运行时目录: " + rtDir.getAbsolutePath());
        }
        BionicInstallerCore.install(assets, rtDir, info, fs, listener, cancel, log);
    }

    /** 是否已完整安装。 */
    boolean isInstalled(LogSink log) {
        return BionicInstallerCore.isInstalled(rtDir, info, log);
    }

    /** 清理 rt2 运行时目录。 */
    void clean(LogSink log) {
        BionicInstallerCore.clean(rtDir, fs, log);
    }

    /** 由已加载的 bionic 信息生成描述文字，便于 UI 显示。 */
    String describeInfo() {
        if (info == null) return "bionic 信息未加载";
        // When summaryLine has no parts, it falls back to the version, which then appears twice.
        return "bionic " + info.version + " · " + info.summaryLine();
    }

    /** 返回 bionic 里 ICU 数据目录的路径。 */
    String findIcuDir() {
        return BionicEnv.findIcuDir(rtDir);
    }

    /** 释放 assets 读取器。 */
    synchronized void close() {
        // After this, loadInfo creates a fresh reader.
        if (assets != null) {
            assets.close();
            assets = null;
        }
    }
}
