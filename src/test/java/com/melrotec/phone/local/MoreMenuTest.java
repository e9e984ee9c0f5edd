/*
 * Exercises each entry of the more menu after a normal start: reload, reinstall, copying and
 * viewing diagnostics, opening in a browser, the about box, the API key page and dialog, restart,
 * and removal of old runtime folders. Each test opens an entry with menu and answers any dialog
 * with press. It then waits with until, or checks the clipboard, toasts, started intents, the log
 * or files under the app's files directory.
 */
package com.melrotec.phone.local;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4-12: the more menu's actions on a running app. */
@RunWith(RobolectricTestRunner.class)
public class MoreMenuTest extends AppHarness {

    /**
     * True only once a new page is loaded that differs from the URL loaded before the action and
     * equals the runtime's current ready URL. Comparing with before keeps the old page from
     * passing, so callers rely on a restart loading a different URL.
     */
    private boolean readyAgain(String before) {
        return loadedUrl() != null && !loadedUrl().equals(before)
                && loadedUrl().equals(runtime().getReadyUrl());
    }

    private static int count(String text, String part) {
        // Pattern.quote makes the text match literally, and limit -1 keeps trailing empty pieces
        // so a match at the very end still counts: splitting "a=b=" on "=" gives three pieces, so
        // 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void reloadPage() throws Exception {
        launchReady();
        menu(R.string.menu_reload_page);
        assertEquals(1, shadowOf(webView()).getReloadInvocations());
        assertEquals(context.getString(R.string.reload_page_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reinstallUnpacksAgainAndStarts() throws Exception {
        launchReady();
        String before = loadedUrl();
        menu(R.string.menu_reinstall);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(until(() -> readyAgain(before), 60_000));
        // One install header comes from the first start and one from the reinstall.
        assertEquals(2, count(logText(), "===== 开始安装"));
        assertTrue(new File(context.getFilesDir(), "rt2/.installed").isFile());
    }

    @Test
    public void copyDiagnosticsMasksToken() throws Exception {
        launchReady();
        // The token is whatever follows READY_PREFIX in the ready URL. The copied text must show
        // it only as token=***.
        String token = loadedUrl().substring(READY_PREFIX.length());
        menu(R.string.menu_copy_diagnostics);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("[B1]") && copied.contains("token=***"));
        assertFalse(copied.contains(token));
    }

    @Test
    public void techDetailsShowDiagnostics() throws Exception {
        launchReady();
        menu(R.string.menu_view_tech);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(screen().contains(context.getString(R.string.tech_details_title)));
        assertTrue(screen().contains("[B5]"));
    }

    @Test
    public void openInBrowserHandsOutReadyUrl() throws Exception {
        launchReady();
        menu(R.string.menu_open_in_browser);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(runtime().getReadyUrl(), view.getDataString());
    }

    @Test
    public void aboutShowsBundleVersions() throws Exception {
        launchReady();
        menu(R.string.menu_about);
        assertTrue(screen(), screen().contains("Node 版本：" + runtime().getBundleNodeVersion()));
    }

    @Test
    public void apiKeyReachesServerAndClears() throws Exception {
        launch(true);
        assertTrue(until(() -> screen().contains(context.getString(R.string.api_key_page_title)), 30_000));
        EditText input = find(activity.getWindow().getDecorView(), EditText.class);
        input.setText("short");
        tap(context.getString(R.string.button_save_and_start));
        assertTrue(screen().contains(context.getString(R.string.api_key_invalid)));
        // Surrounding spaces and quotes must be stripped before saving, as the stored key checked
        // below shows.
        input.setText(" \"sk-test-12345678\" ");
        tap(context.getString(R.string.button_save_and_start));
        assertTrue(until(() -> loadedUrl() != null, 60_000));
        assertEquals("sk-test-12345678", ApiKeyStore.get(context));
        assertTrue(logText(), logText().contains("API key configured"));

        String before = loadedUrl();
        menu(R.string.menu_api_key);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A too-short key in the dialog only brings a toast. The neutral button then clears the
        // key, and a fresh ready page must follow with an empty stored key.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("bad");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.api_key_invalid), ShadowToast.getTextOfLatestToast());
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(until(() -> readyAgain(before), 60_000));
        assertEquals("", ApiKeyStore.get(context));
        assertTrue(logText(), logText().contains("API key not configured"));
    }

    @Test
    public void restartServiceStartsAgain() throws Exception {
        launchReady();
        String before = loadedUrl();
        menu(R.string.menu_restart);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(until(() -> readyAgain(before), 60_000));
        // Two ready lines must be in the log: one from the first start and one from the restart.
        assertEquals(2, count(logText(), "L1 服务已就绪"));
    }

    @Test
    public void cleanLegacyDeletesOldRuntime() throws Exception {
        File rt = new File(context.getFilesDir(), "rt/rootfs");
        File tmp = new File(context.getFilesDir(), "tmp");
        // Both legacy folders are made before launch so the clean-up has something to remove.
        assertTrue(rt.mkdirs() && tmp.mkdirs());
        launchReady();
        menu(R.string.menu_clean_legacy);
        press(AlertDialog.BUTTON_POSITIVE);
        // Removing rt/rootfs is not enough: its parent rt must be gone too, while rt2 and its
        // marker stay.
        assertTrue(until(() -> !rt.getParentFile().exists() && !tmp.exists(), 10_000));
        assertTrue(new File(context.getFilesDir(), "rt2/.installed").isFile());
    }
}
