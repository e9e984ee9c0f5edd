/*
 * Hosts a locally started service's web interface in a WebView and switches the screen between a
 * startup progress page, a failure page, an API key page and the web page, driven by states that
 * LocalRuntime reports through runtimeCallback. A main-thread Handler runs two loops: a 500 ms
 * tick that refreshes install/start progress while the activity is resumed and the runtime is
 * busy, and a 1 s poll that reads request files on a background thread and posts them back for
 * one-at-a-time dialogs. WebView callbacks inject two asset scripts, record page logs and API
 * checks into diagnostics that are pushed to the runtime, probe a WebSocket after each page load,
 * and send navigation to the WebView, the system browser or other apps. Shared fields such as
 * needReloadOnReady, loadedUrl and pageGeneration tie these paths together, so restarts force a
 * reload and delayed probes only act on the page that scheduled them.
 */
package com.melrotec.phone.local;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {
    private static final String TAG = "DSHLocal";
    /**
     * Appended once to the WebView user agent. Both WebView setups check for the "DSHLocal/" token
     * first, so a WebView that already carries the suffix does not get it twice.
     */
    private static final String UA_SUFFIX = " DSHLocal/0.2.4";

    /**
     * Shorthand for the layout constants used by every programmatic layout below.
     */
    private static final int MP = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Window for doubleTapExit: a second back press within 2000 ms of the first finishes the
     * activity; a slower one only shows the exit toast again.
     */
    private static final long BACK_PRESS_INTERVAL_MS = 2000L;
    private static final int REQ_FILE_CHOOSER = 1001;

    /**
     * The failure page is shared by two situations; failureMode, set by showFailurePage, decides
     * what the primary and secondary buttons do.
     */
    private static final int FAILURE_MODE_RUNTIME = 0; // 按钮：重试安装 / 重新安装
    private static final int FAILURE_MODE_PAGE = 1;    // 按钮：重新加载 / 重启服务

    /**
     * Period of the startup tick; onUiTick reschedules itself at this rate only while the runtime
     * is installing or starting.
     */
    private static final long UI_TICK_MS = 500L;

    private FrameLayout root;
    private WebView webView;
    private ProgressBar progressBar;
    private ImageButton menuButton;

    // loading / 失败页
    private View startupView;
    private TextView startupPhaseView;
    private TextView startupStatusView;
    private TextView startupInfoView;
    private ProgressBar startupProgress;

    private View failureView;
    private TextView failureTitleView;
    private TextView failureDetailView;
    private Button failurePrimaryButton;
    private Button failureSecondaryButton;
    private Button failureCopyButton;
    private TextView failureTechLink;
    private int failureMode = FAILURE_MODE_RUNTIME;

    /**
     * Obtained through LocalRuntime.get in onCreate; every runtime query and action in this class
     * goes through this field, and onDestroy detaches the callback from it.
     */
    private LocalRuntime runtime;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guards against posting uiTick twice; it is cleared either by stopUiTick or by the tick
     * itself when onUiTick returns false, so startUiTick can start a fresh loop later.
     */
    private boolean uiTickRunning;
    private final Runnable uiTick = new Runnable() {
        @Override
        public void run() {
            // A false result (paused, no runtime, or no longer installing/starting) ends the loop
            // without reposting and clears the running flag.
            if (onUiTick()) {
                handler.postDelayed(this, UI_TICK_MS);
            } else {
                uiTickRunning = false;
            }
        }
    };

    private boolean resumed;
    /**
     * Set just before a restart, reinstall, retry or key change; the next READY state consumes it
     * and passes it as force to loadRuntimeUrl, so the page reloads even when the ready URL is
     * unchanged.
     */
    private boolean needReloadOnReady;
    /**
     * currentUrl is the last URL asked for; loadedUrl is the last URL actually handed to loadUrl
     * and lets loadRuntimeUrl skip a repeated load of the same address.
     */
    private String currentUrl;
    private String loadedUrl;

    /**
     * Pending WebView file chooser callback; onShowFileChooser answers an older one with null
     * before replacing it, and onActivityResult takes and clears it before delivering results.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private long lastBackPressAt;

    private View apiKeyView;
    private EditText apiKeyInput;
    private TextView apiKeyErrorView;
    private boolean apiKeyPageShown;
    /**
     * Limits the missing-key hint toast to one showing per activity instance, although
     * checkWebViewFeatures asks for it after every finished page.
     */
    private boolean apiKeyToastShown;
    /**
     * Cache for the polyfill asset; a non-empty polyfillLoadError marks a load that already
     * failed, so later calls return null without reading the asset again. polyfillMode is a
     * human-readable label that ends up in diagnostics.
     */
    private String polyfillScript;
    private String polyfillLoadError = "";
    private String polyfillMode = "未注册";
    private static final String POLYFILL_ASSET = "polyfill/early.js";
    /**
     * Set the first time the onPageStarted injection succeeds and never cleared; it stops
     * onPageFinished from relabelling the polyfill mode as the finished fallback.
     */
    private boolean pageStartedPolyfillDone;
    private String storagePermissionStatus = "未知（尚未检查）";
    /**
     * Ensures the runtime permission prompt is requested at most once per activity instance, even
     * if requestStoragePermissionsIfNeeded is called again.
     */
    private boolean storagePermissionRequested;
    private static final int REQ_STORAGE_PERMISSION = 1002;
    /**
     * Same caching scheme as the polyfill fields, for the shim asset.
     */
    private String shimScript;
    private String shimLoadError = "";
    private String shimMode = "未注册";
    private static final String SHIM_ASSET = "webview/shim.js";
    /**
     * Bounded log of page events (console, errors, navigation, probe results); recordPageLog
     * appends here and copies the newest 150 entries to the runtime.
     */
    private final RingBufferLog pageLog = new RingBufferLog();
    /**
     * latestWsProbe holds the summarized probe result shown in diagnostics; latestWsProbeRaw keeps
     * the JSON text the page reported, which the delayed toast check inspects.
     */
    private String latestWsProbe = "";
    private String latestWsProbeRaw = "";
    /**
     * Incremented on every onPageStarted; scheduleWsProbe captures the value so its delayed
     * runnables can tell whether the page has changed since they were posted.
     */
    private int pageGeneration;
    /**
     * Replaced as a whole by each feature check; updateWebViewDiagnostics copies it and appends
     * shim, log and probe lines.
     */
    private List<String> webApiStatus = new ArrayList<>();
    private Dialog loginDialog;
    private WebView loginPopup;
    /**
     * FIFO of parsed open requests; it is only read and written on the main thread, because the
     * polling thread hands its results over through handler.post.
     */
    private final List<OpenFileRequest> pendingOpenRequests = new ArrayList<>();
    /**
     * True while an open-request dialog is on screen, so showNextOpenRequestDialog shows them
     * strictly one after another.
     */
    private boolean openRequestDialogVisible;
    private boolean openRequestPolling;
    private final Runnable openRequestPoll = new Runnable() {
        @Override
        public void run() {
            // Checked again inside the runnable so a stop that happens while a run is already
            // queued ends the loop instead of reposting.
            if (!openRequestPolling) {
                return;
            }
            pollOpenRequestsAsync();
            // Reposts every second regardless of whether the previous background read has
            // finished, so each run starts its own reader thread.
            handler.postDelayed(this, 1000L);
        }
    };
    private static final long WS_PROBE_DELAY_MS = 2000L;
    private static final long WS_PROBE_TOAST_DELAY_MS = 4000L;
    /**
     * Script run in the page: it builds a ws: or wss: URL from the page's own protocol and host,
     * opens a WebSocket to /api/remote.mux, and reports each open, error and close event through
     * DSHNative.report as JSON with kind 'wsprobe' and the elapsed milliseconds. After open it
     * closes the socket itself, so a working endpoint normally reports open followed by close; a
     * thrown exception is reported with result 'throw'.
     */
    private static final String WS_PROBE_JS =
            "(function(){try{var proto=location.protocol==='https:'?'wss:':'ws:';"
                    + "var url=proto+'//'+location.host+'/api/remote.mux';var t0=Date.now();"
                    + "var s=new WebSocket(url);"
                    + "function rep(o){try{var d={kind:'wsprobe',ms:Date.now()-t0};"
                    + "for(var k in o) d[k]=o[k];"
                    + "window.DSHNative.report(JSON.stringify(d));}catch(e){}}"
                    + "s.onopen=function(){rep({result:'open'});try{s.close()}catch(e){}};"
                    + "s.onerror=function(){rep({result:'error'})};"
                    + "s.onclose=function(ev){rep({result:'close',code:ev.code,reason:ev.reason,clean:ev.wasClean})};"
                    + "}catch(e){try{window.DSHNative.report(JSON.stringify({kind:'wsprobe',"
                    + "result:'throw',detail:String(e)}));}catch(_){}}})();";

    private String bundleSummary = "";

    /**
     * Runtime events are forwarded to the UI: state changes go through handleRuntimeState, bundle
     * info refreshes the startup text, and a key request opens the API key page.
     */
    private final LocalRuntime.Callback runtimeCallback = new LocalRuntime.Callback() {
        @Override
        public void onState(LocalRuntime.State state, String readyUrl, String message) {
            handleRuntimeState(state, readyUrl, message);
        }

        @Override
        public void onBundleInfo(String summary) {
            // A null summary is stored as an empty string so later string use needs no null check.
            bundleSummary = summary == null ? "" : summary;
            updateStartupUi();
        }

        @Override
        public void onApiKeyRequired() {
            showApiKeyPage(true);
        }
    };

    // -----------------------------------------------------------------------
    // 生命周期
    // -----------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are built before the runtime is obtained; at that point runtime is still null, so
        // the updateStartupUi call made while building the startup page returns early and the real
        // text arrives with the first state or tick.
        super.onCreate(savedInstanceState);
        applyDarkSystemBars();
        buildRoot();

        runtime = LocalRuntime.get(this);
        // From here on, runtime state changes reach handleRuntimeState; onDestroy calls
        // releaseCallback to end this link.
        runtime.setCallback(runtimeCallback);

        // 申请存储权限（结果异步回调，启动不依赖它）
        requestStoragePermissionsIfNeeded();

        // Picks the first screen from the runtime's current state: a busy runtime keeps the
        // startup page, a runtime already READY (for example when the activity is recreated while
        // the service keeps running) shows the web page at once, and anything else starts on the
        // startup page.
        if (runtime.isBusy()) {
            showStartupPage();
        } else if (runtime.getState() == LocalRuntime.State.READY) {
            showWebUi();
            loadRuntimeUrl(runtime.getReadyUrl(), false);
        } else {
            showStartupPage();
        }

        updateKeepScreenOn(true);
        // start is called in every branch, including READY; what it does in each state is decided
        // inside LocalRuntime.
        runtime.start();
        updateMenuVisibility();
        // The tick is only needed while installing or starting; later transitions into those
        // states start it from handleRuntimeState.
        if (runtime.isBusy()) {
            startUiTick();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed gates onUiTick, so progress refreshes only happen while the activity is in the
        // foreground.
        resumed = true;
        if (webView != null) {
            try {
                webView.onResume();
            } catch (Throwable e) {
                Log.w(TAG, "webview resume failed", e);
            }
        }
        // onPause stops the tick, so it is restarted here if the runtime is still busy.
        if (runtime != null && runtime.isBusy()) {
            startUiTick();
        }
        // 前台期间每秒轮询一次打开请求目录。
        startOpenRequestPolling();
    }

    @Override
    protected void onPause() {
        // resumed is cleared first, so a tick already posted returns false and stops rescheduling.
        resumed = false;
        stopUiTick();
        stopOpenRequestPolling();
        if (webView != null) {
            try {
                webView.onPause();
            } catch (Throwable e) {
                Log.w(TAG, "webview pause failed", e);
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Both handler loops are stopped and the runtime callback released before the WebView goes
        // away, so no delayed runnable or runtime event reaches a destroyed view. An open login
        // dialog is dismissed, and its dismiss listener destroys the popup WebView.
        stopUiTick();
        stopOpenRequestPolling();
        dismissLoginDialog();
        if (runtime != null) {
            runtime.releaseCallback();
        }
        // The WebView is detached from the layout, its loading stopped and its clients cleared
        // before destroy; the field is nulled so later code sees no WebView.
        if (webView != null) {
            try {
                if (root != null) {
                    root.removeView(webView);
                }
                webView.stopLoading();
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
                webView.setDownloadListener(null);
                webView.destroy();
            } catch (Throwable e) {
                Log.w(TAG, "destroy webview failed", e);
            }
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back handling in priority order: the API key page counts as skipping the key, startup
        // and failure pages require a double press to exit, the web page steps back through its
        // history, and only an empty history falls through to the double-press exit.
        if (apiKeyView != null && apiKeyView.getVisibility() == View.VISIBLE) {
            onApiKeySkip();
            return;
        }
        if (startupView != null && startupView.getVisibility() == View.VISIBLE) {
            doubleTapExit();
            return;
        }
        if (failureView != null && failureView.getVisibility() == View.VISIBLE) {
            doubleTapExit();
            return;
        }
        if (webView != null && webView.canGoBack()) {
            try {
                webView.goBack();
                return;
            } catch (Throwable e) {
                Log.w(TAG, "webview goBack failed", e);
            }
        }
        doubleTapExit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_FILE_CHOOSER) {
            return;
        }
        ValueCallback<Uri[]> callback = filePathCallback;
        filePathCallback = null;
        if (callback == null) {
            return;
        }
        // Results stay null when the picker is cancelled or returns no data, which tells the page
        // that no file was chosen.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                // Multi-selection arrives as ClipData, so it is read first; a single pick falls
                // back to getData. For example, choosing three files yields a three-element array
                // from the ClipData items.
                ClipData clipData = data.getClipData();
                if (clipData != null && clipData.getItemCount() > 0) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    results = new Uri[]{data.getData()};
                }
            } catch (Throwable e) {
                Log.w(TAG, "parse file chooser result failed", e);
            }
        }
        try {
            callback.onReceiveValue(results);
        } catch (Throwable e) {
            Log.w(TAG, "file chooser callback failed", e);
        }
    }

    // -----------------------------------------------------------------------
    // 状态机
    // -----------------------------------------------------------------------

    private void handleRuntimeState(LocalRuntime.State state, String readyUrl, String message) {
        // Events that arrive after the activity is finishing or destroyed are ignored, so no view
        // of a dead activity is touched.
        if (isFinishing() || isDestroyedCompat()) {
            return;
        }
        switch (state) {
            case INSTALLING:
            case STARTING:
                hideFailurePage();
                showStartupPage();
                updateKeepScreenOn(true);
                updateMenuVisibility();
                startUiTick();
                updateStartupUi();
                break;
            // On READY the tick stops and every overlay is hidden before the URL loads;
            // needReloadOnReady is read and cleared in one step so a forced reload happens only
            // once per restart.
            case READY:
                stopUiTick();
                hideFailurePage();
                hideStartupPage();
                showWebUi();
                updateKeepScreenOn(true);
                updateMenuVisibility();
                boolean reload = needReloadOnReady;
                needReloadOnReady = false;
                loadRuntimeUrl(readyUrl, reload);
                break;
            // FAILED and STOPPED both use runtime failure mode (retry and reinstall buttons) with
            // different titles, and stop keeping the screen on.
            case FAILED:
                stopUiTick();
                showFailurePage(FAILURE_MODE_RUNTIME,
                        getString(R.string.failure_title), buildRuntimeFailureDetail());
                updateKeepScreenOn(false);
                updateMenuVisibility();
                break;
            case STOPPED:
                stopUiTick();
                showFailurePage(FAILURE_MODE_RUNTIME,
                        getString(R.string.failure_stopped_title), buildRuntimeFailureDetail());
                updateKeepScreenOn(false);
                updateMenuVisibility();
                break;
            // IDLE returns to the startup page; showStartupPage already hides the menu button, so
            // no menu update is needed here.
            case IDLE:
                stopUiTick();
                hideFailurePage();
                showStartupPage();
                updateKeepScreenOn(true);
                break;
            default:
                break;
        }
    }

    /**
     * Detail text is the trimmed friendly failure summary, a blank line, then the generic hint; an
     * empty or blank summary yields the hint alone.
     */
    private String buildRuntimeFailureDetail() {
        String summary = runtime.getFriendlyFailure();
        StringBuilder sb = new StringBuilder();
        if (summary != null && !summary.trim().isEmpty()) {
            sb.append(summary.trim()).append("\n\n");
        }
        sb.append(getString(R.string.failure_hint));
        return sb.toString();
    }

    // -----------------------------------------------------------------------
    // UI 构建
    // -----------------------------------------------------------------------

    private void buildRoot() {
        // Children added later are drawn above earlier ones: progress bar, menu button, startup
        // page, failure page, then API key page; the WebView is later inserted at index 0 beneath
        // all of them.
        root = new FrameLayout(this);
        root.setBackgroundResource(R.drawable.bg_app);
        setContentView(root, new ViewGroup.LayoutParams(MP, MP));

        buildProgressBar();
        buildMenuButton();
        buildStartupPage();
        buildFailurePage();
        buildApiKeyPage();
    }

    /**
     * Clears the light-bar flags so system bar icons are drawn light on the dark bar colour; the
     * light navigation bar flag only exists on API 26 and above, hence the version check.
     */
    private void applyDarkSystemBars() {
        Window window = getWindow();
        try {
            window.setStatusBarColor(color(R.color.status_bar));
            window.setNavigationBarColor(color(R.color.status_bar));
            View decor = window.getDecorView();
            int visibility = decor.getSystemUiVisibility();
            visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            decor.setSystemUiVisibility(visibility);
        } catch (Throwable e) {
            Log.w(TAG, "apply system bars failed", e);
        }
    }

    private void buildProgressBar() {
        // Thin 3 dp determinate bar pinned to the top; the WebView chrome client drives its
        // progress and visibility.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setIndeterminate(false);
        try {
            progressBar.setProgressTintList(ColorStateList.valueOf(color(R.color.accent)));
            progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(color(R.color.bg)));
        } catch (Throwable e) {
            // 老版本忽略
        }
        progressBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MP, dp(3), Gravity.TOP);
        root.addView(progressBar, lp);
    }

    /** 右下角的 ⋮ 菜单按钮。 */
    private void buildMenuButton() {
        menuButton = new ImageButton(this);
        menuButton.setImageResource(R.drawable.ic_more);
        try {
            menuButton.setImageTintList(ColorStateList.valueOf(color(R.color.text_primary)));
        } catch (Throwable e) {
            // ignore
        }
        menuButton.setBackgroundResource(R.drawable.bg_fab_menu);
        menuButton.setContentDescription(getString(R.string.more_menu));
        menuButton.setPadding(dp(10), dp(10), dp(10), dp(10));
        // Hidden until updateMenuVisibility or showWebUi finds the web page ready.
        menuButton.setVisibility(View.GONE);
        menuButton.setElevation(dp(6));
        menuButton.setOnClickListener(this::showMenuPopup);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(44), dp(44),
                Gravity.END | Gravity.BOTTOM);
        lp.rightMargin = dp(14);
        // Placed at the bottom end, raised 96 dp from the bottom edge and 14 dp from the side.
        lp.bottomMargin = dp(96);
        root.addView(menuButton, lp);
    }

    private void buildStartupPage() {
        FrameLayout page = new FrameLayout(this);
        page.setBackgroundColor(color(R.color.bg));
        // Clickable and focusable pages consume touches and focus, so nothing beneath them (such
        // as the WebView) reacts while they are shown.
        page.setClickable(true);
        page.setFocusable(true);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(24), dp(52), dp(24), dp(24));

        TextView title = makeText(getString(R.string.app_name), 26, color(R.color.text_primary), true);
        column.addView(title);

        TextView subtitle = makeText(getString(R.string.app_subtitle), 14, color(R.color.text_secondary), false);
        subtitle.setPadding(0, dp(6), 0, 0);
        column.addView(subtitle);

        addSpacer(column, 40);

        startupPhaseView = makeText(StatusTexts.installPhaseTitle(), 20, color(R.color.text_primary), true);
        column.addView(startupPhaseView, new LinearLayout.LayoutParams(MP, WC));

        addSpacer(column, 16);

        startupProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        startupProgress.setMax(100);
        startupProgress.setProgress(0);
        // Starts indeterminate; updateStartupUi switches it to a determinate bar once the runtime
        // reports an install percentage of zero or more.
        startupProgress.setIndeterminate(true);
        try {
            startupProgress.setProgressTintList(ColorStateList.valueOf(color(R.color.accent)));
            startupProgress.setProgressBackgroundTintList(ColorStateList.valueOf(color(R.color.bg_dark)));
        } catch (Throwable e) {
            // ignore
        }
        column.addView(startupProgress, new LinearLayout.LayoutParams(MP, dp(10)));

        addSpacer(column, 12);

        startupStatusView = makeText(getString(R.string.startup_status_preparing), 13, color(R.color.text_primary), false);
        startupStatusView.setLineSpacing(dp(3), 1.0f);
        column.addView(startupStatusView, new LinearLayout.LayoutParams(MP, WC));

        addSpacer(column, 8);

        startupInfoView = makeText("", 12, color(R.color.text_dim), false);
        startupInfoView.setLineSpacing(dp(3), 1.0f);
        column.addView(startupInfoView, new LinearLayout.LayoutParams(MP, WC));

        // 弹性空白，把技术详情入口推到底部。
        View spacer = new View(this);
        // Weight 1 with zero height takes all spare vertical space, pushing the technical-details
        // link to the bottom of the page.
        column.addView(spacer, new LinearLayout.LayoutParams(MP, 0, 1));

        TextView techLink = makeLinkButton(getString(R.string.button_view_tech));
        techLink.setOnClickListener(v -> showTechDetailsDialog());
        techLink.setGravity(Gravity.CENTER);
        column.addView(techLink, new LinearLayout.LayoutParams(MP, WC));

        page.addView(column, new FrameLayout.LayoutParams(MP, MP));
        startupView = page;
        root.addView(page, new FrameLayout.LayoutParams(MP, MP));

        // Fills in the phase and status texts once every startup view exists; it returns early
        // while runtime is still null.
        updateStartupUi();
    }

    private void buildFailurePage() {
        FrameLayout page = new FrameLayout(this);
        page.setBackgroundColor(color(R.color.bg));
        page.setClickable(true);
        page.setFocusable(true);
        // The failure page starts hidden and is only shown through showFailurePage.
        page.setVisibility(View.GONE);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(22), dp(40), dp(22), dp(22));

        TextView mark = makeText("\u26a0", 34, color(R.color.warning), true);
        mark.setGravity(Gravity.CENTER_HORIZONTAL);
        column.addView(mark);

        failureTitleView = makeText(getString(R.string.failure_title), 20, color(R.color.text_primary), true);
        failureTitleView.setGravity(Gravity.CENTER_HORIZONTAL);
        failureTitleView.setPadding(0, dp(8), 0, 0);
        column.addView(failureTitleView);

        failureDetailView = makeText("", 13, color(R.color.text_secondary), false);
        failureDetailView.setLineSpacing(dp(3), 1.0f);
        // Selectable so the user can copy error details straight from the page.
        failureDetailView.setTextIsSelectable(true);
        failureDetailView.setPadding(0, dp(14), 0, 0);
        column.addView(failureDetailView, new LinearLayout.LayoutParams(MP, WC));

        addSpacer(column, 22);

        failurePrimaryButton = makeButton(getString(R.string.button_retry), true);
        failurePrimaryButton.setOnClickListener(v -> onFailurePrimary());
        column.addView(failurePrimaryButton, new LinearLayout.LayoutParams(MP, dp(50)));

        addSpacer(column, 8);

        failureSecondaryButton = makeButton(getString(R.string.button_reinstall), false);
        failureSecondaryButton.setOnClickListener(v -> onFailureSecondary());
        column.addView(failureSecondaryButton, new LinearLayout.LayoutParams(MP, dp(50)));

        addSpacer(column, 8);

        failureCopyButton = makeButton(getString(R.string.button_copy_diagnostics), false);
        failureCopyButton.setOnClickListener(v -> copyDiagnostics());
        column.addView(failureCopyButton, new LinearLayout.LayoutParams(MP, dp(50)));

        addSpacer(column, 12);

        failureTechLink = makeLinkButton(getString(R.string.button_view_tech));
        failureTechLink.setGravity(Gravity.CENTER);
        failureTechLink.setOnClickListener(v -> showTechDetailsDialog());
        column.addView(failureTechLink, new LinearLayout.LayoutParams(MP, WC));

        scroll.addView(column, new FrameLayout.LayoutParams(MP, WC));
        page.addView(scroll, new FrameLayout.LayoutParams(MP, MP));

        failureView = page;
        root.addView(page, new FrameLayout.LayoutParams(MP, MP));
    }

    private void buildApiKeyPage() {
        FrameLayout page = new FrameLayout(this);
        page.setBackgroundColor(color(R.color.bg));
        page.setClickable(true);
        page.setFocusable(true);
        page.setVisibility(View.GONE);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(24), dp(52), dp(24), dp(24));

        TextView title = makeText(getString(R.string.api_key_page_title), 22, color(R.color.text_primary), true);
        column.addView(title);

        TextView intro = makeText(getString(R.string.api_key_page_intro), 14, color(R.color.text_secondary), false);
        intro.setLineSpacing(dp(4), 1.0f);
        intro.setPadding(0, dp(12), 0, 0);
        column.addView(intro, new LinearLayout.LayoutParams(MP, WC));

        addSpacer(column, 20);

        apiKeyInput = new EditText(this);
        apiKeyInput.setSingleLine(true);
        // The visible-password variation shows the typed characters, so a pasted key can be
        // checked by eye.
        apiKeyInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        apiKeyInput.setHint(getString(R.string.api_key_hint));
        apiKeyInput.setHintTextColor(color(R.color.text_dim));
        apiKeyInput.setTextColor(color(R.color.text_primary));
        apiKeyInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        apiKeyInput.setTypeface(Typeface.MONOSPACE);
        apiKeyInput.setBackgroundResource(R.drawable.bg_input);
        apiKeyInput.setPadding(dp(14), dp(12), dp(14), dp(12));
        column.addView(apiKeyInput, new LinearLayout.LayoutParams(MP, WC));

        addSpacer(column, 8);

        apiKeyErrorView = makeText("", 12, color(R.color.danger), false);
        apiKeyErrorView.setVisibility(View.GONE);
        column.addView(apiKeyErrorView, new LinearLayout.LayoutParams(MP, WC));

        addSpacer(column, 8);

        TextView privacy = makeText(getString(R.string.api_key_page_privacy), 12, color(R.color.text_dim), false);
        privacy.setLineSpacing(dp(3), 1.0f);
        column.addView(privacy, new LinearLayout.LayoutParams(MP, WC));

        addSpacer(column, 26);

        Button save = makeButton(getString(R.string.button_save_and_start), true);
        save.setOnClickListener(v -> onApiKeySave());
        column.addView(save, new LinearLayout.LayoutParams(MP, dp(50)));

        addSpacer(column, 8);

        Button later = makeButton(getString(R.string.button_api_key_later), false);
        later.setOnClickListener(v -> onApiKeySkip());
        column.addView(later, new LinearLayout.LayoutParams(MP, dp(50)));

        scroll.addView(column, new FrameLayout.LayoutParams(MP, WC));
        page.addView(scroll, new FrameLayout.LayoutParams(MP, MP));

        apiKeyView = page;
        root.addView(page, new FrameLayout.LayoutParams(MP, MP));
    }

    /** 显示首次填写 API Key 页；fromRuntime=true 表示服务在等待用户填写 key 才能继续启动。 */
    private void showApiKeyPage(boolean fromRuntime) {
        // Pre-fills the stored key when there is one and puts the caret at the end of the text;
        // the inline error from an earlier attempt is hidden.
        if (apiKeyView == null) {
            return;
        }
        apiKeyPageShown = true;
        if (apiKeyInput != null) {
            String existing = ApiKeyStore.get(this);
            if (!existing.isEmpty()) {
                apiKeyInput.setText(existing);
            }
            apiKeyInput.setSelection(apiKeyInput.getText() == null ? 0 : apiKeyInput.getText().length());
        }
        if (apiKeyErrorView != null) {
            apiKeyErrorView.setVisibility(View.GONE);
        }
        hideFailurePage();
        apiKeyView.setVisibility(View.VISIBLE);
        // Brought to the front so the key page covers the startup and failure pages, and the menu
        // button is hidden while it is open.
        apiKeyView.bringToFront();
        if (menuButton != null) {
            menuButton.setVisibility(View.GONE);
        }
        Log.i(TAG, "show api key page, fromRuntime=" + fromRuntime);
    }

    private void hideApiKeyPage() {
        if (apiKeyView != null) {
            apiKeyView.setVisibility(View.GONE);
        }
    }

    private void onApiKeySave() {
        // The input is normalized before validation; an invalid key shows the inline error and
        // leaves the page open without storing anything.
        String key = apiKeyInput == null || apiKeyInput.getText() == null
                ? "" : apiKeyInput.getText().toString();
        key = ApiKeyText.normalize(key);
        if (!ApiKeyText.isValid(key)) {
            if (apiKeyErrorView != null) {
                apiKeyErrorView.setText(getString(R.string.api_key_invalid));
                apiKeyErrorView.setVisibility(View.VISIBLE);
            }
            return;
        }
        // After storing the key, a runtime waiting for the prompt is resumed; one that is READY,
        // FAILED or STOPPED is restarted with a forced reload; in any other state the key is only
        // stored.
        ApiKeyStore.set(this, key);
        ApiKeyStore.markPrompted(this);
        hideApiKeyPage();
        toast(getString(R.string.api_key_saved));
        if (runtime.isWaitingForApiKey()) {
            runtime.submitApiKeyPrompt();
        } else if (runtime.getState() == LocalRuntime.State.READY
                || runtime.getState() == LocalRuntime.State.FAILED
                || runtime.getState() == LocalRuntime.State.STOPPED) {
            needReloadOnReady = true;
            showStartupPage();
            runtime.restart();
            toast(getString(R.string.api_key_saved_restart));
        }
    }

    private void onApiKeySkip() {
        // Skipping still marks the prompt as shown, and releases a runtime that is waiting for the
        // key so startup continues without one.
        ApiKeyStore.markPrompted(this);
        hideApiKeyPage();
        toast(getString(R.string.api_key_later_toast));
        if (runtime.isWaitingForApiKey()) {
            runtime.submitApiKeyPrompt();
        }
    }

    /** 运行期修改 API Key（⋮ → DeepSeek API Key）：底部"保存"/"清除"/"取消"。 */
    private void showApiKeyDialog() {
        // Runtime-time editor opened from the menu, pre-filled with the stored key, offering save,
        // clear and cancel.
        try {
            LinearLayout column = new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setPadding(dp(20), dp(12), dp(20), dp(4));

            final EditText input = new EditText(this);
            input.setSingleLine(true);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            input.setHint(getString(R.string.api_key_hint));
            input.setText(ApiKeyStore.get(this));
            input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            input.setTypeface(Typeface.MONOSPACE);
            column.addView(input, new LinearLayout.LayoutParams(MP, WC));

            TextView tip = makeText(getString(R.string.api_key_dialog_tip), 12, color(R.color.text_dim), false);
            tip.setLineSpacing(dp(3), 1.0f);
            tip.setPadding(0, dp(8), 0, 0);
            column.addView(tip, new LinearLayout.LayoutParams(MP, WC));

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.menu_api_key))
                    .setView(column)
                    .setPositiveButton(getString(R.string.button_save), null)
                    .setNeutralButton(getString(R.string.button_clear), null)
                    .setNegativeButton(getString(R.string.button_cancel), null)
                    .create();
            // Button listeners are attached after show because getButton only returns the buttons
            // once the dialog is shown; replacing the default listener also stops the dialog from
            // closing on its own, so an invalid key keeps it open with a toast.
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String key = ApiKeyText.normalize(input.getText() == null ? "" : input.getText().toString());
                if (!ApiKeyText.isValid(key)) {
                    toast(getString(R.string.api_key_invalid));
                    return;
                }
                applyApiKeyChange(key);
                dialog.dismiss();
            });
            // Clear stores an empty key without validation; applyApiKeyChange then reports it as
            // cleared.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                applyApiKeyChange("");
                dialog.dismiss();
            });
        } catch (Throwable e) {
            Log.w(TAG, "show api key dialog failed", e);
        }
    }

    /** 保存新 key 后：服务在等待填写则继续启动；服务处于 READY/失败/停止则重启生效。 */
    private void applyApiKeyChange(String newKey) {
        // Same steps as onApiKeySave, with a toast that tells clearing from saving: store, mark
        // prompted, then resume a waiting runtime or restart one that is READY, FAILED or STOPPED
        // with a forced reload.
        try {
            ApiKeyStore.set(this, newKey);
            ApiKeyStore.markPrompted(this);
            toast(newKey.isEmpty()
                    ? getString(R.string.api_key_cleared)
                    : getString(R.string.api_key_saved));
            if (runtime.isWaitingForApiKey()) {
                // 服务在等待填写 key，提交后继续
                runtime.submitApiKeyPrompt();
            } else if (runtime.getState() == LocalRuntime.State.READY
                    || runtime.getState() == LocalRuntime.State.FAILED
                    || runtime.getState() == LocalRuntime.State.STOPPED) {
                needReloadOnReady = true;
                showStartupPage();
                runtime.restart();
                toast(getString(R.string.api_key_saved_restart));
            }
        } catch (Throwable e) {
            Log.w(TAG, "apply api key failed", e);
        }
    }

    // -----------------------------------------------------------------------
    // 外部打开
    // -----------------------------------------------------------------------

    /** 用系统浏览器（或能处理该 URL 的应用）打开 URL。 */
    private boolean openExternalInSystemBrowser(String url) {
        // Returns true only when startActivity did not throw; a null or blank URL returns false
        // without a toast, while any launch failure shows the browser-not-found toast.
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "open in system browser failed", e);
            toast(getString(R.string.open_browser_not_found));
            return false;
        }
    }

    /** 把非 http/https/about/javascript 的 scheme 转交 Android，用于主框架与登录弹窗导航。 */
    private boolean handleExternalScheme(Uri uri) {
        // Returns false for http, https, about and javascript so the WebView handles those itself;
        // every other scheme is consumed (true) even when launching fails, so the WebView never
        // tries to load it.
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        String lower = scheme.toLowerCase(Locale.US);
        if ("http".equals(lower) || "https".equals(lower)
                || "about".equals(lower) || "javascript".equals(lower)) {
            return false;
        }
        if ("intent".equals(lower)) {
            try {
                // intent: URLs are parsed into an Intent, given the BROWSABLE category, and
                // stripped of any explicit component and selector, so only activities that accept
                // browsable implicit intents can be resolved.
                Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                startActivity(intent);
            } catch (Throwable e) {
                Log.w(TAG, "open intent url failed", e);
            }
            return true;
        }
        // Remaining schemes such as tel: or mailto: go out as a plain ACTION_VIEW; a missing
        // handler only produces a toast.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Throwable e) {
            Log.w(TAG, "open external scheme failed", e);
            toast(getString(R.string.open_external_failed));
        }
        return true;
    }

    // -----------------------------------------------------------------------
    // 存储权限：运行时申请读写存储，结果同步给 runtime；启动不依赖它。
    // -----------------------------------------------------------------------

    private void requestStoragePermissionsIfNeeded() {
        try {
            // Write access is treated as granted above API 28, so only the read permission decides
            // whether to prompt. For example, with read already granted nothing is requested; with
            // read denied and no earlier request, both permissions are requested once.
            boolean readGranted = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            boolean writeGranted = Build.VERSION.SDK_INT > 28
                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            updateStoragePermissionStatus(readGranted, writeGranted);
            if (readGranted || storagePermissionRequested) {
                return;
            }
            storagePermissionRequested = true;
            requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, REQ_STORAGE_PERMISSION);
        } catch (Throwable e) {
            Log.w(TAG, "request storage permission failed", e);
            // A failure here is reported straight to the runtime as the permission status.
            runtime.setStoragePermissionStatus("申请失败: " + e.getClass().getSimpleName());
        }
    }

    private void updateStoragePermissionStatus(boolean readGranted, boolean writeGranted) {
        // Maps the two flags to the status text; write only changes the text when read is granted,
        // and every update is pushed to the runtime.
        if (readGranted) {
            storagePermissionStatus = writeGranted ? "已授予（READ+WRITE）" : "已授予（READ）";
        } else {
            storagePermissionStatus = "未授予（拒绝/未授权）";
        }
        syncStoragePermissionStatus();
    }

    /** 把最新权限状态同步给 runtime。 */
    private void syncStoragePermissionStatus() {
        if (runtime != null) {
            runtime.setStoragePermissionStatus(storagePermissionStatus);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_STORAGE_PERMISSION) {
            return;
        }
        boolean readGranted = false;
        boolean writeGranted = false;
        try {
            if (permissions != null && grantResults != null) {
                for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                    if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i])) {
                        readGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                        writeGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    }
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "read permission result failed", e);
        }
        updateStoragePermissionStatus(readGranted, writeGranted);
        if (readGranted) {
            toast(getString(R.string.storage_permission_granted_toast));
        } else {
            toast(getString(R.string.storage_permission_denied_toast));
        }
    }

    /** 用户主动触发（⋮ → 清理旧版本数据，并已二次确认）。 */
    private void confirmCleanLegacyData() {
        // Legacy data is only removed after the user confirms in this dialog; the cleaning itself
        // happens in the runtime.
        try {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.clean_legacy_confirm_title))
                    .setMessage(getString(R.string.clean_legacy_confirm_message))
                    .setPositiveButton(getString(R.string.clean_legacy_confirm_ok),
                            (d, w) -> {
                                if (runtime != null) {
                                    runtime.cleanLegacyData();
                                }
                                toast(getString(R.string.clean_legacy_toast));
                            })
                    .setNegativeButton(getString(R.string.button_cancel), null)
                    .show();
        } catch (Throwable e) {
            Log.w(TAG, "confirm clean legacy failed", e);
        }
    }

    // -----------------------------------------------------------------------
    // API 兼容层：assets/polyfill/early.js
    //
    // 注入路径：
    //   1) 反射调用 WebView.addDocumentStartJavaScript，在页面脚本执行前注入；
    //   2) 不可用时在 onPageStarted 用 evaluateJavascript 兜底注入；
    //   3) onPageFinished 再注入一次。
    // 注入失败只记录日志，不影响页面加载。
    // -----------------------------------------------------------------------

    /** 读取 assets/polyfill/early.js；结果会被缓存避免重复 IO。 */
    private String loadPolyfillScript() {
        // Returns the cached script or, after an earlier failure, null without touching the asset
        // again; otherwise reads the asset in 8 KiB chunks, decodes it as UTF-8 and caches it.
        if (polyfillScript != null || !polyfillLoadError.isEmpty()) {
            return polyfillScript;
        }
        InputStream in = null;
        try {
            in = getAssets().open(POLYFILL_ASSET);
            ByteArrayOutputStream out = new ByteArrayOutputStream(8 * 1024);
            byte[] buffer = new byte[8 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            polyfillScript = out.toString("UTF-8");
            Log.i(TAG, "polyfill loaded: " + polyfillScript.length() + " chars");
        } catch (Throwable e) {
            polyfillLoadError = String.valueOf(e);
            Log.w(TAG, "load polyfill failed", e);
        } finally {
            if (in != null) {
                try { in.close(); } catch (Throwable ignored) {}
            }
        }
        return polyfillScript;
    }

    /**
     * 尝试在页面任何脚本执行前注入 polyfill（最优先路径）。
     * 反射调用 WebView.addDocumentStartJavaScript，避免编译期硬依赖。
     */
    private void registerPolyfillAtDocumentStart(WebView target) {
        // A missing or empty script records the failure in polyfillMode and registers nothing.
        String script = loadPolyfillScript();
        if (script == null || script.isEmpty()) {
            polyfillMode = "失败（polyfill 资产缺失: " + polyfillLoadError + "）";
            return;
        }
        try {
            // The method is looked up by reflection with a String and a Set parameter; if the
            // WebView class has no such method, the resulting exception is caught and the mode
            // records that the onPageStarted fallback is used.
            java.lang.reflect.Method m = WebView.class.getMethod(
                    "addDocumentStartJavaScript", String.class, java.util.Set.class);
            // The singleton set "*" is passed as the allowed origin rules, so the script is
            // registered for every origin.
            m.invoke(target, script,
                    java.util.Collections.singleton("*"));
            polyfillMode = "documentStart（addDocumentStartJavaScript）";
            Log.i(TAG, "polyfill registered at document start");
        } catch (Throwable e) {
            polyfillMode = "documentStart 不可用（" + e.getClass().getSimpleName() + "），已用 onPageStarted 兜底";
            Log.i(TAG, "addDocumentStartJavaScript unavailable: " + e);
        }
    }

    /** onPageStarted 兜底注入：documentStart 不可用时尽早覆盖。 */
    private void injectPolyfillOnPageStarted(WebView view) {
        // Runs on every page start whether or not document-start registration succeeded; the mode
        // label is only changed to pageStarted when registration did not succeed.
        String script = loadPolyfillScript();
        if (script == null || script.isEmpty()) {
            return;
        }
        try {
            view.evaluateJavascript(script, null);
            pageStartedPolyfillDone = true;
            // 仅当 documentStart 不可用时记为 onPageStarted 兜底
            if (!polyfillMode.startsWith("documentStart（")) {
                polyfillMode = "pageStarted（onPageStarted evaluateJavascript 兜底）";
            }
        } catch (Throwable e) {
            Log.w(TAG, "inject polyfill on page started failed", e);
        }
    }

    /** onPageFinished 时再注入一次。 */
    private void injectPolyfillOnPageFinished(WebView view) {
        // Runs the script once more after load; the label becomes finished only when neither
        // document-start registration nor an onPageStarted injection has ever succeeded.
        String script = loadPolyfillScript();
        if (script == null || script.isEmpty()) {
            return;
        }
        try {
            view.evaluateJavascript(script, null);
            // documentStart 与 onPageStarted 均未生效时记为 onPageFinished 兜底
            if (!polyfillMode.startsWith("documentStart（") && !pageStartedPolyfillDone) {
                polyfillMode = "finished（onPageFinished evaluateJavascript 兜底）";
            }
        } catch (Throwable e) {
            Log.w(TAG, "inject polyfill on page finished failed", e);
        }
    }

    /**
     * onPageFinished 时向页面跑一段 JS，把 API 可用性与 window.__DSH_POLY__ 查询结果
     * 回填为摘要行，写入 Native 诊断。异步非阻塞。
     */
    private void checkWebViewFeatures(WebView view) {
        // The in-page script returns a JSON string of boolean feature checks, whether
        // window.__DSH_POLY__ exists and its applied list, or the marker 'POLY_CHECK_ERROR' if
        // evaluation throws.
        try {
            String js = "(function(){try{"
                    + "var p=window.__DSH_POLY__||null;"
                    + "return JSON.stringify({"
                    + "any:(typeof AbortSignal!=='undefined'&&typeof AbortSignal.any==='function'),"
                    + "timeout:(typeof AbortSignal!=='undefined'&&typeof AbortSignal.timeout==='function'),"
                    + "uuid:(typeof crypto!=='undefined'&&typeof crypto.randomUUID==='function'),"
                    + "hasOwn:(typeof Object.hasOwn==='function'),"
                    + "at:(typeof [].at==='function'),"
                    + "replaceAll:(typeof ''.replaceAll==='function'),"
                    + "withResolvers:(typeof Promise.withResolvers==='function'),"
                    + "poly:(p!==null),"
                    + "applied:(p&&p.applied)?p.applied:[]"
                    + "});}catch(e){return 'POLY_CHECK_ERROR';}})();";
            view.evaluateJavascript(js, value -> {
                // evaluateJavascript hands back the page's string result encoded as a JSON string
                // literal, so inner quotes arrive as \". Removing every backslash turns
                // \"any\":true into "any":true, which the contains checks below look for.
                String result = value == null ? "" : value;
                // evaluateJavascript 返回 JSON 字符串字面量，先去掉转义
                String json = result.replace("\\", "");
                String ua = view.getSettings() == null ? "?"
                        : String.valueOf(view.getSettings().getUserAgentString());
                List<String> snap = new ArrayList<>();
                snap.add("User-Agent: " + ua);
                snap.add("Chrome/WebView 版本: " + extractChromeVersion(ua));
                snap.add("polyfill 注入模式: " + polyfillMode);
                snap.add("polyfill 脚本: " + (polyfillScript != null
                        ? "已加载 " + polyfillScript.length() + " 字符"
                        : "未加载"));
                // Each line reads one key of the returned object by plain substring match: a true
                // value reports the API as present, anything else (false, missing, or the error
                // marker) as missing.
                snap.add("AbortSignal.any: " + (json.contains("\"any\":true")
                        ? "可用" : "缺失（polyfill 未生效）"));
                snap.add("AbortSignal.timeout: " + (json.contains("\"timeout\":true")
                        ? "可用" : "缺失"));
                snap.add("crypto.randomUUID: " + (json.contains("\"uuid\":true")
                        ? "可用" : "缺失"));
                snap.add("Object.hasOwn: " + (json.contains("\"hasOwn\":true")
                        ? "可用" : "缺失"));
                snap.add("Array.prototype.at: " + (json.contains("\"at\":true")
                        ? "可用" : "缺失"));
                snap.add("String.replaceAll: " + (json.contains("\"replaceAll\":true")
                        ? "可用" : "缺失"));
                snap.add("Promise.withResolvers: " + (json.contains("\"withResolvers\":true")
                        ? "可用" : "缺失"));
                snap.add("window.__DSH_POLY__: " + (json.contains("\"poly\":true")
                        ? "已注入" : "未注入"));
                // The raw result is capped at 600 characters plus an ellipsis so a large applied
                // list does not bloat diagnostics.
                snap.add("polyfill 检查原始返回: " + (result.length() > 600
                        ? result.substring(0, 600) + "…" : result));
                // The list is replaced as a whole and then merged with shim, log and probe lines
                // in updateWebViewDiagnostics.
                webApiStatus = snap;
                updateWebViewDiagnostics();

                // key 未配置时，本次会话仅提示一次
                maybeShowApiKeyHint();
            });
        } catch (Throwable e) {
            Log.w(TAG, "check webview features failed", e);
        }
    }

    /** 提取 UA 中 Chrome/引擎 版本，用于诊断展示。 */
    private static String extractChromeVersion(String ua) {
        // Returns the text between "Chrome/" and the next space, or to the end of the string. For
        // example "abc Chrome/1.2.3 Mobile" gives "1.2.3", and a user agent without the token
        // gives the explanatory fallback text.
        if (ua == null) {
            return "未知";
        }
        int idx = ua.indexOf("Chrome/");
        if (idx < 0) {
            return "未知（UA 中无 Chrome/）";
        }
        int end = ua.indexOf(' ', idx);
        if (end < 0) {
            end = ua.length();
        }
        return ua.substring(idx + "Chrome/".length(), end);
    }

    /** key 未配置且本次会话尚未提示过 → 提示一次去填。 */
    private void maybeShowApiKeyHint() {
        // Shown at most once per activity instance and only while no key is stored.
        if (apiKeyToastShown || ApiKeyStore.has(this)) {
            return;
        }
        apiKeyToastShown = true;
        toast(getString(R.string.api_key_hint_toast));
    }

    /**
     * In page mode the service is left alone and only the page reloads; in runtime mode the
     * startup page returns, a forced reload is armed for the next READY, and the runtime is
     * started again.
     */
    private void onFailurePrimary() {
        hideFailurePage();
        if (failureMode == FAILURE_MODE_PAGE) {
            retryLoadPage();
            return;
        }
        showStartupPage();
        needReloadOnReady = true;
        runtime.start();
    }

    /**
     * Page mode offers a service restart, runtime mode a full reinstall; both go through a
     * confirmation dialog.
     */
    private void onFailureSecondary() {
        if (failureMode == FAILURE_MODE_PAGE) {
            confirmRestartService();
            return;
        }
        confirmReinstall();
    }

    /**
     * Brings the startup page above the other overlays, hides the menu button and refreshes the
     * startup texts for the current state.
     */
    private void showStartupPage() {
        if (startupView != null) {
            startupView.setVisibility(View.VISIBLE);
            startupView.bringToFront();
        }
        if (menuButton != null) {
            menuButton.setVisibility(View.GONE);
        }
        updateStartupUi();
    }

    private void hideStartupPage() {
        if (startupView != null) {
            startupView.setVisibility(View.GONE);
        }
    }

    /**
     * The WebView may not exist yet on first use; loadRuntimeUrl creates it afterwards at index 0,
     * visible by default.
     */
    private void showWebUi() {
        hideStartupPage();
        if (menuButton != null) {
            menuButton.setVisibility(View.VISIBLE);
            menuButton.bringToFront();
        }
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
        if (progressBar != null) {
            // Keeps the thin loading bar drawn above the menu button and the WebView.
            progressBar.bringToFront();
        }
    }

    /**
     * The mode is stored before the button labels are set, so the click handlers and the labels
     * always agree. The loading bar and menu button are hidden while the page is shown.
     */
    private void showFailurePage(int mode, String title, String detail) {
        failureMode = mode;
        if (failureTitleView != null) {
            failureTitleView.setText(title);
        }
        if (failureDetailView != null) {
            failureDetailView.setText(detail);
        }
        if (failurePrimaryButton != null) {
            failurePrimaryButton.setText(mode == FAILURE_MODE_PAGE
                    ? getString(R.string.button_reload)
                    : getString(R.string.button_retry));
        }
        if (failureSecondaryButton != null) {
            failureSecondaryButton.setText(mode == FAILURE_MODE_PAGE
                    ? getString(R.string.button_restart_service)
                    : getString(R.string.button_reinstall));
        }
        if (failureView != null) {
            failureView.setVisibility(View.VISIBLE);
            failureView.bringToFront();
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (menuButton != null) {
            menuButton.setVisibility(View.GONE);
        }
    }

    private void hideFailurePage() {
        if (failureView != null) {
            failureView.setVisibility(View.GONE);
        }
    }

    /**
     * The menu button shows only when the runtime is READY and the failure page is not visible;
     * the API key page hides it separately.
     */
    private void updateMenuVisibility() {
        if (menuButton == null) {
            return;
        }
        boolean visible = runtime != null
                && runtime.getState() == LocalRuntime.State.READY
                && (failureView == null || failureView.getVisibility() != View.VISIBLE);
        menuButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            menuButton.bringToFront();
        }
    }

    // -----------------------------------------------------------------------
    // UI 节拍（安装/启动中且在前台时刷新进度/等待信息）
    // -----------------------------------------------------------------------

    private void startUiTick() {
        // The first run is posted immediately rather than after UI_TICK_MS, so progress updates
        // start on the next message loop pass.
        if (uiTickRunning) {
            return;
        }
        uiTickRunning = true;
        handler.post(uiTick);
    }

    private void stopUiTick() {
        uiTickRunning = false;
        handler.removeCallbacks(uiTick);
    }

    /**
     * Keeps ticking only while resumed and installing or starting; any other state ends the loop.
     */
    private boolean onUiTick() {
        if (!resumed || runtime == null) {
            return false;
        }
        LocalRuntime.State state = runtime.getState();
        boolean busy = state == LocalRuntime.State.INSTALLING
                || state == LocalRuntime.State.STARTING;
        if (busy) {
            updateStartupUi();
        }
        return busy;
    }

    /**
     * Fills the startup page from the runtime's state; elapsed time is clamped at zero in case the
     * wall clock is earlier than the state's start time.
     */
    private void updateStartupUi() {
        if (startupProgress == null || startupStatusView == null || runtime == null) {
            return;
        }
        LocalRuntime.State state = runtime.getState();
        long elapsed = Math.max(0L, System.currentTimeMillis() - runtime.getStateSinceMs());

        if (state == LocalRuntime.State.INSTALLING) {
            // A percent of zero or more shows a determinate bar, for example 40 fills 40 of 100; a
            // negative percent means no estimate and keeps the bar indeterminate.
            int percent = runtime.getInstallPercent();
            startupPhaseView.setText(StatusTexts.installPhaseTitle());
            if (percent >= 0) {
                setStartupIndeterminate(false);
                startupProgress.setProgress(percent);
            } else {
                setStartupIndeterminate(true);
            }
            String phase = StatusTexts.installPhaseLabel(runtime.getInstallPhase());
            startupStatusView.setText(phase + "  "
                    + StatusTexts.elapsedAndEta(elapsed, percent));
            startupInfoView.setText(StatusTexts.installInfoLine(runtime.getBundleSizeLabel()));
        } else if (state == LocalRuntime.State.STARTING) {
            startupPhaseView.setText(StatusTexts.startupPhaseTitle());
            setStartupIndeterminate(true);
            startupStatusView.setText(StatusTexts.elapsed(elapsed));
            startupInfoView.setText(StatusTexts.installedAndStarting());
        } else if (state == LocalRuntime.State.FAILED) {
            startupPhaseView.setText(getString(R.string.failure_title));
            setStartupIndeterminate(false);
            startupStatusView.setText("");
            startupInfoView.setText("");
        } else if (state == LocalRuntime.State.STOPPED) {
            startupPhaseView.setText(getString(R.string.failure_stopped_title));
            setStartupIndeterminate(false);
            startupStatusView.setText("");
            startupInfoView.setText("");
        } else {
            // IDLE / READY
            startupPhaseView.setText(StatusTexts.installPhaseTitle());
            setStartupIndeterminate(true);
            startupStatusView.setText(getString(R.string.startup_status_preparing));
            startupInfoView.setText(StatusTexts.installInfoLine(runtime.getBundleSizeLabel()));
        }
    }

    /**
     * setIndeterminate is only called when the mode actually changes, so repeated ticks with the
     * same mode do not reset the bar.
     */
    private void setStartupIndeterminate(boolean indeterminate) {
        try {
            if (startupProgress.isIndeterminate() != indeterminate) {
                startupProgress.setIndeterminate(indeterminate);
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Keeps the display awake during install, startup and the web page; failure and stopped states
     * clear the flag.
     */
    private void updateKeepScreenOn(boolean keepOn) {
        try {
            if (keepOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    // -----------------------------------------------------------------------
    // 复制诊断 / 技术详情
    // -----------------------------------------------------------------------

    private static final String DIAG_CLIP_LABEL = "DeepSeek Harness 诊断信息";

    /**
     * Copies the runtime diagnostics as plain text and reports the number of lines in the toast;
     * empty diagnostics show a separate message instead of copying.
     */
    private void copyDiagnostics() {
        try {
            String diagnostics = runtime.getDiagnostics();
            if (diagnostics == null || diagnostics.trim().isEmpty()) {
                toast(getString(R.string.diagnostics_empty));
                return;
            }
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard == null) {
                toast(getString(R.string.diagnostics_copy_failed));
                return;
            }
            clipboard.setPrimaryClip(ClipData.newPlainText(DIAG_CLIP_LABEL, diagnostics));
            toast(getString(R.string.diagnostics_copied, countLines(diagnostics)));
        } catch (Throwable e) {
            Log.w(TAG, "copy diagnostics failed", e);
            runtime.logException("[ui] 复制诊断信息失败", e);
            toast(getString(R.string.diagnostics_copy_failed));
        }
    }

    /**
     * Counts newline characters plus one for any non-empty text, so "a\nb" gives 2 and "a\n" also
     * gives 2; null or empty gives 0.
     */
    private static int countLines(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        int lines = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }
        return lines;
    }

    /**
     * Shows the diagnostics in a small selectable monospace dialog whose positive button copies
     * them; empty diagnostics show the placeholder text instead.
     */
    private void showTechDetailsDialog() {
        try {
            String diagnostics = runtime.getDiagnostics();
            if (diagnostics == null || diagnostics.trim().isEmpty()) {
                diagnostics = getString(R.string.diagnostics_empty);
            }
            ScrollView scroll = new ScrollView(this);
            TextView text = makeText(diagnostics, 9.5f, color(R.color.text_primary), false);
            text.setTypeface(Typeface.MONOSPACE);
            text.setTextIsSelectable(true);
            text.setPadding(dp(12), dp(10), dp(12), dp(10));
            scroll.addView(text, new FrameLayout.LayoutParams(MP, WC));

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.tech_details_title))
                    .setView(scroll)
                    .setPositiveButton(getString(R.string.button_copy_diagnostics), (d, w) -> copyDiagnostics())
                    .setNegativeButton(getString(R.string.button_close), null)
                    .show();
        } catch (Throwable e) {
            Log.w(TAG, "show tech details failed", e);
            toast(getString(R.string.diagnostics_copy_failed));
        }
    }

    // -----------------------------------------------------------------------
    // 诊断（页面日志 / API 可用性 / shim 注入 / WS 探测）
    // -----------------------------------------------------------------------

    /** 把一条网页运行日志（脱敏、截断）写入环形缓冲，并同步到 runtime 给诊断导出。 */
    private void recordPageLog(String type, String message) {
        // The message is masked first and then cut to 4000 characters plus an ellipsis; the entry
        // is prefixed with its type in brackets. This is called from the main thread, the polling
        // thread and the JavaScript bridge.
        try {
            String safe = WebUrlPolicy.maskToken(message == null ? "" : message);
            if (safe.length() > 4000) {
                safe = safe.substring(0, 4000) + "…";
            }
            pageLog.add("[" + type + "] " + safe);
            if (runtime != null) {
                // Every new entry re-sends the newest 150 entries, so the runtime's copy always
                // reflects the current tail.
                runtime.setPageLogs(pageLog.tail(RingBufferLog.DIAG_TAIL));
            }
        } catch (Throwable e) {
            Log.w(TAG, "record page log failed", e);
        }
    }

    /** 把最新 WebView 诊断（API 可用性、shim、日志条数、ws）同步给 runtime。 */
    private void updateWebViewDiagnostics() {
        // Builds on a copy of webApiStatus so the stored list is not extended; each line is also
        // logged to the runtime on every call, so repeated calls log the snapshot repeatedly.
        try {
            List<String> snap = new ArrayList<>(webApiStatus);
            snap.add("shim 注入模式: " + shimMode);
            snap.add("shim 脚本: " + (shimScript != null
                    ? "已加载 " + shimScript.length() + " 字符" : "未加载"));
            snap.add("网页运行日志条数: " + pageLog.size()
                    + "（诊断保留最近 150 条）");
            snap.add("控制台错误计数: " + pageLog.countContaining("console:ERROR"));
            snap.add("WS 探测（/api/remote.mux）: " + (latestWsProbe.isEmpty()
                    ? "尚未执行" : latestWsProbe));
            if (runtime != null) {
                runtime.setWebViewDiagnostics(snap);
                for (String line : snap) {
                    runtime.logExternal("[webview] " + line);
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "update webview diagnostics failed", e);
        }
    }

    // -----------------------------------------------------------------------
    // 页面内运行时补丁（assets/webview/shim.js）
    //
    // 注入路径与 polyfill 相同，注册在 polyfill 之后；失败不影响主流程。
    // -----------------------------------------------------------------------

    /** 读取 assets/webview/shim.js；结果缓存避免重复 IO。 */
    private String loadShimScript() {
        // Same caching behaviour as loadPolyfillScript: a cached script or a recorded error ends
        // the call without reading the asset.
        if (shimScript != null || !shimLoadError.isEmpty()) {
            return shimScript;
        }
        InputStream in = null;
        try {
            in = getAssets().open(SHIM_ASSET);
            ByteArrayOutputStream out = new ByteArrayOutputStream(8 * 1024);
            byte[] buffer = new byte[8 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            shimScript = out.toString("UTF-8");
            Log.i(TAG, "shim loaded: " + shimScript.length() + " chars");
        } catch (Throwable e) {
            shimLoadError = String.valueOf(e);
            Log.w(TAG, "load shim failed", e);
        } finally {
            if (in != null) {
                try { in.close(); } catch (Throwable ignored) {}
            }
        }
        return shimScript;
    }

    /** 尝试在任何脚本执行前注入 shim；须在 polyfill 注册之后调用。失败不影响主流程。 */
    private void registerShimAtDocumentStart(WebView target) {
        // ensureWebView calls this after registerPolyfillAtDocumentStart, so when both register,
        // the shim is the second document-start script.
        String script = loadShimScript();
        if (script == null || script.isEmpty()) {
            shimMode = "失败（shim 资产缺失: " + shimLoadError + "）";
            return;
        }
        try {
            java.lang.reflect.Method m = WebView.class.getMethod(
                    "addDocumentStartJavaScript", String.class, java.util.Set.class);
            m.invoke(target, script,
                    java.util.Collections.singleton("*"));
            shimMode = "documentStart（addDocumentStartJavaScript，polyfill 之后）";
            Log.i(TAG, "shim registered at document start");
        } catch (Throwable e) {
            shimMode = "documentStart 不可用（" + e.getClass().getSimpleName() + "），已用 onPageStarted 兜底";
            Log.i(TAG, "addDocumentStartJavaScript unavailable for shim: " + e);
        }
    }

    /** onPageStarted 兜底注入 shim。 */
    private void injectShimOnPageStarted(WebView view) {
        String script = loadShimScript();
        if (script == null || script.isEmpty()) {
            return;
        }
        try {
            view.evaluateJavascript(script, null);
            // Unlike the polyfill path there is no page-started flag, so when document start is
            // unavailable the finished injection later overwrites this label.
            if (!shimMode.startsWith("documentStart（")) {
                shimMode = "pageStarted（onPageStarted evaluateJavascript 兜底）";
            }
        } catch (Throwable e) {
            Log.w(TAG, "inject shim on page started failed", e);
        }
    }

    /** onPageFinished 再注入一次 shim。 */
    private void injectShimOnPageFinished(WebView view) {
        String script = loadShimScript();
        if (script == null || script.isEmpty()) {
            return;
        }
        try {
            view.evaluateJavascript(script, null);
            if (!shimMode.startsWith("documentStart（")) {
                shimMode = "finished（onPageFinished evaluateJavascript 兜底）";
            }
        } catch (Throwable e) {
            Log.w(TAG, "inject shim on page finished failed", e);
        }
    }

    /**
     * 页加载完成 2 秒后探测 /api/remote.mux 的 WebSocket：结果经 DSHNative.report 回传。
     * 4 秒后若结果为失败则提示。两次定时器都校验"同一 WebView + 同一页面代次"，
     * 避免跳转后作用于旧页面。
     */
    private void scheduleWsProbe(final WebView view) {
        // The current page generation is captured now; each delayed run compares it and the
        // WebView identity, so a probe scheduled for page A (generation 3) does nothing once page
        // B has started (generation 4).
        final int generation = pageGeneration;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (webView != view || generation != pageGeneration) {
                        return;
                    }
                    // Old results are cleared before the probe so the later toast check only sees
                    // what this probe reports.
                    latestWsProbe = "";
                    latestWsProbeRaw = "";
                    view.evaluateJavascript(WS_PROBE_JS, null);
                    recordPageLog("wsprobe", "已发起 /api/remote.mux WebSocket 探测");
                } catch (Throwable e) {
                    recordPageLog("wsprobe", "探测执行失败: " + e);
                }
            }
        }, WS_PROBE_DELAY_MS);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (webView != view || generation != pageGeneration) {
                    return;
                }
                // If nothing has been reported within the roughly two seconds after the probe
                // started, no toast is shown.
                if (latestWsProbeRaw.isEmpty()) {
                    // 尚无结果 → 不提示
                    return;
                }
                if (WebViewProbe.isFailure(latestWsProbeRaw)) {
                    toast(getString(R.string.ws_probe_failed_toast));
                }
            }
        }, WS_PROBE_TOAST_DELAY_MS);
    }

    // -----------------------------------------------------------------------
    // 主框架导航策略 & 刷新 / 打开浏览器
    //
    // 本机服务与内部 scheme 留在 WebView；外部 http(s) 交给系统浏览器；
    // 其余 scheme 交给 Android 处理。
    // -----------------------------------------------------------------------

    /** 主框架导航拦截：返回 true 表示已交由外部处理，不交给 WebView。 */
    private boolean handleMainFrameNavigation(String url) {
        // Local URLs and internal schemes stay in the WebView (false); external http(s) opens in
        // the system browser; every other scheme goes to handleExternalScheme, which consumes it.
        if (url == null || url.isEmpty()) {
            return false;
        }
        // localhost / 内部白名单情形：放行给 WebView（默认加载）。
        if (WebUrlPolicy.isLocalUrl(url) || WebUrlPolicy.isInternalScheme(url)) {
            return false;
        }
        // 外部 http/https：转为由系统浏览器处理（不在 WebView 内加载）。
        if (WebUrlPolicy.isHttpUrl(url)) {
            recordPageLog("nav", "外部链接交给系统浏览器: " + WebUrlPolicy.maskToken(url));
            openExternalInSystemBrowser(url);
            return true;
        }
        // 其余 scheme（file / tel / mailto / market 等）一律交给 Android 外部处理。
        return handleExternalScheme(Uri.parse(url));
    }

    /** 重新加载当前页面（菜单项）。 */
    private void reloadWebPage() {
        // Reloads the existing WebView; without one it loads the ready URL with force, which also
        // creates the WebView.
        try {
            if (webView != null) {
                webView.reload();
                toast(getString(R.string.reload_page_toast));
            } else if (runtime != null && runtime.getReadyUrl() != null) {
                // 尚无页面时按就绪地址重新加载
                loadRuntimeUrl(runtime.getReadyUrl(), true);
                toast(getString(R.string.reload_page_toast));
            }
        } catch (Throwable e) {
            Log.w(TAG, "reload page failed", e);
        }
    }

    /** 在系统浏览器中打开当前本地服务页。 */
    private void openCurrentUrlInBrowser() {
        // Picks the URL to hand out in order: last ready URL, current ready URL, then the last
        // requested URL; anything that is not a local URL is refused with a toast.
        try {
            String url = null;
            if (runtime != null) {
                url = runtime.getLastReadyUrl();
                if (url == null || url.isEmpty()) {
                    url = runtime.getReadyUrl();
                }
            }
            if (url == null || url.isEmpty()) {
                url = currentUrl;
            }
            if (url == null || url.isEmpty() || !WebUrlPolicy.isLocalUrl(url)) {
                toast(getString(R.string.open_browser_not_ready));
                return;
            }
            recordPageLog("nav", "在系统浏览器打开: " + WebUrlPolicy.maskToken(url));
            openExternalInSystemBrowser(url);
        } catch (Throwable e) {
            Log.w(TAG, "open current url in browser failed", e);
        }
    }

    // -----------------------------------------------------------------------
    // 登录弹窗：window.open 打开的页面放在单独的 WebView 对话框中
    // -----------------------------------------------------------------------

    /** 让 JS 调用 DSHNative.report(...) 上报页面日志/探测结果（无页面内 UI）。 */
    private final class DshNativeBridge {
        @android.webkit.JavascriptInterface
        public String report(String text) {
            try {
                // Probe reports update both probe fields, the log, the runtime and the diagnostics
                // snapshot; any other text is kept only as a page log entry.
                if (text != null && WebViewProbe.isWsProbe(text)) {
                    latestWsProbeRaw = text;
                    latestWsProbe = WebViewProbe.summarize(text);
                    recordPageLog("wsprobe", latestWsProbe);
                    if (runtime != null) {
                        runtime.setWsProbeResult(latestWsProbe);
                    }
                    updateWebViewDiagnostics();
                } else {
                    recordPageLog("page", text == null ? "" : text);
                }
            } catch (Throwable e) {
                Log.w(TAG, "DSHNative.report failed", e);
            }
            // Always answers "ok", even when handling the report threw.
            return "ok";
        }

        // 外链通道 window.DSHNative.openExternal：先过 WebUrlPolicy 白名单，
        // 拒绝与放行都脱敏记日志，放行后交给系统浏览器。
        @android.webkit.JavascriptInterface
        public boolean openExternal(String url) {
            // Only URLs accepted by WebUrlPolicy.isAllowedExternalUrl are opened; the return value
            // tells the page whether the browser was launched.
            if (!WebUrlPolicy.isAllowedExternalUrl(url)) {
                recordPageLog("page",
                        "拒绝非白名单外链: " + WebUrlPolicy.maskToken(url));
                return false;
            }
            recordPageLog("page", "打开系统浏览器: " + WebUrlPolicy.maskToken(url));
            return openExternalInSystemBrowser(url);
        }
    }

    /** onCreateWindow 使用的登录弹窗 WebView。 */
    private WebView createLoginPopupWebView() {
        // Mirrors the main WebView settings, but with multiple windows turned off so a window.open
        // inside the popup does not reach onCreateWindow again.
        WebView popup = new WebView(this);
        WebSettings settings = popup.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        settings.setTextZoom(100);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        try {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        } catch (Throwable ignored) {
            // ignore
        }
        try {
            String ua = settings.getUserAgentString();
            if (ua != null && !ua.contains("DSHLocal/")) {
                settings.setUserAgentString(ua + UA_SUFFIX);
            }
        } catch (Throwable ignored) {
            // ignore
        }
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(popup, true);
        } catch (Throwable ignored) {
            // ignore
        }
        try {
            // The popup also gets the bridge so its error page button can call
            // DSHNative.openExternal.
            popup.addJavascriptInterface(new DshNativeBridge(), "DSHNative");
        } catch (Throwable ignored) {
            // ignore
        }
        popup.setWebViewClient(new LoginPopupClient());
        popup.setWebChromeClient(new PopupChromeClient());
        popup.setBackgroundColor(color(R.color.bg));
        popup.setOverScrollMode(View.OVER_SCROLL_NEVER);
        return popup;
    }

    /**
     * The popup is stored before the dialog is built so the dismiss listener can find and destroy
     * it; on any failure the popup is destroyed here and the user is told no popup is available.
     */
    private void showLoginDialog(final WebView popup) {
        try {
            loginPopup = popup;
            Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
            LinearLayout column = new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setBackgroundColor(color(R.color.bg));

            // 标题栏：文字 + 关闭按钮
            LinearLayout header = new LinearLayout(this);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(dp(16), dp(10), dp(10), dp(10));
            TextView headerText = makeText(getString(R.string.login_dialog_title), 16,
                    color(R.color.text_primary), true);
            header.addView(headerText, new LinearLayout.LayoutParams(0, WC, 1));
            Button close = makeButton(getString(R.string.button_close), false);
            close.setOnClickListener(v -> dismissLoginDialog());
            header.addView(close, new LinearLayout.LayoutParams(dp(76), dp(38)));
            column.addView(header);

            column.addView(popup, new LinearLayout.LayoutParams(MP, 0, 1));
            dialog.setContentView(column);
            // Whatever closes the dialog (close button, back key, window.close, or the delayed
            // close after login), this listener destroys the popup WebView exactly once by taking
            // and clearing loginPopup first.
            dialog.setOnDismissListener(d -> {
                WebView p = loginPopup;
                loginPopup = null;
                if (p != null) {
                    try {
                        p.stopLoading();
                        p.setWebChromeClient(null);
                        p.setWebViewClient(null);
                        p.destroy();
                    } catch (Throwable ignored) {
                        // ignore
                    }
                }
            });
            dialog.show();
            loginDialog = dialog;
        } catch (Throwable e) {
            Log.w(TAG, "show login dialog failed", e);
            loginDialog = null;
            try {
                popup.destroy();
            } catch (Throwable ignored) {
                // ignore
            }
            toast(getString(R.string.login_no_popup));
        }
    }

    /**
     * The field is cleared before dismissing, so a second call (for example the 800 ms delayed
     * close after a manual close) does nothing.
     */
    private void dismissLoginDialog() {
        Dialog d = loginDialog;
        loginDialog = null;
        if (d != null) {
            try {
                d.dismiss();
            } catch (Throwable e) {
                Log.w(TAG, "dismiss login dialog failed", e);
            }
        }
    }

    /**
     * The failed URL is embedded inside a single-quoted JavaScript string within a double-quoted
     * onclick attribute, so backslashes are doubled, quotes are percent-encoded and angle brackets
     * removed; for example a'b becomes a%27b. A null URL becomes an empty string.
     */
    private void showLoginPopupError(WebView popup, String failedUrl, String message) {
        try {
            String safeUrl = failedUrl == null ? "" : failedUrl
                    .replace("\\", "\\\\")
                    .replace("'", "%27")
                    .replace("\"", "%22")
                    .replace("<", "")
                    .replace(">", "");
            String html = "<!DOCTYPE html><html><head>"
                    + "<meta name='viewport' content='width=device-width, initial-scale=1'>"
                    + "</head><body style='background:#111418;color:#e8e8e8;"
                    + "font-family:sans-serif;padding:24px;line-height:1.7'>"
                    + "<h3>" + htmlEscape(getString(R.string.login_error_title)) + "</h3>"
                    + "<p style='color:#aaa;font-size:13px'>" + htmlEscape(message) + "</p>"
                    + "<p style='font-size:14px'>"
                    + htmlEscape(getString(R.string.login_error_message))
                    + "</p>"
                    + "<p><button style='padding:12px 18px;font-size:15px;border-radius:8px' "
                    + "onclick=\"try{window.DSHNative.openExternal('" + safeUrl
                    + "')}catch(e){}\">"
                    + htmlEscape(getString(R.string.login_popup_open_browser))
                    + "</button></p></body></html>";
            // A null base URL loads the HTML as data with no origin of its own.
            popup.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        } catch (Throwable e) {
            Log.w(TAG, "show login popup error failed", e);
        }
    }

    /**
     * "&" is replaced first so the ampersands introduced by the later replacements are not escaped
     * again; null becomes an empty string.
     */
    private static String htmlEscape(String value) {
        if (value == null) {
            return "";
        }
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /** 登录弹窗内 http(s) 与内部 scheme 留在弹窗，其余 scheme 交给 Android。 */
    private final class LoginPopupClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads use the same rule; a request without a URL is left to the WebView.
            if (request == null || request.getUrl() == null) {
                return false;
            }
            return handleLoginPopupNavigation(request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleLoginPopupNavigation(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            recordPageLog("login", "登录页加载完成: " + WebUrlPolicy.maskToken(url));
            // 回到本机服务地址视为登录回调完成 → 延迟关闭弹窗。
            if (url != null && WebUrlPolicy.isLocalUrl(url)) {
                toast(getString(R.string.login_callback_received));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoginDialog();
                    }
                }, 800L);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures replace the popup content with the error page; subresource
            // errors are ignored here.
            if (request == null || !request.isForMainFrame()) {
                return;
            }
            String url = request.getUrl() == null ? "" : request.getUrl().toString();
            String detail = (error == null || error.getDescription() == null)
                    ? "" : error.getDescription().toString();
            recordPageLog("login", "登录页加载失败: " + WebUrlPolicy.maskToken(url) + " " + detail);
            showLoginPopupError(view, url, detail);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                        WebResourceResponse errorResponse) {
            // HTTP error statuses in the popup are only logged and do not change what the popup
            // shows.
            if (request == null || errorResponse == null) {
                return;
            }
            recordPageLog("login", "登录页 HTTP " + errorResponse.getStatusCode() + ": "
                    + WebUrlPolicy.maskToken(request.getUrl() == null ? "" : request.getUrl().toString()));
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            try {
                handler.cancel();
            } catch (Throwable ignored) {
                // ignore
            }
            recordPageLog("login", "登录页证书错误，已取消加载");
            showLoginPopupError(view, null, getString(R.string.login_error_message));
        }

        /**
         * All http(s) and internal schemes stay inside the popup because the login flow may pass
         * through external sites; other schemes go to handleExternalScheme.
         */
        private boolean handleLoginPopupNavigation(String url) {
            if (url == null || url.isEmpty()) {
                return false;
            }
            if (WebUrlPolicy.isHttpUrl(url) || WebUrlPolicy.isInternalScheme(url)) {
                // http(s) 是登录流程本身；内部白名单交给 WebView 处理。
                return false;
            }
            return handleExternalScheme(Uri.parse(url));
        }
    }

    /** 承载登录弹窗 WebView；控制台日志进缓冲，关窗由 onCloseWindow 触发。 */
    private final class PopupChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Popup console lines are logged with a "popup:" prefix on their type so they can be
            // told apart from main page console lines.
            if (consoleMessage != null) {
                recordPageLog("popup:console:" + consoleMessage.messageLevel(),
                        consoleMessage.sourceId() + ":" + consoleMessage.lineNumber()
                                + " " + consoleMessage.message());
            }
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            dismissLoginDialog();
        }
    }

    // -----------------------------------------------------------------------
    // 打开请求：后台读取 runtime 的打开请求目录，逐个弹窗展示
    // -----------------------------------------------------------------------

    private void startOpenRequestPolling() {
        // Starts the poll loop once; a running loop or a missing runtime leaves things unchanged,
        // and the first run is posted immediately.
        if (openRequestPolling || runtime == null) {
            return;
        }
        openRequestPolling = true;
        handler.post(openRequestPoll);
    }

    private void stopOpenRequestPolling() {
        openRequestPolling = false;
        handler.removeCallbacks(openRequestPoll);
    }

    /** 后台线程按文件名顺序读取并删除 *.json 请求（每轮最多 20 个），解析结果交回主线程。 */
    private void pollOpenRequestsAsync() {
        if (runtime == null) {
            return;
        }
        // The directory is resolved on the main thread; the worker thread only reads, deletes and
        // parses files inside it.
        final File dir = runtime.getOpenRequestsDir();
        Thread thread = new Thread(() -> {
            List<OpenFileRequest> found = new ArrayList<>();
            try {
                File[] files = dir.listFiles();
                if (files == null || files.length == 0) {
                    return;
                }
                // Files are taken in name order, which is lexicographic, so "10.json" comes before
                // "9.json".
                Arrays.sort(files, (file1, file2) -> file1.getName().compareTo(file2.getName()));
                int handled = 0;
                for (File file : files) {
                    // At most 20 requests are consumed per run; the rest remain on disk for the
                    // next poll.
                    if (handled >= 20) {
                        break;
                    }
                    if (!file.isFile() || !file.getName().endsWith(".json")) {
                        continue;
                    }
                    String text = NativeCommandPatcher.readText(file);
                    // A request counts as consumed only once its file is deleted; a file that
                    // cannot be deleted is skipped without being shown, so overlapping polls do
                    // not show the same request twice. Parse failures are logged after deletion,
                    // so an unreadable request is dropped.
                    if (!file.delete()) {
                        continue;
                    }
                    handled++;
                    OpenFileRequest request = OpenFileRequest.parse(text);
                    if (request == null) {
                        recordPageLog("open-bridge", "无法解析打开请求: " + file.getName());
                    } else {
                        found.add(request);
                    }
                }
            } catch (Throwable e) {
                Log.w(TAG, "poll open requests failed", e);
                recordPageLog("open-bridge", "读取打开请求失败: " + e);
            }
            if (found.isEmpty()) {
                return;
            }
            // Parsed requests are handed to the main thread, where the queue and dialogs live, and
            // the runtime is told once per request.
            handler.post(() -> {
                for (OpenFileRequest request : found) {
                    if (runtime != null) {
                        runtime.recordOpenRequestHandled();
                    }
                    pendingOpenRequests.add(request);
                }
                showNextOpenRequestDialog();
            });
        }, "dsh-open-requests");
        // A daemon thread does not keep the process alive once the rest of the app has stopped.
        thread.setDaemon(true);
        thread.start();
    }

    /** 一次只显示一个打开请求，关闭后显示下一个。 */
    private void showNextOpenRequestDialog() {
        // Does nothing while a dialog is already visible, the queue is empty, or the activity is
        // destroyed; requests are shown in the order they were queued.
        if (openRequestDialogVisible || pendingOpenRequests.isEmpty() || isDestroyedCompat()) {
            return;
        }
        OpenFileRequest request = pendingOpenRequests.remove(0);
        openRequestDialogVisible = true;
        try {
            if (runtime != null) {
                runtime.logExternal("[open-bridge] " + request.summary());
            }
            // The request's intent picks the title: "text-editor" and "reveal" have their own
            // titles, everything else gets the default one.
            String title = "text-editor".equals(request.intent)
                    ? getString(R.string.open_file_title_config)
                    : "reveal".equals(request.intent)
                    ? getString(R.string.open_file_title_reveal)
                    : getString(R.string.open_file_title_default);
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.open_file_path_prefix)).append(request.path);
            if (request.hasContent()) {
                sb.append("\n\n").append(request.displayContent());
                if (request.truncated()) {
                    sb.append("\n\n").append(getString(R.string.open_file_truncated));
                }
            } else {
                sb.append("\n\n").append(getString(R.string.open_file_no_content));
            }
            TextView text = makeText(sb.toString(), 12, color(R.color.text_primary), false);
            text.setTypeface(Typeface.MONOSPACE);
            text.setTextIsSelectable(true);
            text.setPadding(dp(16), dp(12), dp(16), dp(12));
            ScrollView scroll = new ScrollView(this);
            scroll.addView(text, new FrameLayout.LayoutParams(MP, WC));

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setView(scroll)
                    .setNegativeButton(getString(R.string.button_close), (d, w) -> { });
            // With content, the dialog offers copy content (positive) and copy path (neutral);
            // without content, copy path becomes the positive button.
            if (request.hasContent()) {
                builder.setPositiveButton(getString(R.string.button_copy_content),
                        (d, w) -> copyTextToClipboard(getString(R.string.open_file_title_config),
                                request.displayContent(), getString(R.string.open_file_copied)));
                builder.setNeutralButton(getString(R.string.button_copy_path),
                        (d, w) -> copyTextToClipboard(getString(R.string.open_file_title_default),
                                request.path, getString(R.string.open_file_copied)));
            } else {
                builder.setPositiveButton(getString(R.string.button_copy_path),
                        (d, w) -> copyTextToClipboard(getString(R.string.open_file_title_default),
                                request.path, getString(R.string.open_file_copied)));
            }
            AlertDialog dialog = builder.create();
            // Dismissing any dialog clears the visible flag and shows the next queued request,
            // forming a chain until the queue is empty.
            dialog.setOnDismissListener(d -> {
                openRequestDialogVisible = false;
                showNextOpenRequestDialog();
            });
            dialog.show();
        } catch (Throwable e) {
            // If building or showing the dialog fails, the flag is reset and the next request is
            // tried, so one bad request does not block the rest.
            openRequestDialogVisible = false;
            Log.w(TAG, "show open request dialog failed", e);
            recordPageLog("open-bridge", "显示打开请求失败: " + e);
            toast(getString(R.string.open_file_show_failed));
            showNextOpenRequestDialog();
        }
    }

    /**
     * A missing clipboard service returns silently without the confirmation toast; a null text is
     * copied as an empty string.
     */
    private void copyTextToClipboard(String label, String text, String toastText) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard == null) {
                return;
            }
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text == null ? "" : text));
            toast(toastText);
        } catch (Throwable e) {
            Log.w(TAG, "copy open request text failed", e);
        }
    }

    private final class DshWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads apply handleMainFrameNavigation; a request without a URL is left to
            // the WebView.
            if (request != null && request.getUrl() != null) {
                return handleMainFrameNavigation(request.getUrl().toString());
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleMainFrameNavigation(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Any new load hides the failure page and resets the top loading bar to zero.
            hideFailurePage();
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
            }
            // documentStart 不可用时兜底注入 polyfill
            injectPolyfillOnPageStarted(view);
            // 在 polyfill 之后兜底注入 shim；任何注入失败都不影响主流程。
            injectShimOnPageStarted(view);
            // 每次页面启动都提升代次，后续 ws 探测只能作用于当前页面。
            pageGeneration++;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            // Null and about: pages only hide the progress bar; no scripts, skin, checks or probes
            // run for them.
            if (url == null || url.startsWith("about:")) {
                // about: 页面不注入脚本、不做探测。
                return;
            }
            // polyfill 第二次注入
            injectPolyfillOnPageFinished(view);
            // shim 第二次注入
            injectShimOnPageFinished(view);
            // Skin injection failures are logged and do not stop the feature check or the probe
            // that follow.
            try {
                SkinInjector.inject(view, getAssets());
            } catch (Throwable e) {
                Log.w(TAG, "inject skin failed", e);
            }
            // 记录 UA 与 API 可用性（无页面内 UI）
            checkWebViewFeatures(view);
            // 延迟探测 /api/remote.mux 的 WebSocket
            scheduleWsProbe(view);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // 子资源失败只记日志，不影响主框架。
            if (request == null) {
                return;
            }
            // Every failure is logged with main or sub frame, masked URL and error code (-1 when
            // there is no error object); only main-frame failures go on to show the page failure
            // screen.
            String reqUrl = request.getUrl() == null ? "" : request.getUrl().toString();
            String desc = error == null || error.getDescription() == null
                    ? "" : error.getDescription().toString();
            recordPageLog("error", (request.isForMainFrame() ? "main " : "sub ")
                    + WebUrlPolicy.maskToken(reqUrl) + " code="
                    + (error == null ? -1 : error.getErrorCode()) + " " + desc);
            if (!request.isForMainFrame()) {
                return;
            }
            String detail = null;
            if (error != null) {
                CharSequence description = error.getDescription();
                detail = (description == null ? "" : description.toString())
                        + "（错误码 " + error.getErrorCode() + "）";
            }
            runtime.logExternal("[web] 页面加载失败（错误码见错误信息）");
            showFailurePage(FAILURE_MODE_PAGE,
                    getString(R.string.load_failed_title),
                    buildPageFailureDetail(detail));
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                        WebResourceResponse errorResponse) {
            if (request == null || errorResponse == null) {
                return;
            }
            String httpUrl = request.getUrl() == null ? "" : request.getUrl().toString();
            // All HTTP errors are logged; for the main frame only a 401 status shows the
            // authentication failure page, other statuses leave the page as it is.
            recordPageLog("http", (request.isForMainFrame() ? "main " : "sub ")
                    + WebUrlPolicy.maskToken(httpUrl) + " status="
                    + errorResponse.getStatusCode());
            if (!request.isForMainFrame()) {
                return;
            }
            int status = errorResponse.getStatusCode();
            if (status == 401) {
                runtime.logExternal("[web] 主框架返回 401，服务会话可能已失效");
                showFailurePage(FAILURE_MODE_PAGE,
                        getString(R.string.auth_failed_title),
                        getString(R.string.auth_failed_message));
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Main page certificate errors are handed to the user through a dialog.
            showSslDialog(handler, error);
        }

        private boolean handleExternalScheme(Uri uri) {
            if (uri == null) {
                return false;
            }
            String scheme = uri.getScheme();
            if (scheme == null) {
                return false;
            }
            String lower = scheme.toLowerCase(Locale.US);
            if ("http".equals(lower) || "https".equals(lower)
                    || "about".equals(lower) || "javascript".equals(lower)) {
                return false; // 由 WebView 处理
            }
            if ("intent".equals(lower)) {
                try {
                    Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    startActivity(intent);
                } catch (Throwable e) {
                    Log.w(TAG, "open intent url failed", e);
                }
                return true;
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Throwable e) {
                Log.w(TAG, "open external scheme failed", e);
                toast(getString(R.string.open_external_failed));
            }
            return true;
        }
    }

    /**
     * Starts with the generic load-failure hint and appends the trimmed error message only when it
     * is non-blank.
     */
    private String buildPageFailureDetail(String errorMessage) {
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.load_failed_hint));
        if (errorMessage != null && !errorMessage.trim().isEmpty()) {
            sb.append("\n\n错误信息：").append(errorMessage.trim());
        }
        return sb.toString();
    }

    /**
     * The handler is answered on every path: continue proceeds, cancel or dismissing the dialog
     * cancels, and failing to show the dialog cancels too.
     */
    private void showSslDialog(final SslErrorHandler handler, SslError error) {
        String url = error == null ? "" : String.valueOf(error.getUrl());
        try {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.ssl_title))
                    .setMessage(getString(R.string.ssl_message, url))
                    .setPositiveButton(getString(R.string.ssl_continue), (d, w) -> safeProceed(handler))
                    .setNegativeButton(getString(R.string.ssl_cancel), (d, w) -> safeCancel(handler))
                    .setOnCancelListener(d -> safeCancel(handler))
                    .show();
        } catch (Throwable e) {
            Log.w(TAG, "show ssl dialog failed", e);
            safeCancel(handler);
        }
    }

    /**
     * Exceptions from the handler are swallowed so a handler that was already answered does not
     * crash the dialog callback.
     */
    private void safeProceed(SslErrorHandler handler) {
        try {
            handler.proceed();
        } catch (Throwable e) {
            // ignore
        }
    }

    private void safeCancel(SslErrorHandler handler) {
        try {
            handler.cancel();
        } catch (Throwable e) {
            // ignore
        }
    }

    private final class DshChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (consoleMessage != null) {
                // 把 JS console 写入环形缓冲（标记 console 前缀 + 级别），导出诊断时随附
                recordPageLog("console:" + consoleMessage.messageLevel(),
                        consoleMessage.sourceId() + ":" + consoleMessage.lineNumber()
                                + " " + consoleMessage.message());
            }
            // 返回 true 表示已处理，缓冲已记录。
            return true;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                                      Message resultMsg) {
            try {
                // window.open 打开的页面放进登录弹窗 WebView。
                if (resultMsg == null || !(resultMsg.obj instanceof WebView.WebViewTransport)) {
                    return false;
                }
                WebView popup = createLoginPopupWebView();
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                // The new WebView is handed back through the transport and sendToTarget completes
                // the handoff, so the page opened by window.open loads inside the popup.
                transport.setWebView(popup);
                resultMsg.sendToTarget();
                showLoginDialog(popup);
                recordPageLog("login", "已创建登录弹窗（window.open → popup WebView）");
                return true;
            } catch (Throwable e) {
                Log.w(TAG, "create login window failed", e);
                recordPageLog("login", "创建登录弹窗失败: " + e);
                toast(getString(R.string.login_no_popup));
                return false;
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (progressBar == null) {
                return;
            }
            if (newProgress >= 100) {
                progressBar.setVisibility(View.GONE);
                return;
            }
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            progressBar.setProgress(newProgress);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                         FileChooserParams params) {
            // A previous request that never got its answer receives null first, so only one
            // callback is pending at a time.
            if (filePathCallback != null) {
                try {
                    filePathCallback.onReceiveValue(null);
                } catch (Throwable ignored) {
                    // ignore
                }
                filePathCallback = null;
            }
            filePathCallback = callback;
            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                // Any file type is allowed; multi-select is enabled only when the page asked for
                // multiple files, and the result comes back in onActivityResult.
                if (params != null && params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                Intent chooser = Intent.createChooser(intent, getString(R.string.file_chooser_title));
                startActivityForResult(chooser, REQ_FILE_CHOOSER);
                return true;
            } catch (Throwable e) {
                Log.w(TAG, "show file chooser failed", e);
                // If the picker cannot be launched the callback is dropped and false is returned,
                // so WebView handles the request as not shown.
                filePathCallback = null;
                toast(getString(R.string.file_chooser_failed));
                return false;
            }
        }
    }

    // -----------------------------------------------------------------------
    // 菜单
    // -----------------------------------------------------------------------

    private static final int MENU_RESTART = 1;
    /**
     * Item ids for the overflow menu; they are matched in the click listener.
     */
    private static final int MENU_VIEW_TECH = 2;
    private static final int MENU_COPY_DIAG = 3;
    private static final int MENU_REINSTALL = 4;
    private static final int MENU_ABOUT = 5;
    private static final int MENU_API_KEY = 6;
    private static final int MENU_CLEAN_LEGACY = 7;
    private static final int MENU_RELOAD_PAGE = 8;
    private static final int MENU_OPEN_IN_BROWSER = 9;

    /** 弹出 ⋮ 菜单。 */
    private void showMenuPopup(View anchor) {
        try {
            PopupMenu popup = new PopupMenu(this, anchor);
            popup.setGravity(Gravity.END);
            Menu menu = popup.getMenu();
            menu.add(Menu.NONE, MENU_RESTART, 0, getString(R.string.menu_restart));
            menu.add(Menu.NONE, MENU_VIEW_TECH, 1, getString(R.string.menu_view_tech));
            menu.add(Menu.NONE, MENU_COPY_DIAG, 2, getString(R.string.menu_copy_diagnostics));
            menu.add(Menu.NONE, MENU_REINSTALL, 3, getString(R.string.menu_reinstall));
            menu.add(Menu.NONE, MENU_API_KEY, 4, getString(R.string.menu_api_key));
            menu.add(Menu.NONE, MENU_RELOAD_PAGE, 5, getString(R.string.menu_reload_page));
            menu.add(Menu.NONE, MENU_OPEN_IN_BROWSER, 6, getString(R.string.menu_open_in_browser));
            // 旧版本数据存在时才出现，由用户主动触发清理（二次确认）
            if (runtime != null && runtime.hasLegacyData()) {
                menu.add(Menu.NONE, MENU_CLEAN_LEGACY, 7, getString(R.string.menu_clean_legacy));
            }
            menu.add(Menu.NONE, MENU_ABOUT, 8, getString(R.string.menu_about));
            // Each item delegates to the same action used by the failure page or dialogs; unknown
            // ids return false.
            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case MENU_RESTART:
                        confirmRestartService();
                        return true;
                    case MENU_VIEW_TECH:
                        showTechDetailsDialog();
                        return true;
                    case MENU_COPY_DIAG:
                        copyDiagnostics();
                        return true;
                    case MENU_REINSTALL:
                        confirmReinstall();
                        return true;
                    case MENU_API_KEY:
                        showApiKeyDialog();
                        return true;
                    case MENU_CLEAN_LEGACY:
                        confirmCleanLegacyData();
                        return true;
                    case MENU_RELOAD_PAGE:
                        reloadWebPage();
                        return true;
                    case MENU_OPEN_IN_BROWSER:
                        openCurrentUrlInBrowser();
                        return true;
                    case MENU_ABOUT:
                        showAboutDialog();
                        return true;
                    default:
                        return false;
                }
            });
            popup.show();
        } catch (Throwable e) {
            Log.w(TAG, "show menu failed", e);
        }
    }

    /**
     * Confirmed restarts arm a forced reload for the next READY, switch to the startup page and
     * restart the runtime.
     */
    private void confirmRestartService() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.restart_confirm_title))
                    .setMessage(getString(R.string.restart_confirm_message))
                    .setPositiveButton(getString(R.string.restart_confirm_ok), (d, w) -> {
                        needReloadOnReady = true;
                        hideFailurePage();
                        showStartupPage();
                        runtime.restart();
                        toast(getString(R.string.restarting_toast));
                    })
                    .setNegativeButton(getString(R.string.button_cancel), null)
                    .show();
        } catch (Throwable e) {
            Log.w(TAG, "confirm restart failed", e);
        }
    }

    /**
     * The confirmation shows the bundle size; on confirm the runtime clears its installation and
     * restarts, with a forced reload armed for the next READY.
     */
    private void confirmReinstall() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.reinstall_confirm_title))
                    .setMessage(getString(R.string.reinstall_confirm_message, runtime.getBundleSizeLabel()))
                    .setPositiveButton(getString(R.string.reinstall_confirm_ok), (d, w) -> {
                        needReloadOnReady = true;
                        hideFailurePage();
                        showStartupPage();
                        runtime.cleanAndRestart();
                        toast(getString(R.string.reinstalling_toast));
                    })
                    .setNegativeButton(getString(R.string.button_cancel), null)
                    .show();
        } catch (Throwable e) {
            Log.w(TAG, "confirm reinstall failed", e);
        }
    }

    /**
     * Builds the about text from fixed lines plus the runtime's bundle versions; optional version
     * lines are left out when empty or null.
     */
    private void showAboutDialog() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("DeepSeek Harness 本地版 v").append(LocalRuntime.VERSION_NAME).append("\n\n");
            sb.append("这是一个自包含的 DeepSeek Harness 客户端：运行环境、服务与界面全部在手机本地运行，")
                    .append("不需要电脑，也不需要局域网连接（使用模型功能时需要手机联网）。\n\n");
            sb.append("运行环境版本：").append(runtime.getBundleVersion()).append('\n');
            String dshVersion = runtime.getBundleDshVersion();
            if (dshVersion != null && !dshVersion.isEmpty()) {
                sb.append("DeepSeek Harness 版本：").append(dshVersion).append('\n');
            }
            String nodeVersion = runtime.getBundleNodeVersion();
            if (nodeVersion != null && !nodeVersion.isEmpty()) {
                sb.append("Node 版本：").append(nodeVersion).append('\n');
            }
            sb.append("\n提示：\n");
            sb.append("• 首次使用需要在 DeepSeek Harness 的「设置」中配置模型 API Key 后使用；\n");
            sb.append("• 未配置模型时，可在 ⋮ →「DeepSeek API Key」填写/修改/清除；\n");
            sb.append("• 工作区可选择到手机存储（需授予存储权限，例如 /storage/emulated/0/Documents）；\n");
            sb.append("• 启动失败时请点「复制诊断信息」，把内容发给开发者排查；\n");
            sb.append("• 运行环境与数据保存在 App 私有空间，卸载 App 会一并清除。");

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.about_title))
                    .setMessage(sb.toString())
                    .setPositiveButton(getString(R.string.button_ok), null)
                    .show();
        } catch (Throwable e) {
            Log.w(TAG, "show about failed", e);
        }
    }

    /**
     * For example, a press at 0 ms shows the toast, a press at 1500 ms finishes; a press at 2500
     * ms instead shows the toast again and restarts the window.
     */
    private void doubleTapExit() {
        long now = System.currentTimeMillis();
        if (now - lastBackPressAt < BACK_PRESS_INTERVAL_MS) {
            finish();
            return;
        }
        lastBackPressAt = now;
        toast(getString(R.string.exit_toast));
    }

    // -----------------------------------------------------------------------
    // WebView
    // -----------------------------------------------------------------------

    private WebView ensureWebView() {
        // Created lazily on first load and reused afterwards; the clients, bridge and
        // document-start scripts are all set up before any URL is loaded.
        if (webView != null) {
            return webView;
        }
        final WebView view = new WebView(this);
        view.setLayoutParams(new FrameLayout.LayoutParams(MP, MP));
        view.setBackgroundColor(color(R.color.bg));
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);

        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // With multiple windows supported and scripts allowed to open windows, window.open calls
        // reach DshChromeClient.onCreateWindow and become the login popup.
        settings.setSupportMultipleWindows(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        settings.setTextZoom(100);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        try {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        } catch (Throwable ignored) {
            // ignore
        }
        String userAgent = settings.getUserAgentString();
        if (userAgent != null && !userAgent.contains("DSHLocal/")) {
            settings.setUserAgentString(userAgent + UA_SUFFIX);
        }

        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(view, true);
        } catch (Throwable ignored) {
            // ignore
        }

        try {
            // Enables remote inspection of WebView contents for the whole app process; failures
            // are ignored.
            WebView.setWebContentsDebuggingEnabled(true);
        } catch (Throwable ignored) {
            // ignore
        }

        // window.DSHNative.report 上报页面日志 / WS 探测结果（无 UI，进诊断缓冲）
        try {
            // Registered under the name that WS_PROBE_JS and other page scripts call as
            // window.DSHNative.
            view.addJavascriptInterface(new DshNativeBridge(), "DSHNative");
        } catch (Throwable e) {
            Log.w(TAG, "add DSHNative bridge failed", e);
        }
        view.setWebViewClient(new DshWebViewClient());
        view.setWebChromeClient(new DshChromeClient());
        // Downloads started by the page go through handleDownload; the content length is not used.
        view.setDownloadListener((url, downloadUserAgent, contentDisposition, mimeType, contentLength) ->
                handleDownload(url, downloadUserAgent, contentDisposition, mimeType));

        // 在任何脚本执行前注入原生 early polyfill（最优先路径）
        registerPolyfillAtDocumentStart(view);
        // 页面内运行时补丁：在 polyfill 之后注册（documentStart 优先；
        // 不可用时由 onPageStarted/onPageFinished 的 evaluateJavascript 兜底）
        registerShimAtDocumentStart(view);

        // 插到最底层，位于进度条、菜单按钮与各页面之下
        root.addView(view, 0);
        webView = view;
        return view;
    }

    /**
     * currentUrl is updated even when the load is skipped. A repeated URL only reloads when force
     * is true: loading A, then A again without force, does nothing; with force it reloads.
     */
    private void loadRuntimeUrl(String url, boolean force) {
        if (url == null || url.isEmpty()) {
            return;
        }
        currentUrl = url;
        WebView view = ensureWebView();
        try {
            if (url.equals(loadedUrl)) {
                if (force) {
                    view.reload();
                }
                return;
            }
            loadedUrl = url;
            view.loadUrl(url);
        } catch (Throwable e) {
            Log.w(TAG, "load url failed", e);
            runtime.logException("[ui] 页面加载失败", e);
            showFailurePage(FAILURE_MODE_PAGE,
                    getString(R.string.load_failed_title),
                    buildPageFailureDetail(String.valueOf(e)));
        }
    }

    /**
     * Uses the last requested URL, falling back to the runtime's ready URL; with neither, the
     * failure page is shown again with only the hint.
     */
    private void retryLoadPage() {
        hideFailurePage();
        WebView view = ensureWebView();
        String url = currentUrl != null ? currentUrl : runtime.getReadyUrl();
        if (url == null || url.isEmpty()) {
            showFailurePage(FAILURE_MODE_PAGE,
                    getString(R.string.load_failed_title),
                    getString(R.string.load_failed_hint));
            return;
        }
        currentUrl = url;
        // loadedUrl is cleared so a later loadRuntimeUrl of the same URL loads again instead of
        // being skipped.
        loadedUrl = null;
        try {
            view.loadUrl(url);
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
            }
        } catch (Throwable e) {
            showFailurePage(FAILURE_MODE_PAGE,
                    getString(R.string.load_failed_title),
                    buildPageFailureDetail(String.valueOf(e)));
        }
    }

    // -----------------------------------------------------------------------
    // 下载
    // -----------------------------------------------------------------------

    private void handleDownload(String url, String userAgent, String contentDisposition, String mimeType) {
        // Only http(s) URLs go to DownloadManager; other schemes such as blob: or data: only get
        // the unsupported toast.
        if (url == null || url.isEmpty()) {
            return;
        }
        String lower = url.toLowerCase(Locale.US);
        if (!(lower.startsWith("http://") || lower.startsWith("https://"))) {
            toast(getString(R.string.download_unsupported));
            return;
        }
        // A missing MIME type is treated as application/octet-stream, both for name guessing and
        // for the request.
        String safeMime = mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType;
        String filename;
        try {
            filename = URLUtil.guessFileName(url, contentDisposition, safeMime);
        } catch (Throwable e) {
            filename = "download";
        }
        // A failed or blank guess falls back to "download" before a collision-free name is chosen.
        if (filename == null || filename.trim().isEmpty()) {
            filename = "download";
        }
        filename = uniqueDownloadFileName(filename);
        try {
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (manager == null) {
                throw new IllegalStateException("DownloadManager unavailable");
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(safeMime);
            // The page's user agent is used when given, otherwise the WebView's, so the server
            // sees the same client.
            String ua = userAgent;
            if ((ua == null || ua.isEmpty()) && webView != null) {
                ua = webView.getSettings().getUserAgentString();
            }
            if (ua != null && !ua.isEmpty()) {
                request.addRequestHeader("User-Agent", ua);
            }
            // The WebView cookies for the URL are attached so downloads behind a session reach the
            // server with the same session.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null && !cookie.isEmpty()) {
                request.addRequestHeader("Cookie", cookie);
            }
            request.setTitle(filename);
            request.setDescription(getString(R.string.app_name));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(false);
            // Files go to the app-specific external Downloads directory, the same directory
            // uniqueDownloadFileName checks for collisions.
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, filename);
            manager.enqueue(request);
            toast(getString(R.string.download_started, filename));
        } catch (Throwable e) {
            // Any DownloadManager failure falls back to opening the URL in a browser; if that
            // fails too, the unsupported toast is shown.
            Log.w(TAG, "DownloadManager failed, fallback to browser", e);
            if (openInBrowser(url)) {
                toast(getString(R.string.download_browser_fallback));
            } else {
                toast(getString(R.string.download_unsupported));
            }
        }
    }

    /**
     * For example, if "report.pdf" exists, "report-1.pdf" is tried, then "report-2.pdf" and so on
     * up to 999; after that a millisecond timestamp is appended. A dot at index 0, as in ".env",
     * is not treated as an extension, giving ".env-1".
     */
    private String uniqueDownloadFileName(String filename) {
        try {
            File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) {
                return filename;
            }
            File target = new File(dir, filename);
            if (!target.exists()) {
                return filename;
            }
            int dot = filename.lastIndexOf('.');
            String stem = dot > 0 ? filename.substring(0, dot) : filename;
            String ext = dot > 0 ? filename.substring(dot) : "";
            for (int i = 1; i < 1000; i++) {
                String candidate = stem + "-" + i + ext;
                if (!new File(dir, candidate).exists()) {
                    return candidate;
                }
            }
            return stem + "-" + System.currentTimeMillis() + ext;
        } catch (Throwable e) {
            return filename;
        }
    }

    /**
     * Distinguishes a missing browser from other launch errors only in the log; both return false.
     */
    private boolean openInBrowser(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no browser", e);
            return false;
        } catch (Throwable e) {
            Log.w(TAG, "open browser failed", e);
            return false;
        }
    }

    // -----------------------------------------------------------------------
    // 视图构件
    // -----------------------------------------------------------------------

    private int color(int colorRes) {
        // Resolves a colour resource against the activity theme.
        return getResources().getColor(colorRes, getTheme());
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(3) gives 8.25, rounded to 8.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Toast failures are ignored so a toast can never break the calling flow.
     */
    private void toast(String text) {
        try {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Primary buttons get bold white text on the primary background; minimum sizes are cleared so
     * the layout params alone decide the size, and the press elevation animation is removed.
     */
    private Button makeButton(String label, boolean primary) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTextColor(color(primary ? R.color.white : R.color.text_primary));
        button.setTypeface(null, primary ? Typeface.BOLD : Typeface.NORMAL);
        button.setBackgroundResource(primary ? R.drawable.bg_button_primary : R.drawable.bg_button_secondary);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setMinHeight(0);
        button.setMinWidth(0);
        try {
            button.setStateListAnimator(null);
        } catch (Throwable e) {
            // ignore
        }
        return button;
    }

    /**
     * A clickable, focusable text view styled in the accent colour and used as a link-like button.
     */
    private TextView makeLinkButton(String label) {
        TextView link = new TextView(this);
        link.setText(label);
        link.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        link.setTextColor(color(R.color.accent));
        link.setPadding(dp(8), dp(10), dp(8), dp(10));
        link.setClickable(true);
        link.setFocusable(true);
        return link;
    }

    private TextView makeText(String text, float sizeSp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    private void addSpacer(LinearLayout container, int heightDp) {
        View spacer = new View(this);
        container.addView(spacer, new LinearLayout.LayoutParams(MP, dp(heightDp)));
    }

    /**
     * Reports false if isDestroyed cannot be called, so callers carry on as if the activity were
     * alive.
     */
    private boolean isDestroyedCompat() {
        try {
            return isDestroyed();
        } catch (Throwable e) {
            // 无法判断时按未销毁处理。
            return false;
        }
    }
}
