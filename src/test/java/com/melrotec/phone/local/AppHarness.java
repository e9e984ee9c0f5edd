package com.melrotec.phone.local;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: each test is a fresh process (LocalRuntime's singleton is dropped),
 * opens MainActivity from its launcher intent, and runs the main looper while the app's own
 * threads install and launch the runtime.
 */
public abstract class AppHarness {

    static final String READY_PREFIX = "http://127.0.0.1:3080/?token=";

    Context context;
    MainActivity activity;

    /** Records every script the app evaluates in a WebView. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        static final List<String> ALL = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            ALL.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void newProcess() throws Exception {
        dropRuntime();
        Scripts.ALL.clear();
        context = RuntimeEnvironment.getApplication();
        // 设备的存储：StatFs 报告本机磁盘的实际可用空间
        File disk = context.getFilesDir();
        int blocks = (int) Math.min(Integer.MAX_VALUE, disk.getUsableSpace() / 4096);
        ShadowStatFs.registerStats(disk, blocks, blocks, blocks);
    }

    @After
    public void stopProcess() throws Exception {
        dropRuntime();
    }

    private static void dropRuntime() throws Exception {
        Field f = LocalRuntime.class.getDeclaredField("instance");
        f.setAccessible(true);
        LocalRuntime old = (LocalRuntime) f.get(null);
        if (old != null) {
            old.stop();
        }
        f.set(null, null);
        // 等服务进程放开端口，下一个进程才能在同一端口启动
        until(() -> {
            try (Socket s = new Socket("127.0.0.1", 3080)) {
                return false;
            } catch (IOException e) {
                return true;
            }
        }, 10_000);
    }

    /** Opens the app the way the launcher does; the first-run API key page is skipped unless asked. */
    MainActivity launch(boolean keyPrompt) {
        if (!keyPrompt) {
            ApiKeyStore.markPrompted(context);
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        return activity;
    }

    /** Launches and waits until the WebView loads the server's ready URL. */
    MainActivity launchReady() throws InterruptedException {
        launch(false);
        assertTrue(runtime().getLastError(), until(() -> loadedUrl() != null, 60_000));
        return activity;
    }

    LocalRuntime runtime() {
        return LocalRuntime.get(context);
    }

    static boolean until(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
            idle(50);
        }
        return true;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    WebView webView() {
        return find(activity.getWindow().getDecorView(), WebView.class);
    }

    /** The ready URL the app loaded in its WebView, or null. */
    String loadedUrl() {
        WebView web = webView();
        String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
        return url != null && url.startsWith(READY_PREFIX) ? url : null;
    }

    /** All visible texts on the app's windows, one per line. */
    static String screen() {
        StringBuilder out = new StringBuilder();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            texts(root, out);
        }
        return out.toString();
    }

    /** Taps the visible view that shows this text (or has it as content description). */
    static void tap(String text) {
        View target = shown(text);
        assertTrue("no view shows " + text + " in\n" + screen(), target != null && target.performClick());
        idle(10);
    }

    /** Opens the more menu and picks the item with this title. */
    void menu(int title) {
        tap(context.getString(R.string.more_menu));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = null;
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().equals(context.getString(title))) {
                item = popup.getMenu().getItem(i);
            }
        }
        assertTrue("menu has no " + context.getString(title), item != null);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        idle(10);
    }

    /** Presses a button of the latest dialog. */
    static void press(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        idle(10);
    }

    /** The visible view on the app's windows that shows this text (or has it as content description), or null. */
    static View shown(String text) {
        View target = null;
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            target = target != null ? target : withText(root, text);
        }
        return target;
    }

    String logText() {
        return runtime().getLogAll();
    }

    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if ((v instanceof TextView && text.equals(((TextView) v).getText().toString()))
                || text.equals(String.valueOf(v.getContentDescription()))) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
