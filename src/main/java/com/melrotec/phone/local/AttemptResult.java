/*
 * Immutable record of one launch attempt. ready always sets READY with an empty note, while failed
 * takes any status and maps a null note to "". The predicates and statusLabel interpret the status
 * string. renderLine builds a one-line summary from everything except commandLine and outputTail.
 */
package com.melrotec.phone.local;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 一次候选启动的结果快照：变体、命令行、状态、说明、耗时、退出码与输出尾部。
 */
final class AttemptResult {

    /**
     * Statuses are plain strings compared with equals, so any string with the same text matches
     * these constants.
     */
    static final String READY = "READY";
    static final String EXIT = "EXIT";
    static final String TIMEOUT = "TIMEOUT";
    static final String STALLED = "STALLED";
    static final String CANCELLED = "CANCELLED";
    static final String SPAWN_FAILED = "SPAWN_FAILED";

    final String variantId;
    final String variantLabel;
    final String commandLine;
    /**
     * Not validated against the constants. statusLabel shows an unknown value as it stands.
     */
    final String status;
    /** 额外说明。可为空串。 */
    final String note;
    final long durationMs;
    /**
     * A negative value, including Integer.MIN_VALUE, stands for "no usable exit code".
     */
    final int exitCode;
    final List<String> outputTail;

    private AttemptResult(String variantId, String variantLabel, String commandLine,
                          String status, String note, long durationMs, int exitCode,
                          List<String> outputTail) {
        this.variantId = variantId;
        this.variantLabel = variantLabel;
        this.commandLine = commandLine;
        this.status = status;
        this.note = note;
        this.durationMs = durationMs;
        this.exitCode = exitCode;
        // The tail is copied at construction, so later changes to the caller's list do not show
        // here. A null tail becomes an empty list.
        this.outputTail = outputTail == null
                ? Collections.<String>emptyList() : new ArrayList<>(outputTail);
    }

    static AttemptResult ready(String variantId, String variantLabel, String commandLine,
                               long durationMs, int exitCode, List<String> outputTail) {
        return new AttemptResult(variantId, variantLabel, commandLine, READY, "",
                durationMs, exitCode, outputTail);
    }

    static AttemptResult failed(String variantId, String variantLabel, String commandLine,
                                String status, String note, long durationMs, int exitCode,
                                List<String> outputTail) {
        // Turning a null note into "" keeps renderLine's isEmpty check from failing.
        return new AttemptResult(variantId, variantLabel, commandLine,
                status, note == null ? "" : note, durationMs, exitCode, outputTail);
    }

    boolean isReady() {
        return READY.equals(status);
    }

    boolean isCancelled() {
        return CANCELLED.equals(status);
    }

    /**
     * Groups the two outcomes where the process stayed alive but never became ready.
     */
    boolean isStalledOrTimeout() {
        return STALLED.equals(status) || TIMEOUT.equals(status);
    }

    /** 状态的人话显示。 */
    String statusLabel() {
        if (READY.equals(status)) {
            return "成功（已就绪）";
        }
        if (EXIT.equals(status)) {
            return "进程提前退出";
        }
        if (TIMEOUT.equals(status)) {
            return "等待就绪超时";
        }
        if (STALLED.equals(status)) {
            return "启动后无任何输出（卡死）";
        }
        if (CANCELLED.equals(status)) {
            return "已取消";
        }
        if (SPAWN_FAILED.equals(status)) {
            return "无法启动进程";
        }
        // Falls back to the raw status text for values outside the constants.
        return status;
    }

    /** 渲染为状态行，如：`A 标签：失败（进程提前退出，耗时 1.8 秒，退出码 1）`。 */
    String renderLine() {
        StringBuilder sb = new StringBuilder();
        sb.append(variantId).append(' ').append(variantLabel).append("：")
                .append(isReady() ? "成功" : "失败").append("（").append(statusLabel())
                .append("，耗时 ").append(formatSeconds(durationMs));
        // 无有效退出码时显示为 "-1"。
        if (exitCode == Integer.MIN_VALUE || exitCode < 0) {
            sb.append("，退出码 -1");
        } else {
            sb.append("，退出码 ").append(exitCode);
        }
        // An empty note adds nothing, so a READY result ends right after the exit code.
        if (!note.isEmpty()) {
            sb.append("，").append(note);
        }
        return sb.append('）').toString();
    }

    static String formatSeconds(long durationMs) {
        // Locale.US fixes the decimal point regardless of device locale; for example, 1234 ms
        // formats as "1.2 秒".
        return String.format(Locale.US, "%.1f 秒", durationMs / 1000.0);
    }
}
