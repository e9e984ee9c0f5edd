package com.melrotec.phone.local;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: the host's part of Android under Robolectric. It opens the app from its
 * launcher intent, runs the main looper in real time while the app's own threads install and
 * launch the runtime, loads the page the app hands its WebView (a WebView engine's part), prints
 * the texts of its windows whenever they change and writes target/app-start.png when it stops
 * (after -Dstart.seconds, default 60, or on an empty line). A line of text taps the view that
 * shows that text (or has it as content description), as a finger would, once it shows. The app's
 * data directory is kept in target/app-start-data between starts, as a device's storage keeps it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppHarness {

    @Test
    public void start() throws Exception {
        // 设备的存储在两次启动之间保留：恢复上次停止时保存的应用数据目录
        File kept = new File("target/app-start-data");
        if (kept.isDirectory()) {
            copy(kept, context.getDataDir());
            System.out.println("---- 恢复上次的应用数据 " + kept.getAbsolutePath());
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity app = Robolectric.buildActivity(cls, launch).setup().get();
        View decor = app.getWindow().getDecorView();

        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 60) * 1000L;
        String shown = "";
        String loaded = null;
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                for (String l; (l = stdin.readLine()) != null; ) {
                    typed.add(l);
                }
            } catch (IOException ignored) {
                // 输入关闭：只按时间停止
            }
        });
        reader.setDaemon(true);
        reader.start();
        while (System.currentTimeMillis() < end) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // 输入的行等到屏幕上出现这段文字时再点按
            String line = typed.peek();
            if (line != null && line.trim().isEmpty()) {
                break;
            }
            View target = line == null ? null : AppHarness.shown(line.trim());
            if (target != null) {
                typed.poll();
                System.out.println("---- 点按 " + line.trim() + (target.performClick() ? "" : "：未响应"));
                continue;
            }
            String texts = AppHarness.screen();
            if (!texts.equals(shown)) {
                shown = texts;
                System.out.println("---- 屏幕 ----\n" + texts);
            }
            WebView web = AppHarness.find(decor, WebView.class);
            ShadowWebView shadow = web == null ? null : shadowOf(web);
            if (shadow != null && shadow.getLastLoadedUrl() != null
                    && !shadow.getLastLoadedUrl().equals(loaded)) {
                loaded = shadow.getLastLoadedUrl();
                System.out.println("---- WebView 加载 " + loaded + " → " + fetch(loaded));
                shadow.getWebViewClient().onPageStarted(web, loaded, null);
                shadow.getWebViewClient().onPageFinished(web, loaded);
            }
        }

        File png = new File("target/app-start.png");
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- 截图 " + png.getAbsolutePath());
        runtime().stop();
        Thread.sleep(500);
        File log = BionicInstallerCore.bootLogFile(new File(context.getFilesDir(), "rt2"));
        if (log.isFile()) {
            java.nio.file.Files.copy(log.toPath(), new File("target/app-start.log").toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            System.out.println("---- 启动日志 target/app-start.log");
        }
        new ProcessBuilder("rm", "-rf", kept.getPath()).inheritIO().start().waitFor();
        copy(context.getDataDir(), kept);
        System.out.println("---- 应用数据保存到 " + kept.getAbsolutePath());
    }

    /** Copies a directory's contents as they are (modes, links), like the device's storage keeps them. */
    private static void copy(File from, File to) throws Exception {
        to.mkdirs();
        new ProcessBuilder("cp", "-a", from.getPath() + "/.", to.getPath()).inheritIO().start().waitFor();
    }

    private static String fetch(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            int code = c.getResponseCode();
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                return "HTTP " + code + ", " + (in == null ? 0 : in.readAllBytes().length) + " 字节";
            }
        } catch (Exception e) {
            return e.toString();
        }
    }
}
