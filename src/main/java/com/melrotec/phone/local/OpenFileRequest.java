/*
 * One "open path" request that the patched DSH writes as a JSON file into the open-request
 * directory (BionicEnv.OPEN_REQUESTS_REL, handed to DSH as DSH_LOCAL_OPEN_DIR). The helper that
 * NativeCommandPatcher injects writes {path, intent, size, content, at}: intent defaults to
 * "default", size is -1 when stat failed, and content is the UTF-8 text only for regular files of
 * at most 400000 bytes, otherwise null. parse returns null for anything that is not such an
 * object with a non-empty path; the "at" timestamp is not kept. displayContent cuts the content to MAX_DISPLAY_CHARS for the
 * dialog, and truncated reports whether that cut happened.
 */
package com.melrotec.phone.local;

import java.util.Map;

/**
 * 「打开文件」请求（{@code <rt>/home/.open-requests/*.json}）的解析结果，不可变。
 *
 * <p>intent 取值如 "default"、"text-editor"、"reveal"，由 MainActivity 决定对话框标题。
 */
final class OpenFileRequest {

    /** 对话框中最多展示的字符数，超出部分截断。 */
    private static final int MAX_DISPLAY_CHARS = 64 * 1024;

    /** 请求打开的路径（原样）。 */
    final String path;
    /** 打开意图；缺失时为 "default"。 */
    final String intent;
    /** 文件字节数；stat 失败或缺失时为 -1。 */
    private final long size;
    /** 文件文本内容；未读取（过大/非普通文件/读取失败）时为 null。 */
    private final String content;

    private OpenFileRequest(String path, String intent, long size, String content) {
        this.path = path;
        this.intent = intent;
        this.size = size;
        this.content = content;
    }

    /** 解析请求文件文本；不是带非空 path 的 JSON 对象时返回 null（不抛异常）。 */
    @SuppressWarnings("unchecked")
    static OpenFileRequest parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        Object root;
        try {
            root = SimpleJson.parse(text);
        } catch (Throwable t) {
            return null;
        }
        if (!(root instanceof Map)) {
            return null;
        }
        Map<String, Object> m = (Map<String, Object>) root;
        Object p = m.get("path");
        if (!(p instanceof String) || ((String) p).trim().isEmpty()) {
            return null;
        }
        Object i = m.get("intent");
        String intent = i instanceof String && !((String) i).trim().isEmpty()
                ? ((String) i).trim() : "default";
        long size = m.get("size") instanceof Number ? ((Number) m.get("size")).longValue() : -1L;
        Object c = m.get("content");
        String content = c instanceof String ? (String) c : null;
        return new OpenFileRequest((String) p, intent, size, content);
    }

    /** 是否带有可展示的文本内容。 */
    boolean hasContent() {
        return content != null && !content.isEmpty();
    }

    /** 用于展示/复制的内容：最多 {@link #MAX_DISPLAY_CHARS} 个字符；无内容时为空串。 */
    String displayContent() {
        if (content == null) {
            return "";
        }
        if (!truncated()) {
            return content;
        }
        int end = MAX_DISPLAY_CHARS;
        // 不把代理对拆成两半。
        if (Character.isHighSurrogate(content.charAt(end - 1))) {
            end--;
        }
        return content.substring(0, end);
    }

    /** 展示内容是否因超过 {@link #MAX_DISPLAY_CHARS} 被截断。 */
    boolean truncated() {
        return content != null && content.length() > MAX_DISPLAY_CHARS;
    }

    /** 一行日志摘要，例如 "打开请求 intent=default path=/x/a.txt size=12 B 内容=12 字符"。 */
    String summary() {
        StringBuilder sb = new StringBuilder();
        sb.append("打开请求 intent=").append(intent).append(" path=").append(path);
        sb.append(" size=").append(size >= 0 ? BionicInfo.formatBytes(size) : "未知");
        if (hasContent()) {
            sb.append(" 内容=").append(content.length()).append(" 字符");
            if (truncated()) {
                sb.append("（展示截断至 ").append(MAX_DISPLAY_CHARS).append("）");
            }
        } else {
            sb.append(" 内容=无");
        }
        return sb.toString();
    }
}
