/*
 * Persists the API key and a one-time "prompted" flag in a private SharedPreferences file reached
 * through the application context. Every method swallows any Throwable: reads fall back to "" or
 * false, and failed writes are dropped silently. Writes use apply(), which commits asynchronously.
 * The key is normalized both on the way in and on the way out.
 */
package com.melrotec.phone.local;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * DeepSeek API key 的持久化存取，落在应用私有的 {@code SharedPreferences}。
 *
 * 存取时都经 {@link ApiKeyText#normalize} 归一化。
 */
final class ApiKeyStore {

    private static final String PREFS_NAME = "dsh_local_settings";
    private static final String PREF_API_KEY = "deepseek_api_key";
    private static final String PREF_PROMPTED = "api_key_prompted";

    private ApiKeyStore() {
    }

    private static SharedPreferences prefs(Context context) {
        // Going through the application context means every caller reaches the same preferences
        // file regardless of which component passes its Context.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 取已保存的 key；没有返回空串。 */
    static String get(Context context) {
        try {
            return ApiKeyText.normalize(prefs(context).getString(PREF_API_KEY, ""));
        } catch (Throwable ignored) {
            return "";
        }
    }

    static boolean has(Context context) {
        // True whenever the normalized key is non-empty. The 8-character rule of
        // ApiKeyText.isValid is not applied here.
        return !get(context).isEmpty();
    }

    static void set(Context context, String apiKey) {
        try {
            prefs(context).edit().putString(PREF_API_KEY, ApiKeyText.normalize(apiKey)).apply();
        } catch (Throwable ignored) {
            // 兜底。
        }
    }

    static void clear(Context context) {
        set(context, "");
    }

    /** 是否已经提示过一次。 */
    static boolean isPrompted(Context context) {
        try {
            return prefs(context).getBoolean(PREF_PROMPTED, false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    static void markPrompted(Context context) {
        try {
            prefs(context).edit().putBoolean(PREF_PROMPTED, true).apply();
        } catch (Throwable ignored) {
            // 兜底。
        }
    }
}
