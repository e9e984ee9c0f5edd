/*
 * Runs one app-wide local runtime and reports its progress to the UI. The start, restart and clean
 * actions only reset guarded state and then hand the work to daemon threads. Stop kills the
 * process and waits a bounded time on the caller's thread. A session worker loads bundle info and
 * installs the runtime when the installer reports it missing. It then prepares patches and the
 * open-request directory, may pause for a first-run API key, runs each probe in turn, and asks a
 * LaunchSequencer for launch variants until one prints the ready line or the sequencer gives up.
 * State, detail text, the ready URL and the live Process are shared under one lock, and a session
 * counter lets stale threads see they are outdated before writing.
 */
package com.melrotec.phone.local;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 本地版核心单例协调器：把 {@link BionicInstaller}（安装 bionic 运行环境）、
 * {@link LaunchSequencer}（启动探针 B1–B6 + 完整启动尝试 L1–L4）与日志串起来，
 * 对外提供启动 / 停止 / 重启 / 清理 / 诊断等动作，并用回调把状态交给 UI 层渲染。
 *
 * <p>运行形态：bundle 是 Android bionic 链接的预构建 Node + DSH，解压到私有 rt2 目录后
 * 直接 exec {@code <rt>/bin/node} 跑 DSH，不经 proot。每次尝试在输出里匹配
 * {@code dsh web: <url>} 判定就绪。
 *
 * <p>线程模型：
 * <ul>
 *   <li>对外方法立即返回，安装 / 探针 / 启动全部在后台 daemon 工作线程进行。</li>
 *   <li>每个子进程配套专属读取线程读取输出，超时到了 kill 进程树
 *       （{@link ProcKiller#killTree(Process, LogBuffer)}）让读取自然结束。</li>
 *   <li>服务进程就绪后若退出，读取线程将其视为「启动后退出」，转为停止态并记录原因。</li>
 *   <li>{@link #session} 为单调递增的会话号：每次 stop / restart / clean 都 +1，使在途工作线程
 *       在写状态前发现自己已过期并退出。</li>
 *   <li>所有传给 {@link Callback} 的回调都通过主线程 {@link Handler} 派发。</li>
 * </ul>
 *
 * <p>状态语义（{@link State}）：
 * <ul>
 *   <li>{@link State#READY}：某次尝试成功，首页 URL 已知（带 token）。</li>
 *   <li>{@link State#FAILED}：安装或启动失败，可再次启动重试。</li>
 *   <li>{@link State#STOPPED}：用户主动停止或就绪后进程退出。</li>
 *   <li>{@link State#INSTALLING}：安装 / 清理重装 bionic 运行时。</li>
 *   <li>{@link State#STARTING}：正在准备、跑探针与启动服务等待就绪。</li>
 *   <li>{@link State#IDLE}：初始 / 清理后。</li>
 * </ul>
 */
final class LocalRuntime {

    private static final String TAG = "DSHLocalRuntime";

    /** 本地版基于 bionic bundle 的运行时启动方案版本号。 */
    static final String VERSION_NAME = "0.2.4";

    /** 启动尝试阶段的总预算（毫秒），交给 {@link LaunchSequencer}。 */
    static final long LAUNCH_TOTAL_BUDGET_MS = 360000L;

    /** 诊断信息附带的日志尾部行数。 */
    static final int DIAG_LOG_TAIL_LINES = 200;

    /** 「复制日志」取最近的行数。 */
    static final int COPY_LOG_LINES = 500;

    // 服务输出尾部保留行数与单行最大字符数。
    private static final int SERVICE_OUTPUT_TAIL_LINES = 40;
    /**
     * Upper bound applied by sanitizeLine: a 4005-character line keeps its first 4000 characters
     * plus a short truncation marker, so one runaway line cannot bloat the tails and the log.
     */
    private static final int LIVE_LINE_MAX_CHARS = 4000;

    /** 用户首启填写 DeepSeek API Key 的最长等待（毫秒），到点视为跳过。 */
    private static final long API_KEY_WAIT_MS = 300_000L;

    /** 就绪行：形如 {@code dsh web: http://127.0.0.1:PORT/?token=...}。 */
    private static final Pattern READY_PATTERN =
            Pattern.compile("^dsh web: (http://127\\.0\\.0\\.1:\\d+/\\?token=\\S+)$");

    /** 清洗日志行里的 ANSI/VT100 转义序列（颜色码、光标移动等），避免污染日志文件与诊断。 */
    private static final Pattern ANSI_PATTERN =
            Pattern.compile("\\u001B\\[[0-9;?]*[A-Za-z]");

    /**
     * Both reader threads decode child output with this charset instead of the platform default,
     * so multi-byte text in probe and service output is read the same way on every device.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Guarded by the class monitor through the synchronized get; it is never reset, so the
     * instance lasts as long as the process.
     */
    private static LocalRuntime instance;

    static synchronized LocalRuntime get(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the long-lived singleton does not retain
            // whichever Activity or other context first called get.
            instance = new LocalRuntime(context.getApplicationContext());
        }
        return instance;
    }

    /** 运行状态。用于 UI 决定哪些按钮可用。 */
    enum State {
        IDLE,        // 初始 / 已清理
        INSTALLING,  // 正在安装 bionic 运行环境
        /**
         * Also used while the worker waits for the first-run API key; isWaitingForApiKey tells
         * that case apart by the detail text.
         */
        STARTING,    // 正在试探与启动服务
        READY,       // 实例可用，readyUrl 非空（带 token 的首页 URL）
        FAILED,      // 安装 / 启动失败（可重试）
        /**
         * Entered from stop (unless the state is FAILED) and from handleServiceExitAfterReady when
         * a ready service exits on its own.
         */
        STOPPED,     // 已停止（用户停止 / 就绪后进程退出）
    }

    /** 状态变更回调，UI 层用它更新按钮、状态行、readyUrl 等。 */
    interface Callback {
        /**
         * @param state      新状态。
         * @param readyUrl   仅 {@link State#READY} 带（含 token 的首页 URL），其余 null。
         * @param detail     当前阶段描述，可为空串。
         */
        void onState(State state, String readyUrl, String detail);

        /** bionic bundle 解析完毕后回传一行人类可读的版本摘要。 */
        void onBundleInfo(String summary);

        /**
         * 首启未配置 DeepSeek API Key 时调用，UI 层应弹出输入框；用户填写或跳过后
         * 调用 {@link #submitApiKeyPrompt()} 放行工作线程继续启动。回调派发在主线程。
         */
        void onApiKeyRequired();
    }

    private final Context appContext;
    private final File filesDir;
    private final BionicInstaller installer;
    /**
     * Every Callback invocation is posted through this handler, so onState, onBundleInfo and
     * onApiKeyRequired run on the main thread whichever worker or reader thread triggered them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by the worker, the probe and service reader threads and the public logging methods;
     * the constructor, runWorker and cleanInternal attach it to the installer's boot log file.
     */
    private final LogBuffer log = new LogBuffer();

    /** 保护状态字段与会话切换的锁。 */
    private final Object lock = new Object();

    /** 会话号：每次 begin / stop / restart / clean 递增，使过期的工作线程停止写状态。 */
    private volatile int session;

    /** 对外可见的状态（UI 读取）。写入由 {@link #lock} 保护。 */
    private volatile State state = State.IDLE;
    /**
     * Updated in the same locked block as state in every transition, so it marks when the current
     * state began.
     */
    private volatile long stateSinceMs = System.currentTimeMillis();
    /**
     * Set to a URL only when an attempt becomes READY and cleared by the other transitions. It
     * carries the unmasked token, which is why log lines pass it through WebUrlPolicy.maskToken.
     */
    private volatile String readyUrl;
    /**
     * Written by fail, runWorker and handleServiceExitAfterReady, partly outside the lock;
     * beginSession and cleanInternal reset it to null.
     */
    private volatile String lastError;
    /** 当前阶段描述文字，例如 {@code "正在启动 DeepSeek Harness…"}。写入由 {@link #lock} 保护。 */
    private volatile String currentDetail = "";

    /**
     * 失败时由 {@link StatusTexts#friendlyFailure} 生成的友好中文原因，就绪与未失败时为空串。
     * {@link #lastError} 保留精简的技术摘要。
     */
    private volatile String friendlyFailure = "";

    /**
     * bionic bundle 的人类可读版本摘要，由 {@link #runWorker} 在解析 info 后写入，
     * {@link #postBundleInfo} 与 {@link #setCallback} 回放给 UI。未解析时为空串。
     */
    private volatile String bundleSummary = "";

    /**
     * 安装进度百分比 {@code [0,100]}；{@code -1} 表示不在安装阶段。
     * 阶段 / 已写入 / 总量另有 {@link #installPhase} / {@link #installWritten} /
     * {@link #installTotal} 字段，由安装进度监听器填充。
     */
    private volatile int installPercent = -1;

    /** 安装阶段标识。 */
    private volatile String installPhase = "";

    /** 安装阶段已写入的字节数。 */
    private volatile long installWritten;

    /** 安装阶段总字节数。 */
    private volatile long installTotal;

    /** 上一次安装异常时置 true。 */
    private volatile boolean installFailed;

    /** 最近一次 DSH 进程的退出码；-1 表示无进程 / 未知。供诊断区参考。 */
    private volatile int lastExitCode = -1;
    /** 当前阶段标识（{@code "B1" / "L1"} 等）；UI 用来判断哪个模块在跑。 */
    private volatile String launchStage = "";
    /** 启动成功的尝试 variant 标签；未启动成功时空。 */
    private volatile String successVariant = "";
    /** 安装完成后发现的 ICU 数据目录路径（可能为空）；启动时注入 NODE_ICU_DATA。 */
    private volatile String icuDir = "";

    /** DeepSeek API Key（由 {@link ApiKeyStore} 读取，启动服务时注入环境）。 */
    private volatile String apiKey = "";

    /** 状态监听器：null 表示 UI 不在前台。 */
    private Callback callback;

    /**
     * 自诊断报告：探针 / 尝试结果、bionic bundle 信息、环境准备信息、综合结论。
     * 由 {@link #runWorker} 填充，{@link #getDiagnostics()} 渲染时追加运行时详情。
     */
    private volatile DiagnosticReport diagnostics;

    // —— DeepSeek API Key 首启引导的等待 / 唤醒锁 ——
    private final Object apiKeyLock = new Object();

    /** 由 {@link #submitApiKeyPrompt()} 置 true，放行 {@link #promptForApiKey} 中的等待。 */
    private volatile boolean apiKeyResolved;

    /**
     * 内置 WebView 诊断信息，由 UI 层通过 {@link #setWebViewDiagnostics} 注入。
     * 空列表表示 UI 暂未提供。
     */
    private volatile List<String> webViewDiagnostics = new ArrayList<>();

    /** 外部存储/共享目录权限状态摘要（由 UI 层写入，默认占位）。 */
    private volatile String storagePermissionStatus = "未知（尚未检查）";

    /** 连接调优 patch 文件路径；空表示尚未准备。 */
    private volatile String launchPatchPath = "";

    /** patch 文件是否已写入成功（决定启动尝试是否传入 patch 路径）。 */
    private volatile boolean launchPatchExists;

    /** 最近一次写入 patch 的错误（写成功时空串）。 */
    private volatile String launchPatchError = "";

    /** 内置 WebView 页内日志（由 UI 层注入），诊断报告「页内日志」节展示。 */
    private volatile List<String> pageLogs = new ArrayList<>();

    /**
     * Stays empty until setWsProbeResult receives a non-empty value; buildWebViewDiagnostics shows
     * a placeholder while it is empty.
     */
    private volatile String wsProbeResult = "";

    /** 最近一次运行时兼容补丁应用结果（诊断区展示，默认空表示尚未执行）。 */
    private volatile List<NativeCommandPatcher.PatchResult> nativePatchResults = new ArrayList<>();

    /**
     * 用户是否主动停止当前会话。置 true 后服务进程退出不再被当作「就绪后退出」处理。
     * 只在 {@link #beginSession} 重置。
     */
    private volatile boolean userStopped;

    /**
     * 当前会话是否被取消（被 {@link #stop()} / {@link #restart()} / 清理打断）。
     * 工作线程在每个阶段检查它，避免在已失效会话里继续写状态。
     */
    private volatile boolean cancelRequested;

    /** 当前的工作线程，供 stop / restart / 清理时 join 其退出。 */
    private Thread worker;

    /** 当前正在运行的 DSH 服务进程（用于 {@link #stop}）。 */
    private Process process;

    /** 已处理的「打开文件」请求数，供诊断区「运行时检查」展示。 */
    private volatile int handledOpenRequests;

    private LocalRuntime(Context appContext) {
        this.appContext = appContext;
        this.filesDir = appContext.getFilesDir();
        // The installer owns every runtime path used here (runtime, workspace, tmp, marker, boot
        // log), so the directory layout is decided there and not in this class.
        this.installer = new BionicInstaller(appContext);
        // Loaded once at construction so that runtime checks can show the masked key before any
        // session runs; runWorker reads it again at the start of each session.
        this.apiKey = ApiKeyStore.get(appContext);
        // 日志同时写入启动日志文件。
        this.log.setFile(installer.getBootLogFile());
    }

    /* ------------------------------------------------------------------
     * 供 Activity 调用（主线程）：订阅状态回调。
     * ------------------------------------------------------------------ */

    /** 注册状态监听器并立即回放一次最新状态（用于 UI 重建后恢复显示）。 */
    void setCallback(Callback cb) {
        // The field is written without the lock, and the replay reads it again inside the posted
        // runnable. A releaseCallback that lands between post and run therefore drops the replay.
        this.callback = cb;
        if (cb != null) {
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    Callback current = callback;
                    if (current == null) return;
                    // Replays the latest state so a UI rebuilt after a configuration change shows
                    // the current status at once, without waiting for the next transition.
                    current.onState(state, readyUrl, currentDetail);
                    // Bundle info is replayed only after runWorker has parsed it; before that the
                    // summary is empty and nothing is sent.
                    if (!bundleSummary.isEmpty()) current.onBundleInfo(bundleSummary);
                }
            });
        }
    }

    /** 当前对外状态。 */
    State getState() {
        return state;
    }

    /** 当前状态开始时间（毫秒）。 */
    long getStateSinceMs() {
        return stateSinceMs;
    }

    /** 当前就绪 URL（仅 {@link State#READY} 有值，含 token）。 */
    String getReadyUrl() {
        return readyUrl;
    }

    /** 上一次启动失败原因（精简技术摘要），未失败时为 null。 */
    String getLastError() {
        return lastError;
    }

    /** 当前阶段描述，可能空串。 */
    String getCurrentDetail() {
        return currentDetail;
    }

    /** bionic bundle 的人类可读版本摘要；尚未解析时为空串。 */
    String getBundleSummary() {
        return bundleSummary;
    }

    /** 失败时的友好中文原因；就绪与未失败时为空串。 */
    String getFriendlyFailure() {
        String s = friendlyFailure;
        // Guards against null even though every assignment in this class stores a non-null string.
        return s == null ? "" : s;
    }

    /** 安装进度百分比 {@code [0,100]}；{@code -1} 表示不在安装阶段。 */
    int getInstallPercent() {
        return installPercent;
    }

    /** 安装阶段标识，非安装阶段为空串。 */
    String getInstallPhase() {
        return installPhase;
    }

    /** 安装阶段已写入的字节数。 */
    long getInstallWritten() {
        return installWritten;
    }

    /** 安装阶段总字节数。 */
    long getInstallTotal() {
        return installTotal;
    }

    /** 上一次安装是否失败（异常路径）。 */
    boolean isInstallFailed() {
        return installFailed;
    }

    /** 启动日志对应的持久文件，UI 层可用它读取 / 分享完整日志。 */
    File getBootLogFile() {
        return installer.getBootLogFile();
    }

    /** bionic 运行时目录。 */
    File getRtDir() {
        return installer.getRtDir();
    }

    /** bundle 包信息的人类可读描述。 */
    String getBundleDescription() {
        return installer.describeInfo();
    }

    /** 最近一次启动 / 试探阶段标识（{@code B1 / L2} 等），UI 可用于展示进度。 */
    String getLaunchStage() {
        return launchStage;
    }

    /** 启动成功的 variant 标签，未启动成功时空串。 */
    String getSuccessVariant() {
        return successVariant;
    }

    /** 拼好的人类可读诊断信息（设备 / 安装 / 试探 / 启动 / 日志尾），UI 层「复制诊断信息」用。 */
    String getDiagnostics() {
        // Reads the volatile report into a local once, so a clean that sets diagnostics to null
        // during the export cannot change which report is rendered.
        DiagnosticReport r = diagnostics;
        // The log tail is taken from the whole retained log on every call, so each export includes
        // the newest lines.
        List<String> tail = DiagnosticReport.tailLines(log.all(), DIAG_LOG_TAIL_LINES);
        // No report exists before the first session reaches report creation, or after
        // cleanInternal or beginSession reset it, so a short fallback text with only the log tail
        // is returned.
        if (r == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("===== DeepSeek Harness 本地版 诊断信息 =====\n");
            sb.append("导出时间: ").append(new java.util.Date()).append('\n');
            sb.append("应用版本: ").append(VERSION_NAME).append("（bionic 原生运行时，免 proot）\n");
            sb.append("自动诊断报告尚未生成（可能还没有开始启动）。\n\n");
            sb.append("--- 日志尾部 ---\n");
            if (tail.isEmpty()) {
                sb.append("（无日志）\n");
            } else {
                for (String t : tail) sb.append(t).append('\n');
            }
            return sb.toString();
        }
        // 注入内置 WebView 诊断信息。
        r.setWebViewInfo(buildWebViewDiagnostics());
        // 注入页内日志。
        r.setPageLogs(pageLogs);
        // 注入 DSH 配置 patch 信息。
        r.setDshConfigInfo(buildDshConfigInfo());
        // 注入本地版兼容补丁信息。
        r.setNativePatchInfo(buildNativePatchInfo());
        // 注入运行时关键项检查。
        r.setRuntimeChecks(buildRuntimeChecks());
        r.touch();
        return r.render(tail);
    }

    /** 最近 n 行日志拼成的多行字符串。 */
    String getLogTail(int n) {
        return log.tail(n);
    }

    /** 全部保留日志拼成的字符串；「复制日志」据此写剪贴板。 */
    String getLogAll() {
        return log.all();
    }

    /** 当前日志总行数。 */
    int getLogLineCount() {
        return log.size();
    }

    /** 当前是否仍忙（安装 / 启动）。 */
    boolean isBusy() {
        // The volatile state is read once so that both comparisons test the same value.
        State s = state;
        return s == State.INSTALLING || s == State.STARTING;
    }

    /** 预计安装后占用的人类可读大小；无 info 时给默认估计。 */
    String getBundleSizeLabel() {
        BionicInfo in = installer.getInfo();
        // Falls back to a fixed estimate when the installer has not loaded bundle info yet.
        return in == null ? "约 100 MB" : in.unpackedSizeLabel();
    }

    /** bionic 运行时版本，无 info 时给 unknown。 */
    String getBundleVersion() {
        BionicInfo in = installer.getInfo();
        return in == null ? "unknown" : in.version;
    }

    /** bundle 内打包的 DSH 版本；无 info 时空串。 */
    String getBundleDshVersion() {
        BionicInfo in = installer.getInfo();
        return in == null ? "" : in.dshVersion;
    }

    /** bundle 内打包的 Node 版本号；无 info 时空串。 */
    String getBundleNodeVersion() {
        BionicInfo in = installer.getInfo();
        return in == null ? "" : in.nodeVersion;
    }

    /** bundle 的构建时间；无 info 时空串。 */
    String getBundleBuildTime() {
        BionicInfo in = installer.getInfo();
        return in == null ? "" : in.buildTime;
    }

    /* ------------------------------------------------------------------
     * 供 Activity 调用：启动 / 停止 / 重启 / 清理。
     * ------------------------------------------------------------------ */

    /**
     * 启动本地运行时（异步）：必要时安装环境，再跑探针与启动尝试。
     * 可在 {@link State#IDLE} / {@link State#FAILED} / {@link State#STOPPED} 下调用。
     */
    void start() {
        synchronized (lock) {
            State s = state;
            // Repeated start requests do nothing while a session is installing, starting or ready;
            // from IDLE, FAILED or STOPPED a fresh session begins.
            if (s == State.INSTALLING || s == State.STARTING || s == State.READY) return;
        }
        beginSession("正在准备运行环境…");
    }

    /**
     * 停止当前会话：使会话号 +1、置取消标志，kill 当前 DSH 进程；工作线程最多 join
     * 一小段时间。仅当前状态非 FAILED 时覆盖为 {@link State#STOPPED}，以保留失败提示。
     */
    void stop() {
        Process p;
        Thread wt;
        synchronized (lock) {
            // Incrementing the session first makes every in-flight worker fail its session check.
            // userStopped also keeps readServiceOutput from treating the coming process exit as an
            // unexpected stop after readiness.
            session++;
            userStopped = true;
            cancelRequested = true;
            // The process reference is taken and cleared in one locked step, so stop, restart,
            // clean and fail never hand the same reference to killTree twice.
            p = process;
            process = null;
            wt = worker;
            // A FAILED state is left as it is so the failure explanation stays visible after the
            // user presses stop.
            if (state != State.FAILED) {
                state = State.STOPPED;
                stateSinceMs = System.currentTimeMillis();
                currentDetail = "已停止";
                readyUrl = null;
                friendlyFailure = StatusTexts.friendlyStopped();
            }
        }
        // The process tree is killed outside the lock, so other threads can still read state while
        // teardown runs.
        if (p != null) ProcKiller.killTree(p, log);
        // Waits at most 10 seconds for the worker; a worker still alive after that fails its next
        // session check and exits without writing state.
        joinThread(wt, 10_000);
        log.log("[rt] 已停止本地服务");
        postState();
    }

    /** 重启（异步）：取消当前会话、kill 进程、等待工作线程退出后发起新会话。 */
    void restart() {
        // Runs on its own daemon thread because it may block for up to 20 seconds joining the old
        // worker before a new session can begin.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                log.log("");
                log.log("===== 手动重启本地服务 =====");
                Process p;
                Thread wt;
                synchronized (lock) {
                    // The session is bumped here and again inside beginSession, so the old worker
                    // sees a mismatch during the join and also after the new session starts.
                    session++;
                    userStopped = true;
                    cancelRequested = true;
                    p = process;
                    process = null;
                    wt = worker;
                }
                if (p != null) ProcKiller.killTree(p, log);
                // The old worker gets time to leave before beginSession resets the shared fields,
                // which keeps its final log lines ahead of the new session's header.
                joinThread(wt, 20_000);
                beginSession("正在重启 DeepSeek Harness…");
            }
        }, "dsh-local-restart");
        t.setDaemon(true);
        t.start();
    }

    /** 清理并重启（异步）：删除运行环境后立即重新安装并启动。 */
    void cleanAndRestart() {
        // Cleaning runs off the caller's thread because it joins the worker and deletes the
        // runtime directory, both of which can take long.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                cleanInternal(true);
            }
        }, "dsh-local-clean");
        t.setDaemon(true);
        t.start();
    }

    /** 仅清理（异步，不重启）：杀进程并删除运行环境，结束后状态为 IDLE。 */
    void cleanOnly() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                cleanInternal(false);
            }
        }, "dsh-local-clean");
        t.setDaemon(true);
        t.start();
    }

    /**
     * 内部清理实现（后台线程）：停进程 + 删除运行环境；{@code restart} 为 true 时接着
     * 调 {@link #beginSession} 开新会话。
     */
    private void cleanInternal(boolean restart) {
        log.log("");
        log.log("===== 清理本地运行时数据 =====");
        Process p;
        Thread wt;
        synchronized (lock) {
            // Cancels the current session in the same way as stop, and also shows INSTALLING while
            // files are deleted.
            session++;
            userStopped = true;
            cancelRequested = true;
            p = process;
            process = null;
            wt = worker;
            state = State.INSTALLING;
            stateSinceMs = System.currentTimeMillis();
            currentDetail = "正在重新安装运行环境…";
            installPercent = -1;
            installPhase = "";
            friendlyFailure = "";
            // Dropping the report makes getDiagnostics use its fallback text until a new session
            // builds a report.
            diagnostics = null;
        }
        postState();
        if (p != null) ProcKiller.killTree(p, log);
        // The old worker, which may be extracting into or reading from the runtime directory, gets
        // up to 20 seconds to stop before the directory is deleted.
        joinThread(wt, 20_000);

        // 关闭日志文件句柄后删除运行环境，再重开日志。
        log.closeFile();
        installer.clean(log);
        log.setFile(installer.getBootLogFile());
        log.log("[rt] 已删除运行时数据（filesDir/rt2）");

        synchronized (lock) {
            // After a clean the runtime returns to IDLE with the error, URL and install counters
            // reset, as on first launch.
            state = State.IDLE;
            stateSinceMs = System.currentTimeMillis();
            currentDetail = "运行环境已清理";
            readyUrl = null;
            lastError = null;
            installPercent = -1;
            installWritten = 0;
            installTotal = 0;
            friendlyFailure = "";
        }
        postState();

        // With restart set, a new session follows right away and installs again, because the
        // completion marker was removed with the runtime data.
        if (restart) beginSession("正在重新安装运行环境…");
    }

    /* ------------------------------------------------------------------
     * 内部：会话生命周期
     * ------------------------------------------------------------------ */

    /** 同步重置状态并切换会话号，然后在后台启动 {@link #runWorker}。 */
    private void beginSession(String detail) {
        final int mySession;
        synchronized (lock) {
            // The pre-increment gives this worker its own number. For example, if session was 4
            // the worker gets 5; a later stop makes session 6, and isCancelled(5) then returns
            // true.
            mySession = ++session;
            // This is the only place that clears userStopped and cancelRequested, so a stopped
            // session stays cancelled until a new one begins.
            userStopped = false;
            cancelRequested = false;
            lastError = null;
            readyUrl = null;
            friendlyFailure = "";
            installPercent = -1;
            installPhase = "";
            installWritten = 0;
            installTotal = 0;
            lastExitCode = -1;
            installFailed = false;
            diagnostics = null;
            launchStage = "";
            successVariant = "";
            // The state starts as STARTING even when installation is needed; runWorker switches to
            // INSTALLING only if the installer reports the runtime missing.
            state = State.STARTING;
            stateSinceMs = System.currentTimeMillis();
            currentDetail = detail;
        }
        // Posted before the worker thread exists, so the UI sees the reset state before any
        // progress from the new session.
        postState();

        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                runWorker(mySession);
            }
        }, "dsh-local-runtime");
        t.setDaemon(true);
        // The worker is recorded under the lock before it starts, so a stop or restart that
        // follows immediately can find it and join it.
        synchronized (lock) {
            worker = t;
        }
        t.start();
    }

    /**
     * 后台工作线程主流程：
     * <ol>
     *   <li>写章节头 + 设备信息。</li>
     *   <li>读取 bionic bundle info。</li>
     *   <li>未安装时安装 bionic 运行时，已安装跳过。</li>
     *   <li>解析 ICU 目录、写 patch、应用运行时补丁、清理旧打开请求。</li>
     *   <li>首启未配置 API Key 时暂停等待用户填写 / 跳过。</li>
     *   <li>跑 B1–B6 探针。</li>
     *   <li>逐条跑 L1–L4 启动；任一成功即转 READY。</li>
     *   <li>全部失败 → FAILED 并给出友好原因。</li>
     * </ol>
     */
    private void runWorker(int mySession) {
        try {
            // Reattaching the log file each session covers a clean that closed it, so the new
            // session's lines also reach the boot log file.
            log.setFile(installer.getBootLogFile());
            log.log("");
            log.log("===== DeepSeek Harness 本地版 " + VERSION_NAME + "（bionic 原生运行时，免 proot）启动 @ "
                    + new java.util.Date() + " =====");
            log.log("[sys] Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT
                    + ") / " + Build.MANUFACTURER + " " + Build.MODEL);
            log.log("[sys] ABI: " + joinStrings(Build.SUPPORTED_ABIS));
            log.log("[sys] filesDir=" + filesDir.getAbsolutePath()
                    + "，可用存储 " + BionicInfo.formatBytes(installer.availableBytes()));

            // —— 步骤 1：读取 bionic bundle info ——
            BionicInfo info = installer.loadInfo(log);
            // Stored before it is posted, so setCallback can replay the same summary to a UI that
            // subscribes later.
            bundleSummary = info.summaryLine();
            postBundleInfo();
            log.log("[bionic] " + bundleSummary + "，version=" + info.version);

            // —— 步骤 2：安装 bionic 运行环境（已安装则跳过）——
            if (isCancelled(mySession)) return;
            // The installer's completion check decides whether installation runs; a runtime that
            // is present but has no completion marker is installed again.
            if (installer.isInstalled(log)) {
                log.log("[bionic] 运行环境已安装（完成标记存在），跳过安装：" + installer.getRtDir());
            } else {
                installFailed = false;
                // Ignored if the session is already stale, so a cancelled worker cannot switch the
                // UI back to INSTALLING.
                setStateIfCurrent(mySession, State.INSTALLING, null, "正在安装运行环境");
                // The percent starts at 0 as soon as installation begins; -1 everywhere else means
                // no installation is in progress.
                installPercent = 0;
                installPhase = "bundle";
                try {
                    // Progress goes only into volatile fields exposed through the getters; no
                    // callback is posted for it.
                    installer.install(new BionicInstallerCore.ProgressListener() {
                        @Override
                        public void onProgress(int percent, String phase, long written, long total) {
                            installPercent = percent;
                            installPhase = phase;
                            installWritten = written;
                            installTotal = total;
                        }
                    }, new BionicInstallerCore.CancelCheck() {
                        // Lets the installer stop as soon as this session is cancelled by stop,
                        // restart or clean.
                        @Override public boolean isCancelled() {
                            return LocalRuntime.this.isCancelled(mySession);
                        }
                    }, log);
                } catch (Throwable installError) {
                    // A throw after cancellation is treated as the result of the abort: it is
                    // logged and the worker returns without marking FAILED.
                    if (isCancelled(mySession)) {
                        log.log("[bionic] 安装已被取消");
                        return;
                    }
                    installFailed = true;
                    log.logThrowable("[bionic] 安装运行环境失败", installError);
                    // The normal report is built only after installation, so a separate report is
                    // created here to carry the install failure conclusion.
                    DiagnosticReport r = createDiagnostics(info);
                    r.setConclusion("运行环境安装失败：" + describeThrowable(installError));
                    synchronized (lock) {
                        diagnostics = r;
                    }
                    // The third argument marks this as an installation failure for the friendly
                    // text, with no probe or attempt results yet.
                    fail(mySession, "安装运行环境失败: " + describeThrowable(installError),
                            StatusTexts.friendlyFailure(null, null, true));
                    return;
                }
                if (isCancelled(mySession)) return;
                installPercent = -1;
                log.log("[bionic] 运行环境安装完成");
            }

            // —— 步骤 3：解析 ICU 数据目录（启动时注入 NODE_ICU_DATA）——
            icuDir = installer.findIcuDir();
            log.log("[bionic] NODE_ICU_DATA 目录: "
                    + (icuDir.isEmpty() ? "（未找到，将不设置）" : icuDir));

            // —— 步骤 3.1：写连接调优 patch ——
            ensureLaunchPatch();

            // —— 步骤 3.2：应用本地版运行时兼容补丁 ——
            applyRuntimePatches();

            // Runs before the service starts, so open-request files left from an earlier run are
            // removed first.
            clearOpenRequests();

            // 构建基础诊断报告，后续阶段追加探针与尝试结果。
            DiagnosticReport report = createDiagnostics(info);
            synchronized (lock) {
                diagnostics = report;
            }

            // —— 步骤 4：首启 DeepSeek API Key ——
            apiKey = ApiKeyStore.get(appContext);
            // The prompt appears only when no key is stored and the store says the user has not
            // been prompted yet, so a user who skipped once is not asked again.
            if (apiKey.isEmpty() && !ApiKeyStore.isPrompted(appContext)) {
                promptForApiKey(mySession);
                // A stop during the wait ends the worker here, before any probe runs.
                if (isCancelled(mySession)) return;
                // 取回用户刚填好的 key。
                apiKey = ApiKeyStore.get(appContext);
            }
            log.log("[apikey] DeepSeek API Key: " + ApiKeyText.mask(apiKey));

            if (isCancelled(mySession)) return;
            setStateIfCurrent(mySession, State.STARTING, null, "正在启动 DeepSeek Harness…");

            // —— 步骤 5：依次跑探针 B1–B6 ——
            for (BionicProbeSpec probe : BionicProbeSpec.defaultProbes()) {
                if (isCancelled(mySession)) return;
                launchStage = probe.id;
                ProbeResult pr = runProbe(mySession, probe, info);
                // The report is updated under its own monitor, which handleServiceExitAfterReady
                // and the conclusion writes below also use.
                synchronized (report) {
                    report.addProbe(pr);
                }
                log.log("[probe] " + pr.renderLine());
                if (isCancelled(mySession)) return;
            }

            // —— 步骤 6：逐条跑启动策略 ——
            // The sequencer gets the variant list, the total budget and a wall-clock source; it
            // picks the next variant and the ready timeout for each attempt.
            LaunchSequencer sequencer = new LaunchSequencer(
                    BionicLaunchVariant.defaultVariants(), LAUNCH_TOTAL_BUDGET_MS, new LaunchSequencer.Clock() {
                @Override public long nowMs() {
                    return System.currentTimeMillis();
                }
            });
            sequencer.start();

            // The loop ends silently when the session is cancelled; the normal exits are the READY
            // return and the failure block.
            while (!isCancelled(mySession)) {
                // A null variant means the sequencer has nothing left to try, and control falls
                // through to the failure block.
                LaunchAttemptVariant variant = sequencer.next();
                if (variant != null) {
                    launchStage = variant.getId();
                    AttemptOutcome attemptOutcome = runServiceAttempt(mySession, variant,
                            sequencer.effectiveReadyTimeoutMs());
                    synchronized (report) {
                        report.addAttempt(attemptOutcome.result);
                    }
                    log.log("[launch] " + attemptOutcome.result.renderLine());

                    if (attemptOutcome.result.isReady()) {
                        synchronized (report) {
                            report.markSuccess(variant.getLabel());
                        }
                        successVariant = variant.getLabel();
                        // The READY fields change in one locked block, so a UI read never sees
                        // READY without its URL.
                        synchronized (lock) {
                            readyUrl = attemptOutcome.readyUrl;
                            lastReadyUrl = attemptOutcome.readyUrl;
                            state = State.READY;
                            stateSinceMs = System.currentTimeMillis();
                            currentDetail = "已启动";
                            friendlyFailure = "";
                        }
                        log.log("[launch] 启动成功（" + variant.getId() + " " + variant.getLabel()
                                + "）: " + WebUrlPolicy.maskToken(attemptOutcome.readyUrl));
                        postState();
                        // The worker ends here but the service process keeps running. Its reader
                        // thread goes on logging and handles a later exit, and the process stays
                        // in the process field for stop.
                        return;
                    }
                    // An attempt ended by cancellation means the session is over, so no failure is
                    // reported.
                    if (attemptOutcome.result.isCancelled()) {
                        // 会话被取消，结束且不报错。
                        return;
                    }

                    int decision = sequencer.onResult(attemptOutcome.result);
                    // DECISION_EXHAUSTED 表示所有策略均已失败；其余结果继续下一轮。
                    if (decision != LaunchSequencer.DECISION_EXHAUSTED) {
                        continue;
                    }
                    // The count is the sequencer's current index plus one; for example, an index
                    // of 3 gives the text for four strategies tried.
                    lastError = "所有启动策略均失败（已尝试 "
                            + (sequencer.currentIndex() + 1) + " 种）";
                }

                // 没有可用策略或全部失败：综合结论 + 失败提示。
                List<ProbeResult> probes = report.getProbes();
                List<AttemptResult> attempts = report.getAttempts();
                // The conclusion is derived from all recorded probe and attempt results together,
                // so it can point at the stage that actually broke.
                String conclusion = DiagnosticReport.classifyBionic(probes, attempts);
                synchronized (report) {
                    report.setConclusion(conclusion);
                }
                // When next() returned null without a final failed attempt, lastError is still
                // null from beginSession, so the generic message is used instead.
                fail(mySession, lastError != null ? lastError : "本地服务启动失败（详见诊断信息）",
                        StatusTexts.friendlyFailure(probes, attempts, false));
                return;
            }
        } catch (Throwable t) {
            // A throw after the session moved on usually comes from the cancelled work, so it is
            // only logged and FAILED is not set over the newer session.
            if (mySession != session) {
                log.log("[rt] 已取消的启动线程退出: " + t);
                return;
            }
            log.logThrowable("[rt] 启动本地运行时异常", t);
            fail(mySession, "启动本地运行时异常: " + describeThrowable(t),
                    StatusTexts.friendlyFailure(null, null, false));
        }
    }

    /** 创建诊断报告并填入章节标题、设备信息、安装信息与环境准备信息。 */
    private DiagnosticReport createDiagnostics(BionicInfo info) {
        DiagnosticReport r = new DiagnosticReport();
        // The same report layout serves several runtime modes, so the section titles are set here
        // for the bionic runtime and its probe and attempt ranges.
        r.setSectionTitles("运行环境信息（bionic）", "启动探针（B1-B6）", "完整启动尝试（L1-L4）");
        r.setDeviceInfo(collectDeviceInfo(info));
        r.setInstallInfo(collectInstallInfo(info));
        r.setRootfsPatchInfo(collectEnvPrepInfo(info)); // 环境准备信息沿用 rootfsPatchInfo 区块
        return r;
    }

    /** 收集设备与应用信息（异常时记一行说明，不抛）。 */
    private List<String> collectDeviceInfo(BionicInfo info) {
        List<String> s = new ArrayList<>();
        try {
            s.add("应用: DeepSeek Harness 本地版 v" + VERSION_NAME + "（bionic 原生运行时，免 proot）");
            // Stays "?" when the package lookup fails; the inner try keeps that failure from
            // dropping the remaining device lines.
            String versionCode = "?";
            try {
                PackageInfo pi = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                if (pi != null) versionCode = String.valueOf(pi.versionCode);
            } catch (Throwable ignored) {
                // 拿不到不影响其他字段
            }
            s.add("包名: " + appContext.getPackageName() + "，versionCode=" + versionCode);
            s.add("设备: " + Build.MANUFACTURER + " " + Build.MODEL
                    + "（brand=" + Build.BRAND + "，device=" + Build.DEVICE
                    + "，board=" + Build.BOARD + "，product=" + Build.PRODUCT + "）");
            s.add("系统: Android " + Build.VERSION.RELEASE
                    + "（API " + Build.VERSION.SDK_INT + "），build=" + Build.DISPLAY);
            s.add("系统安全补丁: " + Build.VERSION.SECURITY_PATCH);
            s.add("ABI: " + joinStrings(Build.SUPPORTED_ABIS));
            try {
                // Wrapped separately so a missing or failing call loses only this one line.
                s.add("64 位进程: " + android.os.Process.is64Bit());
            } catch (Throwable x) {
                // 拿不到不影响其他字段
            }
            s.add("固件指纹: " + Build.FINGERPRINT);
            // 系统动态链接器是否存在。
            s.add("/system/bin/linker64 存在: "
                    + new File("/system/bin/linker64").isFile());
            s.add("filesDir: " + filesDir.getAbsolutePath());
            s.add("可用存储: " + BionicInfo.formatBytes(installer.availableBytes()));
            s.add("运行时目录: " + installer.getRtDir().getAbsolutePath());
            s.add("bionic 信息: " + installer.describeInfo());
        } catch (Throwable t) {
            s.add("（收集设备信息时出现异常: " + t + "）");
        }
        return s;
    }

    /** bionic 运行环境安装信息（版本 / 完成标记 / 关键文件是否存在）。 */
    private List<String> collectInstallInfo(BionicInfo info) {
        List<String> s = new ArrayList<>();
        try {
            s.add("bionic 运行时版本: " + info.version);
            s.add("Node 版本: " + info.nodeVersion + "，DeepSeek Harness 版本: " + info.dshVersion);
            s.add("bundle 构建时间: " + info.buildTime);
            s.add("bionic.tar.gz 大小: " + info.packedLabel()
                    + "，预计安装后: " + info.unpackedSizeLabel());
            // Shows the version recorded in the completion marker, which can differ from the
            // bundle version when an older install remains.
            s.add("完成标记版本: " + BionicInstallerCore.readMarkerVersion(installer.getRtDir()));
            s.add("完成标记文件: " + installer.getMarkerFile().getAbsolutePath()
                    + "，存在=" + installer.getMarkerFile().isFile());
            // Node and the DSH entry script are the two files every launch needs, so their
            // presence is reported directly.
            s.add("Node 可执行文件: " + new File(installer.getRtDir(), "bin/node").getAbsolutePath()
                    + "，存在=" + new File(installer.getRtDir(), "bin/node").isFile());
            s.add("DSH 入口: "
                    + new File(installer.getRtDir(), "dsh/node_modules/@deepseek-ai/dsh/lib/bin.js").isFile());
        } catch (Throwable t) {
            s.add("（收集安装信息时出现异常: " + t + "）");
        }
        return s;
    }

    /**
     * bionic 环境准备信息：运行方式、工作目录、注入的环境变量、证书与 ICU 等。
     * 不记成功/失败状态——那由探针与尝试结果呈现。
     */
    private List<String> collectEnvPrepInfo(BionicInfo info) {
        List<String> s = new ArrayList<>();
        try {
            String rt = installer.getRtDir().getAbsolutePath();
            // Built with no launch variant, this shows the base environment without any
            // variant-specific additions.
            Map<String, String> env = BionicEnv.build(rt, null, installer.findIcuDir());
            s.add("运行方式: 直接 exec bionic Node（无 proot / 无 ptrace）");
            s.add("cwd: " + installer.getWorkspaceDir().getAbsolutePath()
                    + "，存在=" + installer.getWorkspaceDir().isDirectory());
            s.add("tmp 目录: " + installer.getTmpDir().getAbsolutePath()
                    + "，存在=" + installer.getTmpDir().isDirectory());
            // Lists each environment entry as key=value so the exact values passed to child
            // processes appear in diagnostics.
            for (Map.Entry<String, String> e : env.entrySet()) {
                s.add(e.getKey() + "=" + e.getValue());
            }
            s.add("证书文件存在: " + new File(rt, "etc/ssl/cert.pem").isFile());
            s.add("ICU 数据目录: " + (installer.findIcuDir().isEmpty() ? "（未找到）" : installer.findIcuDir()));
            // Counts only regular files directly inside lib; a missing directory counts as 0.
            s.add("lib 目录文件数: " + countFiles(new File(rt, "lib")));
        } catch (Throwable t) {
            s.add("（收集环境准备信息时出现异常: " + t + "）");
        }
        return s;
    }

    /** 统计目录下（不递归）的普通文件数。 */
    private static int countFiles(File dir) {
        int c = 0;
        // listFiles returns null for a missing or unreadable directory, which gives 0 here instead
        // of an exception.
        File[] fs = dir.listFiles();
        if (fs == null) return c;
        for (File f : fs) {
            if (f.isFile()) c++;
        }
        return c;
    }

    /** 跑单个探针：拼 cmd + env 启进程、读输出、超时 kill 树、按退出码或 marker 判定。 */
    private ProbeResult runProbe(int mySession, BionicProbeSpec spec, BionicInfo info) {
        long started = System.currentTimeMillis();
        String rt = installer.getRtDir().getAbsolutePath();
        List<String> cmd = spec.buildCommand(rt);
        String cmdText = joinStrings(cmd);
        log.log("[probe] " + spec.id + " 开始（超时 " + spec.timeoutMs + "ms）: " + cmdText);

        // Synchronized because the reader thread appends while this thread later copies the tail
        // and searches for the marker.
        List<String> tail = Collections.synchronizedList(new ArrayList<String>());
        Process proc;
        try {
            // Probes use their own environment builder, which receives the ICU directory but not
            // the API key or a variant.
            proc = startProcess(cmd, BionicEnv.buildForProbe(rt, icuDir), installer.getWorkspaceDir());
        } catch (Throwable t) {
            log.logThrowable("[probe] " + spec.id + " 无法启动进程", t);
            // A spawn failure returns at once with exit code -1 and an empty tail, since no output
            // exists.
            return ProbeResult.fail(spec.id, spec.label, spec.description, cmdText,
                    "SPAWN_FAILED", System.currentTimeMillis() - started,
                    -1, "无法启动进程: " + describeThrowable(t), Collections.<String>emptyList());
        }

        final Process p = proc;
        final Thread readT = new Thread(new Runnable() {
            @Override public void run() {
                // The reader keeps a larger window than the reported tail: keepTailLines of 20
                // gives 200 lines (the minimum), and 50 gives 300. The marker search can therefore
                // see earlier lines.
                readProbeOutput(p, tail, spec.id, Math.max(200, spec.keepTailLines * 6));
            }
        }, "dsh-local-probe-" + spec.id);
        readT.setDaemon(true);
        readT.start();

        boolean exited = false;
        boolean cancelled = false;
        int exit = -1;
        long deadline = started + spec.timeoutMs;
        // exitValue throws IllegalThreadStateException while the process runs, so the loop polls
        // it every 80 ms until exit, cancellation or the deadline.
        while (System.currentTimeMillis() < deadline) {
            try {
                exit = p.exitValue();
                exited = true;
                break;
            } catch (IllegalThreadStateException ignored) {
                // 仍在运行。
            }
            if (isCancelled(mySession)) {
                cancelled = true;
                break;
            }
            sleep(80);
        }
        // On timeout or cancellation the tree is killed first and then waited for, so exit holds
        // the killed process's code and not -1.
        if (!exited) {
            log.log("[probe] " + spec.id + (cancelled ? " 已取消，结束探针进程" : " 超时，结束探针进程"));
            ProcKiller.killTree(proc, log);
            try {
                exit = proc.waitFor();
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            } catch (Throwable ignored) {
                // 忽略
            }
        }
        // The reader gets up to 2 seconds to drain the last lines before the tail is copied.
        joinThread(readT, 2_000);

        long durationMs = System.currentTimeMillis() - started;
        List<String> tailSnap = tailOf(tail, spec.keepTailLines);
        boolean markerOk = false;
        // The marker is searched in the whole retained buffer under its lock, not only in the
        // shorter reported tail.
        if (spec.expectMarker != null) {
            synchronized (tail) {
                for (String line : tail) {
                    if (line.contains(spec.expectMarker)) {
                        markerOk = true;
                        break;
                    }
                }
            }
        }

        // Cancellation is checked before timeout, so a probe stopped by the user is reported as
        // cancelled even though it never exited.
        if (cancelled) {
            return ProbeResult.fail(spec.id, spec.label, spec.description, cmdText,
                    "FAIL", durationMs, exit, "已取消", tailSnap);
        }
        if (!exited) {
            return ProbeResult.fail(spec.id, spec.label, spec.description, cmdText,
                    "TIMEOUT", durationMs, exit,
                    "超时 " + spec.timeoutMs / 1000 + " 秒无结果", tailSnap);
        }
        // With a marker set, the exit code is ignored: a probe that prints the marker and exits 1
        // passes, and one that exits 0 without it fails with the "no expected output" reason.
        boolean passed = spec.expectMarker == null ? exit == 0 : markerOk;
        if (passed) {
            return ProbeResult.pass(spec.id, spec.label, spec.description, cmdText, durationMs, exit, tailSnap);
        }
        String reason = exit == 0 ? "未看到预期输出" : "进程退出码 " + exit;
        return ProbeResult.fail(spec.id, spec.label, spec.description, cmdText,
                "FAIL", durationMs, exit, reason, tailSnap);
    }

    /** 探针读取线程：逐行读输出，滚动保留最多 maxLines 行并写日志。 */
    private void readProbeOutput(Process proc, List<String> out, String probeId, int maxLines) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(proc.getInputStream(), UTF8), 8192);
            String raw;
            while ((raw = br.readLine()) != null) {
                String line = sanitizeLine(raw);
                synchronized (out) {
                    // Oldest lines are dropped first, so the buffer keeps the most recent maxLines
                    // lines.
                    out.add(line);
                    while (out.size() > maxLines) out.remove(0);
                }
                log.log("[probe:" + probeId + "] " + line);
            }
        } catch (Throwable t) {
            log.logThrowable("[probe] 读取探针输出异常", t);
        } finally {
            // readLine returns null once the process exits or is killed, which ends this thread
            // and lets runProbe's join finish.
            closeQuietly(br);
        }
    }

    /** 启动单个尝试：拼 cmd + env 起进程、读输出、就绪检测、超时/卡死中止。 */
    private AttemptOutcome runServiceAttempt(int mySession, LaunchAttemptVariant v, long readyTimeoutMs) {
        // Only bionic variants know how to build a command from the runtime path, so any other
        // variant fails at once without spawning.
        if (!(v instanceof BionicLaunchVariant)) {
            return new AttemptOutcome(AttemptResult.failed(v.getId(), v.getLabel(), "",
                    "SPAWN_FAILED", "策略类型不匹配", 0L, -1, Collections.<String>emptyList()),
                    null);
        }
        BionicLaunchVariant variant = (BionicLaunchVariant) v;
        long started = System.currentTimeMillis();
        String rt = installer.getRtDir().getAbsolutePath();
        // patch 文件写入成功才传入，避免 --patch 指向不存在的文件。
        String attemptPatch = launchPatchExists ? launchPatchPath : null;
        List<String> cmd = variant.buildCommand(rt, attemptPatch);
        String cmdText = joinStrings(cmd);

        log.log("[launch] 尝试 " + variant.id + "（" + variant.label + "），就绪超时 " + readyTimeoutMs
                + "ms，无输出判定 " + variant.stallTimeoutMs + "ms，patch="
                + (variant.isUsePatch() && attemptPatch != null ? WebUrlPolicy.maskToken(attemptPatch) : "未传入"));
        log.log("[launch] 命令: " + cmdText);

        Process proc;
        try {
            // Unlike probes, service attempts receive the variant, the ICU directory and the API
            // key in their environment.
            Map<String, String> env = BionicEnv.build(rt, variant, icuDir, apiKey);
            proc = startProcess(cmd, env, installer.getWorkspaceDir());
        } catch (Throwable t) {
            log.logThrowable("[launch] " + variant.id + " 无法启动进程", t);
            return new AttemptOutcome(AttemptResult.failed(variant.id, variant.label, cmdText,
                    "SPAWN_FAILED", "无法启动进程: " + describeThrowable(t),
                    System.currentTimeMillis() - started, -1, Collections.<String>emptyList()), null);
        }
        // Publishing the process lets stop, restart, clean and fail kill it while this thread
        // waits for readiness.
        synchronized (lock) {
            process = proc;
        }
        final Process p = proc;
        final int pid = ProcKiller.pidOf(p);
        log.log("[launch] " + variant.id + " 进程已启动 pid=" + pid);

        // Shared with the reader: the reader sets ready, readyUrl, lineCount, exitCode and eof,
        // and this loop reads them every 100 ms.
        final AttemptState attemptState = new AttemptState();
        final Thread logT = new Thread(new Runnable() {
            @Override public void run() {
                readServiceOutput(mySession, p, attemptState, variant.id);
            }
        }, "dsh-local-log-" + variant.id);
        logT.setDaemon(true);
        logT.start();

        String reason = "READY";
        // Checks run in order on each pass: exit, cancellation, stall, timeout. For example, with
        // a 30 s stall limit a silent process is killed near 30 s. If it printed one line at 5 s,
        // only the ready timeout can end the wait.
        while (!attemptState.ready) {
            // EOF before readiness means the process closed its output, usually by exiting,
            // without printing the ready line.
            if (attemptState.eof) {
                reason = "EXIT";
                break;
            }
            if (isCancelled(mySession)) {
                reason = "CANCELLED";
                log.log("[launch] " + variant.id + " 已取消，结束进程");
                ProcKiller.killTree(p, log);
                break;
            }
            long now = System.currentTimeMillis();
            if (attemptState.lineCount == 0 && now - started >= variant.stallTimeoutMs) {
                reason = "STALLED";
                log.log("[launch] " + variant.id + " 启动后 " + (variant.stallTimeoutMs / 1000)
                        + " 秒内没有任何输出，判定为卡死，结束进程");
                ProcKiller.killTree(p, log);
                break;
            }
            if (now - started >= readyTimeoutMs) {
                reason = "TIMEOUT";
                log.log("[launch] " + variant.id + " 等待就绪超时（" + (readyTimeoutMs / 1000)
                        + " 秒），结束进程");
                ProcKiller.killTree(p, log);
                break;
            }
            sleep(100);
        }

        // The loop condition is checked first, so a ready flag set just before EOF still counts as
        // READY.
        if ("READY".equals(reason)) {
            // 就绪成功——记录就绪用时。
            long readyMs = System.currentTimeMillis() - started;
            log.log("[launch] " + variant.id + " 服务已就绪（" + AttemptResult.formatSeconds(readyMs)
                    + "）: " + WebUrlPolicy.maskToken(attemptState.readyUrl));
            // A ready attempt reports exit -1 because the process is still running; the reader
            // thread is not joined, so it keeps watching the process.
            return new AttemptOutcome(AttemptResult.ready(variant.id, variant.label, cmdText, readyMs,
                    -1, attemptState.tailSnapshot()), attemptState.readyUrl);
        }

        // 未就绪：等读取线程收尾后取退出码、清 process 引用。
        joinThread(logT, 4_000);
        int exit = attemptState.exitCode;
        // -1 means the reader has not recorded an exit yet, so the code is taken straight from the
        // process.
        if (exit < 0) {
            try {
                exit = proc.waitFor();
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            } catch (Throwable ignored) {
                // 忽略
            }
        }
        lastExitCode = exit;
        synchronized (lock) {
            // Cleared only if the field still holds this process, so a reference already taken by
            // stop or fail is left alone.
            if (process == proc) process = null;
        }
        long duration = System.currentTimeMillis() - started;
        List<String> tailSnap = attemptState.tailSnapshot();
        // STALLED, TIMEOUT and EXIT get readable reasons with their limits in seconds; CANCELLED
        // maps to an empty string.
        String mappedReason = "STALLED".equals(reason)
                ? "启动后 " + variant.stallTimeoutMs / 1000 + " 秒内没有任何输出"
                : "TIMEOUT".equals(reason)
                ? "等待就绪超过 " + readyTimeoutMs / 1000 + " 秒"
                : "EXIT".equals(reason) ? "进程在就绪前退出" : "";
        return new AttemptOutcome(AttemptResult.failed(variant.id, variant.label, cmdText,
                reason, mappedReason, duration, exit, tailSnap), null);
    }

    /**
     * 服务进程的读取线程：逐行读输出 + 检测就绪行 + 写日志 + 滚动保存尾部。
     * 进程结束后记录退出码；若此前已就绪且会话仍有效、非用户停止，则按「就绪后退出」处理。
     */
    private void readServiceOutput(int mySession, Process proc, AttemptState state, String stageId) {
        BufferedReader br = null;
        int exit = -1;
        try {
            // stderr is merged into stdout by startProcess, so this one stream carries all service
            // output.
            br = new BufferedReader(new InputStreamReader(proc.getInputStream(), UTF8), 16 * 1024);
            String raw;
            while ((raw = br.readLine()) != null) {
                String line = sanitizeLine(raw);
                // 写入尾部与日志前遮罩 token。
                String masked = WebUrlPolicy.maskToken(line);
                state.record(masked);
                log.log("[" + stageId + "] " + masked);
                if (!state.ready) {
                    Matcher mr = READY_PATTERN.matcher(line);
                    if (mr.matches()) {
                        state.readyUrl = mr.group(1);
                        state.ready = true;
                        // 继续读取，服务进程保持运行。
                    }
                }
            }
        } catch (Throwable t) {
            log.logThrowable("[launch] 读取 " + stageId + " 输出异常", t);
        } finally {
            closeQuietly(br);
            try {
                // Waiting in finally records the exit code even when reading throws.
                exit = proc.waitFor();
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            } catch (Throwable ignored) {
                // 忽略
            }
            lastExitCode = exit;
            state.exitCode = exit;
            // eof is written after exitCode, so a thread that sees eof through the volatile write
            // also sees the recorded exit code.
            state.eof = true;
            synchronized (lock) {
                if (process == proc) process = null;
            }
            log.log("[launch] " + stageId + " 进程已退出，退出码 " + exit);

            // 就绪后的退出（非用户停止、会话仍有效）转为停止态。
            if (state.ready && mySession == session && !userStopped) {
                // A process that exits before readiness is reported to runServiceAttempt through
                // eof; only an exit after readiness changes the public state here.
                handleServiceExitAfterReady(mySession, exit);
            }
        }
    }

    /** 已就绪的服务进程退出：写诊断结论，会话仍有效时置 STOPPED 并记录原因。 */
    private void handleServiceExitAfterReady(int mySession, int exit) {
        DiagnosticReport r = diagnostics;
        if (r != null) {
            // The conclusion is written under the report's monitor, the same one the worker uses
            // for its updates.
            synchronized (r) {
                r.setConclusion("服务曾成功启动，但进程已退出（退出码 " + exit + "）。");
            }
        }
        synchronized (lock) {
            // Checked again under the lock, so a stop or new session that arrived after the
            // reader's check is not overwritten with STOPPED.
            if (mySession != session) return;
            state = State.STOPPED;
            stateSinceMs = System.currentTimeMillis();
            readyUrl = null;
            currentDetail = "已停止";
            friendlyFailure = StatusTexts.friendlyStopped();
            lastError = "本地服务已停止（进程退出码 " + exit + "）";
        }
        log.log("[error] " + lastError);
        postState();
    }

    /** 启动子进程：工作目录不可用时退回 filesDir；追加环境变量；stderr 与 stdout 合并。 */
    private Process startProcess(List<String> cmd, Map<String, String> env, File workdir) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        File dir = workdir;
        // A null or missing workspace falls back to filesDir, so the child always starts in an
        // existing directory.
        if (dir == null || !dir.isDirectory()) dir = filesDir;
        pb.directory(dir);
        pb.redirectErrorStream(true); // stderr 合并到 stdout，便于单线读取
        // ProcessBuilder begins with a copy of this process's environment; putAll adds the given
        // entries and replaces any with the same name.
        Map<String, String> penv = pb.environment();
        if (env != null) penv.putAll(env);
        return pb.start();
    }

    /** 当前会话失败：记录 lastError + 友好提示，杀进程树，置 FAILED（仅 mySession 仍有效时）。 */
    private void fail(int mySession, String error, String friendly) {
        // Fast check without the lock, repeated inside it before the state changes, so a stale
        // worker cannot set FAILED over a newer session.
        if (mySession != session) return;
        lastError = error;
        friendlyFailure = friendly != null ? friendly : "";
        log.log("[error] " + error);
        log.log("[error] 完整日志文件: " + installer.getBootLogFile().getAbsolutePath()
                + "（界面「复制诊断信息」可导出）");
        Process p;
        synchronized (lock) {
            if (mySession != session) return;
            state = State.FAILED;
            stateSinceMs = System.currentTimeMillis();
            // The friendly text becomes the detail shown with FAILED, while lastError keeps the
            // technical summary.
            currentDetail = friendlyFailure;
            readyUrl = null;
            p = process;
            process = null;
        }
        // Failing also kills any process still published, so FAILED never leaves a service
        // running.
        if (p != null) ProcKiller.killTree(p, log);
        postState();
    }

    /** mySession 仍有效时设置状态（附带 currentDetail）并派发主线程回调。 */
    private void setStateIfCurrent(int mySession, State s, String readyUrl, String detail) {
        synchronized (lock) {
            if (mySession != session) return;
            state = s;
            stateSinceMs = System.currentTimeMillis();
            this.readyUrl = readyUrl;
            currentDetail = detail;
        }
        postState();
    }

    /** 派发当前状态到主线程回调。 */
    private void postState() {
        // The fields are read when the runnable runs, not when it is posted, so several quick
        // posts all deliver the latest state.
        mainHandler.post(new Runnable() {
            @Override public void run() {
                Callback cb = callback;
                if (cb != null) cb.onState(state, readyUrl, currentDetail);
            }
        });
    }

    /** 派发 bundle 版本摘要到主线程回调。 */
    private void postBundleInfo() {
        // The summary is captured at post time, unlike postState, so each post delivers the value
        // it was created with.
        final String summary = bundleSummary;
        mainHandler.post(new Runnable() {
            @Override public void run() {
                Callback cb = callback;
                if (cb != null && summary != null && !summary.isEmpty()) cb.onBundleInfo(summary);
            }
        });
    }

    /**
     * 首启引导用户填写 DeepSeek API Key：状态设为「等待配置 DeepSeek API Key…」并派发
     * {@link Callback#onApiKeyRequired}；工作线程等待用户处理、会话取消或
     * {@link #API_KEY_WAIT_MS} 超时。
     *
     * <p>等待通过 {@link #apiKeyLock} 上的 {@link Object#wait(long)} 实现，UI 层调
     * {@link #submitApiKeyPrompt()} 触发 {@link Object#notifyAll()}。
     */
    private void promptForApiKey(int mySession) {
        synchronized (lock) {
            if (mySession != session) return;
            // The flag is reset under the state lock, not under apiKeyLock; a submit that arrives
            // before this reset is discarded, and the wait below still begins.
            apiKeyResolved = false;
            state = State.STARTING;
            stateSinceMs = System.currentTimeMillis();
            currentDetail = "等待配置 DeepSeek API Key…";
        }
        log.log("[apikey] 未配置 DeepSeek API Key，等待用户在 App 内填写（最多 300 秒，可跳过）");
        postState();

        // The UI is asked for the key only after the STARTING detail has been posted, so the
        // dialog opens while the waiting text is already shown.
        mainHandler.post(new Runnable() {
            @Override public void run() {
                Callback cb = callback;
                if (cb != null) cb.onApiKeyRequired();
            }
        });

        long deadline = System.currentTimeMillis() + API_KEY_WAIT_MS;
        synchronized (apiKeyLock) {
            while (!apiKeyResolved) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) break;
                if (isCancelled(mySession)) break;
                // The wait is split into slices of at most 500 ms. With 1200 ms left it waits 500,
                // 500 and then 200 ms, rechecking cancellation and the deadline between slices.
                try {
                    // 分片等待，让取消 / 超时能及时生效；notifyAll() 也能立即唤醒。
                    apiKeyLock.wait(Math.min(500, wait));
                } catch (InterruptedException ie) {
                    // An interrupt ends the wait early and restores the interrupt flag for later
                    // code on this thread.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        log.log("[apikey] 首启引导结束（" + (apiKeyResolved ? "用户已处理" : "超时/取消") + "）");
    }

    /**
     * UI 层在用户填写 / 跳过 DeepSeek API Key 后调用：唤醒等待中的工作线程继续启动。
     * 保存 key 由 UI 侧负责。
     */
    void submitApiKeyPrompt() {
        // Setting the flag and notifying inside the same monitor ensures the waiting loop either
        // sees the flag before waiting or is woken by notifyAll.
        synchronized (apiKeyLock) {
            apiKeyResolved = true;
            apiKeyLock.notifyAll();
        }
    }

    /** 是否正在等待用户填写 API Key。 */
    boolean isWaitingForApiKey() {
        // Depends on the detail text set by promptForApiKey containing "API Key"; changing that
        // text would make this return false.
        return state == State.STARTING && !apiKeyResolved
                && currentDetail != null && currentDetail.contains("API Key");
    }

    /** 注入内置 WebView 诊断信息。 */
    void setWebViewDiagnostics(List<String> list) {
        if (list == null) return;
        // Copies the list so later changes by the caller do not alter the stored diagnostics.
        webViewDiagnostics = new ArrayList<>(list);
    }

    /** 注入外部存储/共享目录权限状态摘要；空值忽略。 */
    void setStoragePermissionStatus(String status) {
        if (status != null && !status.isEmpty()) storagePermissionStatus = status;
    }

    /** 旧版 proot 运行数据（rt 目录）是否存在，供 UI 决定是否显示「清理旧版运行数据」项。 */
    boolean hasLegacyData() {
        // Only the legacy runtime directory is checked; the legacy tmp directory alone does not
        // count.
        return new File(filesDir, "rt").isDirectory();
    }

    /**
     * 删除旧版 proot 运行数据（filesDir/rt 与 filesDir/tmp），在后台线程执行，
     * 结果写到启动日志。不影响 rt2。
     */
    void cleanLegacyData() {
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                log.log("");
                log.log("===== 清理旧版 proot 运行数据 =====");
                // Deletion does not touch session state and only removes the legacy rt and tmp
                // directories, so it can run while the rt2 runtime is in use.
                FileSys fs = new AndroidFileSys();
                File legacyRt = new File(filesDir, "rt");
                File legacyTmp = new File(filesDir, "tmp");
                try {
                    // 仅删除存在的目录。
                    if (fs.exists(legacyRt)) {
                        log.log("[legacy] 删除: " + legacyRt.getAbsolutePath());
                        InstallerCore.deleteRecursive(legacyRt, fs, log);
                    }
                    if (fs.exists(legacyTmp)) {
                        log.log("[legacy] 删除: " + legacyTmp.getAbsolutePath());
                        InstallerCore.deleteRecursive(legacyTmp, fs, log);
                    }
                    log.log("[legacy] 旧版运行数据清理完成");
                } catch (Throwable t) {
                    log.logThrowable("[legacy] 清理旧版运行数据失败", t);
                }
            }
        }, "dsh-local-legacy-clean");
        t.setDaemon(true);
        t.start();
    }

    /**
     * 「运行时检查」项（存储权限 / 打开请求目录 / 兼容日志 / 已处理打开请求数 / API Key /
     * 旧版数据 / 运行时目录）。只读取不创建，不抛。
     */
    private List<String> buildRuntimeChecks() {
        List<String> out = new ArrayList<>();
        try {
            out.add("外部存储权限: " + storagePermissionStatus
                    + "（授权后工作区选择器可见 /storage/emulated/0；例如 /storage/emulated/0/Documents）");
            // The open-request directory is only reported here, not created or cleared.
            File openDir = getOpenRequestsDir();
            out.add("DSH_LOCAL_OPEN_DIR: " + openDir.getAbsolutePath());
            out.add("DSH_LOCAL_COMPAT_LOG: " + getCompatLogFile().getAbsolutePath() + "（hardlink 回退日志）");
            out.add("已处理「打开文件」请求: " + handledOpenRequests + " 个（原生查看器）");
            out.add("DeepSeek API Key: " + ApiKeyText.mask(apiKey)
                    + "（仅本机 SharedPreferences 保存，诊断只显示前 6 位）");
            // 旧版 proot 运行数据存在时提示可清理释放空间。
            File legacyRt = new File(filesDir, "rt");
            // The legacy size is computed only when the directory exists, since summarizeDir walks
            // the whole tree.
            if (legacyRt.isDirectory()) {
                out.add("旧版 proot 运行数据: 存在（" + dirSizeText(legacyRt) + "），可用 ⋮ →「清理旧版运行数据」释放空间");
            } else {
                out.add("旧版 proot 运行数据: 不存在");
            }
            out.add("运行时目录: " + installer.getRtDir().getAbsolutePath());
        } catch (Throwable t) {
            out.add("（收集运行时检查信息异常: " + t + "）");
        }
        return out;
    }

    /** 递归目录占用字节数的人类可读串。不抛。 */
    private static String dirSizeText(File dir) {
        // A one-element array works as a mutable total that the recursive summarizeDir calls
        // share.
        final long[] sum = {0};
        try {
            summarizeDir(dir, sum);
        } catch (Throwable ignored) {
            // 忽略，规模仅参考
        }
        return BionicInfo.formatBytes(sum[0]);
    }

    private static void summarizeDir(File dir, long[] sum) {
        File[] entries = dir.listFiles();
        // listFiles returns null for unreadable or vanished entries; those are skipped and add
        // nothing to the total.
        if (entries == null) return;
        for (File e : entries) {
            if (e.isDirectory()) summarizeDir(e, sum);
            else sum[0] += e.length();
        }
    }

    /**
     * 写入连接调优 patch（{@link LaunchPatch}）。失败时记录错误并把
     * {@link #launchPatchExists} 置 false，使启动尝试不传入 patch 路径。不抛。
     */
    private void ensureLaunchPatch() {
        try {
            File f = LaunchPatch.writeTo(installer.getRtDir(), log);
            launchPatchPath = f.getAbsolutePath();
            // Existence is checked on disk after writing, and only a real file enables passing the
            // patch to attempts.
            launchPatchExists = f.isFile();
            launchPatchError = "";
            log.log("[patch] patch 文件: " + launchPatchPath + "，存在=" + launchPatchExists
                    + "，内容: " + LaunchPatch.summary());
        } catch (Throwable t) {
            // The expected path is still recorded after a failure so diagnostics can show where
            // the patch should be.
            launchPatchPath = LaunchPatch.fileOf(installer.getRtDir()).getAbsolutePath();
            launchPatchExists = false;
            launchPatchError = describeThrowable(t);
            log.logThrowable("[patch] 写入连接调优配置失败（L1/L3/L4 将不带 patch 启动）", t);
        }
    }

    /** 注入内置 WebView 页内日志。 */
    void setPageLogs(List<String> lines) {
        if (lines == null) return;
        // Copied so the stored page logs stay fixed even if the caller later changes its list.
        pageLogs = new ArrayList<>(lines);
    }

    /** WebSocket /api/remote.mux 探测结果注入，并写入启动日志；空值忽略。 */
    void setWsProbeResult(String result) {
        // Null and empty results are ignored, so a previous probe result is not cleared by an
        // empty update.
        if (result == null || result.isEmpty()) return;
        wsProbeResult = result;
        log.log("[webview] WS 探测结果: " + result);
    }

    /** 拼 WebView 诊断行：注入的条目 + 缺少时补一行 WebSocket 探测结果。 */
    private List<String> buildWebViewDiagnostics() {
        List<String> out = new ArrayList<>(webViewDiagnostics);
        boolean hasWs = false;
        for (String s : out) {
            // Any injected line containing the WS probe label counts, and then no separate WS line
            // is added.
            if (s.contains("WS 探测")) {
                hasWs = true;
                break;
            }
        }
        if (!hasWs) {
            out.add("WS 探测（/api/remote.mux）: "
                    + (wsProbeResult.isEmpty() ? "尚未执行/无结果" : wsProbeResult));
        }
        return out;
    }

    /** DSH 配置 patch 区块：patch 路径与存在性、写入错误、内容摘要、是否传入。 */
    private List<String> buildDshConfigInfo() {
        List<String> out = new ArrayList<>();
        try {
            // Uses the installer's expected patch path when none has been recorded yet, for
            // example before the first session.
            String path = launchPatchPath.isEmpty()
                    ? LaunchPatch.fileOf(installer.getRtDir()).getAbsolutePath() : launchPatchPath;
            File f = new File(path);
            out.add("patch 文件: " + path);
            out.add("存在: " + (f.isFile() ? "是（" + f.length() + " 字节）" : "否")
                    + (launchPatchExists ? "" : "（L1/L3/L4 将不带 patch 启动）"));
            if (!launchPatchError.isEmpty()) out.add("写入错误: " + launchPatchError);
            out.add("内容摘要: " + LaunchPatch.summary());
            out.add("已通过 --patch 传入: " + (launchPatchExists
                    ? "是（L1/L3/L4；L2 不带 patch 兼容兜底）" : "否（patch 不可用）"));
            out.add("说明: 关闭 WebView permessage-deflate 压缩、心跳 2s→15s，用于修复手机 WebView"
                    + " 到 /api/remote.mux 的连接不稳定（权限页 no active host connection）");
        } catch (Throwable t) {
            out.add("（收集 DSH 配置信息异常: " + t + "）");
        }
        return out;
    }

    /**
     * 应用本地版运行时兼容补丁（{@link NativeCommandPatcher#applyAll}），结果记入日志并缓存到
     * {@link #nativePatchResults} 供诊断区展示。异常只记日志、清空结果，不阻断启动。
     */
    private void applyRuntimePatches() {
        try {
            // The compat log is recreated with a fresh header each session before the patches are
            // applied.
            prepareCompatLog();
            nativePatchResults = NativeCommandPatcher.applyAll(installer.getRtDir(), log);
            for (NativeCommandPatcher.PatchResult r : nativePatchResults) {
                log.log("[compat-patch] " + r.label + " → " + r.status + "（" + r.message + "）");
            }
        } catch (Throwable t) {
            log.logThrowable("[compat-patch] 应用运行时补丁异常", t);
            // On failure the result list is emptied, so buildNativePatchInfo shows each target as
            // not run.
            nativePatchResults = new ArrayList<>();
        }
    }

    /** 重建 hardlink 回退日志文件并写入表头。失败只记日志不抛。 */
    private void prepareCompatLog() {
        try {
            // This local name hides the log field, which is why the buffer is reached through
            // this.log below.
            File log = getCompatLogFile();
            File parent = log.getParentFile();
            if (parent != null && !parent.isDirectory()) parent.mkdirs();
            String header = "[compat] DSHLocal " + VERSION_NAME + " compat log @ "
                    + new java.util.Date() + "\n";
            // false truncates the file, so each session starts the compat log with only the new
            // header.
            OutputStream os = new FileOutputStream(log, false);
            try {
                os.write(header.getBytes("UTF-8"));
                os.flush();
            } finally {
                os.close();
            }
            this.log.log("[compat-log] 已初始化: " + log.getAbsolutePath());
        } catch (Throwable t) {
            this.log.logThrowable("[compat-log] 初始化失败", t);
        }
    }

    /** hardlink 回退日志文件（{@code <rt>/home/.dsh-compat.log}）。 */
    File getCompatLogFile() {
        // The relative path is converted to the platform separator before being joined to the
        // runtime directory.
        return new File(installer.getRtDir(), "home/.dsh-compat.log".replace("/", File.separator));
    }

    /**
     * 清理上一轮残留的「打开文件」请求文件（.json / .tmp），只删普通文件、不递归。
     * 失败只记日志不抛。在启动服务前调用。
     */
    private void clearOpenRequests() {
        try {
            File dir = getOpenRequestsDir();
            File[] entries = dir.listFiles();
            if (entries == null) return;
            int removed = 0;
            for (File f : entries) {
                // Only regular .json and .tmp files directly in the directory are deleted;
                // subdirectories and other files stay.
                if (f.isFile() && (f.getName().endsWith(".json") || f.getName().endsWith(".tmp"))) {
                    if (f.delete()) removed++;
                }
            }
            if (removed > 0) {
                log.log("[open-bridge] 已清理旧打开请求 " + removed + " 个: " + dir.getAbsolutePath());
            }
        } catch (Throwable t) {
            log.logThrowable("[open-bridge] 清理旧打开请求失败", t);
        }
    }

    /** 「打开文件」请求目录（{@code <rt>/home/.open-requests}）。 */
    File getOpenRequestsDir() {
        return new File(installer.getRtDir(), "home/.open-requests".replace("/", File.separator));
    }

    /** 原生查看器成功处理一个「打开文件」请求后调用，递增计数。 */
    void recordOpenRequestHandled() {
        // The increment is a plain read-then-write on a volatile field, used only for counting in
        // diagnostics.
        handledOpenRequests++;
        log.log("[open-bridge] 已用原生查看器打开请求（累计 " + handledOpenRequests + " 个）");
    }

    int getHandledOpenRequestCount() {
        return handledOpenRequests;
    }

    /**
     * 本地版兼容补丁区块：每个目标文件的路径 / 存在 / 是否含 marker / 备份 / 本次结果，
     * 以及 hardlink 回退日志尾（最后 20 行）。所有 IO 都在 try/catch 内，不抛。
     */
    private List<String> buildNativePatchInfo() {
        List<String> out = new ArrayList<>();
        try {
            File rt = installer.getRtDir();
            // A copy is iterated so a session that replaces nativePatchResults meanwhile does not
            // affect this pass.
            List<NativeCommandPatcher.PatchResult> results = new ArrayList<>(nativePatchResults);
            for (NativeCommandPatcher.TargetSpec spec : NativeCommandPatcher.defaultTargets()) {
                File bin = new File(rt, spec.relativePath);
                File backup = NativeCommandPatcher.backupOf(bin);
                NativeCommandPatcher.PatchResult r = null;
                for (NativeCommandPatcher.PatchResult x : results) {
                    // Results are matched to targets by label; a target with no matching result is
                    // shown as not run.
                    if (x.label != null && x.label.equals(spec.label)) { r = x; break; }
                }
                out.add("[" + spec.label + "]");
                out.add("  文件: " + bin.getAbsolutePath());
                out.add("  存在: " + (bin.isFile() ? "是（" + bin.length() + " 字节）" : "否"));
                // A file that cannot be read counts as not patched, the same as one without the
                // marker.
                out.add("  已应用（marker " + spec.marker + "）: "
                        + ((NativeCommandPatcher.readText(bin) != null
                                && NativeCommandPatcher.readText(bin).contains(spec.marker)) ? "是" : "否"));
                out.add("  备份: " + backup.getAbsolutePath() + "，存在=" + backup.isFile());
                if (r != null) {
                    out.add("  本次结果: " + r.status + " — " + r.message);
                    out.add("  替换处数: " + r.replacements
                            + "，大小: " + r.bytesBefore + " → " + r.bytesAfter + " 字节");
                } else {
                    out.add("  本次结果: 尚未执行/异常");
                }
            }
            out.add("说明: Android 容器可能禁止 hard link（EACCES/EPERM 等），DSH 会话日志/附件发布依赖"
                    + "硬链接；运行时补丁改为 rename / copyFile(COPYFILE_EXCL) 回退，不改 bionic bundle。");
            // 回退日志尾（最后 20 行）
            File compatLog = getCompatLogFile();
            out.add("");
            out.add("hardlink 回退日志（" + compatLog.getAbsolutePath() + "，最后 20 行）:");
            // Only the last 20 lines of the compat log are shown, with blank lines dropped.
            List<String> tail = tailLines(NativeCommandPatcher.readText(compatLog), 20);
            if (tail.isEmpty()) {
                out.add("  （暂无；若聊天/附件正常说明无需回退或尚未触发）");
            } else {
                for (String l : tail) out.add("  " + l);
            }
        } catch (Throwable t) {
            out.add("（收集本地兼容补丁信息异常: " + t + "）");
        }
        return out;
    }

    /** 取文本最后 maxLines 行中的非空行（保留顺序）；空文本返回空列表。 */
    private static List<String> tailLines(String text, int maxLines) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        String[] lines = text.split("\n");
        // Blank lines are skipped within the last maxLines lines, so the result can be shorter.
        // For example, "a\n\nb" with maxLines 2 gives only "b".
        int start = Math.max(0, lines.length - maxLines);
        for (int i = start; i < lines.length; i++) {
            if (!lines[i].isEmpty()) out.add(lines[i]);
        }
        return out;
    }

    /** 当前会话是否已被取消（被 stop / restart / 新 session 打断）。 */
    private boolean isCancelled(int mySession) {
        // Any one condition cancels: a newer session number, or a stop, restart or clean setting
        // cancelRequested or userStopped. After beginSession all three are clear for the new
        // number.
        return mySession != session || cancelRequested || userStopped;
    }

    /**
     * 清洗一行日志：剥离 ANSI/VT100 转义序列并去首尾空白，并按
     * {@link #LIVE_LINE_MAX_CHARS} 截断极端长行。
     */
    private static String sanitizeLine(String raw) {
        String s = stripAnsi(raw).trim();
        if (s.length() > LIVE_LINE_MAX_CHARS) {
            s = s.substring(0, LIVE_LINE_MAX_CHARS) + " …(截断)";
        }
        return s;
    }

    /** 去除 ANSI/VT100 转义序列（颜色码、光标移动等）。 */
    private static String stripAnsi(String s) {
        if (s == null) return "";
        // Lines without an ESC character skip the regex entirely.
        if (s.indexOf('\u001B') < 0) return s; // 快速路径：无 ESC 直接返回
        return ANSI_PATTERN.matcher(s).replaceAll("");
    }

    /** 在列表锁内取末尾 n 行的副本。 */
    private static List<String> tailOf(List<String> live, int n) {
        List<String> out = new ArrayList<>();
        if (live == null) return out;
        synchronized (live) {
            // Copies under the list's lock so the reader cannot change it mid-copy; with 50 lines
            // and n = 10, indices 40 to 49 are copied.
            for (int i = Math.max(0, live.size() - n); i < live.size(); i++) out.add(live.get(i));
            return out;
        }
    }

    /** 把 List&lt;String&gt; 用空格拼成人类可读命令行。 */
    private static String joinStrings(List<String> parts) {
        // List parts are joined with spaces to read as a command line, while the array overload
        // below uses commas for ABI lists.
        if (parts == null) return "";
        StringBuilder b = new StringBuilder();
        for (String s : parts) {
            if (b.length() > 0) b.append(' ');
            b.append(s);
        }
        return b.toString();
    }

    /** 把 String[] 用逗号拼（Build.SUPPORTED_ABIS 等）。 */
    private static String joinStrings(String[] parts) {
        if (parts == null) return "";
        StringBuilder b = new StringBuilder();
        for (String s : parts) {
            if (b.length() > 0) b.append(',');
            b.append(s);
        }
        return b.toString();
    }

    /** 把 Throwable 的 getClass().getSimpleName() 与 message 拼成短字符串。 */
    private static String describeThrowable(Throwable t) {
        if (t == null) return "未知错误";
        String name = t.getClass().getSimpleName();
        String msg = t.getMessage();
        // Gives forms such as "IOException: message", or only the class name when there is no
        // message.
        return name + (msg == null ? "" : ": " + msg);
    }

    /* ------------------------------------------------------------------
     * 内部共享状态（读取线程写，工作线程读）。
     * ------------------------------------------------------------------ */

    /** 单次启动尝试的共享状态：就绪标志 / readyUrl / 退出码 / 输出尾部。 */
    private static final class AttemptState {
        volatile boolean ready;
        volatile boolean eof;
        /**
         * Stays -1 until the reader's finally block records the real exit code.
         */
        volatile int exitCode = -1;
        volatile String readyUrl = "";
        /**
         * Only the reader thread increments this; the waiting loop reads it only to see whether
         * any output has arrived yet.
         */
        volatile int lineCount;
        final List<String> tail = new ArrayList<>();
        volatile long lastOutputAtMs = System.currentTimeMillis();

        /** 滚动保存尾部（最多 40 行）；同时累加行数判定「有无输出」。 */
        void record(String line) {
            // Keeps the newest 40 lines by removing from the front as new lines come in.
            synchronized (tail) {
                tail.add(line);
                while (tail.size() > SERVICE_OUTPUT_TAIL_LINES) tail.remove(0);
            }
            lineCount++;
            lastOutputAtMs = System.currentTimeMillis();
        }

        List<String> tailSnapshot() {
            synchronized (tail) {
                // Returns a copy made under the lock, so the result stays fixed while the reader
                // keeps appending.
                return new ArrayList<>(tail);
            }
        }
    }

    /** 单次尝试结果 + 关联 readyUrl（失败时为 null）。 */
    private static final class AttemptOutcome {
        final AttemptResult result;
        final String readyUrl;

        AttemptOutcome(AttemptResult r, String u) {
            this.result = r;
            this.readyUrl = u;
        }
    }

    /** 当前是否有存活的服务进程。 */
    boolean hasProcess() {
        // Reads the field once so the null check and the liveness check use the same reference.
        Process p = process;
        return p != null && ProcKiller.isAlive(p);
    }

    /** 写入一行外部日志（避免暴露内部 LogBuffer）。 */
    void logExternal(String line) {
        log.log(line);
    }

    /** 应用包名。 */
    String getAppContextPackage() {
        return appContext.getPackageName();
    }

    /** 把外部异常写入启动日志与 logcat。 */
    void logException(String header, Throwable t) {
        log.logThrowable(header, t);
        // Unlike the other logging paths, this also writes to logcat under TAG.
        Log.w(TAG, header, t);
    }

    /** 最近一次进程退出码。 */
    int getLastExitCode() {
        return lastExitCode;
    }

    /** 最后一次成功启动时的 readyUrl。 */
    String getLastReadyUrl() {
        // Set only on entering READY and never cleared by stop or clean, so it can hold a URL
        // after the service is gone.
        return lastReadyUrl;
    }

    /** 最后一次成功启动时的 readyUrl，仅在进入 READY 时写入（{@link #lock} 内）。 */
    private volatile String lastReadyUrl;

    /** 释放 callback 引用避免 Activity 销毁后泄漏。 */
    void releaseCallback() {
        // Posted runnables check the callback when they run, so clearing it here also silences
        // callbacks already queued.
        this.callback = null;
    }

    /** 等 Thread 退出（最多 timeout ms）；跳过 null 与当前线程，不抛。 */
    private static void joinThread(Thread t, long timeoutMs) {
        // Joining the current thread would only wait for the full timeout, so that case and null
        // are skipped.
        if (t == null || t == Thread.currentThread()) return;
        try {
            t.join(timeoutMs);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    /** sleep；被中断时恢复中断标志，不抛。 */
    private static void sleep(long ms) {
        try {
            // The interrupt flag is restored so polling loops using this method can still see the
            // interrupt afterwards.
            Thread.sleep(ms);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    /** 静默关闭任意 Closeable；Throwable 一律吞。 */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            // Any Throwable from close is swallowed, since the stream's data has already been read
            // or is no longer needed.
            c.close();
        } catch (Throwable ignored) {
            // 忽略
        }
    }
}
