/*
 * Ensures a small YAML connection-tuning patch exists under a given home directory with exactly
 * the fixed text in CONTENT. writeTo() resolves the path through fileOf(), creates the parent
 * directory, reads any current file with readString(), and rewrites the file only when its text
 * differs. The log sink is optional; a null sink just skips the messages.
 */
package com.melrotec.phone.local;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * 连接调优 patch 文件：在给定目录下写入 {@code dsh/local.patch.yml}，内容固定为 {@link #CONTENT}。
 *
 * 调优内容：
 * <ul>
 *   <li>{@code websocketCompression: none}：关闭 WebSocket 压缩。</li>
 *   <li>{@code websocketHeartbeatIntervalMs: 15000}：每 15s 一次心跳。</li>
 * </ul>
 */
final class LaunchPatch {

    /** patch 相对给定目录的路径。 */
    static final String REL_PATH = "dsh/local.patch.yml";

    /** patch 内容（YAML）。 */
    static final String CONTENT = ""
            + "# DSH 本地版：手机 WebView 兼容与连接稳定性调优\n"
            + "- id: typert-gateway\n"
            + "  name: '@deepseek-ai/dsh-api-gateway'\n"
            + "  config:\n"
            + "    websocketCompression: none\n"
            + "    websocketHeartbeatIntervalMs: 15000\n";

    /** patch 内容摘要：写入后附在日志里。 */
    static String summary() {
        // This is a separate literal, so it has to be edited together with CONTENT to keep the log
        // message accurate.
        return "@deepseek-ai/dsh-api-gateway: websocketCompression=none, websocketHeartbeatIntervalMs=15000";
    }

    /** patch 文件路径：给定目录 + {@link #REL_PATH}。 */
    static File fileOf(File dshHome) {
        // The relative path contains a directory, so the parent is dshHome/dsh, which writeTo()
        // creates when it is missing.
        return new File(dshHome, REL_PATH);
    }

    /**
     * 确保 patch 文件存在且内容等于 {@link #CONTENT}：
     * <ul>
     *   <li>文件已存在且内容一致 → 跳过写入。</li>
     *   <li>文件缺失或内容不一致 → 覆盖写。</li>
     * </ul>
     *
     * <p>返回 patch 文件；目录创建或写入失败时抛 {@link IOException}。
     */
    static File writeTo(File dshHome, LogSink log) throws IOException {
        File f = fileOf(dshHome);
        File parent = f.getParentFile();
        // mkdirs() also returns false when the directory already exists by the time it runs, so
        // isDirectory() is checked again before failing.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            if (!parent.isDirectory()) {
                throw new IOException("无法创建 patch 目录: " + parent.getAbsolutePath());
            }
        }
        // A missing, empty or unreadable file all come back as null and count as a mismatch, so
        // each of those cases leads to a rewrite.
        String existing = readString(f);
        if (existing != null && CONTENT.equals(existing)) {
            if (log != null) log.log("[patch] 连接调优配置已存在且一致: " + f.getAbsolutePath());
            return f;
        }
        OutputStream os = null;
        try {
            // Opened without append, so any existing content is truncated and replaced in full.
            os = new FileOutputStream(f);
            // The bytes are encoded as UTF-8, the same charset readString() decodes with, so a
            // second call finds equal text and skips the write.
            os.write(CONTENT.getBytes(Charset.forName("UTF-8")));
            os.flush();
        } finally {
            if (os != null) {
                // A failure in close() is swallowed, but an IOException from the constructor or
                // write() still propagates to the caller.
                try { os.close(); } catch (Throwable ignored) {}
            }
        }
        if (log != null) log.log("[patch] 已写入连接调优配置: " + f.getAbsolutePath() + "（" + summary() + "）");
        return f;
    }

    /** readString：读取完整文本文件；文件不存在、为空或任何异常返回 null。 */
    static String readString(File f) {
        // A zero-length file returns null rather than "", so writeTo() treats it as missing and
        // rewrites it.
        if (f == null || !f.isFile() || f.length() <= 0) return null;
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            // The initial capacity is capped at 4096; larger files still read completely because
            // the stream grows as needed.
            ByteArrayOutputStream bos = new ByteArrayOutputStream((int) Math.min(f.length(), 4096));
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
            return new String(bos.toByteArray(), Charset.forName("UTF-8"));
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (in != null) {
                try { in.close(); } catch (Throwable ignored2) {}
            }
        }
    }

    /**
     * Only static members, so no instances are created.
     */
    private LaunchPatch() {}
}
