/*
 * Gathers the packed sizes of two archive assets and the fields of a JSON description from an
 * AssetSource into one immutable BundleInfo, whose label methods produce display text. load does
 * not let read or parse failures escape: a failed size becomes -1, and a missing or blank JSON
 * yields infoPresent=false with version "unknown". Unparsable or non-object JSON keeps
 * infoPresent=true with the same defaults. Lookup is tolerant: keys are normalized to lowercase
 * ASCII letters and digits, and collect flattens nested maps into path, key and value entries.
 * findString matches whole keys, while the token finders accept any flattened path that contains
 * all the tokens.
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
 * 解析 assets/bundle/BUNDLE-INFO.json，得到预置运行包的版本信息。
 *
 * <p>本类同时负责读取资产的 packed 大小（通过 {@link AssetSource#size}），
 * 让调用方一次性获得所有包体大小数字。</p>
 *
 * <p>解析策略：容错（多别名 fallback）、字段缺失不抛异常，
 * BUNDLE-INFO 缺失/损坏时返回 "version=unknown / 解压字节=0" 的默认值。</p>
 */
final class BundleInfo {

    /**
     * All asset paths below are built under this prefix.
     */
    static final String ASSET_DIR = "bundle";
    static final String INFO_ASSET = ASSET_DIR + "/BUNDLE-INFO.json";
    static final String ROOTFS_ASSET = ASSET_DIR + "/rootfs.tar.gz";
    static final String PROOT_ASSET = ASSET_DIR + "/proot.tar.gz";

    /** BUNDLE-INFO.json 的读取上限。 */
    private static final int MAX_INFO_BYTES = 4 * 1024 * 1024;

    final String version;
    final String dshVersion;
    final String nodeVersion;
    /** BUNDLE-INFO.json 自带的构建时间字符串（原样）。 */
    final String buildTime;
    /** rootfs.tar.gz 资产的实际字节；读取失败为 -1。 */
    final long rootfsPackedBytes;
    /** proot.tar.gz 资产的实际字节；读取失败为 -1。 */
    final long prootPackedBytes;
    /** BUNDLE-INFO.json 是否被找到（false = 解析结果均为默认值，非错误）。 */
    final boolean infoPresent;
    /** 各子档的解压后字节数（由 JSON 提供）；缺失时 0。 */
    final long rootfsUnpackedBytes;
    final long prootUnpackedBytes;

    private BundleInfo(boolean infoPresent, String version, String dshVersion,
            String nodeVersion, String buildTime,
            long rootfsUnpackedBytes, long prootUnpackedBytes,
            long rootfsPackedBytes, long prootPackedBytes) {
        this.infoPresent = infoPresent;
        this.version = version;
        this.dshVersion = dshVersion;
        this.nodeVersion = nodeVersion;
        this.buildTime = buildTime;
        this.rootfsUnpackedBytes = rootfsUnpackedBytes;
        this.prootUnpackedBytes = prootUnpackedBytes;
        this.rootfsPackedBytes = rootfsPackedBytes;
        this.prootPackedBytes = prootPackedBytes;
    }

