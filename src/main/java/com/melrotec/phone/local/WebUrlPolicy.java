/*
 * String-only URL rules shared by the WebView clients, the JavaScript bridge and the runtime
 * logs. maskToken replaces the value of every ?token= or &token= parameter with *** in any text,
 * so URLs, service output lines and page logs can be written without the service secret.
 * isLocalUrl accepts http(s) URLs whose host is 127.0.0.1, localhost or [::1]; isHttpUrl accepts
 * any http(s) URL; isInternalScheme accepts the about:, data:, blob: and javascript: schemes the
 * WebView handles itself; isAllowedExternalUrl is the whitelist for DSHNative.openExternal and
 * admits only well-formed http(s) URLs with a host. Every method accepts null.
 */
package com.melrotec.phone.local;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WebView 导航与外链策略（纯字符串判定，不依赖安卓）。
 *
 * <p>本机服务地址形如 {@code http://127.0.0.1:PORT/?token=...}，token 是服务口令，
 * 写日志/诊断前必须经 {@link #maskToken} 脱敏。
 */
final class WebUrlPolicy {

    /** 脱敏后替代 token 值的文本。 */
    private static final String MASK = "***";

    /**
     * ?token= 或 &token= 之后直到 &、#、空白或引号/尖括号为止的值（大小写不敏感）。
     * 已脱敏的 "***" 再次经过时结果不变。
     */
    private static final Pattern TOKEN_PARAM =
            Pattern.compile("([?&]token=)[^&#\\s\"'<>]+", Pattern.CASE_INSENSITIVE);

    /** WebView 自行处理的内部 scheme。 */
    private static final String[] INTERNAL_SCHEMES = {"about:", "data:", "blob:", "javascript:"};

    /** 允许交给系统浏览器的外链最大长度（过长视为异常输入）。 */
    private static final int MAX_EXTERNAL_URL_LENGTH = 8192;

    private WebUrlPolicy() {
    }

    /** 把文本中所有 ?token= / &token= 的值替换为 {@value #MASK}；null 返回空串。 */
    static String maskToken(String text) {
        if (text == null) {
            return "";
        }
        // 快速路径：不含 token= 的文本原样返回。
        if (text.toLowerCase(Locale.US).indexOf("token=") < 0) {
            return text;
        }
        Matcher m = TOKEN_PARAM.matcher(text);
        return m.replaceAll("$1" + Matcher.quoteReplacement(MASK));
    }

    /** 是否为 http:// 或 https:// 地址（大小写不敏感，忽略首尾空白）。 */
    static boolean isHttpUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** 是否为本机服务地址：http(s) 且主机为 127.0.0.1 / localhost / [::1]。 */
    static boolean isLocalUrl(String url) {
        String host = hostOf(url);
        if (host == null) {
            return false;
        }
        return "127.0.0.1".equals(host) || "localhost".equals(host)
                || "[::1]".equals(host);
    }

    /** 是否为 WebView 内部处理的 scheme（about: / data: / blob: / javascript:）。 */
    static boolean isInternalScheme(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.trim().toLowerCase(Locale.US);
        for (String scheme : INTERNAL_SCHEMES) {
            if (lower.startsWith(scheme)) {
                return true;
            }
        }
        return false;
    }

    /**
     * DSHNative.openExternal 的外链白名单：只放行带主机名的 http(s) 地址，
     * 拒绝 javascript: / intent: / file: 等其余 scheme、含空白或控制字符的地址以及超长地址。
     */
    static boolean isAllowedExternalUrl(String url) {
        if (url == null) {
            return false;
        }
        String trimmed = url.trim();
        if (trimmed.isEmpty() || trimmed.length() > MAX_EXTERNAL_URL_LENGTH) {
            return false;
        }
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c <= 0x20 || c == 0x7F) {
                return false;
            }
        }
        return hostOf(trimmed) != null;
    }

    /**
     * 取 http(s) 地址的主机名（小写；IPv6 保留方括号）；非 http(s) 或无主机时返回 null。
     * 用户信息部分（user@）被跳过，因此 http://127.0.0.1@example.com 的主机是 example.com。
     */
    private static String hostOf(String url) {
        if (!isHttpUrl(url)) {
            return null;
        }
        String s = url.trim();
        int start = s.indexOf("://") + 3;
        int end = s.length();
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '/' || c == '?' || c == '#' || c == '\\') {
                end = i;
                break;
            }
        }
        String authority = s.substring(start, end);
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            authority = authority.substring(at + 1);
        }
        String host;
        if (authority.startsWith("[")) {
            int close = authority.indexOf(']');
            if (close < 0) {
                return null;
            }
            host = authority.substring(0, close + 1);
        } else {
            int colon = authority.indexOf(':');
            host = colon >= 0 ? authority.substring(0, colon) : authority;
        }
        if (host.isEmpty() || "[]".equals(host)) {
            return null;
        }
        return host.toLowerCase(Locale.US);
    }
}
