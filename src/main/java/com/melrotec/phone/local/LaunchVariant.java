/*
 * Describes one way of launching the guest under proot as an immutable set of flags and timeouts,
 * and turns those flags into the proot argument list. defaultVariants() builds the seven presets
 * in the order they are tried, each through the positional private constructor. buildCommand()
 * then reads the instance's link, kill-on-exit, -L, bind and openssl flags together with mode. It
 * assembles the proot options followed by either a direct node command or a bash script wrapped in
 * env -i. Ready and stall timeouts are exposed through LaunchAttemptVariant so the sequencer can
 * size its waits.
 */
package com.melrotec.phone.local;

import java.util.ArrayList;
import java.util.List;

/**
 * proot 启动方式档位（不可变描述）。
 *
 * 不同方案改变 proot 参数，以及是直接启动 node 还是走 {@code /bin/bash /opt/dsh/start.sh}。
 *
 * <h2>不可变性</h2>
 * 所有字段 final；预置档位由 {@link #defaultVariants()} 给出。
 */
final class LaunchVariant implements LaunchAttemptVariant {

    // ---------- 静态 argv / 配置常量 ----------

    /** mode：node 直启。 */
    static final int MODE_NODE = 0;

    /** mode：bash 启动。 */
    static final int MODE_BASH = 1;

    /** Node 二进制（guest 路径）。 */
    static final String NODE_BIN = "/opt/node/bin/node";

    /** 传给 node 的 openssl 配置参数。 */
    static final String OPENSSL_CONFIG_ARG = "--openssl-config=/dev/null";

    /** bash 档的工作目录。 */
    static final String BASH_WORK_DIR = "/root";

    /** node 直启档的工作目录。 */
    static final String NODE_WORK_DIR = "/root/workspace";

    /** DSH CLI 入口（guest 路径）。 */
    static final String DSH_BIN = "/opt/dsh/node_modules/@deepseek-ai/dsh/lib/bin.js";

    static final String DSH_HOME_GUEST = "/root/.dsh";

    /**
     * Passed to the CLI's --port in the node-direct command, together with --host 127.0.0.1.
     */
    static final String DSH_PORT = "3080";

    /**
     * The bash variant's PATH. env -i drops the host environment, so this is the only search path
     * start.sh sees, and /opt/node/bin comes first in lookup order.
     */
    static final String GUEST_PATH = "/opt/node/bin:/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin";

    /** guest 内 openssl.cnf 路径。 */
    static final String OPENSSL_CONF_GUEST = "/etc/ssl/openssl.cnf";

    // ---------- 超时 ----------

    /** bash 档的就绪超时。 */
    static final long READY_TIMEOUT_BASH_MS = 45_000L;

    /** seccomp 模式档的就绪超时。 */
    static final long READY_TIMEOUT_SECCOMP_MS = 120_000L;

    /** ptrace 模式档的就绪超时。 */
    static final long READY_TIMEOUT_PTRACE_MS = 90_000L;

    /** 各模式的 stdout stall 上限。 */
    static final long STALL_TIMEOUT_SECCOMP_MS = 45_000L;
    /**
     * Each stall limit is below the matching ready timeout: 45 s vs 120 s for seccomp, 35 s vs 90
     * s for ptrace, and 25 s vs 45 s for bash.
     */
    static final long STALL_TIMEOUT_PTRACE_MS = 35_000L;
    static final long STALL_TIMEOUT_BASH_MS = 25_000L;

    // ---------- 字段 ----------

    final String id;
    /**
     * The label is the short name returned by getLabel(); the description is longer free text
     * listing the variant's proot settings.
     */
    final String label;
    final String description;

    /** 使用 node 直启还是走 /bin/bash /opt/dsh/start.sh */
    final int mode; // 0=node-direct, 1=bash-fallback

    /**
     * Each of these, when true, adds --link2symlink or --kill-on-exit respectively to the start of
     * the proot options.
     */
    final boolean link2symlink;
    final boolean killOnExit;

    /** 为 true 时加 -L，并绑定 /system、/apex 与 rootfs 自身。 */
    final boolean dshaStyle;

    /**
     * When true, /proc and /sys are bound in addition to /dev, which every variant binds.
     */
    final boolean bindProcSys;

    /**
     * buildCommand does not read these three switches. The preset descriptions link them to the
     * PROOT_NO_SECCOMP, PROOT_ASSUME_NEW_SECCOMP and PROOT_ASSUME_MEMFD_UNSUPPORTED environment
     * variables.
     */
    final boolean noSeccomp;
    final boolean assumeNewSeccomp;
    final boolean assumeMemfdUnsupported;

    /**
     * Adds --openssl-config=/dev/null right after the node binary, and is read only in node-direct
     * mode.
     */
    final boolean opensslConfigArg;

    /**
     * This field, together with guestTmpDir and langCUtf8, is not read by buildCommand.
     */
    final boolean opensslConfEnv;

