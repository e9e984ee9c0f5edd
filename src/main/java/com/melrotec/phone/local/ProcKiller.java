/*
 * Stops child processes together with everything they spawned. killTree snapshots the descendants
 * through ProcessHandle, asks each of them and the root to terminate, waits a short grace period,
 * then force-kills whatever is still alive. isAlive and pidOf are small null- and error-tolerant
 * wrappers used by LocalRuntime for logging and liveness checks. Nothing here throws.
 */
package com.melrotec.phone.local;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 子进程树终止工具：先温和结束（destroy），短暂等待后强制结束（destroyForcibly）残留进程。
 */
final class ProcKiller {

    /** destroy 之后等待进程树自行退出的宽限时间（毫秒）。 */
    private static final long GRACE_MS = 1_500L;

    /** destroyForcibly 之后再等待的上限（毫秒）。 */
    private static final long FORCE_WAIT_MS = 1_000L;

    private ProcKiller() {
    }

    /**
     * 结束进程及其所有后代进程。log 可为 null。
     */
    static void killTree(Process process, LogBuffer log) {
        if (process == null) return;
        long pid = pidOf(process);
        // The descendants are listed before anything is destroyed: once the root dies its
        // children are re-parented and can no longer be found through it.
        List<ProcessHandle> descendants = new ArrayList<>();
        try {
            process.toHandle().descendants().forEach(descendants::add);
        } catch (Throwable t) {
            logLine(log, "[proc] 无法列出 pid=" + pid + " 的子进程: " + t);
        }
        try {
            for (ProcessHandle h : descendants) {
                try {
                    h.destroy();
                } catch (Throwable ignored) {
                    // 已退出或无权限，稍后强制结束
                }
            }
            try {
                process.destroy();
            } catch (Throwable ignored) {
                // 稍后强制结束
            }

            // 宽限期内等待根进程与后代退出。
            long deadline = System.currentTimeMillis() + GRACE_MS;
            waitUntil(process, deadline);
            for (ProcessHandle h : descendants) {
                while (h.isAlive() && System.currentTimeMillis() < deadline) {
                    sleep(50);
                }
            }

            int forced = 0;
            for (ProcessHandle h : descendants) {
                try {
                    if (h.isAlive()) {
                        h.destroyForcibly();
                        forced++;
                    }
                } catch (Throwable ignored) {
                    // 忽略
                }
            }
            if (process.isAlive()) {
                process.destroyForcibly();
                forced++;
                waitUntil(process, System.currentTimeMillis() + FORCE_WAIT_MS);
            }
            logLine(log, "[proc] 已结束进程树 pid=" + pid + "（子进程 " + descendants.size()
                    + " 个" + (forced > 0 ? "，强制结束 " + forced + " 个" : "") + "）");
        } catch (Throwable t) {
            logLine(log, "[proc] 结束进程树 pid=" + pid + " 时出现异常: " + t);
            try {
                process.destroyForcibly();
            } catch (Throwable ignored) {
                // 忽略
            }
        }
    }

    /** 进程是否仍在运行；null 或查询异常视为已退出。 */
    static boolean isAlive(Process process) {
        if (process == null) return false;
        try {
            return process.isAlive();
        } catch (Throwable t) {
            return false;
        }
    }

    /** 进程 pid；拿不到时返回 -1。 */
    static int pidOf(Process process) {
        if (process == null) return -1;
        try {
            return (int) process.pid();
        } catch (Throwable t) {
            return -1;
        }
    }

    private static void waitUntil(Process process, long deadline) {
        long left = deadline - System.currentTimeMillis();
        if (left <= 0) return;
        try {
            process.waitFor(left, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            // Keeps the interrupt for the caller; the forced kill below still runs.
            Thread.currentThread().interrupt();
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    private static void logLine(LogBuffer log, String line) {
        if (log != null) log.log(line);
    }
}
