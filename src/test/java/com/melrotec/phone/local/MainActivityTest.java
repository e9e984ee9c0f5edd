/*
 * Drives the main activity through the shared harness and checks what the user sees at each stage:
 * the install screen at launch, a full first start, a second start after the process is stopped, a
 * start that fails because the local port is busy, and the screen after the runtime is stopped.
 * Checks read the rendered screen text, the log text and the runtime's diagnostics.
 */
package com.melrotec.phone.local;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 1-3: first start, later start, failure and stopped screens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {

    @Test
    public void launcherOpensInstallScreen() {
        launch(false);
        String screen = screen();
        assertTrue(screen, screen.contains(context.getString(R.string.app_name)));
        // This runs straight after launch, before any wait, so the install title must be on screen
        // from the start.
        assertTrue(screen, screen.contains(StatusTexts.installPhaseTitle()));
    }

    @Test
    public void firstStartInstallsProbesAndLoadsReadyUrl() throws Exception {
        launchReady();
        File rt = new File(context.getFilesDir(), "rt2");
        assertTrue(new File(rt, ".installed").isFile());
        String diag = runtime().getDiagnostics();
        for (String probe : new String[] {"B1", "B2", "B3", "B4", "B5", "B6"}) {
            assertTrue(probe, diag.contains("[" + probe + "]"));
        }
        assertTrue(logText(), logText().contains("L1 服务已就绪"));
        // Splitting on the marker gives one more piece than there are occurrences, so three
        // markers give four pieces and a count of 3.
        assertEquals(logText(), 3, logText().split(" → applied（").length - 1);
        HttpURLConnection c = (HttpURLConnection) new URL(loadedUrl()).openConnection();
        assertEquals(200, c.getResponseCode());
        // Without the token, the server on port 3080 must refuse with 401, while the loaded ready
        // URL gets 200.
        HttpURLConnection noToken = (HttpURLConnection) new URL("http://127.0.0.1:3080/").openConnection();
        assertEquals(401, noToken.getResponseCode());
    }

    @Test
    public void laterStartSkipsInstall() throws Exception {
        launchReady();
        File marker = new File(context.getFilesDir(), "rt2/.installed");
        long installedAt = marker.lastModified();
        activity.finish();
        stopProcess();

        launchReady();
        assertTrue(logText(), logText().contains("跳过安装"));
        assertFalse(logText(), logText().contains("开始安装"));
        // An unchanged modification time shows that the second start did not rewrite the marker.
        assertEquals(installedAt, marker.lastModified());
    }

    @Test
    public void failedLaunchShowsFriendlyFailureAndActions() throws Exception {
        try (ServerSocket taken = new ServerSocket(3080, 1, InetAddress.getByName("127.0.0.1"))) {
            launch(false);
            assertTrue(until(() -> runtime().getState() == LocalRuntime.State.FAILED, 60_000));
            idle(100);
        }
        String screen = screen();
        assertTrue(screen, screen.contains(context.getString(R.string.failure_title)));
        // Trimmed so that leading or trailing whitespace in the friendly text does not stop the
        // match.
        assertTrue(screen, screen.contains(runtime().getFriendlyFailure().trim()));
        for (int button : new int[] {R.string.button_retry, R.string.button_reinstall,
                R.string.button_copy_diagnostics, R.string.button_view_tech}) {
            assertTrue(screen, screen.contains(context.getString(button)));
        }
        // 端口已放开：重试即可就绪
        tap(context.getString(R.string.button_retry));
        assertTrue(until(() -> loadedUrl() != null, 60_000));
    }

    @Test
    public void stoppedServerShowsStoppedText() throws Exception {
        launchReady();
        // Stopping the runtime directly, not through the UI, must still switch the screen to the
        // stopped texts.
        runtime().stop();
        idle(100);
        String screen = screen();
        assertTrue(screen, screen.contains(context.getString(R.string.failure_stopped_title)));
        assertTrue(screen, screen.contains(StatusTexts.friendlyStopped()));
    }
}
