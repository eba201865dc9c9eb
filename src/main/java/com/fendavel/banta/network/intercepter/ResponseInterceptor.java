/*
 * OkHttp interceptor that passes every call through unchanged. Only while debug logging is on, it
 * builds one JSON record of the call once the response has arrived and hands it to
 * DatabaseManager.insertDebugLog. The DatabaseManager is created on the first logged call, from
 * the application context, and reused after that.
 */
package com.fendavel.banta.network.intercepter;

import com.fendavel.banta.MyApplication;
import com.fendavel.banta.service.DatabaseManager;
import com.fendavel.banta.utilities.MyLog;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * While the "is_debug_on" preference is set, writes each request and its response to the debug
 * table that PrivacyPolicyViewController uploads: one row per call, with the HTTP method as the
 * request type, the url, and as body the JSON text {"request", "code", "response"}. Headers (and
 * so the access token) are not recorded. The response body is peeked, so the caller still reads it.
 */
public class ResponseInterceptor implements Interceptor {

    /**
     * Stays null until the first call that is logged, so the database is never opened while debug
     * is off.
     */
    private DatabaseManager databaseManager;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Proceeds before the flag is checked, so the call always goes out and the record can
        // include the response code.
        Response response = chain.proceed(request);
        if (MyLog.isDebugOn()) {
            JSONObject data = new JSONObject();
            try {
                String requestBody = "";
                if (request.body() != null) {
                    // The request body is written into a fresh Buffer so its text can be read as
                    // UTF-8; a request with no body logs "".
                    Buffer buffer = new Buffer();
                    request.body().writeTo(buffer);
                    requestBody = buffer.readUtf8();
                }
                data.put("request", requestBody);
                data.put("code", response.code());
                // peekBody copies at most 1 MiB (1024 * 1024 bytes), so a longer response is
                // logged cut short.
                data.put("response", response.peekBody(1024 * 1024).string());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (databaseManager == null) {
                databaseManager = new DatabaseManager(MyApplication.getContext());
            }
            databaseManager.insertDebugLog(data.toString(), request.method(), request.url().toString());
        }
        return response;
    }
}
