/*
 * Immutable record of one startup probe. pass always sets PASS with an empty reason, while fail
 * takes any status (FAIL, TIMEOUT, SPAWN_FAILED, ...) and maps a null reason to "". isPass and
 * isTimeout compare the status string; statusLabel turns it into short Chinese text for the
 * classifiers in DiagnosticReport, and renderLine builds the one-line summary printed in the log
 * and the report. DiagnosticReport reads id, commandLine, description and outputTail directly.
 */
package com.melrotec.phone.local;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 单个启动探针的结果快照：id、标签、说明、命令行、状态、耗时、退出码、原因与输出尾部。
 */
final class ProbeResult {

    /** Statuses are plain strings compared with equals, matching the values LocalRuntime passes. */
    static final String PASS = "PASS";
    static final String FAIL = "FAIL";
    static final String TIMEOUT = "TIMEOUT";
    static final String SPAWN_FAILED = "SPAWN_FAILED";

    final String id;
    final String commandLine;
    /** 探针说明；null 归一为空串（报告里对它调用 isEmpty）。 */
    final String description;
    final List<String> outputTail;

    private final String label;
    private final String status;
    private final long durationMs;
    /** 负值表示没有可用的退出码。 */
    private final int exitCode;
    /** 失败原因，例如 "进程退出码 1" / "超时 5 秒无结果"；通过时为空串。 */
    private final String reason;

    private ProbeResult(String id, String label, String description, String commandLine,
                        String status, long durationMs, int exitCode, String reason,
                        List<String> outputTail) {
        this.id = id == null ? "" : id;
        this.label = label == null ? "" : label;
        this.description = description == null ? "" : description;
        this.commandLine = commandLine == null ? "" : commandLine;
        this.status = status == null ? FAIL : status;
        this.durationMs = durationMs;
        this.exitCode = exitCode;
        this.reason = reason == null ? "" : reason;
        // Copied so later changes to the caller's list do not reach the report; null becomes an
        // empty list.
        this.outputTail = outputTail == null
                ? Collections.<String>emptyList() : new ArrayList<>(outputTail);
    }

    static ProbeResult pass(String id, String label, String description, String commandLine,
                            long durationMs, int exitCode, List<String> outputTail) {
        return new ProbeResult(id, label, description, commandLine, PASS, durationMs,
                exitCode, "", outputTail);
    }

    static ProbeResult fail(String id, String label, String description, String commandLine,
                            String status, long durationMs, int exitCode, String reason,
                            List<String> outputTail) {
        return new ProbeResult(id, label, description, commandLine, status, durationMs,
                exitCode, reason, outputTail);
    }

    boolean isPass() {
        return PASS.equals(status);
    }

    boolean isTimeout() {
        return TIMEOUT.equals(status);
    }

    /** 状态的人话显示，例如 "通过" / "超时" / "失败：进程退出码 1"。 */
    String statusLabel() {
        if (PASS.equals(status)) {
            return "通过";
        }
        if (TIMEOUT.equals(status)) {
            return "超时";
        }
        if (SPAWN_FAILED.equals(status)) {
            return "无法启动进程";
        }
        if (FAIL.equals(status)) {
            return reason.isEmpty() ? "失败" : "失败：" + reason;
        }
        // Falls back to the raw status text for values outside the constants.
        return status;
    }

    /** 渲染为状态行，如：`[B1] PASS 标签 (123ms) exit=0`，失败时追加原因。 */
    String renderLine() {
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(id).append("] ").append(status).append(' ').append(label)
                .append(" (").append(durationMs).append("ms) exit=")
                .append(exitCode < 0 ? -1 : exitCode);
        if (!reason.isEmpty()) {
            sb.append(" — ").append(reason);
        }
        return sb.toString();
    }
}
