/*
 * Pure string helpers for the API key. mask and forEnv both normalize first, so a padded or quoted
 * key produces the same output as the bare key. isValid does not normalize and checks only length.
 */
package com.melrotec.phone.local;

/**
 * API key 的纯文本处理（归一化、校验、脱敏），不依赖安卓。
 *
 * 归一化剥掉两端的空白和配对的引号、剔除不可打印的字符；校验只看长度门槛（至少 8 位）；
 * 脱敏只露出前缀和长度。
 */
final class ApiKeyText {

    /** 回显用：只露出这么多字符前缀，其余脱敏。 */
    static final int VISIBLE_PREFIX = 6;

    private ApiKeyText() {
    }

    /**
     * 归一化：去首尾空白、反复剥掉配对的 "..."，再反复剥掉配对的 '...'，
     * 并删除所有落在可打印 ASCII（0x21~0x7E）之外的字符（控制字符、空白、非 ASCII 字符等）。
     */
    static String normalize(String raw) {
        if (raw == null) {
            return "";
        }
        String s = raw.trim();
        while (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            // Each strip re-trims the remainder. Double quotes are removed before single quotes,
            // so `'"x"'` only loses its outer single quotes and becomes `"x"`; the filter below
            // keeps those `"` characters because 0x22 is in range.
            s = s.substring(1, s.length() - 1).trim();
        }
        while (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) {
            s = s.substring(1, s.length() - 1).trim();
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Inner spaces are dropped as well, so "ab cd" becomes "abcd".
            if (c >= 0x21 && c <= 0x7E) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** 基础有效性：非空且至少 8 个字符。 */
    static boolean isValid(String key) {
        // The length is checked on the string as passed in; callers wanting the normalized length
        // must normalize first.
        return key != null && key.length() >= 8;
    }

    /** 回显用脱敏：只露出前 {@link #VISIBLE_PREFIX} 位 + 长度，绝不回显全量 key。 */
    static String mask(String key) {
        String s = normalize(key);
        if (s.isEmpty()) {
            return "（未配置）";
        }
        // For example, "sk-abcdef123" (12 chars) renders as "sk-abc…（长度 12）". A key of 6 or fewer
        // characters is returned whole, followed by its length.
        String head = s.length() <= VISIBLE_PREFIX ? s : s.substring(0, VISIBLE_PREFIX);
        return head + "…（长度 " + s.length() + "）";
    }

    /** 供环境变量注入：归一化后为空则返回 null。 */
    static String forEnv(String key) {
        String s = normalize(key);
        return s.isEmpty() ? null : s;
    }
}
