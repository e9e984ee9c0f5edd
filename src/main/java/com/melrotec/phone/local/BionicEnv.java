/*
 * Builds the environment-variable map for processes running inside a sandbox root, deriving every
 * path by appending to the root string. It also locates the ICU data directory to pass into that
 * map. The map is a LinkedHashMap, so entries iterate in insertion order. PATH depends on the
 * variant's slimPath flag. DEEPSEEK_API_KEY appears only when the normalized key is non-empty.
 */
package com.melrotec.phone.local;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bionic 沙箱环境拼装。
 *
 * 关键环境名：
 * <ul>
 *   <li>{@code LD_LIBRARY_PATH}：指向沙箱内置库目录 {@code <root>/lib}。</li>
 *   <li>{@code NODE_ICU_DATA}：指向沙箱 ICU 数据目录。</li>
 *   <li>{@code SSL_CERT_FILE} / {@code NODE_EXTRA_CA_CERTS}：指沙箱 CA 证书包。</li>
 *   <li>{@code OPENSSL_CONF}：指沙箱 TLS 配置（若存在）。</li>
 *   <li>{@code HOME} / {@code TMPDIR}：归 {@code <root>}。</li>
 *   <li>{@code PATH}：精简变体只有 {@code <root>/bin} 与 {@code /system/bin}；
 *       其他情况另含 {@code <root>/bin/applets} 与 {@code /system/xbin}。</li>
 * </ul>
 */
final class BionicEnv {

    /** 打开请求目录相对根目录的路径。 */
    static final String OPEN_REQUESTS_REL = "home/.open-requests";

    /** 兼容记录相对根目录的路径。 */
    static final String COMPAT_LOG_REL = "home/.dsh-compat.log";

    /** CA 证书包相对根目录的路径。 */
    static final String CERT_REL = "etc/ssl/cert.pem";

    /** TLS 配置相对根目录的路径。 */
    static final String OPENSSL_CONF_REL = "etc/tls/openssl.cnf";

    /** ICU 数据相对根目录的路径。 */
    static final String ICU_REL = "share/icu";

    /** DSH 用户目录相对根目录的路径（DSH_HOME 指向处）。 */
    static final String DSH_HOME_REL = "home/.dsh";

    private BionicEnv() {
    }

    /** 便捷重载：不带 API key。 */
    static Map<String, String> build(String root, BionicLaunchVariant variant, String icuDataDir) {
        return build(root, variant, icuDataDir, null);
    }

    /**
     * 拼出完整环境变量映射（含 PATH、LD_LIBRARY_PATH、HOME、TMPDIR、TERM、LANG、
     * 打开请求目录、兼容记录、ICU、CA、OPENSSL_CONF，以及存在时 DEEPSEEK_API_KEY）。
     *
     * @param root       沙箱根目录（含 lib/、home/、bin/、etc/、share/）。
     * @param variant    候选变体，决定 PATH 形态；可为 null。
     * @param icuDataDir 已解析的 ICU 数据目录；为空则省略 NODE_ICU_DATA。
     * @param apiKey     DeepSeek API key；归一化后为空则省略 DEEPSEEK_API_KEY。
     */
    static Map<String, String> build(String root, BionicLaunchVariant variant,
                                     String icuDataDir, String apiKey) {
        Map<String, String> env = new LinkedHashMap<>();
        env.put("LD_LIBRARY_PATH", root + "/lib");
        env.put("HOME", root + "/home");
        // With root "/r" this gives "/r/home/.dsh", a directory under HOME.
        env.put("DSH_HOME", root + "/" + DSH_HOME_REL);
        env.put("TMPDIR", root + "/tmp");
        // A null or empty directory omits the variable entirely rather than setting it to an empty
        // value.
        if (icuDataDir != null && !icuDataDir.isEmpty()) {
            env.put("NODE_ICU_DATA", icuDataDir);
        }
        env.put("SSL_CERT_FILE", root + "/" + CERT_REL);
        // Both variables name the same bundle path; whether the file exists is not checked.
        env.put("NODE_EXTRA_CA_CERTS", root + "/" + CERT_REL);
        File openssl = new File(root, OPENSSL_CONF_REL);
        // Unlike the certificate entries, this one is added only if the file exists when build
        // runs, so the result depends on disk state at that moment.
        if (openssl.isFile()) {
            env.put("OPENSSL_CONF", openssl.getAbsolutePath());
        }
        env.put("TERM", "dumb");
        env.put("LANG", "C.UTF-8");
        env.put("DSH_LOCAL_OPEN_DIR", root + "/" + OPEN_REQUESTS_REL);
        env.put("DSH_LOCAL_COMPAT_LOG", root + "/" + COMPAT_LOG_REL);

        // A null variant, as used for probing, falls through to the full PATH.
        if (variant != null && variant.slimPath) {
            // 精简 PATH：沙箱 bin + 系统 bin。
            env.put("PATH", root + "/bin:/system/bin");
        } else {
            // With root "/r": "/r/bin:/r/bin/applets:/system/bin:/system/xbin". Sandbox
            // directories come first, so their binaries shadow system ones of the same name.
            env.put("PATH", root + "/bin:" + root + "/bin/applets"
                    + ":/system/bin:/system/xbin");
        }

        // forEnv normalizes the key, so null, blank or quote-only input omits the variable. For
        // example, `  "sk-1" ` is stored as "sk-1".
        String key = ApiKeyText.forEnv(apiKey);
        if (key != null) {
            env.put("DEEPSEEK_API_KEY", key);
        }
        return env;
    }

    /** 便捷重载：无变体、不带 API key（用于探测）。 */
    static Map<String, String> buildForProbe(String root, String icuDataDir) {
        // Passes through the three-argument overload, so the apiKey is null and DEEPSEEK_API_KEY
        // is never set.
        return build(root, null, icuDataDir);
    }

    /**
     * 探测沙箱 ICU 数据目录：优先 {@code <root>/share/icu} 本身，否则下探一层子目录。
     * 目录里含 {@code icudt*.dat} 或 {@code icudt*.dat.gz} 即视为有效。
     *
     * @return 有效的 ICU 数据目录绝对路径，无则返回空串。
     */
    static String findIcuDir(File root) {
        if (root == null) {
            return "";
        }
        // Only share/icu and its direct subdirectories are searched, never deeper levels.
        File icu = new File(root, ICU_REL);
        if (!icu.isDirectory()) {
            return "";
        }
        if (containsIcuData(icu)) {
            return icu.getAbsolutePath();
        }
        // listFiles gives no guaranteed order, so if several subdirectories hold data, which one
        // wins is not fixed.
        File[] children = icu.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && containsIcuData(child)) {
                    return child.getAbsolutePath();
                }
            }
        }
        return "";
    }

    private static boolean containsIcuData(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return false;
        }
        for (File f : files) {
            // The name is lowercased first, so the match ignores case: "ICUDT.DAT" counts.
            String name = f.getName().toLowerCase();
            if (name.startsWith("icudt") && (name.endsWith(".dat") || name.endsWith(".dat.gz"))) {
                return true;
            }
        }
        return false;
    }
}
