/*
 * Keeps timestamped log lines in memory up to a fixed line count, dropping the oldest on overflow.
 * Every method is synchronized on the instance, so writers and readers on different threads see a
 * consistent list, and readers get copies rather than the live list.
 */
package com.melrotec.phone.local;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 内存日志环形缓冲。
 *
 * <p>把带时间戳的日志行保存在内存中，超出容量时丢弃最旧的行。诊断摘要只取其中一段
 * ({@link #DIAG_TAIL}) 最近日志，而非全文。纯 Java、无 Android 依赖。
 */
final class RingBufferLog {

    /** 默认内存缓冲容量（行数）。 */
    static final int DEFAULT_CAPACITY = 300;
    /** 诊断摘要取的日志尾部行数。 */
    static final int DIAG_TAIL = 150;

    private final int capacity;
    private final List<String> lines = new ArrayList<>();
    /**
     * SimpleDateFormat is only used inside the synchronized add, which serializes every call to
     * it.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

    RingBufferLog(int capacity) {
        // A zero or negative capacity falls back to 300, so the trimming loop in add always has a
        // positive bound.
        this.capacity = capacity <= 0 ? DEFAULT_CAPACITY : capacity;
    }

    RingBufferLog() {
        this(DEFAULT_CAPACITY);
    }

    /** 追加一行日志（自动加时间戳前缀）。 */
    synchronized void add(String line) {
        if (line == null) {
            return;
        }
        String stamped = format.format(new Date()) + " " + line;
        lines.add(stamped);
        // Index 0 is the oldest line. With capacity 300, the 301st add removes exactly one line
        // and leaves 300.
        while (lines.size() > capacity) {
            lines.remove(0);
        }
    }

    synchronized int size() {
        return lines.size();
    }

    /** 全部缓冲行（拷贝）。 */
    synchronized List<String> snapshot() {
        return new ArrayList<>(lines);
    }

    /** 最近 {@code n} 行（拷贝）。 */
    synchronized List<String> tail(int n) {
        List<String> out = new ArrayList<>();
        if (n <= 0) {
            return out;
        }
        int from = Math.max(0, lines.size() - n);
        for (int i = from; i < lines.size(); i++) {
            out.add(lines.get(i));
        }
        return out;
    }

    /** 清空缓冲。 */
    synchronized void clear() {
        lines.clear();
    }

    /** 缓冲中包含 {@code fragment} 的行数。 */
    synchronized int countContaining(String fragment) {
        if (fragment == null || fragment.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (String line : lines) {
            if (line.contains(fragment)) {
                count++;
            }
        }
        return count;
    }
}
