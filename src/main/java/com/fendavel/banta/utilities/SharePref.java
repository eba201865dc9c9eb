/*
 * Reads and writes single values in the app's private "MyPreferences" file through static calls,
 * so callers need only a Context and keep no SharedPreferences of their own.
 */
package com.fendavel.banta.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the same "MyPreferences" file that CustomPreferences holds. Writes use apply(),
 * so calling from a background thread is safe.
 */
public class SharePref {

    /**
     * Looks the file up by name on every call, so this class holds no state between calls.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    public static String getStringPref(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void updateStringPref(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void updateBooleanPref(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
