/*
 * Drives MainActivity through AppHarness to check three behaviours. First, open-file requests the
 * server writes become dialogs whose positive button copies the content, or only the path when
 * there is none. Second, the storage permission request gets a toast for each answer. Third, the
 * back key steps back in the WebView before it can exit. Each test waits on the real runtime, so
 * waits run up to sixty seconds.
 */
package com.melrotec.phone.local;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17, 18 and 20: open-file requests, the storage permission, the back key. */
@RunWith(RobolectricTestRunner.class)
public class AppEventsTest extends AppHarness {

    @Test
    public void openRequestsShowInDialogs() throws Exception {
        launchReady();
        File dir = runtime().getOpenRequestsDir();
        // The request directory may not exist before the first request, so it is created before
        // the stray 002.json is placed in it.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        // This request, whose path is empty, should end up named in the diagnostics and deleted
        // (the checks at the end of the test), while the valid requests still show.
        Files.write(new File(dir, "002.json").toPath(), "{\"path\":\"\"}".getBytes(StandardCharsets.UTF_8));
        // 服务的「打开配置文件桥」：补丁加上的 android 分支把请求写进 home/.open-requests
        File home = new File(context.getFilesDir(), "rt2/home");
        Files.write(new File(home, "a.yml").toPath(), "k: 中".getBytes(StandardCharsets.UTF_8));
        // 200 means the server took the request and wrote it into the open-requests directory for
        // the app to pick up.
        assertEquals(200, open(new File(home, "a.yml"), "text-editor"));
        assertTrue(until(() -> screen().contains(context.getString(R.string.open_file_title_config)), 10_000));
        assertTrue(screen().contains(home + "/a.yml") && screen().contains("k: 中"));
        // For a request with content, the positive button copies the file's text, checked here
        // with a UTF-8 character.
        press(AlertDialog.BUTTON_POSITIVE);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("k: 中", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // 无内容的请求（文件不存在）：默认标题，只能复制路径
        assertEquals(200, open(new File(home, "gone.bin"), "default"));
        assertTrue(until(() -> screen().contains(context.getString(R.string.open_file_title_default)), 10_000));
        assertTrue(screen().contains(context.getString(R.string.open_file_no_content)));
        press(AlertDialog.BUTTON_POSITIVE);
        // With no content the same button copies the full path instead.
        assertEquals(home + "/gone.bin", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(runtime().getDiagnostics().contains("无法解析打开请求: 002.json"));
        assertFalse(new File(dir, "002.json").exists());
    }

    /** Asks the server to open a file, as the page does, with the page's token. */
    private int open(File file, String intent) throws Exception {
        String url = loadedUrl().replace("/?", "/api/open?path=" + URLEncoder.encode(file.getPath(), "UTF-8")
                + "&intent=" + intent + "&");
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    @Test
    public void storagePermissionIsAskedAndAnswered() throws Exception {
        launch(false);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The same request is answered twice, denied then granted, so the latest toast is checked
        // after each answer.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(context.getString(R.string.storage_permission_denied_toast), ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(context.getString(R.string.storage_permission_granted_toast), ShadowToast.getTextOfLatestToast());
        // 诊断报告在启动流程建立后才有权限一项
        assertTrue(until(() -> runtime().getDiagnostics().contains("已授予（READ+WRITE）"), 60_000));
    }

    @Test
    public void backGoesBackThenExitsOnSecondPress() throws Exception {
        launchReady();
        // With history, a back press should call goBack once and not count toward exit.
        shadowOf(webView()).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        shadowOf(webView()).setCanGoBack(false);
        // The first press without history only shows the exit toast; the activity finishes on the
        // second press.
        activity.onBackPressed();
        assertEquals(context.getString(R.string.exit_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
