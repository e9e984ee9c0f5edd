/*
 * Collects diagnostic sections as lists of text lines, plus probe and launch-attempt results, and
 * renders them into one plain-text report. Callers fill sections through setters, each of which
 * replaces that section's previous contents. They append probe and attempt results, optionally set
 * a conclusion or mark success, then call render with a log tail. If no conclusion was set, render
 * derives one from P-series probe ids through classify and adds advice from suggestion unless a
 * success variant was marked. classifyBionic and suggestionBionic read B-series ids, but render
 * never calls them, so their text only appears if passed in through setConclusion. Every mutator,
 * getter and render locks the instance.
 */
package com.melrotec.phone.local;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 本地诊断报告的状态容器与渲染器。
 *
 * <p>所有写入方法和 {@link #render(List)} 均为 synchronized，由实例自身保证可见性。
 */
final class DiagnosticReport {

    /**
     * Each text section is replaced wholesale by its setter. For most sections an empty list means
     * "not collected" and renders as a placeholder.
     */
    private final List<String> deviceInfo = new ArrayList<>();
    private final List<String> installInfo = new ArrayList<>();
    private final List<String> rootfsPatchInfo = new ArrayList<>();
    private final List<String> webViewInfo = new ArrayList<>();
    private final List<String> runtimeChecks = new ArrayList<>();
    private final List<String> pageLogs = new ArrayList<>();
    private final List<String> dshConfigInfo = new ArrayList<>();
    private final List<String> nativePatchInfo = new ArrayList<>();
    /**
     * Probes and attempts only grow; nothing removes entries. Lookups by id take the first match,
     * so a repeated id is shadowed by its earlier entry.
     */
    private final List<ProbeResult> probes = new ArrayList<>();
    private final List<AttemptResult> attempts = new ArrayList<>();
    /**
     * Empty means render computes the conclusion itself through classify.
     */
    private String conclusion = "";
    private String prepSectionTitle = "rootfs 修补（v0.1.3）";
    private String probeSectionTitle = "启动探针（P1-P11）";
    private String attemptSectionTitle = "完整启动尝试（V0f-V0k / V1）";
    /**
     * A non-empty value suppresses the advice paragraph in render.
     */
    private String successVariant = "";
    /**
     * Set at construction and refreshed only by touch. render prints it as the export time, so
     * call touch just before render to stamp the actual export moment.
     */
    private long generatedAtMs = System.currentTimeMillis();

    /**
     * Shared setter pattern: clear, then copy the elements, so a null argument empties the section
     * and later edits to the caller's list do not reach the report.
     */
    synchronized void setDeviceInfo(List<String> lines) {
        deviceInfo.clear();
        if (lines != null) deviceInfo.addAll(lines);
    }

    synchronized void setInstallInfo(List<String> lines) {
        installInfo.clear();
        if (lines != null) installInfo.addAll(lines);
    }

    /** 覆盖各段落标题；传 null 的标题保持不变。 */
    synchronized void setSectionTitles(String prepTitle, String probeTitle, String attemptTitle) {
        // An empty string is accepted and yields a header with nothing between the dashes.
        if (prepTitle != null) prepSectionTitle = prepTitle;
        if (probeTitle != null) probeSectionTitle = probeTitle;
        if (attemptTitle != null) attemptSectionTitle = attemptTitle;
    }

    synchronized void setWebViewInfo(List<String> lines) {
        webViewInfo.clear();
        if (lines != null) webViewInfo.addAll(lines);
    }

    synchronized void setRuntimeChecks(List<String> lines) {
        runtimeChecks.clear();
        if (lines != null) runtimeChecks.addAll(lines);
    }

    synchronized void setPageLogs(List<String> lines) {
        pageLogs.clear();
        if (lines != null) pageLogs.addAll(lines);
    }

    synchronized void setDshConfigInfo(List<String> lines) {
        dshConfigInfo.clear();
        if (lines != null) dshConfigInfo.addAll(lines);
    }

    synchronized void setNativePatchInfo(List<String> lines) {
        nativePatchInfo.clear();
        if (lines != null) nativePatchInfo.addAll(lines);
    }

    synchronized void setRootfsPatchInfo(List<String> lines) {
        rootfsPatchInfo.clear();
        if (lines != null) rootfsPatchInfo.addAll(lines);
    }

    synchronized void addProbe(ProbeResult result) {
        // Null is silently ignored. Duplicates are kept but shadowed in lookups.
        if (result != null) probes.add(result);
    }

    synchronized void addAttempt(AttemptResult result) {
        if (result != null) attempts.add(result);
    }

    synchronized void setConclusion(String text) {
        // Null is normalised to empty, which makes render fall back to classify.
        conclusion = text == null ? "" : text;
    }

    /** 标记某个变体启动成功（导出时将结论写成“已成功启动”）。 */
    synchronized void markSuccess(String variantLabel) {
        // Overwrites any conclusion set earlier; a later setConclusion call overwrites this one in
        // turn.
        successVariant = variantLabel == null ? "" : variantLabel;
        conclusion = "已成功启动DeepSeek Harness（启动策略 " + variantLabel + "）。";
    }

    synchronized List<ProbeResult> getProbes() {
        // Copy taken under the lock so callers can iterate without holding it. The result objects
        // themselves are shared, not copied.
        return new ArrayList<>(probes);
    }

    synchronized List<AttemptResult> getAttempts() {
        return new ArrayList<>(attempts);
    }

    synchronized void touch() {
        generatedAtMs = System.currentTimeMillis();
    }

    /** 拼接完整报告文本；logTail 为日志快照尾部（由调用方提供）。 */
    synchronized String render(List<String> logTail) {
        // The initial capacity only avoids early regrowth; longer reports still grow the builder.
        StringBuilder text = new StringBuilder(32768);
        text.append("===== DeepSeek Harness 本地版 诊断信息 =====\n");
        // Date.toString uses the JVM default time zone and a fixed English-style layout.
        text.append("导出时间: ").append(new Date(generatedAtMs)).append('\n');
        text.append('\n');

        // Device and install sections go straight through appendLines, so when empty they show
        // "（无）" rather than the "not yet collected" placeholder used by the other sections.
        text.append("--- 设备与环境 ---\n");
        appendLines(text, deviceInfo);
        text.append('\n');

        text.append("--- WebView ---\n");
        if (webViewInfo.isEmpty()) {
            text.append("（尚未采集）\n");
        } else {
            appendLines(text, webViewInfo);
        }
        text.append('\n');

        // The count in the heading is fixed text; the lines printed are exactly those last passed
        // to setPageLogs.
        text.append("--- 网页运行日志（最近 150 条）---\n");
        if (pageLogs.isEmpty()) {
            text.append("（暂无网页日志）\n");
        } else {
            appendLines(text, pageLogs);
        }
        text.append('\n');

        text.append("--- DSH 配置 ---\n");
        if (dshConfigInfo.isEmpty()) {
            text.append("（尚未采集）\n");
        } else {
            appendLines(text, dshConfigInfo);
        }
        text.append('\n');

        text.append("--- 本地兼容补丁 ---\n");
        if (nativePatchInfo.isEmpty()) {
            text.append("（尚未采集）\n");
        } else {
            appendLines(text, nativePatchInfo);
        }
        text.append('\n');

        text.append("--- 运行时检查 ---\n");
        if (runtimeChecks.isEmpty()) {
            text.append("（尚未采集）\n");
        } else {
            appendLines(text, runtimeChecks);
        }
        text.append('\n');

        text.append("--- 安装信息 ---\n");
        appendLines(text, installInfo);
        text.append('\n');

        text.append("--- ").append(prepSectionTitle).append(" ---\n");
        if (rootfsPatchInfo.isEmpty()) {
            text.append("（未执行）\n");
        } else {
            appendLines(text, rootfsPatchInfo);
        }
        text.append('\n');

        text.append("--- ").append(probeSectionTitle).append(" ---\n");
        if (probes.isEmpty()) {
            text.append("（未执行）\n");
        } else {
            // Each probe prints a summary line, its command, the description only when non-empty,
            // and its output tail. The description must be non-null because isEmpty is called on
            // it.
            for (ProbeResult probe : probes) {
                text.append(probe.renderLine()).append('\n');
                text.append("    命令: ").append(probe.commandLine).append('\n');
                if (!probe.description.isEmpty()) {
                    text.append("    说明: ").append(probe.description).append('\n');
                }
                appendTail(text, probe.outputTail, "    输出: ");
            }
        }
        text.append('\n');

        text.append("--- ").append(attemptSectionTitle).append(" ---\n");
        if (attempts.isEmpty()) {
            text.append("（未执行）\n");
        } else {
            for (AttemptResult attempt : attempts) {
                text.append(attempt.renderLine()).append('\n');
                text.append("    命令: ").append(attempt.commandLine).append('\n');
                // Attempts have no description line, only the command and the output tail.
                appendTail(text, attempt.outputTail, "    输出: ");
            }
        }
        text.append('\n');

        text.append("--- 结论与建议 ---\n");
        // conclusion is never null through the setters, but the null check keeps the fallback to
        // classify in place either way.
        String conclusionText = conclusion;
        if (conclusionText == null || conclusionText.isEmpty()) {
            conclusionText = classify(probes, attempts);
        }
        text.append(conclusionText).append('\n');
        // Keyed on successVariant, not on the conclusion text. If classify reports success from an
        // attempt while markSuccess was never called, advice is still appended.
        if (successVariant.isEmpty()) {
            String advice = suggestion(probes, attempts);
            if (!advice.isEmpty()) {
                text.append(advice).append('\n');
            }
        }
        text.append('\n');

        // A null log tail is reported as 0 lines and rendered like an empty one.
        text.append("--- 日志尾部（最近 ")
            .append(logTail == null ? 0 : logTail.size())
            .append(" 行）---\n");
        if (logTail != null && !logTail.isEmpty()) {
            for (String line : logTail) {
                text.append(line).append('\n');
            }
        } else {
            text.append("（无日志）\n");
        }
        return text.toString();
    }

    private static void appendLines(StringBuilder text, List<String> lines) {
        if (lines == null || lines.isEmpty()) {
            text.append("（无）\n");
            return;
        }
        for (String line : lines) {
            text.append(line).append('\n');
        }
    }

    /**
     * The first line gets the prefix; later lines get ten spaces. "    输出: " is four spaces, two
     * wide CJK characters, a colon and a space, which is ten display columns, so continuation
     * lines align under the first.
     */
    private static void appendTail(StringBuilder text, List<String> tail, String prefix) {
        if (tail == null || tail.isEmpty()) {
            text.append(prefix).append("（无输出）\n");
            return;
        }
        for (int i = 0; i < tail.size(); i++) {
            if (i == 0) {
                text.append(prefix);
            } else {
                text.append("          ");
            }
            text.append(tail.get(i)).append('\n');
        }
    }

    /**
     * 根据探针与尝试结果推断失败原因。
     * 任一启动尝试成功 → “已成功启动”；
     * 否则按探针链路依次检查 P1、P2、P6、P8、P11、P10、P8、P4，
     * 都不命中时落到通用文案。
     */
    static String classify(List<ProbeResult> probes, List<AttemptResult> attempts) {
        // Attempts must be non-null because they are iterated; probes may be null. A ready attempt
        // wins before any probe is examined, even when no probes ran.
        ProbeResult p1 = findProbe(probes, "P1");
        ProbeResult p2 = findProbe(probes, "P2");
        ProbeResult p4 = findProbe(probes, "P4");
        ProbeResult p6 = findProbe(probes, "P6");
        ProbeResult p8 = findProbe(probes, "P8");
        ProbeResult p10 = findProbe(probes, "P10");
        ProbeResult p11 = findProbe(probes, "P11");
        for (AttemptResult attempt : attempts) {
            if (attempt.isReady()) {
                return "已成功启动DeepSeek Harness（启动策略 " + attempt.variantLabel + "）。";
            }
        }
        if (probes == null || probes.isEmpty()) {
            return "尚未执行启动探针，无法判断失败原因。";
        }
        // Timeout is tested before pass, so a hung P1 gets its own message instead of the generic
        // failure text. P2 follows the same order.
        if (p1 != null) {
            if (p1.isTimeout()) {
                return "启动组件（proot）执行 --version 在 5 秒内没有响应："
                    + "系统不允许或拦截了应用数据目录内程序的执行。";
            }
            if (!p1.isPass()) {
                return "启动组件（proot）无法执行（" + p1.statusLabel()
                    + "）：容器限制了应用数据目录内程序的执行（exec 限制/缺少依赖）。";
            }
        }
        if (p2 != null) {
            if (p2.isTimeout()) {
                return "启动组件可运行，但进入 Linux 环境时卡死（ptrace 系统调用被限制）。";
            }
            if (!p2.isPass()) {
                return "proot 能执行，但无法在 Linux 环境内运行最简命令（"
                    + p2.statusLabel() + "）：可能被容器限制了 exec/ptrace。";
            }
        }
        if (p6 != null && (p6.isTimeout() || !p6.isPass())) {
            return "Node 顶层 exec（ptrace 模式）失败（" + p6.statusLabel() + "）："
                + "Node 无法在容器内启动。";
        }
        // Reached only when P1, P2 and P6 are absent or passed.
        if (p8 != null && !p8.isPass()) {
            return "Node 在 seccomp 加速模式下仍无法运行（" + p8.statusLabel()
                + "）：线程或 JS 初始化失败；ptrace 模式的 V0k 已作为对比保留在策略末尾。";
        }
        // p11 通过 → node 可在 seccomp 模式下运行并完成 OpenSSL 初始化。
        if (p11 != null && p11.isPass()) {
            // An empty attempt list separates "not yet tried" from "tried and the service failed".
            if (attempts.isEmpty()) {
                return "Node 在 seccomp 加速模式下可运行，且 --openssl-config=/dev/null 已通过 OpenSSL 初始化"
                    + "（P8/P10/P11 通过）；尚未执行完整启动尝试。";
            }
            return "Node 在 seccomp 加速模式下可运行，且已通过 OpenSSL 初始化"
                + "（P8/P11 通过），但 DeepSeek Harness 服务仍未启动："
                + "问题在服务自身启动阶段（详见下方每次启动尝试的命令与输出尾部，"
                + "可能是依赖缺失、权限或端口问题）。";
        }
        // p10 通过但 p11 失败 → 带 --openssl-config=/dev/null 执行 JS 仍报错。
        if (p10 != null && p10.isPass() && p11 != null && !p11.isPass()) {
            return "Node 可执行（--version 通过），但带 --openssl-config=/dev/null 执行 JS 仍失败"
                + "（OpenSSL/JS 初始化问题，见 P11 输出尾部）。";
        }
        // p8 通过 → seccomp 加速模式下 Node JS 可运行。
        if (p8 != null && p8.isPass()) {
            if (attempts.isEmpty()) {
                return "seccomp 加速模式下 Node JS 可运行（P8 通过）；尚未执行完整启动尝试。";
            }
            return "seccomp 加速模式下 Node 可运行（P8 通过），但 DeepSeek Harness 服务仍未启动："
                + "问题在服务自身启动阶段（详见下方每次启动尝试的输出尾部）。";
        }
        // p4 超时 → bash 中嵌套 exec 卡住。
        if (p4 != null && p4.isTimeout()) {
            return "bash 中再 exec 外部程序会卡住（嵌套 exec 被容器限制）；"
                + "v0.1.2 起已改为 Node 顶层直接启动，本结论仅作记录。";
        }
        return "启动未完成，具体原因请查看上方探针与启动尝试的结果。";
    }

    /** 诊断建议文本。 */
    static String suggestion(List<ProbeResult> probes, List<AttemptResult> attempts) {
        ProbeResult p1 = findProbe(probes, "P1");
        ProbeResult p2 = findProbe(probes, "P2");
        ProbeResult p6 = findProbe(probes, "P6");
        ProbeResult p8 = findProbe(probes, "P8");
        ProbeResult p11 = findProbe(probes, "P11");
        // Only P1/P2 timeouts count here. Plain non-timeout failures of P1 or P2 fall through to
        // the generic advice.
        boolean runtimeBroken = (p2 != null && p2.isTimeout()) || (p1 != null && p1.isTimeout());
        // P6 超时/失败：Node 的顶层执行也受限。
        boolean nodeTopLevelBroken = (p6 != null && (p6.isTimeout() || !p6.isPass()));
        // Unlike classify, only a P8 timeout counts as broken here, not any failure.
        boolean nodeBroken = (p8 != null && p8.isTimeout());
        // p11 通过（--openssl-config=/dev/null seccomp 模式下可运行）→ 服务自身启动失败。
        boolean p11Pass = (p11 != null && p11.isPass());
        boolean startupBroken = false;
        // An attempt counts as a silent stall only when it stalled or timed out and produced no
        // output at all. outputTail must be non-null.
        for (AttemptResult attempt : attempts) {
            if (attempt.isStalledOrTimeout() && attempt.outputTail.isEmpty()) {
                startupBroken = true;
            }
        }
        // Order of precedence: P6 failure, then P11 pass, then P8 timeout, then runtime or startup
        // stalls, then the generic request for the report.
        if (nodeTopLevelBroken) {
            return "建议：当前容器连 Node 的顶层执行都受限，本地运行环境无法启动。"
                + "可改用「电脑运行 DeepSeek Harness + 手机远程连接」的方式；"
                + "也请把本诊断信息完整复制反馈给开发者。";
        }
        if (p11Pass) {
            return "建议：Node 已能在 seccomp 加速模式下运行并通过 OpenSSL 初始化。"
                + "若服务仍启动失败，请把本诊断信息"
                + "（含每次启动尝试的输出尾部）完整复制反馈给开发者，"
                + "即可直接定位 DSH 启动错误并继续适配。";
        }
        if (nodeBroken) {
            return "建议：ptrace 与 seccomp 加速两种模式下 Node 都无法正常运行，"
                + "本地运行环境可能无法在此容器启动。"
                + "可改用「电脑运行 DeepSeek Harness + 手机远程连接」的方式；"
                + "也请把本诊断信息完整复制反馈给开发者。";
        }
        if (runtimeBroken || startupBroken) {
            return "建议：当前设备/容器可能限制了本地 Linux 运行环境所需的系统能力。"
                + "可改用「电脑运行 DeepSeek Harness + 手机远程连接」的方式；"
                + "也请把本诊断信息完整复制反馈给开发者。";
        }
        return "建议：把本诊断信息完整复制反馈给开发者。";
    }

    /**
     * Uses exact, case-sensitive equality, so looking up "P1" does not match a "P10" entry.
     */
    private static ProbeResult findProbe(List<ProbeResult> probes, String id) {
        if (probes == null) return null;
        for (ProbeResult probe : probes) {
            if (id.equals(probe.id)) return probe;
        }
        return null;
    }

    /**
     * 将文本截取为尾部若干行（至少一行）。空输入返回空列表。
     */
    static List<String> tailLines(String body, int maxLines) {
        List<String> tail = new ArrayList<>();
        if (body == null || body.isEmpty()) return tail;
        // split drops trailing empty strings, so "a\nb\nc\n" gives [a, b, c]; with maxLines 2,
        // start is 3 − 2 = 1 and the result is [b, c]. Input made only of newlines yields no parts
        // and an empty list. A maxLines of zero or less is treated as 1, and "\r" from CRLF input
        // stays on each line.
        String[] parts = body.split("\n");
        int start = Math.max(0, parts.length - Math.max(1, maxLines));
        for (int i = start; i < parts.length; i++) {
            tail.add(parts[i]);
        }
        return tail;
    }

    /** 字节数格式化（委托 BundleInfo）。 */
    static String formatSize(long bytes) {
        return BundleInfo.formatBytes(bytes);
    }

    /** 毫秒 → 秒（一位小数）。 */
    static String formatSeconds(long ms) {
        // Locale.US forces a dot as the decimal separator; 1234 ms becomes 1.234 and prints as
        // "1.2 秒".
        return String.format(Locale.US, "%.1f 秒", ms / 1000.0);
    }

    /**
     * 自举模式（Bionic Node）分类器。复用 {@link ProbeResult} / {@link AttemptResult}
     * 数据结构（探针 id 为 B1-B5），输出失败原因分类字符串。
     *
     * 判定边界：B1 失败（超时或非 pass）定位到原生 Node 本身无法执行；B2 失败定位到
     * 线程/JS 初始化失败；B4 不通过定位到 internal 模块不可用；B5 失败定位到 DSH CLI 加载失败；
     * 以上都通过但启动尝试未成功则定位到服务自身启动阶段。
     */
    static String classifyBionic(List<ProbeResult> probes, List<AttemptResult> attempts) {
        // Same shape as classify: a ready attempt wins first, then B1, B2, B4 and B5 in that
        // order. B3 never decides the outcome; it only adds a note to the final message. Attempts
        // must be non-null.
        ProbeResult b1 = findProbe(probes, "B1");
        ProbeResult b2 = findProbe(probes, "B2");
        ProbeResult b3 = findProbe(probes, "B3");
        ProbeResult b4 = findProbe(probes, "B4");
        ProbeResult b5 = findProbe(probes, "B5");
        for (AttemptResult attempt : attempts) {
            if (attempt.isReady()) {
                return "已成功启动DeepSeek Harness（启动策略 " + attempt.variantLabel + "）。";
            }
        }
        if (probes == null || probes.isEmpty()) {
            return "尚未执行启动探针，无法判断失败原因。";
        }
        if (b1 != null && (b1.isTimeout() || !b1.isPass())) {
            return "内置原生 Node 无法执行（B1 " + b1.statusLabel()
                + "）：设备 ABI/动态链接库不兼容，或应用数据目录无法执行程序。";
        }
        if (b2 != null && (b2.isTimeout() || !b2.isPass())) {
            return "内置原生 Node 无法完成线程/JS 初始化（B2 " + b2.statusLabel()
                + "）：即使不经过 proot，设备仍无法创建线程（系统/容器限制）。";
        }
        // Unlike B1, B2 and B5, B4 is checked only through isPass, with no separate timeout test.
        if (b4 != null && !b4.isPass()) {
            return "internal 模块不可用（B4 " + b4.statusLabel()
                + "）：DSH 的 app-boot 补丁依赖 --expose-internals，服务可能无法启动。";
        }
        if (b5 != null && (b5.isTimeout() || !b5.isPass())) {
            return "DSH CLI 无法加载（B5 " + b5.statusLabel()
                + "）：原生 Node 正常，但 DeepSeek Harness 自身 import 失败（见 B5 输出尾部）。";
        }
        if (attempts.isEmpty()) {
            return "原生 Node 与 DSH 入口均可运行（B1-B5 通过）；尚未执行完整启动尝试。";
        }
        // 探针均未命中失败但启动尝试未成功 → 服务自身启动阶段的问题。
        StringBuilder sb = new StringBuilder();
        sb.append("原生 Node 与环境正常（B1-B5 通过），但 DeepSeek Harness 服务仍未启动：")
            .append("问题在服务自身启动阶段（详见下方 L1-L4 的命令与输出尾部）。");
        // Added only in the branch where attempts ran without success; earlier returns never
        // mention B3.
        if (b3 != null && !b3.isPass()) {
            sb.append(" 另外 node:sqlite 不可用（B3 ").append(b3.statusLabel()).append("），部分工具可能受限。");
        }
        return sb.toString();
    }

    /** 自举模式下的诊断建议（与 {@link #suggestion} 分开）。 */
    static String suggestionBionic(List<ProbeResult> probes, List<AttemptResult> attempts) {
        // Advice depends only on B1, B2 and B5, in that order. B3 and B4 results do not change the
        // text.
        ProbeResult b1 = findProbe(probes, "B1");
        ProbeResult b2 = findProbe(probes, "B2");
        ProbeResult b5 = findProbe(probes, "B5");
        if (b1 != null && (b1.isTimeout() || !b1.isPass())) {
            return "建议：内置原生 Node 无法在当前设备执行，请把本诊断信息完整复制反馈给开发者（设备 ABI/系统版本信息很关键）。";
        }
        if (b2 != null && (b2.isTimeout() || !b2.isPass())) {
            return "建议：当前设备连原生 Node 的线程初始化都受限，本地运行环境可能无法使用；"
                + "可改用「电脑运行 DeepSeek Harness + 手机远程连接」的方式，并请把诊断信息反馈给开发者。";
        }
        if (b5 != null && (b5.isTimeout() || !b5.isPass())) {
            return "建议：原生 Node 可用但 DeepSeek Harness 加载失败；请把本诊断信息"
                + "（含 B5 与 L1-L4 的输出尾部）完整复制反馈给开发者，即可直接定位 DSH 启动错误。";
        }
        return "建议：把本诊断信息（含 L1-L4 每次启动尝试的输出尾部）完整复制反馈给开发者，便于继续定位。";
    }
}
