/*
 * Reads the bundle archive's size and an optional metadata JSON from an AssetSource, then builds
 * an immutable record of version strings and byte counts. load asks the source for the archive
 * size first, then reads the JSON text up to MAX_INFO_BYTES and parses it with SimpleJson. It
 * falls back to an "unknown" version and zero unpacked size when the text is absent, unparseable
 * or not an object. Values are found by flattening the whole JSON tree with collect and matching
 * normalized key paths against token lists, so keys may sit at any depth. The label methods turn
 * the stored byte counts into text for logs and UI.
 */
package com.melrotec.phone.local;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Bionic 资产体积信息。
 *
 * <p>说明：解析器并不死依赖固定字段名；提供"按 key 关键字匹配"的弹性查询
 * （例如 "total-uncompressed-bytes"、"bionic-version"、"node-version" 等）。
 * 解压后体积若未声明，则按压缩包体积的 3 倍估算，仅用于提示文字。</p>
 */
final class BionicInfo {

    /** 资产树中的相对路径（均以 assets/ 为根）。 */
    static final String ASSET_DIR = "bionic";
    /**
     * Resolved under ASSET_DIR; the installer also checks that this archive exists.
     */
    static final String BUNDLE_ASSET = ASSET_DIR + "/bionic.tar.gz";
    static final String INFO_ASSET = ASSET_DIR + "/BIONIC-INFO.json";

    /** BIONIC-INFO.json 的读取大小上限（防止误读异常大文件）。 */
    private static final int MAX_INFO_BYTES = 8 * 1024 * 1024;

    /**
     * Never null after load, which substitutes "unknown" when no key matches; the other string
     * fields are empty rather than null.
     */
    final String version;
    /**
     * -1 when the asset size lookup threw, otherwise whatever AssetSource.size returned.
     */
    final long packedBytes;
    /**
     * Zero means no positive size was declared; load clamps it to at least 0.
     */
    final long unpackedBytes;
    final String nodeVersion;
    final String dshVersion;
    final String buildTime;
    /** BIONIC-INFO.json 是否被读到（仅用于日志提示，不参与判定）。 */
    final boolean infoPresent;

    private BionicInfo(boolean infoPresent, String version, String nodeVersion,
                       String dshVersion, String buildTime, long unpackedBytes, long packedBytes) {
        this.infoPresent = infoPresent;
        this.version = version;
        this.nodeVersion = nodeVersion;
        this.dshVersion = dshVersion;
        this.buildTime = buildTime;
        this.unpackedBytes = unpackedBytes;
        this.packedBytes = packedBytes;
    }

    // --------------------------------------------------------------------
    // 加载
    // --------------------------------------------------------------------

