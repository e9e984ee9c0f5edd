/*
 * Holds the fixed set of startup probes as plain data: an id, a label, a description, an expected
 * output marker, a timeout, a tail-line count and an argument list in which runtime paths carry
 * the @RT@ placeholder. defaultProbes builds the six specs in order B1 to B6. A runner turns each
 * spec into a concrete command with buildCommand(runtimeDir). The marker, timeout and tail count
 * are only stored here and are not evaluated in this class.
 */
package com.melrotec.phone.local;

import java.util.ArrayList;
import java.util.List;

/**
 * 探测矩阵里每个探针的"数据定义"：id、中文标签、说明、通过判据、
 * 超时以及要执行的程序参数。
 *
 * <p>程序参数里一律用 {@code @RT@} 作为运行时目录占位符，
 * 由 {@link #buildCommand} 替换为真实运行时根目录，这样探测定义本身是纯数据。</p>
 */
final class BionicProbeSpec {

    /** 由 buildCommand 替换成真实 runtimeDir 的占位符。 */
    static final String RT_TOKEN = "@RT@";

    /**
     * Each id string equals its constant's name and is passed as the id of the matching spec in
     * defaultProbes.
     */
    static final String B1 = "B1";
    static final String B2 = "B2";
    static final String B3 = "B3";
    static final String B4 = "B4";
    static final String B5 = "B5";
    static final String B6 = "B6";

    /** 默认保留的输出末行数。 */
    static final int DEFAULT_TAIL_LINES = 20;

    /** dsh 入口 bin.js 的路径（含 RT_TOKEN 占位符）。 */
    static String dshBinPath() {
        // The path starts with RT_TOKEN, so it is only a template until buildCommand substitutes
        // the runtime directory.
        return RT_TOKEN + "/dsh/node_modules/@deepseek-ai/dsh/lib/bin.js";
    }

    final String id;
    final String label;
    final String description;
    /** 期望在输出中出现的标记；可为 null。 */
    final String expectMarker;
    /**
     * The default probes use 10000 to 20000 ms.
     */
    final long timeoutMs;
    /** 程序参数数组（[0] 是可执行文件，其余是参数）；含 RT_TOKEN 占位符。 */
    final List<String> programArgs;
    /**
     * Every default probe passes DEFAULT_TAIL_LINES, which is 20.
     */
    final int keepTailLines;

    /**
     * The constructor is private, so specs exist only through defaultProbes, and the args list is
     * stored as given, not copied.
     */
    private BionicProbeSpec(String id, String label, String description,
            String expectMarker, long timeoutMs, List<String> programArgs, int keepTailLines) {
        this.id = id;
        this.label = label;
        this.description = description;
        this.expectMarker = expectMarker;
        this.timeoutMs = timeoutMs;
        this.programArgs = programArgs;
        this.keepTailLines = keepTailLines;
    }

    /** 默认 6 个探针。 */
    static List<BionicProbeSpec> defaultProbes() {
        // Each call returns a new mutable list, so one caller's changes do not reach another's.
        List<BionicProbeSpec> l = new ArrayList<BionicProbeSpec>();

        l.add(new BionicProbeSpec(B1, "原生 Node 可执行性",
                "bionic node --version（验证 Termux 版 Node 能否作为普通 Android 进程直接执行）",
                "v", 10000L,
                args(RT_TOKEN + "/bin/node", "--version"), DEFAULT_TAIL_LINES));

        // The -e script prints B2_OK itself, so finding that marker shows the JS code actually
        // ran, not just that the binary started.
        l.add(new BionicProbeSpec(B2, "Node 线程 + JS 初始化（关键）",
                "bionic node -e \"console.log('B2_OK', process.platform, process.version)\"（原生线程创建 + JS 引擎初始化；proot 路线正是死在这一步）",
                "B2_OK", 20000L,
                args(RT_TOKEN + "/bin/node", "-e",
                        "console.log('B2_OK', process.platform, process.version)"), DEFAULT_TAIL_LINES));

        l.add(new BionicProbeSpec(B3, "node:sqlite 内置模块",
                "node -e \"require('node:sqlite'); console.log('B3_OK')\"",
                "B3_OK", 15000L,
                args(RT_TOKEN + "/bin/node", "-e",
                        "require('node:sqlite'); console.log('B3_OK')"), DEFAULT_TAIL_LINES));

        // console.log joins its arguments with a space, so success prints "B4 OK", while a falsy
        // require result prints "B4 NO", which lacks the marker.
        l.add(new BionicProbeSpec(B4, "internal 模块可用性",
                "node --expose-internals -e \"console.log('B4', require('internal/modules/esm/loader') ? 'OK' : 'NO')\"（DSH app-boot 补丁依赖 --expose-internals + internal require）",
                "B4 OK", 15000L,
                args(RT_TOKEN + "/bin/node", "--expose-internals", "-e",
                        "console.log('B4', require('internal/modules/esm/loader') ? 'OK' : 'NO')"),
                DEFAULT_TAIL_LINES));

        // This is the only default probe with a null marker, so no output text is named for it.
        l.add(new BionicProbeSpec(B5, "DSH CLI 可加载",
                "bionic node <rt>/dsh/node_modules/@deepseek-ai/dsh/lib/bin.js --version（DSH 自身能否 import）",
                null, 20000L,
                args(RT_TOKEN + "/bin/node", dshBinPath(), "--version"), DEFAULT_TAIL_LINES));

        l.add(new BionicProbeSpec(B6, "bionic bash + busybox",
                "bionic bash -lc \"echo B6_BASH_OK; id; uname -a\"（bash 与外部命令是否可用）",
                "B6_BASH_OK", 15000L,
                args(RT_TOKEN + "/bin/bash", "-lc",
                        "echo B6_BASH_OK; id; uname -a"), DEFAULT_TAIL_LINES));

        return l;
    }

    /**
     * Copies the varargs into a fresh ArrayList, giving each spec its own list.
     */
    private static List<String> args(String... a) {
        List<String> l = new ArrayList<String>();
        for (String s : a) l.add(s);
        return l;
    }

    /** 把 program args 里所有 {@link #RT_TOKEN} 替换成 runtimeDir 后的副本。 */
    List<String> buildCommand(String runtimeDir) {
        // Builds a new list and leaves programArgs untouched, so one spec can be resolved against
        // different directories; String.replace swaps every occurrence, e.g. "@RT@/bin/node" with
        // "/data/rt" becomes "/data/rt/bin/node".
        List<String> out = new ArrayList<String>(programArgs.size());
        for (String a : programArgs) {
            out.add(a.replace(RT_TOKEN, runtimeDir));
        }
        return out;
    }
}