    final boolean guestTmpDir;

    final boolean langCUtf8;

    /** 就绪超时（ms）。 */
    final long readyTimeoutMs;

    /** stdout 停住时间上限（ms）。 */
    final long stallTimeoutMs;

    /**
     * Arguments are positional, so a boolean in the wrong slot silently changes the launch. Being
     * private, instances come only from defaultVariants().
     */
    private LaunchVariant(
            String id, String label, String description, int mode,
            boolean link2symlink, boolean killOnExit, boolean dshaStyle,
            boolean bindProcSys, boolean noSeccomp, boolean assumeNewSeccomp,
            boolean assumeMemfdUnsupported, boolean opensslConfigArg, boolean opensslConfEnv,
            boolean guestTmpDir, boolean langCUtf8,
            long readyTimeoutMs, long stallTimeoutMs) {
        this.id = id;
        this.label = label;
        this.description = description;
        this.mode = mode;
        this.link2symlink = link2symlink;
        this.killOnExit = killOnExit;
        this.dshaStyle = dshaStyle;
        this.bindProcSys = bindProcSys;
        this.noSeccomp = noSeccomp;
        this.assumeNewSeccomp = assumeNewSeccomp;
        this.assumeMemfdUnsupported = assumeMemfdUnsupported;
        this.opensslConfigArg = opensslConfigArg;
        this.opensslConfEnv = opensslConfEnv;
        this.guestTmpDir = guestTmpDir;
        this.langCUtf8 = langCUtf8;
        this.readyTimeoutMs = readyTimeoutMs;
        this.stallTimeoutMs = stallTimeoutMs;
    }

    /** 是否 node 直启档（影响启动命令与工作目录）。 */
    boolean isNodeDirect() {
        // Every mode other than MODE_NODE, MODE_BASH included, takes the bash path in buildCommand.
        return mode == MODE_NODE;
    }

    // ---------- 预置 7 档 ----------

    /** V0f：node 直启 + seccomp 加速。 */
    static final String V0F = "V0f";

    /** V0g：同 V0f，附加 ASSUME_NEW_SECCOMP。 */
    static final String V0G = "V0g";

    /** V0h：同 V0f，附加 ASSUME_MEMFD_UNSUPPORTED。 */
    static final String V0H = "V0h";

    /** V0i：去掉 /proc /sys 绑定。 */
    static final String V0I = "V0i";

    /** V0j：同 V0f + --link2symlink。 */
    static final String V0J = "V0j";

    /** V1：bash 方案兜底。 */
    static final String V1 = "V1";

    /** V0k：ptrace 模式 node 直启，仅用于对比。 */
    static final String V0K = "V0k";

    /** 预置 7 档，顺序：V0f → V0g → V0h → V0i → V0j → V1 → V0k。 */
    static List<LaunchVariant> defaultVariants() {
        // A new list is built on every call, so each caller gets its own mutable copy. The
        // insertion order below is the order the sequencer tries the variants.
        List<LaunchVariant> v = new ArrayList<LaunchVariant>();

        v.add(new LaunchVariant(
                V0F,
                "Node 直启 + seccomp 加速",
                "seccomp 加速模式（不设 PROOT_NO_SECCOMP）+ --kill-on-exit -L + bind /system /apex/"
                        + " rootfs 自镜像 + node --openssl-config=/dev/null；rootfs 已修补 openssl.cnf",
                MODE_NODE,
                false, true, true, true,
                false, false, false,
                true, true, true, true,
                READY_TIMEOUT_SECCOMP_MS, STALL_TIMEOUT_SECCOMP_MS));

        // Identical to V0f except for assumeNewSeccomp, so the argument list it produces is the
        // same as V0f's.
        v.add(new LaunchVariant(
                V0G,
                "Node + seccomp（ASSUME_NEW_SECCOMP）",
                "同 V0f，附加 PROOT_ASSUME_NEW_SECCOMP=1",
                MODE_NODE,
                false, true, true, true,
                false, true, false,                  // ASSUME_NEW_SECCOMP
                true, true, true, true,
                READY_TIMEOUT_SECCOMP_MS, STALL_TIMEOUT_SECCOMP_MS));

        // Identical to V0f except for assumeMemfdUnsupported.
        v.add(new LaunchVariant(
                V0H,
                "Node + seccomp（ASSUME_MEMFD_UNSUPPORTED）",
                "同 V0f，附加 PROOT_ASSUME_MEMFD_UNSUPPORTED=1",
                MODE_NODE,
                false, true, true, true,
                false, false, true,                  // ASSUME_MEMFD_UNSUPPORTED
                true, true, true, true,
                READY_TIMEOUT_SECCOMP_MS, STALL_TIMEOUT_SECCOMP_MS));

        // bindProcSys is false, so of the pseudo filesystems only /dev is bound, while -L and the
        // /system, /apex and rootfs binds remain.
        v.add(new LaunchVariant(
                V0I,
                "Node + seccomp（精简绑定）",
                "同 V0f，但去掉 /proc、/sys 绑定（只保留 /dev 等）",
                MODE_NODE,
                false, true, true, false,            // 去掉 /proc /sys
                false, false, false,
                true, true, true, true,
                READY_TIMEOUT_SECCOMP_MS, STALL_TIMEOUT_SECCOMP_MS));

        // link2symlink is true, so --link2symlink precedes --kill-on-exit and -L, and /proc and
        // /sys are still bound.
        v.add(new LaunchVariant(
                V0J,
                "Node + seccomp + link2symlink",
                "同 V0f，但加 --link2symlink（与 -b /proc 组合）",
                MODE_NODE,
                true, true, true, true,
                false, false, false,
                true, true, true, true,
                READY_TIMEOUT_SECCOMP_MS, STALL_TIMEOUT_SECCOMP_MS));

        // Bash mode without -L, so the useSystemDir and useApexDir arguments have no effect. It is
        // the only preset with no openssl flags and has the shortest timeouts.
        v.add(new LaunchVariant(
                V1,
                "旧 bash 启动（兜底）",
                "v0.1.1 基线方案：/usr/bin/env -i ... /bin/bash /opt/dsh/start.sh（嵌套 exec 受限时不适用，仅兜底）",
                MODE_BASH,
                true, false, false, true,
                true, false, false,                  // ptrace
                false, false, false, false,
                READY_TIMEOUT_BASH_MS, STALL_TIMEOUT_BASH_MS));

        // Node-direct mode without --kill-on-exit, -L or the openssl argument. As the last entry
        // it is reached only after the six before it and only while budget remains.
        v.add(new LaunchVariant(
                V0K,
                "Node 直启（ptrace 模式，对比）",
                "原 V0：ptrace 模式（PROOT_NO_SECCOMP=1）直接启动 Node；真机上 Node 会因 uv_thread_create 失败而崩溃，仅用于对比诊断",
                MODE_NODE,
                false, false, false, true,
                true, false, false,                  // ptrace
                false, false, true, true,
                READY_TIMEOUT_PTRACE_MS, STALL_TIMEOUT_PTRACE_MS));

        return v;
    }

