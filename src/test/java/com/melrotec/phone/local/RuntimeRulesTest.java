/*
 * Checks the rules a start depends on: a failed install when storage is short, a reinstall when
 * the installed version differs, and naming failed probes B1 and B5 on the failure screen. It also
 * checks reopening assets after an installer is closed and the strict parsing of BIONIC-INFO.json.
 * Damage tests install once, stop, rewrite a file under rt2 and relaunch until FAILED.
 */
package com.melrotec.phone.local;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Rules the start rests on: storage check, installed-version check, probe classification, bundle info. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeRulesTest extends AppHarness {

    private File rt() {
        return new File(context.getFilesDir(), "rt2");
    }

    /** Installs, stops, lets the test damage the runtime, then starts again until it fails. */
    private String failAfter(String file, String content) throws Exception {
        // file is a path under rt2 and is overwritten whole. The returned text is the screen once
        // FAILED is reached.
        launchReady();
        activity.finish();
        stopProcess();
        Files.write(new File(rt(), file).toPath(), content.getBytes(StandardCharsets.UTF_8));
        launch(false);
        assertTrue(until(() -> runtime().getState() == LocalRuntime.State.FAILED, 60_000));
        idle(100);
        return screen();
    }

    @Test
    public void tooLittleStorageFailsInstall() throws Exception {
        // Registers 1000 blocks as total, free and available for the files directory, so the
        // install must fail before it writes the marker.
        ShadowStatFs.registerStats(context.getFilesDir(), 1000, 1000, 1000);
        launch(false);
        assertTrue(until(() -> runtime().getState() == LocalRuntime.State.FAILED, 30_000));
        idle(100);
        assertTrue(screen(), screen().contains("运行环境安装失败"));
        assertTrue(logText().contains("存储空间不足"));
        assertTrue(!new File(rt(), ".installed").exists());
    }

    @Test
    public void otherInstalledVersionIsReinstalled() throws Exception {
        launchReady();
        activity.finish();
        stopProcess();
        // The marker holds the installed version followed by a newline. Writing another version
        // makes the next start reinstall.
        Files.write(new File(rt(), ".installed").toPath(), "0.0.1\n".getBytes(StandardCharsets.UTF_8));
        launchReady();
        assertTrue(logText(), logText().contains("(0.0.1)与 APK 内 bundle"));
        assertTrue(logText().contains("开始安装"));
    }

    @Test
    public void nodeThatCannotRunIsNamedB1() throws Exception {
        // A shell script that exits with 3 replaces the node binary, so the first probe fails.
        String screen = failAfter("bin/node", "#!/bin/sh\nexit 3\n");
        assertTrue(screen, screen.contains("内置原生 Node 无法执行（B1"));
        assertTrue(screen, screen.contains("建议：内置原生 Node 无法在当前设备执行"));
    }

    @Test
    public void dshThatCannotLoadIsNamedB5() throws Exception {
        // The CLI entry script now throws on load, and its error text must reach the diagnostics.
        String screen = failAfter("dsh/node_modules/@deepseek-ai/dsh/lib/bin.js", "throw new Error('boom');\n");
        assertTrue(screen, screen.contains("DSH CLI 无法加载（B5"));
        assertTrue(runtime().getDiagnostics().contains("boom"));
    }

    @Test
    public void installAfterCloseOpensTheAssetsAgain() throws Exception {
        LogBuffer log = new LogBuffer();
        BionicInstaller bionic = new BionicInstaller(context);
        bionic.loadInfo(log);
        bionic.close();
        // After close, BionicInstaller must reopen its assets and finish the install.
        // RuntimeInstaller must instead throw an IOException naming its rootfs asset.
        bionic.install(null, () -> false, log);
        assertTrue(bionic.getMarkerFile().isFile());
        RuntimeInstaller legacy = new RuntimeInstaller(context);
        legacy.loadBundleInfo(log);
        legacy.close();
        IOException e = assertThrows(IOException.class, () -> legacy.install(null, () -> false, log));
        assertTrue(e.getMessage(), e.getMessage().contains("assets/bundle/rootfs.tar.gz"));
    }

    /** BIONIC-INFO.json as the installer reads it from the assets. */
    private static BionicInfo info(String json, LogBuffer log) {
        // Stub source: only INFO_ASSET opens and any other path throws FileNotFoundException.
        // Every path exists, with size 1000.
        return BionicInfo.load(new AssetSource() {
            @Override
            public InputStream open(String path) throws FileNotFoundException {
                if (!path.equals(BionicInfo.INFO_ASSET)) {
                    throw new FileNotFoundException(path);
                }
                return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public long size(String path) {
                return 1000;
            }

            @Override
            public boolean exists(String path) {
                return true;
            }
        }, log);
    }

    @Test
    public void bundleInfoJsonIsParsed() {
        LogBuffer log = new LogBuffer();
        BionicInfo info = info("{\"version\":\"1.2\\u002e3\",\"meta\":{\"node\":{\"version\":\"v22 \\\"x\\\"\"}},"
                + "\"dsh\":{\"version\":\"0.9\"},\"list\":[1,true,null,{\"a\":[]}],"
                + "\"sizes\":{\"unpackedBytes\":1.5e3}}", log);
        assertEquals("1.2.3", info.version);
        assertEquals("v22 \"x\"", info.nodeVersion);
        assertEquals("0.9", info.dshVersion);
        assertEquals(1500L, info.unpackedBytes);
        // A trailing comma, text after the object and an unterminated string each make the version
        // unknown and log a parse failure.
        for (String bad : new String[] {"{\"version\":\"1\",}", "{\"version\":\"1\"} x", "{\"version\":\"1"}) {
            assertEquals(bad, "unknown", info(bad, log).version);
        }
        assertTrue(log.tail(100).contains("解析失败"));
        // A top-level array is rejected separately, with its own log line.
        assertEquals("unknown", info("[{\"version\":\"1\"}]", log).version);
        assertTrue(log.tail(100).contains("顶层不是对象"));
    }
}
