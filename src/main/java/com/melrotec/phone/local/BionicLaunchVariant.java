/*
 * Defines four fixed ways to start the Node server in the runtime directory. They differ in
 * whether --expose-internals is passed, whether a --patch file is passed, and which extra Node
 * arguments are added, and all share a 120 s ready timeout and a 45 s stall timeout.
 * defaultVariants returns them in order L1 to L4. buildCommand turns one variant into an argument
 * list rooted at a runtime path, and the getters expose id, label and timeouts through
 * LaunchAttemptVariant.
 */
package com.melrotec.phone.local;

import java.util.ArrayList;
import java.util.List;

/**
 * 可编排顺序的 Node / DSH 启动变体。
 *
 * <p>每个变体只编排 {@code [node 参数] + bin.js + web 参数}，并自带
 * {@link #getReadyTimeoutMs()} / {@link #getStallTimeoutMs()} 超时设置。
 *
 * <h2>默认顺序</h2>
 * <ol>
 *   <li>{@link #L1} 标准启动（带 --expose-internals + Harness local.patch.yml）</li>
 *   <li>{@link #L2} 不带 patch（兼容兜底）</li>
 *   <li>{@link #L3} 带 patch + 内存容错 ({@code --max-old-space-size})</li>
 *   <li>{@link #L4} 拿掉 {@code --expose-internals}（对比诊断）</li>
 * </ol>
 *
 * 每个变体用 {@link #buildCommand} 拼完整参数（patch 路径来自 bionic 安装后的 runtime）。
 *
 * <p>关于 {@code --expose-internals}：默认变体 L1/L2/L3 保留它，L4 去掉它用于对比诊断。
 */
final class BionicLaunchVariant implements LaunchAttemptVariant {

    static final String L1 = "L1";
    static final String L2 = "L2";
    static final String L3 = "L3";
    static final String L4 = "L4";

    static final String DSH_PORT = "3080";
    static final String GUEST_PORT_HOST = "127.0.0.1";
    static final String EXTRA_OLD_SPACE = "--max-old-space-size=2048";
    /** patch 参数里的 runtime 占位符，#buildCommand 时替换为运行时 root。 */
    static final String RT_TOKEN = "@RT@";
    static final String PATCH_TOKEN = "@PATCH@";

    /** 就绪超时：120 秒。 */
    static final long READY_TIMEOUT_MS = 120000L;
    /** 无日志超时：45 秒。 */
    static final long STALL_TIMEOUT_MS = 45000L;

    final String id;
    final String label;
    final String description;
    final boolean exposeInternals;
    final boolean usePatch;
    final boolean slimPath;
    /**
     * These arguments are placed right after the node binary, ahead of --expose-internals and the
     * script path.
     */
    final List<String> extraNodeArgs;
    final long readyTimeoutMs;
    final long stallTimeoutMs;

    private BionicLaunchVariant(
            String id,
            String label,
            String description,
            boolean exposeInternals,
            boolean usePatch,
            boolean slimPath,
            List<String> extraNodeArgs,
            long readyTimeoutMs,
            long stallTimeoutMs) {
        this.id = id;
        this.label = label;
        this.description = description;
        this.exposeInternals = exposeInternals;
        this.usePatch = usePatch;
        this.slimPath = slimPath;
        this.extraNodeArgs = extraNodeArgs;
        this.readyTimeoutMs = readyTimeoutMs;
        this.stallTimeoutMs = stallTimeoutMs;
    }

    /**
     * 默认的变体梯队（顺序：L1 标准 → L2 无 patch → L3 带 patch + 内存 → L4 去掉 internals）。
     */
    static List<BionicLaunchVariant> defaultVariants() {
        // List order is the attempt order. The description strings are display text only;
        // buildCommand does not read them.
        List<BionicLaunchVariant> list = new ArrayList<BionicLaunchVariant>();
        list.add(new BionicLaunchVariant(L1, "标准启动（连接调优 patch）",
                "node --expose-internals bin.js web --patch local.patch.yml --no-open --host 127.0.0.1 --port 3080",
                true, true, false, args(), READY_TIMEOUT_MS, STALL_TIMEOUT_MS));
        list.add(new BionicLaunchVariant(L2, "不带 patch（兼容兜底）",
                "同 L1，但不传 --patch（若 L1 因 patch 失败则可用；也可对比连接表现）",
                true, false, false, args(), READY_TIMEOUT_MS, STALL_TIMEOUT_MS));
        list.add(new BionicLaunchVariant(L3, "带 patch + 内存容错",
                "同 L1，但加 --max-old-space-size=2048", true, true, false,
                args(EXTRA_OLD_SPACE), READY_TIMEOUT_MS, STALL_TIMEOUT_MS));
        list.add(new BionicLaunchVariant(L4, "去掉 --expose-internals（对比）",
                "同 L1，但去掉 --expose-internals（预期 app-boot 补丁需要它，用于对比诊断）",
                false, true, false, args(), READY_TIMEOUT_MS, STALL_TIMEOUT_MS));
        return list;
    }

    /**
     * Copies the varargs into a new mutable list. Called with no arguments, it returns an empty
     * list, so buildCommand's loop adds nothing.
     */
    private static List<String> args(final String... extra) {
        final List<String> list = new ArrayList<String>();
        for (String s : extra) {
            list.add(s);
        }
        return list;
    }

    /** 该变体是否使用 Harness local.patch.yml。 */
    boolean isUsePatch() {
        return usePatch;
    }

    /** 默认 patch 文件路径：{root}/dsh/local.patch.yml。 */
    static String defaultPatchPath(final String root) {
        return root + "/dsh/local.patch.yml";
    }

    /**
     * 在运行时 root 内拼当前变体的完整命令，使用默认 patch 路径。
     *
     * @param root 运行时目录；包含 {@code dsh/node_modules/@deepseek-ai/dsh/lib/bin.js}
     *              以及随包 {@code dsh/local.patch.yml}
     */
    List<String> buildCommand(final String root) {
        // The default patch path is built from root; for example, root "/r" gives
        // "/r/dsh/local.patch.yml".
        return buildCommand(root, defaultPatchPath(root));
    }

    /**
     * patch 路径由调用方提供；其中的 {@code @RT@} 替换为 root。
     */
    List<String> buildCommand(final String root, final String patchPathArg) {
        List<String> cmd = new ArrayList<String>();
        cmd.add(root + "/bin/node");
        for (String extra : extraNodeArgs) {
            cmd.add(extra);
        }
        if (exposeInternals) {
            cmd.add("--expose-internals");
        }
        cmd.add(root + "/dsh/node_modules/@deepseek-ai/dsh/lib/bin.js");
        cmd.add("web");
        // A null or empty patch path drops --patch even for variants with usePatch set. Every @RT@
        // is replaced, so "@RT@/p.yml" with root "/r" becomes "/r/p.yml".
        if (usePatch && patchPathArg != null && !patchPathArg.isEmpty()) {
            cmd.add("--patch");
            String expanded = patchPathArg.replace(RT_TOKEN, root);
            cmd.add(expanded);
        }
        cmd.add("--no-open");
        cmd.add("--host");
        cmd.add(GUEST_PORT_HOST);
        cmd.add("--port");
        cmd.add(DSH_PORT);
        return cmd;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public long getReadyTimeoutMs() {
        return readyTimeoutMs;
    }

    @Override
    public long getStallTimeoutMs() {
        return stallTimeoutMs;
    }
}