    // ---------- argv 构造（不含环境变量） ----------

    /**
     * 构造 proot 完整命令行（不含环境变量）。
     *
     * @param execBin       proot 二进制路径
     * @param rootfs        guest rootfs 绝对路径
     * @param useSystemDir  是否绑定宿主 /system
     * @param useApexDir    是否绑定宿主 /apex
     */
    List<String> buildCommand(String execBin, String rootfs, boolean useSystemDir, boolean useApexDir) {
        List<String> cmd = new ArrayList<String>();
        cmd.add(execBin);
        if (link2symlink) cmd.add("--link2symlink");
        if (killOnExit) cmd.add("--kill-on-exit");
        if (dshaStyle) cmd.add("-L");
        // -0, -r rootfs and -b /dev are added for every variant, whatever its flags.
        cmd.add("-0");
        cmd.add("-r"); cmd.add(rootfs);
        cmd.add("-b"); cmd.add("/dev");
        if (bindProcSys) {
            cmd.add("-b"); cmd.add("/proc");
            cmd.add("-b"); cmd.add("/sys");
        }
        // The host /system and /apex choices only apply here, so they are ignored unless dshaStyle
        // is set. The last bind maps the rootfs onto its own absolute path inside the guest.
        if (dshaStyle) {
            if (useSystemDir) { cmd.add("-b"); cmd.add("/system"); }
            if (useApexDir) { cmd.add("-b"); cmd.add("/apex"); }
            cmd.add("-b"); cmd.add(rootfs + ":" + rootfs);
        }
        // The working directory follows mode: /root/workspace for node-direct and /root for bash.
        cmd.add("-w"); cmd.add(isNodeDirect() ? NODE_WORK_DIR : BASH_WORK_DIR);

        if (isNodeDirect()) {
            // node 直启：proot args 之后直接 node [--openssl-config] --expose-internals bin.js web --no-open --host 127.0.0.1 --port 3080
            cmd.add(NODE_BIN);
            if (opensslConfigArg) cmd.add(OPENSSL_CONFIG_ARG);
            cmd.add("--expose-internals");
            cmd.add(DSH_BIN);
            cmd.add("web");
            cmd.add("--no-open");
            cmd.add("--host"); cmd.add("127.0.0.1");
            cmd.add("--port"); cmd.add(DSH_PORT);
        } else {
            // bash 档位：env -i 包装后执行 start.sh。
            cmd.add("/usr/bin/env"); cmd.add("-i");
            cmd.add("HOME=/root");
            cmd.add("TERM=xterm-256color");
            cmd.add("PATH=" + GUEST_PATH);
            cmd.add("/bin/bash"); cmd.add("/opt/dsh/start.sh");
        }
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
