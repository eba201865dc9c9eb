/*
 * Wraps Utilities.isNetworkConnected in one of two fixed strings, so changing either wording
 * changes what callers compare against.
 */
package com.fendavel.banta.utilities;

import android.content.Context;

import com.fendavel.banta.utilities.randomiser.Utilities;

/**
 * Connectivity as text. Callers treat exactly "Not connected to Internet" as offline and any other
 * text as online.
 */
public class NetworkUtil {

    public static String getConnectivityStatusString(Context context) {
        return Utilities.isNetworkConnected(context) ? "Connected to Internet" : "Not connected to Internet";
    }
}
