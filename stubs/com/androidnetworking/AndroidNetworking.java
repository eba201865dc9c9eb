// Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking), which no registry serves:
// the static entry points the app calls, doing real HTTP over OkHttp 3.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public class AndroidNetworking {
    private static OkHttpClient client;

    public static synchronized OkHttpClient getClient() {
        if (client == null) client = new OkHttpClient();
        return client;
    }

    /**
     * The context is ignored here; the real library uses it to give its client a disk cache.
     */
    public static void initialize(Context context) {
        getClient();
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    public static ANRequest.MultiPartBuilder upload(String url) {
        return new ANRequest.MultiPartBuilder(url);
    }

    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }

    /** Cancels every queued or running request; each one not yet answered gets onError with code 0. */
    public static void forceCancelAll() {
        ANRequest.cancelAll();
    }
}
