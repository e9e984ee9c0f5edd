/*
 * A small strict JSON reader for the metadata files shipped in the APK assets and for the request
 * files the runtime writes. parse turns one JSON text into plain Java values: objects become
 * LinkedHashMap<String, Object> in document order, arrays become ArrayList<Object>, strings
 * String, true/false Boolean, null null, and numbers Long when they are integers that fit in a
 * long, otherwise Double. A leading UTF-8 BOM and surrounding whitespace are accepted; anything
 * else that is not valid JSON, including trailing text, throws IllegalArgumentException naming the
 * offset.
 */
package com.melrotec.phone.local;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 极简 JSON 解析器（仅依赖 JDK）。
 *
 * <p>对象 → {@link LinkedHashMap}（保持键顺序），数组 → {@link ArrayList}，
 * 整数 → {@link Long}（超出 long 范围时退化为 {@link Double}），小数/指数 → {@link Double}，
 * 字符串 → {@link String}（支持全部转义，含 \\uXXXX 与代理对），true/false → {@link Boolean}，
 * null → null。格式错误抛 {@link IllegalArgumentException}（消息含出错位置）。
 */
final class SimpleJson {

    /** 嵌套深度上限，防止异常输入导致栈溢出。 */
    private static final int MAX_DEPTH = 512;

    /**
     * The whole input text. Every read method shares the cursor below and reads from where it
     * points.
     */
    private final String text;
    /**
     * Cursor into text. Each read method is entered with pos on the first character of its value
     * and returns with pos just past the last character it consumed.
     */
    private int pos;

    /**
     * Only parse creates instances, and it makes a fresh one per call, so the cursor never carries
     * over from one call to the next.
     */
    private SimpleJson(String text) {
        this.text = text;
    }

    /**
     * 解析一段完整的 JSON 文本。
     *
     * @param json JSON 文本（不可为 null）
     * @return Map / List / String / Long / Double / Boolean 或 null
     * @throws IllegalArgumentException 文本为空或不是合法 JSON
     */
    static Object parse(String json) {
        // A null input throws the same exception type as a syntax error, so one catch covers both.
        if (json == null) {
            throw new IllegalArgumentException("JSON 文本为 null");
        }
        SimpleJson p = new SimpleJson(json);
        // 容忍 UTF-8 BOM（按 UTF-8 解码后为 U+FEFF）。
        if (p.pos < json.length() && json.charAt(p.pos) == '\uFEFF') {
            p.pos++;
        }
        p.skipWhitespace();
        // Input made only of whitespace, or of a BOM plus whitespace, ends up here. It is reported
        // as empty instead of as an unexpected end inside readValue.
        if (p.pos >= json.length()) {
            throw new IllegalArgumentException("JSON 文本为空");
        }
        // The top value gets depth 0, and every nested object or array passes depth + 1.
        Object value = p.readValue(0);
        p.skipWhitespace();
        // Rejects anything after the first value. For example, "{} x" stops with pos at 3 after
        // the whitespace skip, which is less than the length of 4, so it throws at 位置 3.
        if (p.pos < json.length()) {
            throw p.error("JSON 值之后有多余内容");
        }
        return value;
    }

    // ------------------------------------------------------------------
    // 值
    // ------------------------------------------------------------------

    private Object readValue(int depth) {
        // The top value has depth 0, so 513 nested arrays are accepted. A 514th level calls
        // readValue(513) and throws.
        if (depth > MAX_DEPTH) {
            throw error("嵌套层级过深（>" + MAX_DEPTH + "）");
        }
        if (pos >= text.length()) {
            throw error("意外的文本结尾");
        }
        char c = text.charAt(pos);
        // Only the first character is checked here. For literals, expectWord then checks the whole
        // word, so "tru" fails with 期望 true.
        switch (c) {
            case '{':
                return readObject(depth);
            case '[':
                return readArray(depth);
            case '"':
                return readString();
            case 't':
                expectWord("true");
                return Boolean.TRUE;
            case 'f':
                expectWord("false");
                return Boolean.FALSE;
            case 'n':
                expectWord("null");
                return null;
            default:
                // A leading '+' or '.' is not a number start, so it falls through to the
                // unexpected-character error.
                if (c == '-' || (c >= '0' && c <= '9')) {
                    return readNumber();
                }
                throw error("意外的字符 '" + c + "'");
        }
    }

