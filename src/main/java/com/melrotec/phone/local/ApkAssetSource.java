/*
 * Serves asset reads from the app's own APK. On first use it opens the installed APK as a ZipFile,
 * then looks entries up under "assets/". It falls back to AssetManager when the zip cannot be
 * opened or lacks the entry. The zip handle is shared across calls through the synchronized zip().
 * A failed open is remembered and never retried, while close() only drops the handle, so a later
 * call reopens it. Returned streams are wrapped in 128 KiB buffers.
 */
package com.melrotec.phone.local;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 从本 apk 包内取 assets 的资源源。
 *
 * 优先直接用 ZipFile 按 entry 读取 APK 里的 {@code assets/} 项；
 * 打不开 APK zip 或找不到该项时回退到 AssetManager。
 */
final class ApkAssetSource implements AssetSource {

    private static final String TAG = "DSHLocalAssets";

    private static final String ZIP_PREFIX = "assets/";

    private final Context context;
    private final AssetManager assetManager;
    /**
     * Null until the first zip() call, and null again after close().
     */
    private ZipFile apkZip;
    /**
     * Once set it stays true for this object's lifetime, so zip() stops trying to open the APK.
     */
    private boolean zipFailed;
    /** 打开 apk zip 失败的原因；未失败时为空串。 */
    private String zipFailureReason = "";

    ApkAssetSource(Context context) {
        this.context = context.getApplicationContext();
        this.assetManager = this.context.getAssets();
    }

    /** 当前取数路由（直接读 zip，还是回退到 AssetManager 并说明原因）。 */
    String describeSource() {
        // Calling this may itself trigger the first open attempt. That is what fills
        // zipFailureReason.
        ZipFile zip = zip();
        if (zip != null) {
            return "直接读取 APK zip（" + zip.getName() + "）";
        }
        return "回退 AssetManager（" + zipFailureReason + "）";
    }

    /**
     * Synchronized so that concurrent first callers open only one ZipFile, and the three fields
     * are updated together.
     */
    private synchronized ZipFile zip() {
        if (apkZip == null && !zipFailed) {
            try {
                String sourceDir = context.getApplicationInfo().sourceDir;
                apkZip = new ZipFile(new File(sourceDir));
                Log.i(TAG, "opened apk zip: " + sourceDir);
            } catch (Throwable t) {
                zipFailed = true;
                zipFailureReason = String.valueOf(t);
                Log.w(TAG, "open apk zip failed, fallback to AssetManager", t);
            }
        }
        return apkZip;
    }

    @Override
    public InputStream open(String assetPath) throws IOException {
        ZipFile zip = zip();
        if (zip != null) {
            // APK entries carry the "assets/" prefix, so asset path "bin/x" is looked up as
            // "assets/bin/x".
            ZipEntry entry = zip.getEntry(ZIP_PREFIX + assetPath);
            if (entry != null) {
                return new BufferedInputStream(zip.getInputStream(entry), 128 * 1024);
            }
        }
        try {
            // Reached when the zip is unavailable or has no such entry. An IOException here is
            // swallowed so that both routes end in the same FileNotFoundException.
            InputStream in = assetManager.open(assetPath, AssetManager.ACCESS_STREAMING);
            if (in != null) {
                return new BufferedInputStream(in, 128 * 1024);
            }
        } catch (IOException ignored) {
            // 下面统一抛 FileNotFoundException。
        }
        throw new FileNotFoundException("APK 内找不到资产 " + ZIP_PREFIX + assetPath);
    }

    @Override
    public long size(String assetPath) throws IOException {
        ZipFile zip = zip();
        if (zip != null) {
            ZipEntry entry = zip.getEntry(ZIP_PREFIX + assetPath);
            if (entry != null) {
                // ZipEntry.getSize can itself be -1 when the size is unknown, which matches the
                // interface's "unknown" value.
                return entry.getSize();
            }
        }
        try {
            // openFd throws for assets stored compressed. Any failure on this route reports -1
            // instead of an exception.
            AssetFileDescriptor afd = assetManager.openFd(assetPath);
            try {
                long length = afd.getLength();
                // Any negative length is reported as -1.
                return length < 0 ? -1L : length;
            } finally {
                afd.close();
            }
        } catch (Throwable t) {
            return -1L;
        }
    }

    @Override
    public boolean exists(String assetPath) {
        ZipFile zip = zip();
        if (zip != null) {
            try {
                // An error from getEntry falls through to the AssetManager check instead of
                // answering false.
                if (zip.getEntry(ZIP_PREFIX + assetPath) != null) {
                    return true;
                }
            } catch (Throwable ignored) {
                // 退而用 AssetManager 判断。
            }
        }
        try {
            // Existence is tested by opening a stream and closing it at once.
            InputStream in = assetManager.open(assetPath, AssetManager.ACCESS_STREAMING);
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
                return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    synchronized void close() {
        if (apkZip != null) {
            try {
                // Closing a ZipFile also closes streams previously returned from it, so readers
                // still using them will fail.
                apkZip.close();
            } catch (Throwable ignored) {
            }
            apkZip = null;
        }
    }
}
