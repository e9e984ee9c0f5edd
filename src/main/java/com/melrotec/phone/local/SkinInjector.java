/*
 * Applies the app's small CSS skin to the page shown in the main WebView. MainActivity calls
 * inject from onPageFinished for every page except about: pages. The stylesheet is read once from
 * assets/webview/skin.css and cached; a failed read is remembered too, so a missing asset is
 * logged once and later calls do nothing. The CSS is embedded as a JavaScript string literal in a
 * script that creates or updates a single <style id="dsh-local-skin"> element, so repeated
 * injections on the same page replace the rule text instead of stacking copies.
 */
package com.melrotec.phone.local;

import android.content.res.AssetManager;
import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 页面皮肤注入：把 assets/webview/skin.css 以 style 标签注入当前页面（幂等）。
 * 注入失败只记录日志，不影响页面加载。
 */
final class SkinInjector {

    private static final String TAG = "DSHLocalSkin";

    /** 皮肤样式表的 asset 路径。 */
    private static final String SKIN_ASSET = "webview/skin.css";
    /** 页面内 style 元素的 id；重复注入时按此 id 覆盖。 */
    private static final String STYLE_ID = "dsh-local-skin";

    /** 已读取的样式表；读取失败时 loadError 非空，之后不再重试。 */
    private static String css;
    private static String loadError = "";

    private SkinInjector() {
    }

    /** 在页面中创建/更新皮肤 style 元素。view 或 assets 为 null、样式表缺失或为空时不做任何事。 */
    static void inject(WebView view, AssetManager assets) {
        if (view == null || assets == null) {
            return;
        }
        String text = loadCss(assets);
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        view.evaluateJavascript(buildScript(text), null);
    }

    /** 生成注入脚本：按 {@link #STYLE_ID} 查找或创建 style 元素，再写入样式文本。 */
    private static String buildScript(String cssText) {
        return "(function(){try{var id='" + STYLE_ID + "';"
                + "var s=document.getElementById(id);"
                + "if(!s){s=document.createElement('style');s.id=id;"
                + "(document.head||document.documentElement).appendChild(s);}"
                + "s.textContent=" + jsString(cssText) + ";"
                + "}catch(e){}})();";
    }

    private static synchronized String loadCss(AssetManager assets) {
        if (css != null || !loadError.isEmpty()) {
            return css;
        }
        InputStream in = null;
        try {
            in = assets.open(SKIN_ASSET);
            ByteArrayOutputStream out = new ByteArrayOutputStream(4 * 1024);
            byte[] buffer = new byte[4 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            css = out.toString("UTF-8");
            Log.i(TAG, "skin loaded: " + css.length() + " chars");
        } catch (Throwable e) {
            loadError = String.valueOf(e);
            Log.w(TAG, "load skin failed", e);
        } finally {
            if (in != null) {
                try { in.close(); } catch (Throwable ignored) {}
            }
        }
        return css;
    }

    /** 转为单引号 JS 字符串字面量（转义反斜杠、引号、换行与 U+2028/U+2029）。 */
    private static String jsString(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        sb.append('\'');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('\'');
        return sb.toString();
    }
}
