/*
 * Shows the privacy policy screen, whose tvToggle label also works as a three-state switch for
 * debug logging. Tapping "Enable Debug" stores is_debug_on as true and shows "Debuging Enabled", a
 * label that ignores taps. When the screen is opened again with the flag on, the label reads "Send
 * Debug Log", and tapping it uploads the stored logs from DatabaseManager through Retrofit. An
 * HTTP 200 reply deletes the logs, clears the flag and resets the label.
 */
package com.fendavel.banta;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.fendavel.banta.network.ApiClientRetrofit;
import com.fendavel.banta.network.ApiInterface;
import com.fendavel.banta.service.DatabaseManager;
import com.fendavel.banta.utilities.MyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PrivacyPolicyViewController extends AppCompatActivity {

    TextView tvToogle;
    /**
     * toggleDebug decides what to do by comparing the label with these strings, so the label text
     * itself is the state; any change to the wording must keep them equal.
     */
    String enableDebug = "Enable Debug";
    String debugEnabled = "Debuging Enabled";
    String sendDebug = "Send Debug Log";
    boolean isDebugOn;
    ApiInterface apiInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy_view_controller);
        apiInterface = ApiClientRetrofit.getClient().create(ApiInterface.class);
        tvToogle = (TextView) findViewById(R.id.tvToggle);

        // The flag survives restarts. The label switches to "Send Debug Log" only here at
        // creation, so sending becomes possible only after the screen is reopened.
        isDebugOn = CustomPreferences.getInstance().preferences.getBoolean("is_debug_on", false);

        if (isDebugOn)
            tvToogle.setText(sendDebug);

    }

    public void backButtonPressed(View view) {
        finish();
    }


    public void toggleDebug(View view) {
        //This should enable sending debug data
        String txt = tvToogle.getText().toString();

        // While the label reads "Debuging Enabled", taps fall through both branches and do
        // nothing.
        if (txt.equals(enableDebug)) {
            tvToogle.setText(debugEnabled);
            CustomPreferences.editor.putBoolean("is_debug_on", true).commit();


        } else if (!txt.equals(debugEnabled)) {
            if (txt.equals(sendDebug))
                sendDebug();


        }
    }


    void sendDebug() {
        // The label stays disabled during the upload so repeated taps cannot send twice; both
        // callbacks enable it again.
        tvToogle.setEnabled(false);
        final DatabaseManager databaseManager = new DatabaseManager(this);
        JSONArray logentry = databaseManager.getAllLogs();

        JSONObject objBody = new JSONObject();
        if (logentry != null) {
            try {
                objBody.put("user_id", CustomPreferences.getInstance().preferences.getString("userId", ""));
                objBody.put("device_type", "android");
                objBody.put("version", "1.2");
                objBody.put("device_type", "android");
                objBody.put("logentry", logentry.toString());
                Log.e("body", objBody.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            apiInterface.sendDebugLog(objBody.toString()).enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Only status 200 counts as sent. Any other reply or a failure keeps the logs
                    // and the flag, so the user can retry.
                    if (response.code() == 200) {
                        tvToogle.setEnabled(true);
                        tvToogle.setText(enableDebug);
                        databaseManager.deleteDebugLogs();
                        CustomPreferences.editor.putBoolean("is_debug_on", false).commit();
                    } else {

                        tvToogle.setText(sendDebug);
                        tvToogle.setEnabled(true);
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    tvToogle.setText(sendDebug);
                    tvToogle.setEnabled(true);
                    MyLog.e("response_error", t.getMessage());
                }
            });

        }
    }
}