    static BionicInfo load(AssetSource assets, LogSink log) {
        // Stays -1 if the lookup fails; formatBytes renders negatives as the unknown label, and
        // unpackedSizeLabel treats it like zero.
        long packed = -1L;
        try {
            packed = assets.size(BUNDLE_ASSET);
        } catch (Throwable t) {
            log.log("[bionic] 读取 bionic.tar.gz 大小失败: " + t);
        }

        String text = null;
        try {
            InputStream in = assets.open(INFO_ASSET);
            // A null stream is handled like a missing file; readAll closes the stream itself.
            if (in != null) {
                text = readAll(in, MAX_INFO_BYTES);
            }
        } catch (Throwable t) {
            // Also catches the oversize IOException thrown by readAll, so a huge file degrades to
            // defaults.
            log.log("[bionic] 未找到或无法读取 " + INFO_ASSET + "（" + t + "），将使用默认信息");
        }

        // Only here is infoPresent false; the two parse fallbacks below keep it true because the
        // file was read.
        if (text == null || text.trim().isEmpty()) {
            return new BionicInfo(false, "unknown", "", "", "", 0L, packed);
        }

        Object parsed;
        try {
            parsed = SimpleJson.parse(text);
        } catch (Throwable t) {
            log.log("[bionic] BIONIC-INFO.json 解析失败（" + t.getMessage() + "），将使用默认信息");
            return new BionicInfo(true, "unknown", "", "", "", 0L, packed);
        }
        if (!(parsed instanceof Map)) {
            log.log("[bionic] BIONIC-INFO.json 顶层不是对象，将使用默认信息");
            return new BionicInfo(true, "unknown", "", "", "", 0L, packed);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> root = (Map<String, Object>) parsed;

        // 工程相关字段：版本
        String version = firstNonEmpty(
                findString(root, "version", "bundle-version", "bundleVersion"),
                findStringByTokens(root, "bionic", "version"));
        // Exact top-level keys win over the token search: {"version": 3} gives "3", while
        // {"meta":{"bionicVersion":"1.2"}} is found only by tokens, as path "metabionicversion".
        if (version == null) version = "unknown";

        // node 版本
        String nodeVersion = firstNonEmpty(
                findStringByTokens(root, "node", "version"));

        // dsh 版本
        String dshVersion = firstNonEmpty(
                findStringByTokens(root, "dsh", "version"),
                findStringByTokens(root, "deepseek", "version"));

        // 构建时间
        String buildTime = firstNonEmpty(
                findStringByTokens(root, "build", "time"),
                findStringByTokens(root, "built", "at"),
                findStringByTokens(root, "date"));

        // 解包后体积：依次尝试几类常见关键字，取第一个正整数值
        long unpacked = findLongByTokens(root, "unpack");
        // Each later token set runs only if the earlier ones found nothing positive; e.g.
        // {"unpackedBytes": 0, "totalBytes": 5000} gives 5000, because the 0 is skipped.
        if (unpacked <= 0) unpacked = findLongByTokens(root, "extract");
        if (unpacked <= 0) unpacked = findLongByTokens(root, "total", "bytes");
        if (unpacked <= 0) unpacked = findLongByTokens(root, "uncompressed");

        // Missing strings become empty so callers can test isEmpty.
        return new BionicInfo(true, version,
                nullToEmpty(nodeVersion),
                nullToEmpty(dshVersion),
                nullToEmpty(buildTime),
                Math.max(0L, unpacked),
                packed);
    }

    /** BIONIC-INFO.json 中声明的解压后体积；未声明时为 0。 */
    long totalUnpackedBytes() {
        return unpackedBytes;
    }

    /**
     * 面向用户的"解压后体积"标签。
     *
     * <p>优先使用声明的解压后体积，否则按压缩包体积的 3 倍估算。</p>
     */
    String unpackedSizeLabel() {
        // Example: no declared size and packedBytes 47,500,000 give 142,500,000 bytes, about 135.9
        // MiB, printed by the no-decimal branch as "约 136 MB".
        if (unpackedBytes > 0) {
            return "约 " + formatBytes(unpackedBytes);
        }
        if (packedBytes > 0) {
            return "约 " + formatBytes(packedBytes * 3L);
        }
        return "体积未知";
    }

    /** 简短一行描述，用于日志与 UI。 */
    String summaryLine() {
        // Separators go only between present parts; the version is shown only when none of the
        // three parts exists.
        StringBuilder b = new StringBuilder();
        if (nodeVersion != null && !nodeVersion.isEmpty()) {
            b.append("Node ").append(nodeVersion);
        }
        if (dshVersion != null && !dshVersion.isEmpty()) {
            if (b.length() > 0) b.append(" · ");
            b.append("DeepSeek Harness ").append(dshVersion);
        }
        if (unpackedBytes > 0) {
            if (b.length() > 0) b.append(" · ");
            b.append("安装后约 ").append(formatBytes(unpackedBytes));
        }
        if (b.length() == 0) {
            b.append("bionic ").append(version);
        }
        return b.toString();
    }

    /** 用于提示的"压缩包体积"标签（例如 45.3 MB）。 */
    String packedLabel() {
        // A failed size lookup (-1) shows as the unknown label.
        return formatBytes(packedBytes);
    }

    // --------------------------------------------------------------------
    // 内部工具
    // --------------------------------------------------------------------

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Returns the first non-blank value trimmed, or null if every value is null or blank.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) return null;
        for (String v : values) {
            if (v != null && !v.trim().isEmpty()) return v.trim();
        }
        return null;
    }

    /** 按给定 key 序列（规范化后精确匹配）在顶层对象中查字符串值。 */
    @SuppressWarnings("unchecked")
    private static String findString(Map<String, Object> root, String... keys) {
        // Keys are tried in argument order, and within one key the first matching entry holding a
        // string or number is returned. "Bundle_Version" matches "bundle-version". A blank string
        // is returned as is and stops later keys; firstNonEmpty then rejects it.
        if (root == null || keys == null) return null;
        for (String k : keys) {
            String wanted = normalizeKey(k);
            for (Map.Entry<String, Object> e : root.entrySet()) {
                String key = normalizeKey(e.getKey());
                if (key.equals(wanted)) {
                    Object v = e.getValue();
                    if (v instanceof String) return (String) v;
                    if (v instanceof Number) return String.valueOf(v);
                }
            }
        }
        return null;
    }

    private static String findStringByTokens(Object root, String... tokens) {
        // Flattens the tree anew on each call. For {"node":{"version":"18"}}, the inner entry has
        // path "node/" and normalizes to "nodeversion", matching tokens node and version. Parents
        // come before their children; blank strings are skipped, but a matching number returns at
        // once.
        List<Found> hits = new ArrayList<Found>();
        collect(root, "", hits);
        for (Found f : hits) {
            String key = normalizeKey(f.path + f.key);
            if (!containsAll(key, tokens)) continue;
            Object v = f.value;
            if (v instanceof String) {
                String s = ((String) v).trim();
                if (!s.isEmpty()) return s;
            } else if (v instanceof Number) {
                return String.valueOf(v);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static long findLongByTokens(Object root, String... tokens) {
        // Numbers are truncated by longValue, so 1.5e9 gives 1500000000. Strings must parse as a
        // plain decimal long after trimming, otherwise the hit is skipped. Returns 0 when no
        // matching value is positive.
        List<Found> hits = new ArrayList<Found>();
        collect(root, "", hits);
        for (Found f : hits) {
            String key = normalizeKey(f.path + f.key);
            if (!containsAll(key, tokens)) continue;
            Object v = f.value;
            if (v instanceof Number) {
                long n = ((Number) v).longValue();
                if (n > 0) return n;
            } else if (v instanceof String) {
                try {
                    long n = Long.parseLong(((String) v).trim());
                    if (n > 0) return n;
                } catch (NumberFormatException ignored) {}
            }
        }
        return 0L;
    }

    @SuppressWarnings("unchecked")
    private static void collect(Object o, String path, List<Found> out) {
        // Depth-first: each map entry is recorded before its value is descended into with the key
        // appended to the path. List items keep the enclosing path, so maps inside an array under
        // "files" all get path "files/". Scalars add nothing.
        if (o instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) o;
            for (Map.Entry<String, Object> e : m.entrySet()) {
                String key = e.getKey();
                Object v = e.getValue();
                out.add(new Found(path, key, v));
                collect(v, path + key + "/", out);
            }
        } else if (o instanceof List) {
            for (Object item : (List<Object>) o) {
                collect(item, path, out);
            }
        }
    }

    /**
     * Each token must appear somewhere in the normalized key, in any order. An empty token array
     * returns true, and a token that normalizes to empty always matches.
     */
    private static boolean containsAll(String key, String[] tokens) {
        if (tokens == null) return false;
        for (String t : tokens) {
            if (key.indexOf(normalizeKey(t)) < 0) return false;
        }
        return true;
    }

    /**
     * Lowercases and keeps only ASCII letters and digits, so "Node-Version", "node_version" and
     * "nodeVersion" all become "nodeversion". The "/" path separators vanish too.
     */
    private static String normalizeKey(String k) {
        if (k == null) return "";
        StringBuilder b = new StringBuilder(k.length());
        for (int i = 0; i < k.length(); i++) {
            char c = Character.toLowerCase(k.charAt(i));
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * One flattened JSON entry: the slash-joined ancestor keys, its own key, and its raw value,
     * which may itself be a Map or List.
     */
    private static final class Found {
        final String path;
        final String key;
        final Object value;
        Found(String path, String key, Object value) {
            this.path = path; this.key = key; this.value = value;
        }
    }

    /**
     * The running total is checked before each write, so reading stops on the first chunk that
     * pushes it past maxBytes. The stream is closed on every path. UTF-8 decoding happens only
     * after all bytes are collected, so multi-byte characters split across reads stay intact.
     */
    private static String readAll(InputStream in, int maxBytes) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
            byte[] buf = new byte[8192];
            int total = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                total += n;
                if (total > maxBytes) {
                    throw new IOException("文件过大（>" + maxBytes + " 字节）");
                }
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            try { in.close(); } catch (Throwable ignored) {}
        }
    }

    /** 人类可读字节数格式。 */
    static String formatBytes(long bytes) {
        // Each unit is 1024 of the previous one. 1536 gives 1.5 KB, printed with %.0f as "2 KB";
        // 5,242,880 gives "5.0 MB"; sizes of 10 MB or more drop the decimal. Locale.US keeps the
        // dot as the decimal point.
        if (bytes < 0) return "未知";
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format(Locale.US, "%.0f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) {
            if (mb < 10) return String.format(Locale.US, "%.1f MB", mb);
            return String.format(Locale.US, "%.0f MB", mb);
        }
        double gb = mb / 1024.0;
        return String.format(Locale.US, "%.2f GB", gb);
    }
}
