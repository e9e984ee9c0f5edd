/*
 * Chinese status texts for the startup page and the failure page. friendlyFailure turns the
 * classification of DiagnosticReport (classifyBionic and suggestionBionic) into the short text the
 * failure page shows; with no probe results it explains an install failure or an unexpected error.
 * The install texts map the phases BionicInstallerCore reports (bundle, verify, done).
 */
package com.melrotec.phone.local;

import java.util.Collections;
import java.util.List;

/**
 * 启动页与失败页的中文状态文案。
 */
final class StatusTexts {

    private StatusTexts() {}

    /**
     * 启动失败时给用户看的说明。
     *
     * @param installFailed true 表示运行环境安装失败（此时还没有探针与尝试结果）
     */
    static String friendlyFailure(List<ProbeResult> probes, List<AttemptResult> attempts,
                                  boolean installFailed) {
        if (installFailed) {
            return "运行环境安装失败：可能是存储空间不足或安装包损坏。可点「重装运行时」再试，"
                + "或复制诊断信息反馈给开发者。";
        }
        if (probes == null || probes.isEmpty()) {
            return "本地运行时启动时发生异常，尚未完成启动探针。可点「重试」，或复制诊断信息反馈给开发者。";
        }
        List<AttemptResult> tried = attempts == null ? Collections.<AttemptResult>emptyList() : attempts;
        return DiagnosticReport.classifyBionic(probes, tried) + "\n\n"
            + DiagnosticReport.suggestionBionic(probes, tried);
    }

    /** 本地服务已停止（用户停止或进程退出）。 */
    static String friendlyStopped() {
        return "本地服务已停止。可点「重启服务」重新启动，或复制诊断信息查看原因。";
    }

    static String installPhaseTitle() {
        return "正在准备本地运行环境";
    }

    /** 安装阶段 → 中文标签。 */
    static String installPhaseLabel(String phase) {
        if ("bundle".equals(phase)) return "正在解压运行时";
        if ("verify".equals(phase)) return "正在校验文件";
        if ("done".equals(phase)) return "安装完成";
        return "正在安装";
    }

    /** 首次启动说明，附运行时大小。 */
    static String installInfoLine(String sizeLabel) {
        String size = sizeLabel == null || sizeLabel.isEmpty() ? "" : "（" + sizeLabel + "）";
        return "首次启动需要解压内置运行时" + size + "，只需一次，请勿退出。";
    }

    static String elapsed(long ms) {
        return "已用时 " + seconds(ms);
    }

    /** 已用时间；进度 1-99 时按当前速度估算剩余时间。 */
    static String elapsedAndEta(long ms, int percent) {
        if (percent <= 0 || percent >= 100) {
            return elapsed(ms);
        }
        long eta = ms * (100 - percent) / percent;
        return elapsed(ms) + "，预计还需 " + seconds(eta);
    }

    static String installedAndStarting() {
        return "运行环境已就绪，正在启动本地服务…";
    }

    static String startupPhaseTitle() {
        return "正在启动 DeepSeek Harness";
    }

    private static String seconds(long ms) {
        long s = Math.max(0L, ms) / 1000L;
        return s < 60 ? s + " 秒" : (s / 60) + " 分 " + (s % 60) + " 秒";
    }
}