    /** 从 source 读出 packed 大小与 JSON 信息。 */
    static BundleInfo load(AssetSource source, LogSink sink) {
        // Each size is read in its own try, so one failing asset does not lose the other's size.
        long rootfsPacked;
        long prootPacked;
        try {
            rootfsPacked = source.size(ROOTFS_ASSET);
        } catch (Throwable t) {
            sink.log("[bundle] 读取 rootfs.tar.gz 大小失败: " + t);
            rootfsPacked = -1L;
        }
        try {
            prootPacked = source.size(PROOT_ASSET);
        } catch (Throwable t) {
            sink.log("[bundle] 读取 proot.tar.gz 大小失败: " + t);
            prootPacked = -1L;
        }

        // open may return null, which leaves json null and takes the default path; readAll closes
        // the stream.
        String json = null;
        try {
            InputStream in = source.open(INFO_ASSET);
            if (in != null) json = readAll(in, MAX_INFO_BYTES);
        } catch (Throwable t) {
            sink.log("[bundle] 未找到或无法读取 " + INFO_ASSET + "（" + t
                    + "），将使用默认信息");
        }
        // Whitespace-only content is treated the same as a missing file.
        if (json == null || json.trim().isEmpty()) {
            return new BundleInfo(false, "unknown", "", "", "", 0L, 0L, rootfsPacked, prootPacked);
        }
        Object root;
        try {
            root = SimpleJson.parse(json);
        } catch (Throwable t) {
            sink.log("[bundle] BUNDLE-INFO.json 解析失败（" + t.getMessage()
                    + "），将使用默认信息");
            return new BundleInfo(true, "unknown", "", "", "", 0L, 0L, rootfsPacked, prootPacked);
        }
        if (!(root instanceof Map)) {
            sink.log("[bundle] BUNDLE-INFO.json 顶层不是对象，将使用默认信息");
            return new BundleInfo(true, "unknown", "", "", "", 0L, 0L, rootfsPacked, prootPacked);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> m = (Map<String, Object>) root;
        // The four aliases normalize to just "version" and "bundleversion"; if neither yields
        // text, a top-level "bundle" or "version" value is tried, and firstNonEmpty trims the
        // winner.
        String version = firstNonEmpty(
                findString(m, "version", "bundleversion", "bundleVersion", "bundle_version"),
                findString(m, "bundle", "version"));
        if (version == null) version = "unknown";
        // Token search reaches nested maps, e.g. {"dsh":{"version":"1.2"}} flattens to path "dsh/"
        // and key "version", normalized "dshversion", which contains both tokens.
        String dshVer = firstNonEmpty(
                findStringByTokens(m, new String[]{"dsh", "version"}),
                findStringByTokens(m, new String[]{"deepseek", "version"}));
        String nodeVer = findStringByTokens(m, new String[]{"node", "version"});
        // The bare "date" token is tried last because it matches any key containing that word.
        String built = firstNonEmpty(
                findStringByTokens(m, new String[]{"build", "time"}),
                findStringByTokens(m, new String[]{"built", "at"}),
                findStringByTokens(m, new String[]{"date"}));
        // Zero or negative results count as missing, so the chain moves on; e.g.
        // {"rootfs":{"size":1000}} gives 0 for unpack, 0 for extract, then 1000 for size.
        long rootfsUnpack = findLongByTokens(m, new String[]{"rootfs", "unpack"});
        if (rootfsUnpack <= 0) rootfsUnpack = findLongByTokens(m, new String[]{"rootfs", "extract"});
        if (rootfsUnpack <= 0) rootfsUnpack = findLongByTokens(m, new String[]{"rootfs", "size"});
        long prootUnpack = findLongByTokens(m, new String[]{"proot", "unpack"});
        if (prootUnpack <= 0) prootUnpack = findLongByTokens(m, new String[]{"proot", "extract"});
        if (prootUnpack <= 0) prootUnpack = findLongByTokens(m, new String[]{"proot", "size"});
        // Because tokens match as substrings, a key such as "rootfs_packed_size" also satisfies
        // rootfs plus size; "bytes" is consulted only when the whole chain found nothing.
        long rootfsU = rootfsUnpack > 0 ? rootfsUnpack : findLongByTokens(m, new String[]{"rootfs", "bytes"});
        long prootU = prootUnpack > 0 ? prootUnpack : findLongByTokens(m, new String[]{"proot", "bytes"});
        return new BundleInfo(true, version,
                nullToEmpty(dshVer), nullToEmpty(nodeVer), nullToEmpty(built),
                Math.max(0, rootfsU), Math.max(0, prootU),
                rootfsPacked, prootPacked);
    }

    /** 总解压估算（字节），各档相加；未知视为 0。 */
    long totalUnpackedBytes() { return rootfsUnpackedBytes + prootUnpackedBytes; }

    /** 总压缩字节；仅当两者都大于 0 时返回，否则返回 -1（未知）。 */
    long totalPackedBytes() {
        // If either packed size is zero or -1, the total is reported as unknown rather than as a
        // partial sum.
        if (rootfsPackedBytes > 0 && prootPackedBytes > 0) return rootfsPackedBytes + prootPackedBytes;
        return -1;
    }

    /** rootfs 档的人类可读压缩大小；未知为"未知"。 */
    String rootfsPackedLabel() { return formatBytes(rootfsPackedBytes); }

    /** 解压后体积的人类可读标签（约 X MB / 体积未知）。 */
    String unpackedSizeLabel() {
        long total = totalUnpackedBytes();
        // A total of 0 means the JSON gave no usable sizes.
        if (total <= 0) return "体积未知";
        return "约 " + formatBytes(total);
    }

    /** 给配置界面用的一行摘要，如 "DSH x · Node y · 解压后约 z MB"。 */
    String summaryLine() {
        // The separator is added only between parts that are present, and "bundle <version>" is
        // used only when nothing else applies; e.g. dshVersion "1.0" with no Node version and a
        // total of 0 gives "DSH 1.0".
        StringBuilder sb = new StringBuilder();
        if (!dshVersion.isEmpty()) sb.append("DSH ").append(dshVersion);
        if (!nodeVersion.isEmpty()) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append("Node ").append(nodeVersion);
        }
        long total = totalUnpackedBytes();
        if (total > 0) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append("解压后约 ").append(formatBytes(total));
        }
        if (sb.length() == 0) sb.append("bundle ").append(version);
        return sb.toString();
    }

    // ---- 内部：容错 JSON 字段提取 ----

    private static String nullToEmpty(String s) { return s == null ? "" : s; }

    /**
     * Returns the trimmed value, so callers never see surrounding whitespace.
     */
    private static String firstNonEmpty(String... vals) {
        if (vals == null) return null;
        for (String v : vals) if (v != null && !v.trim().isEmpty()) return v.trim();
        return null;
    }

    /** 按候选键挑第一个 String 或数字值（数字转为字符串）；null-安全。 */
    private static String findString(Map<String, Object> m, String... keys) {
        if (m == null || keys == null) return null;
        // Keys are tried in argument order, and each key scans every entry, so an earlier alias
        // wins wherever it sits in the map; values that are neither String nor Number are skipped.
        for (String k : keys) {
            // 同名不同大小写的兜底：扫所有 key，归一化比较
            String normK = normalizeKey(k);
            for (Map.Entry<String, Object> e : m.entrySet()) {
                if (normalizeKey(e.getKey()).equals(normK)) {
                    Object v = e.getValue();
                    if (v instanceof String) return (String) v;
                    if (v instanceof Number) return String.valueOf(v);
                }
            }
        }
        return null;
    }

    /**
     * 在（可能嵌套的）Map 中找路径+键名归一化后包含全部 tokens（全部小写、
     * 仅保留字母数字，子串匹配即可）的字符串或数字字段。
     */
    private static String findStringByTokens(Object m, String[] tokens) {
        // collect re-walks the whole tree on every call, and hits follow map iteration order, so
        // among several matching keys the first visited wins; empty strings are skipped, while
        // numbers are returned as text.
        List<Found> hits = new ArrayList<Found>();
        collect(m, "", hits);
        for (Found h : hits) {
            String key = normalizeKey(h.path + h.key);
            if (containsAll(key, tokens) && h.value instanceof String) {
                String s = ((String) h.value).trim();
                if (!s.isEmpty()) return s;
            }
            if (containsAll(key, tokens) && h.value instanceof Number) {
                return String.valueOf(h.value);
            }
        }
        return null;
    }

    /**
     * Strings are trimmed and parsed as decimal longs, and unparsable or non-positive values are
     * skipped; a floating Number is truncated by longValue, e.g. 1.5E6 becomes 1500000; the result
     * is 0 if nothing qualifies.
     */
    private static long findLongByTokens(Object m, String[] tokens) {
        List<Found> hits = new ArrayList<Found>();
        collect(m, "", hits);
        for (Found h : hits) {
            String key = normalizeKey(h.path + h.key);
            if (!containsAll(key, tokens)) continue;
            if (h.value instanceof Number) {
                long n = ((Number) h.value).longValue();
                if (n > 0) return n;
            }
            if (h.value instanceof String) {
                try {
                    long n = Long.parseLong(((String) h.value).trim());
                    if (n > 0) return n;
                } catch (NumberFormatException ignored) {}
            }
        }
        return 0L;
    }

    @SuppressWarnings("unchecked")
    private static void collect(Object node, String path, List<Found> out) {
        if (node instanceof Map) {
            Map<String, Object> mm = (Map<String, Object>) node;
            for (Map.Entry<String, Object> e : mm.entrySet()) {
                String key = e.getKey();
                Object v = e.getValue();
                out.add(new Found(path, key, v));
                collect(v, path + key + "/", out);
            }
        } else if (node instanceof List) {
            for (Object o : (List<Object>) node) collect(o, path, out);
        }
    }

    /**
     * An empty token normalizes to "", which indexOf always finds at 0, so it never rejects a key.
     */
    private static boolean containsAll(String key, String[] tokens) {
        if (tokens == null) return false;
        for (String t : tokens) {
            if (key.indexOf(normalizeKey(t)) < 0) return false;
        }
        return true;
    }

    /**
     * Non-ASCII characters are dropped as well as punctuation, e.g. "Build-Time" becomes
     * "buildtime", and the "/" in collected paths disappears too.
     */
    private static String normalizeKey(String k) {
        if (k == null) return "";
        StringBuilder sb = new StringBuilder(k.length());
        for (int i = 0; i < k.length(); i++) {
            char c = Character.toLowerCase(k.charAt(i));
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) sb.append(c);
        }
        return sb.toString();
    }

    /** 已收集节点：路径字符串（"a/b/" 形式）、键、值。 */
    private static final class Found {
        /**
         * The path ends with "/" or is empty; after normalization the slashes vanish, so path plus
         * key simply concatenates.
         */
        final String path;
        final String key;
        final Object value;
        Found(String path, String key, Object value) {
            this.path = path; this.key = key; this.value = value;
        }
    }

    // ---- IO / 格式 ----

    private static String readAll(InputStream in, int max) throws IOException {
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream(4096);
            byte[] buf = new byte[8192];
            int total = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                total += n;
                // The check runs before the write, so a file of exactly max bytes is accepted and
                // nothing past the limit is buffered.
                if (total > max) throw new IOException("文件过大（>" + max + " 字节）");
                o.write(buf, 0, n);
            }
            return o.toString("UTF-8");
        } finally {
            // The stream is closed whether reading succeeds or throws, and a failing close is
            // swallowed.
            try { in.close(); } catch (Throwable ignored) {}
        }
    }

    /** 字节 → 人可读标签（KB/MB/GB）。未知（&lt;0）用"未知"。 */
    static String formatBytes(long bytes) {
        // 1024 is the step between units, e.g. 5242880 bytes gives 5.0 MB with one decimal because
        // it is under 10 MB; Locale.US keeps "." as the decimal separator.
        if (bytes < 0) return "未知";
        if (bytes < 1024) return bytes + " B";
        double k = bytes / 1024.0;
        if (k < 1024) return String.format(Locale.US, "%.0f KB", k);
        double m = k / 1024.0;
        if (m < 1024) {
            if (m < 10) return String.format(Locale.US, "%.1f MB", m);
            return String.format(Locale.US, "%.0f MB", m);
        }
        return String.format(Locale.US, "%.2f GB", m / 1024.0);
    }
}
