/*
 * Reads the reports that MainActivity's WebSocket probe script sends through DSHNative.report.
 * Each report is one JSON object with kind 'wsprobe', the elapsed ms and a result of open, error,
 * close (with code, reason and clean) or throw (with detail). isWsProbe recognises such a report,
 * summarize turns it into one short Chinese line for logs and diagnostics, and isFailure judges
 * the latest report: error and throw fail, open passes, and close passes only when it was clean
 * with code 1000 or 1005, which is what the probe's own close after open produces. isFailure
 * accepts either the raw JSON or a line produced by summarize. All methods accept null.
 */
package com.melrotec.phone.local;

import java.util.Map;

/**
 * /api/remote.mux WebSocket 探测结果解析（纯逻辑，不依赖安卓）。
 *
 * <p>探测脚本上报形如
 * {@code {"kind":"wsprobe","ms":12,"result":"close","code":1005,"reason":"","clean":true}}；
 * 抛异常时为 {@code {"kind":"wsprobe","result":"throw","detail":"..."}}（无 ms）。
 */
final class WebViewProbe {

    private static final String KIND = "wsprobe";

    /** summarize 结果的前缀，isFailure 也据此识别摘要文本。 */
    private static final String OK_PREFIX = "WS 探测成功";
    private static final String FAIL_PREFIX = "WS 探测失败";

    /** 摘要里 reason/detail 的最大长度。 */
    private static final int MAX_DETAIL_CHARS = 200;

    private WebViewProbe() {
    }

    /** 文本是否为探测脚本上报的 JSON（kind == "wsprobe"）。 */
    static boolean isWsProbe(String text) {
        return parse(text) != null;
    }

    /** 一行中文摘要；不是探测上报时原样（截断后）返回。 */
    static String summarize(String text) {
        Map<String, Object> m = parse(text);
        if (m == null) {
            return text == null ? "" : clip(text);
        }
        String result = str(m.get("result"));
        String ms = m.get("ms") instanceof Number ? " " + ((Number) m.get("ms")).longValue() + "ms" : "";
        if ("open".equals(result)) {
            return OK_PREFIX + "：连接已建立（open" + ms + "）";
        }
        if ("close".equals(result)) {
            String code = m.get("code") instanceof Number
                    ? String.valueOf(((Number) m.get("code")).longValue()) : "?";
            String reason = str(m.get("reason"));
            String line = "close code=" + code + " clean=" + bool(m.get("clean"))
                    + (reason.isEmpty() ? "" : " reason=" + clip(reason)) + ms;
            if (isFailureReport(m)) {
                return FAIL_PREFIX + "：连接被关闭（" + line + "）";
            }
            return OK_PREFIX + "：连接正常关闭（" + line + "）";
        }
        if ("error".equals(result)) {
            return FAIL_PREFIX + "：连接出错（error" + ms + "）";
        }
        if ("throw".equals(result)) {
            String detail = str(m.get("detail"));
            return FAIL_PREFIX + "：脚本异常（throw" + (detail.isEmpty() ? "" : ": " + clip(detail)) + "）";
        }
        return FAIL_PREFIX + "：未知结果（" + (result.isEmpty() ? "无 result" : clip(result)) + ms + "）";
    }

    /**
     * 探测是否失败：error / throw / 非正常关闭 / 未知结果为失败；open 与正常关闭为成功。
     * 参数可以是原始 JSON，也可以是 {@link #summarize} 的结果；无法识别的文本不算失败。
     */
    static boolean isFailure(String textOrSummary) {
        if (textOrSummary == null) {
            return false;
        }
        Map<String, Object> m = parse(textOrSummary);
        if (m != null) {
            return isFailureReport(m);
        }
        return textOrSummary.trim().startsWith(FAIL_PREFIX);
    }

    // ------------------------------------------------------------------
    // 内部
    // ------------------------------------------------------------------

    private static boolean isFailureReport(Map<String, Object> m) {
        String result = str(m.get("result"));
        if ("open".equals(result)) {
            return false;
        }
        if ("close".equals(result)) {
            // 探测脚本在 open 后自行 close()：正常为 clean=true 且 code 1005（无状态码）或 1000。
            // 握手失败时浏览器给出 code 1006 且 clean=false。
            long code = m.get("code") instanceof Number ? ((Number) m.get("code")).longValue() : -1L;
            boolean clean = Boolean.TRUE.equals(m.get("clean"));
            return !(clean && (code == 1000L || code == 1005L));
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(String text) {
        if (text == null) {
            return null;
        }
        String t = text.trim();
        if (!t.startsWith("{") || t.indexOf(KIND) < 0) {
            return null;
        }
        try {
            Object o = SimpleJson.parse(t);
            if (o instanceof Map && KIND.equals(((Map<String, Object>) o).get("kind"))) {
                return (Map<String, Object>) o;
            }
        } catch (Throwable ignored) {
            // 非 JSON：不是探测上报
        }
        return null;
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static String bool(Object o) {
        return o instanceof Boolean ? o.toString() : "?";
    }

    private static String clip(String s) {
        return s.length() > MAX_DETAIL_CHARS ? s.substring(0, MAX_DETAIL_CHARS) + "…" : s;
    }
}
