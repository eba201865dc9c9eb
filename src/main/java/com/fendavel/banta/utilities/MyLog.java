/*
 * Static logging helpers that check isDebugOn on every call, so turning the preference on or off
 * takes effect on the next log line. e and d differ only in their logcat level.
 */
package com.fendavel.banta.utilities;

import android.util.Log;

import com.fendavel.banta.CustomPreferences;
import com.fendavel.banta.MyApplication;

/**
 * The app's logger. It writes to logcat only while the "is_debug_on" preference of the
 * "MyPreferences" file is set (PrivacyPolicyViewController turns it on and off). The request log
 * that PrivacyPolicy uploads is written by ResponseInterceptor, not here. A null message is logged
 * as "null" instead of throwing.
 */
public class MyLog {

    public static void e(String tag, String msg) {
        // String.valueOf turns a null msg into "null".
        if (isDebugOn()) Log.e(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (isDebugOn()) Log.d(tag, String.valueOf(msg));
    }

    /**
     * False before MyApplication has a context, because CustomPreferences needs it.
     */
    public static boolean isDebugOn() {
        // Short-circuit order matters: CustomPreferences.getInstance is reached only once the
        // application context exists.
        return MyApplication.getContext() != null
                && CustomPreferences.getInstance().preferences.getBoolean("is_debug_on", false);
    }
}
