/*
 * Checks the app's WebView wiring once the local server is ready: which navigations stay inside
 * and which go out as intents, popup windows for login, the file chooser, downloads, SSL errors,
 * and scripts run on page load. The web view client, chrome client, download listener and
 * DSHNative JavaScript object are taken from the Robolectric shadow of the activity's WebView.
 * They are then called directly, as the page would.
 */
package com.melrotec.phone.local;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSslErrorHandler;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13-16 and 19: what the app's WebView clients do with navigations, windows, files and page loads. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest extends AppHarness {

    private WebViewClient client() {
        // Returns the client the app registered on its WebView, so calls reach the app's own
        // handling.
        return shadowOf(webView()).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(webView()).getWebChromeClient();
    }

    private Object bridge(String method, String arg) throws Exception {
        Object bridge = shadowOf(webView()).getJavascriptInterface("DSHNative");
        // getMethod finds a public method taking one String, and setAccessible lets invoke reach
        // it even when the bridge's class is not public.
        Method m = bridge.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        return m.invoke(bridge, arg);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void localUrlsStayAndExternalOnesGoToBrowser() throws Exception {
        launchReady();
        WebView web = webView();
        ShadowActivity shadow = shadowOf(activity);
        // Earlier intents are cleared so that getNextStartedActivity sees only those caused below.
        shadow.clearNextStartedActivities();
        assertFalse(client().shouldOverrideUrlLoading(web, "http://localhost:3080/chat"));
        assertFalse(client().shouldOverrideUrlLoading(web, "about:blank"));
        assertNull(shadow.getNextStartedActivity());
        // 伪装成本机的外部地址
        for (String url : new String[] {"http://127.0.0.1@evil.example/x", "https://127.0.0.1.evil.example/"}) {
            // Both hosts only look local, one through user info before @ and one through a longer
            // name. Each must be handed to an outside app with the URL unchanged.
            assertTrue(url, client().shouldOverrideUrlLoading(web, url));
            assertEquals(url, shadow.getNextStartedActivity().getDataString());
        }
        assertTrue(client().shouldOverrideUrlLoading(web, "mailto:a@example.com"));
        assertEquals("mailto:a@example.com", shadow.getNextStartedActivity().getDataString());
        // The bridge refuses a javascript: URL and one with a space, returning false and starting
        // nothing, and accepts a plain https URL.
        assertEquals(false, bridge("openExternal", "javascript:alert(1)"));
        assertEquals(false, bridge("openExternal", "https://example.com/a b"));
        assertNull(shadow.getNextStartedActivity());
        assertEquals(true, bridge("openExternal", "https://example.com/docs"));
        assertEquals("https://example.com/docs", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void windowOpenShowsLoginPopupUntilCallback() throws Exception {
        launchReady();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        // onCreateWindow hands the popup back through the transport in msg.obj, the way WebView
        // passes new windows.
        msg.obj = webView().new WebViewTransport();
        assertTrue(chrome().onCreateWindow(webView(), false, true, msg));
        WebView popup = ((WebView.WebViewTransport) msg.obj).getWebView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(screen().contains(context.getString(R.string.login_dialog_title)));
        WebViewClient login = shadowOf(popup).getWebViewClient();
        // Inside the popup an outside login page is not overridden, so the sign-in happens there.
        assertFalse(login.shouldOverrideUrlLoading(popup, "https://accounts.example.com/login"));
        // Finishing on the local auth callback shows a toast and closes the dialog after a delay,
        // which is why the test idles before the last check.
        login.onPageFinished(popup, "http://127.0.0.1:3080/auth/callback?code=1");
        assertEquals(context.getString(R.string.login_callback_received), ShadowToast.getTextOfLatestToast());
        idle(1000);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void fileChooserHandsPickedFileToPage() throws Exception {
        launchReady();
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        // A null params argument is passed, and the picked array arrives later through the
        // callback.
        assertTrue(chrome().onShowFileChooser(webView(), picked::set, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri file = Uri.parse("content://media/external/file/7");
        // A result whose data is one URI must reach the page as an array holding exactly that URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, picked.get());
    }

    @Test
    public void downloadsGoToDownloadManager() throws Exception {
        launchReady();
        // Arguments are URL, user agent, content disposition, MIME type and length. One request
        // must be queued and the toast must name report.txt, while a blob: URL gets the
        // unsupported toast instead.
        shadowOf(webView()).getDownloadListener().onDownloadStart("http://127.0.0.1:3080/files/report.txt",
                "", "attachment; filename=report.txt", "text/plain", 5);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(context.getString(R.string.download_started, "report.txt"), ShadowToast.getTextOfLatestToast());
        shadowOf(webView()).getDownloadListener().onDownloadStart("blob:http://127.0.0.1:3080/1", "", "", "", 5);
        assertEquals(context.getString(R.string.download_unsupported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void sslErrorAsksToContinueOrCancel() throws Exception {
        launchReady();
        // One untrusted-certificate error is shown twice: the positive button must call proceed on
        // the first handler, and the negative button must call cancel on the second.
        SslError error = new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("a", "b", "c", "d"), "https://127.0.0.1:3080/");
        SslErrorHandler proceed = Shadow.newInstanceOf(SslErrorHandler.class);
        client().onReceivedSslError(webView(), proceed, error);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(((ShadowSslErrorHandler) Shadow.extract(proceed)).wasProceedCalled());
        SslErrorHandler cancel = Shadow.newInstanceOf(SslErrorHandler.class);
        client().onReceivedSslError(webView(), cancel, error);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(((ShadowSslErrorHandler) Shadow.extract(cancel)).wasCancelCalled());
    }

    @Test
    public void pageLoadInjectsSkinAndReportsWsProbe() throws Exception {
        launchReady();
        // Calling start and then finish imitates a page load of the ready URL.
        client().onPageStarted(webView(), loadedUrl(), null);
        client().onPageFinished(webView(), loadedUrl());
        assertTrue(Scripts.ALL.stream().anyMatch(s -> s.contains("dsh-local-skin")));
        // After about two seconds, the last entry in Scripts.ALL must be the socket probe that
        // targets /api/remote.mux.
        idle(2100);
        assertTrue(Scripts.ALL.get(Scripts.ALL.size() - 1).contains("/api/remote.mux"));
        // The page reports a probe that closed uncleanly with code 1006. The bridge answers ok,
        // and after a wait a toast and a diagnostics line must describe the failure.
        assertEquals("ok", bridge("report",
                "{\"kind\":\"wsprobe\",\"ms\":9,\"result\":\"close\",\"code\":1006,\"reason\":\"\",\"clean\":false}"));
        idle(2000);
        assertEquals(context.getString(R.string.ws_probe_failed_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(runtime().getDiagnostics().contains("WS 探测失败：连接被关闭（close code=1006"));
    }
}
