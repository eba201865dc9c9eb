/*
 * Sends the app's HTTP calls through AndroidNetworking and reports the results to a
 * ResponseListener. getGroups fetches the group list using the stored bearer token. It then hands
 * the response to cachedData, which writes it to the DatabaseManager on a background task and
 * afterwards passes the same string to the listener. sendDebugLog reads every stored log row,
 * wraps the rows with the user id and platform fields, and posts them. Both calls use the one
 * DatabaseManager created in the constructor.
 */
package com.fendavel.banta.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.fendavel.banta.CustomPreferences;
import com.fendavel.banta.utilities.Constants;
import com.fendavel.banta.utilities.MyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    Context context;
    DatabaseManager databaseManager;
    public ApiClient(Context context) {
        this.context = context;
        databaseManager = new DatabaseManager(context);
    }

    /**
     * On success the response goes through cachedData, so the listener sees it only after it has
     * been stored; on error the listener is called directly and nothing is cached. A missing
     * accessToken preference produces the header value "Bearer " with nothing after it.
     */
    public void getGroups(final ResponseListener responseListener){
        String _url = Constants.server("https://api.chatservice.example/group/");

        AndroidNetworking.get(_url)
                .addQueryParameter("query", "")
                .addHeaders("Authorization", "Bearer " + CustomPreferences.getInstance().preferences.getString("accessToken", ""))
                .addHeaders("Content-Type", "application/json")
                .addHeaders("BantaDeviceType", "android")
                .addHeaders("BantaVersion","1.2")
                .addHeaders("Current-Type", "raw")
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        MyLog.e("response",response);
                        cachedData(response,"group",responseListener);

                    }
                    @Override
                    public void onError(ANError anError) {
                        // error body is null when the request never reached the server
                        MyLog.e("GET_LAST_MSG_20", String.valueOf(anError.getErrorBody()));

                        responseListener.onError(anError);

                    }

                });
    }

    /**
     * Only the "group" type is handled; for any other type nothing is stored and the listener is
     * never called. AsyncTask runs the database write in doInBackground off the main thread, then
     * calls onPostExecute on the main thread, where the listener gets the unchanged response.
     */
    public void cachedData(final String response, final String type, final ResponseListener responseListener){
        switch (type) {
            case "group":

                new AsyncTask<Void,Void,Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        databaseManager.addGroup(response);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        responseListener.onResponse(response);
                    }
                }.execute();
                break;
        }
    }

    /**
     * The logs are read synchronously on the caller's thread. When getAllLogs returns null, no
     * request is made and the listener is never called.
     */
    public void sendDebugLog(final ResponseListener responseListener) {
        JSONArray logentry = databaseManager.getAllLogs();

        JSONObject objBody = new JSONObject();
        if (logentry != null) {
            try {
                objBody.put("user_id", CustomPreferences.getInstance().preferences.getString("userId", ""));
                objBody.put("device_type", "android");
                objBody.put("version", "1.2");
                objBody.put("device_type", "android");
                // The log array is stored as its JSON text, so the field is a string rather than a
                // nested array.
                objBody.put("logentry", logentry.toString());

                Log.e("body", objBody.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            MyLog.e("LOGENTRY", logentry.toString());

            AndroidNetworking.post(Constants.server("https://api.chatservice.example/developermessage/create")).addHeaders("Content-Type:application/json").addBodyParameter(objBody).build().getAsString(new StringRequestListener() {

                @Override
                public void onResponse(String response) {
                    MyLog.e("response", response);
                    responseListener.onResponse(response);
                }

                @Override
                public void onError(ANError anError) {
                    responseListener.onError(anError);
                }
            });
        }
    }
}