    private Map<String, Object> readObject(int depth) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        pos++; // '{'
        skipWhitespace();
        // Needed for "{}": the loop below always requires a key. A trailing comma such as {"a":1,}
        // loops back and fails on the missing key.
        if (peek() == '}') {
            pos++;
            return map;
        }
        while (true) {
            skipWhitespace();
            if (peek() != '"') {
                throw error("对象的键必须是字符串");
            }
            String key = readString();
            skipWhitespace();
            if (peek() != ':') {
                throw error("键之后缺少 ':'");
            }
            pos++;
            skipWhitespace();
            // 重复键：后出现的值覆盖先前的值。
            map.put(key, readValue(depth + 1));
            skipWhitespace();
            // At end of text peek gives '\0', so truncated input such as {"a":1 throws the ',' or
            // '}' error instead of going out of bounds.
            char c = peek();
            if (c == ',') {
                pos++;
                continue;
            }
            if (c == '}') {
                pos++;
                return map;
            }
            throw error("对象中缺少 ',' 或 '}'");
        }
    }

    private List<Object> readArray(int depth) {
        List<Object> list = new ArrayList<Object>();
        pos++; // '['
        skipWhitespace();
        // Needed for "[]". A trailing comma as in "[1,]" sends ']' to readValue, which throws an
        // unexpected-character error.
        if (peek() == ']') {
            pos++;
            return list;
        }
        while (true) {
            skipWhitespace();
            list.add(readValue(depth + 1));
            skipWhitespace();
            char c = peek();
            if (c == ',') {
                pos++;
                continue;
            }
            if (c == ']') {
                pos++;
                return list;
            }
            throw error("数组中缺少 ',' 或 ']'");
        }
    }

    /**
     * No StringBuilder is created until the first backslash, so a string without escapes is
     * returned as a single substring. runStart marks where the pending run of plain characters
     * begins.
     */
    private String readString() {
        pos++; // 开头的 '"'
        StringBuilder sb = null;
        int runStart = pos;
        while (true) {
            if (pos >= text.length()) {
                throw error("字符串未结束");
            }
            char c = text.charAt(pos);
            if (c == '"') {
                String tail = text.substring(runStart, pos);
                pos++;
                return sb == null ? tail : sb.append(tail).toString();
            }
            // JSON requires control characters to be escaped, so a raw newline or tab inside a
            // string is an error.
            if (c < 0x20) {
                throw error("字符串中含未转义的控制字符 0x" + Integer.toHexString(c));
            }
            if (c != '\\') {
                pos++;
                continue;
            }
            if (sb == null) {
                sb = new StringBuilder();
            }
            // Flushes the plain run before the escape. For the JSON text "a\nb", "a" is appended
            // here, the escape adds a newline, and the closing quote appends "b".
            sb.append(text, runStart, pos);
            pos++; // '\\'
            if (pos >= text.length()) {
                throw error("转义序列不完整");
            }
            char e = text.charAt(pos++);
            switch (e) {
                case '"': sb.append('"'); break;
                case '\\': sb.append('\\'); break;
                case '/': sb.append('/'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    // 代理对以两个 \\uXXXX 依次出现，逐个 char 追加即可还原。
                    sb.append(readHex4());
                    break;
                default:
                    // Steps back so the error position points at the bad escape letter instead of
                    // past it.
                    pos--;
                    throw error("非法的转义序列 '\\" + e + "'");
            }
            // The next plain run starts after the escape sequence just decoded.
            runStart = pos;
        }
    }

    /**
     * Entered with pos just after the 'u'. Reads exactly four hex digits, e.g. "00e9" gives 0xE9.
     * pos moves only after all four pass, so an error reports the position of the first digit.
     */
    private char readHex4() {
        if (pos + 4 > text.length()) {
            throw error("\\u 转义不完整");
        }
        int v = 0;
        for (int i = 0; i < 4; i++) {
            int d = Character.digit(text.charAt(pos + i), 16);
            if (d < 0) {
                throw error("\\u 转义中含非十六进制字符");
            }
            v = (v << 4) | d;
        }
        pos += 4;
        return (char) v;
    }

    /**
     * Scans the number grammar first and then parses the exact slice. integral turns false once a
     * fraction or exponent is seen. So "-0" gives Long 0, "1.0" gives Double 1.0 and "1e2" gives
     * Double 100.0.
     */
    private Object readNumber() {
        int start = pos;
        boolean integral = true;
        if (peek() == '-') {
            pos++;
        }
        // 整数部分：单个 0，或非 0 开头的数字串（不允许前导零）。
        char c = peek();
        // A lone '0' ends the integer part. In "01" the number ends as Long 0, and the caller then
        // trips over the '1'.
        if (c == '0') {
            pos++;
        } else if (c >= '1' && c <= '9') {
            skipDigits();
        } else {
            throw error("数字格式错误");
        }
        if (peek() == '.') {
            integral = false;
            pos++;
            if (!isDigit(peek())) {
                throw error("小数点后缺少数字");
            }
            skipDigits();
        }
        c = peek();
        if (c == 'e' || c == 'E') {
            integral = false;
            pos++;
            c = peek();
            if (c == '+' || c == '-') {
                pos++;
            }
            if (!isDigit(peek())) {
                throw error("指数部分缺少数字");
            }
            skipDigits();
        }
        String num = text.substring(start, pos);
        if (integral) {
            // "-9223372036854775808" still fits in a long. "12345678901234567890" does not and
            // falls through to Double.
            try {
                return Long.valueOf(Long.parseLong(num));
            } catch (NumberFormatException overflow) {
                // 超出 long 范围：按浮点保存。
            }
        }
        return Double.valueOf(Double.parseDouble(num));
    }

    // ------------------------------------------------------------------
    // 工具
    // ------------------------------------------------------------------

    private void expectWord(String word) {
        // Compares at the current offset. A word cut off at the end of text, such as "nul", fails
        // here.
        if (!text.startsWith(word, pos)) {
            throw error("期望 " + word);
        }
        pos += word.length();
    }

    private void skipDigits() {
        while (isDigit(peek())) {
            pos++;
        }
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /** 当前字符；已到结尾时返回 '\0'（任何分支都不会把它当作合法字符）。 */
    private char peek() {
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    /**
     * Only the four JSON whitespace characters are skipped. Any other space character, such as
     * U+00A0, leads to an unexpected-character error.
     */
    private void skipWhitespace() {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                pos++;
            } else {
                break;
            }
        }
    }

    /**
     * Returns the exception instead of throwing it, so callers write "throw error(...)". The
     * position is a 0-based char offset, with any BOM counted.
     */
    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + "（位置 " + pos + "）");
    }
}
