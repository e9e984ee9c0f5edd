/*
 * Keeps the most recent lines of log text in memory, capped at MAX_LINES, and can mirror each line
 * to a file. log() splits the input into lines and passes each to appendLine(), which trims the
 * deque and then calls writeToFile(). The file stream is opened lazily, in append mode, on the
 * first write after a file is bound. A write failure sets fileBroken, which stops file output
 * until setFile() or clear() resets it, while memory logging continues. The deque, counter and
 * stream are all guarded by the instance monitor.
 */
package com.melrotec.phone.local;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 简单线程安全日志缓冲区：保留最后 N 行，可选同时追加写入文件。
 */
final class LogBuffer implements LogSink {

    /** 保留行数上限。 */
    static final int MAX_LINES = 2000;

    /**
     * Sized one over the cap because appendLine adds a line before trimming, so the deque briefly
     * holds MAX_LINES + 1 entries.
     */
    private final ArrayDeque<String> lines = new ArrayDeque<String>(MAX_LINES + 1);

    /** 累计行数（不随淘汰减少）。 */
    private int totalLines;

    public synchronized void log(String line) {
        if (line == null) return;
        // 把多行块按 \n 拆成多条；最后一段不带 \n 的内容也保留。
        int len = line.length();
        int start = 0;
        // The loop runs to i == len so the text after the last newline is kept. Example:
        // "a\r\nb\n" yields "a", "b" and a trailing "", and "" yields a single empty line.
        for (int i = 0; i <= len; i++) {
            if (i == len || line.charAt(i) == '\n') {
                String single = line.substring(start, i);
                if (single.endsWith("\r")) single = single.substring(0, single.length() - 1);
                appendLine(single);
                start = i + 1;
            }
        }
    }

    private void appendLine(String line) {
        lines.addLast(line);
        totalLines++;
        // Evicted lines leave the deque, but totalLines keeps counting them.
        while (lines.size() > MAX_LINES) {
            lines.removeFirst();
        }
        writeToFile(line);
    }

    /**
     * Not synchronized itself; each line goes through the synchronized log(). Only the first 24
     * frames are logged, and a null message prints as "null".
     */
    public void logThrowable(String where, Throwable t) {
        if (t == null) {
            log((where == null ? "" : where) + ": <null>");
            return;
        }
        log((where == null ? "" : where) + ": " + t.getClass().getName()
                + ": " + String.valueOf(t.getMessage()));
        StackTraceElement[] frames = t.getStackTrace();
        int n = frames == null ? 0 : Math.min(frames.length, 24);
        for (int i = 0; i < n; i++) log("    at " + frames[i]);
    }

    /** 日志文件：null 表示只写内存。 */
    private File file;

    /** 文件输出流：首次写入时打开；出错后 fileBroken=true 不再重试。 */
    private OutputStream out;
    private boolean fileBroken;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * 绑定日志文件路径。每条日志 append + flush；路径不变时不做任何事。
     *
     * @param file 目标文件；null 撤销绑定（后续不再写盘）。
     */
    synchronized void setFile(File file) {
        // Rebinding the same absolute path returns early, so the open stream and the fileBroken
        // flag are both left as they are.
        if (this.file != null && file != null
                && this.file.getAbsolutePath().equals(file.getAbsolutePath())) {
            return;
        }
        closeQuietly();
        this.file = file;
        // Clearing fileBroken means a path that failed before is tried again on the next log line.
        this.fileBroken = false;
    }

    /** 当前绑定的日志文件（null = 未绑定）。 */
    synchronized File getFile() {
        return file;
    }

    /** 若绑定了文件，把一行 append + flush 到文件。 */
    private void writeToFile(String single) {
        if (file == null || fileBroken) return;
        try {
            if (out == null) {
                File parent = file.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    // mkdirs 失败再检查一次：可能是并发刚刚创建
                    if (!parent.isDirectory()) {
                        throw new IOException("无法创建日志目录: " + parent);
                    }
                }
                // Opened in append mode, so lines from earlier sessions in the same file are kept.
                out = new FileOutputStream(file, true);
            }
            out.write((single + "\n").getBytes(UTF8));
            out.flush();
        } catch (Throwable t) {
            // 文件不可写 → 停用文件，保留内存缓冲区。
            fileBroken = true;
            // Added straight to the deque rather than through appendLine, so the failure notice
            // never touches the file again; it is also not counted in totalLines.
            lines.addLast("[log] boot.log 写入失败: " + t.getClass().getSimpleName()
                    + ": " + t.getMessage());
            while (lines.size() > MAX_LINES) lines.removeFirst();
            closeQuietly();
        }
    }

    /**
     * 关闭文件流句柄；文件路径仍绑定，后续 {@link #log} 会重新打开。
     */
    synchronized void closeFile() {
        closeQuietly();
    }

    /**
     * 关闭文件流句柄并清空内存缓冲区；文件路径仍绑定。
     */
    synchronized void close() {
        closeQuietly();
        lines.clear();
    }

    private void closeQuietly() {
        if (out != null) {
            try { out.close(); } catch (Throwable ignore) {}
            out = null;
        }
    }

    /** 取最后 n 行，拼起来。n <= 0 或不少于现有行数时返回全量。 */
    synchronized String tail(int n) {
        // Example: with lines a, b, c, d, tail(2) collects d, c from the end and then appends them
        // in reverse as "c\nd\n".
        if (n <= 0 || n >= lines.size()) return all();
        StringBuilder sb = new StringBuilder(n * 64);
        Iterator<String> it = lines.descendingIterator();
        List<String> tmp = new ArrayList<String>(n);
        while (it.hasNext() && tmp.size() < n) tmp.add(it.next());
        // tmp 是倒序的，倒一次翻回原序
        for (int i = tmp.size() - 1; i >= 0; i--) sb.append(tmp.get(i)).append('\n');
        return sb.toString();
    }

    synchronized String all() {
        StringBuilder sb = new StringBuilder(lines.size() * 64);
        for (String s : lines) sb.append(s).append('\n');
        return sb.toString();
    }

    synchronized int size() {
        return lines.size();
    }

    synchronized int totalLines() {
        return totalLines;
    }

    /**
     * Unlike close(), this also resets totalLines and deletes the bound file; the next write
     * creates it again.
     */
    synchronized void clear() {
        closeQuietly();
        lines.clear();
        totalLines = 0;
        // 清空 = 内存缓冲 + 日志文件一起清空；后续 log 会重新创建文件。
        if (file != null) {
            try { if (file.isFile()) file.delete(); } catch (Throwable ignore) {}
            fileBroken = false;
        }
    }
}
