/*
 * Runs the first-time setup screen: it asks DatabaseHelper for the user's groups, then makes sure
 * each group's members and latest messages are stored locally before opening the home screen. The
 * groups callback starts two tasks per group, a members lookup through a per-group DatabaseHelper
 * and a message search through AndroidNetworking whose results are inserted off the main thread.
 * Each task reports to shared counters and flags, and checkDownloadsComplete opens the home screen
 * once both counters reach the group total. A failure puts the screen into retry mode and moves
 * downloadRun on, and tapping the retry text starts a new attempt.
 */
package com.fendavel.banta.ui.dowloadOldData;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.fendavel.banta.CompletionHandler;
import com.fendavel.banta.CustomPreferences;
import com.fendavel.banta.DatabaseHelper;
import com.fendavel.banta.GroupHelper;
import com.fendavel.banta.R;
import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.service.DatabaseManager;
import com.fendavel.banta.ui.homeScreen.HomeViewController;
import com.fendavel.banta.utilities.Constants;
import com.fendavel.banta.utilities.MyLog;
import com.fendavel.banta.utilities.SharePref;
import com.fendavel.banta.utilities.randomiser.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadActivity extends AppCompatActivity {
    TextView tvMessage;
    ProgressBar progressBar;
    /**
     * Each group adds exactly one to each counter: either at once when its data is already stored,
     * or from its request callback, success or failure (none from an attempt a failure ended). A
     * count equal to the group total sets the matching completion flag.
     */
    int countGroupDownloaded = 0, countGroupMessageCompleted = 0;
    /**
     * Shown as the status text at start; retryDownload replaces it with its own message.
     */
    String txt = "Setting up your Banta account";
    /**
     * The click listener compares the visible text with this, so a tap retries only while the
     * screen is in retry mode.
     */
    final String RETRY_MSG = "RETRY AGAIN";
    /**
     * Both must be true before checkDownloadsComplete moves on; they are set only by the counters
     * reaching the group total, and cleared by a failure.
     */
    boolean isGroupDownloadCompleted, isMessageDownloadCompleted;
    /**
     * Set by the first delayed jump to the home screen, so later queued jumps do nothing.
     */
    boolean isSendToHomescreen = false;
    /**
     * Moved on by each failure, so the callbacks still pending from the failed attempt are ignored
     * and do not count toward a retry.
     */
    int downloadRun = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        tvMessage = findViewById(R.id.tvMessage);
        progressBar = findViewById(R.id.progressBar);
        tvMessage.setText(txt);

        downloadOldMesssage();

        tvMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any other text, such as a progress message, makes the tap do nothing.
                if (tvMessage.getText().toString().equals(RETRY_MSG)) {
                    retryDownload();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers a return to the screen after both flags are already set, since otherwise the
        // check runs only from download callbacks.
        checkDownloadsComplete();
    }

    void retryDownload() {
        if (!Utilities.isNetworkConnected(DownloadActivity.this)) {
            setViewToRetryMode();
        }
        txt = "Retrying download";
        tvMessage.setText(txt);
        // Clearing every paint flag removes the underline that setViewToRetryMode added.
        tvMessage.setPaintFlags(0);
        tvMessage.setTextColor(Color.DKGRAY);
        progressBar.setVisibility(View.VISIBLE);
        // The new attempt captures downloadRun as it stands now, so callbacks from an attempt that
        // failed stay ignored.
        downloadOldMesssage();
    }

    void setViewToRetryMode() {
        // Zeroing the counters and flags lets a retry count every group again from the start.
        countGroupMessageCompleted = countGroupDownloaded = 0;
        isGroupDownloadCompleted = isMessageDownloadCompleted = false;
        downloadRun++;
        tvMessage.setText(RETRY_MSG);
        tvMessage.setTextColor(Color.BLUE);
        tvMessage.setPaintFlags(tvMessage.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        progressBar.setVisibility(View.GONE);
    }

    void downloadOldMesssage() {
        // Read once per attempt and sent as the bearer token on every group's message request.
        String token = CustomPreferences.getInstance().preferences.getString("accessToken", "");
        // Each callback compares its captured run with the field and drops itself if a failure has
        // since moved the field on.
        final int run = downloadRun;
        final DatabaseManager databaseManager = DatabaseManager.getInstance(DownloadActivity.this);
        DatabaseHelper databaseHelper = new DatabaseHelper(DownloadActivity.this);
        // The handler is registered before getGroups is called at the end, so it is in place when
        // the group list arrives.
        databaseHelper.setCompletionHandler(new CompletionHandler() {
            @Override
            public void hande(Object returnData) {

                MyLog.e("GROUP_LIST_CALL", "RETURN");
                MyLog.e("GROUP_LIST", returnData.toString());
                try {

                    GroupHelper.getInstance().clearGroupHelper();

                    final JSONObject jsonObject = new JSONObject(returnData.toString());
                    // A reply with no "models" array throws into the catch below without touching
                    // any counter, so the screen waits unless the reply is the network error
                    // value.
                    final JSONArray groupsArray = new JSONArray(jsonObject.get("models").toString());

                    if (groupsArray.length() == 0) {
                        // With no groups the counters can never reach a total, so this jumps
                        // straight home without writing the "isdowload" preference.
                        goToHomeScreen();
                    } else {
                        tvMessage.setText("Downloading your old data...");
                    }
                    for (int i = 0; i < groupsArray.length(); i++) {

                        final JSONObject objGroupChat = groupsArray.getJSONObject(i);
                        GroupChat tempGroupChat = new GroupChat(objGroupChat);
                        // A separate helper per group gives each group its own members callback,
                        // while all of them share the one counter.
                        final DatabaseHelper membersDatabaseHelper = new DatabaseHelper(DownloadActivity.this);

                        membersDatabaseHelper.setCompletionHandler(new CompletionHandler() {
                            @Override
                            public void hande(Object returnData) {
                                if (run != downloadRun) return;
                                // Counting comes before the error check, so a failure still counts
                                // here until setViewToRetryMode zeroes the counters just after.
                                countGroupDownloaded++;
                                if (groupsArray.length() == countGroupDownloaded) {
                                    isGroupDownloadCompleted = true;
                                }
                                checkDownloadsComplete();
                                if (returnData.toString().equals(membersDatabaseHelper.NETWORK_ERROR)) {
                                    Log.e("down", returnData.toString());
                                    setViewToRetryMode();
                                }
                            }
                        });

                        // A group whose members are already stored makes no request and counts at
                        // once.
                        if (databaseManager.getMembersInGroup(tempGroupChat.getGroupId()) == null) {
                            membersDatabaseHelper.getUsersForGroupId(tempGroupChat.getGroupId(), "true");
                        } else {
                            // Example: with 3 groups where the first already has members stored,
                            // the count becomes 1 here, and the two callbacks bring it to 3, which
                            // equals the group total and sets the flag.
                            countGroupDownloaded++;
                            if (groupsArray.length() == countGroupDownloaded) {
                                isGroupDownloadCompleted = true;
                            }
                            checkDownloadsComplete();

                        }
                        // Messages are fetched only for groups with no stored "group_last_msg";
                        // the others count as done in the else branch.
                        if (databaseManager.getGroupDataByGroupId(tempGroupChat.getGroupId(), "group_last_msg") == null) {
                            // A single request for page 0, capped at MSG_LIMIT_PER_GROUP messages,
                            // so a group keeps at most 260 messages from this step.
                            AndroidNetworking.get(Constants.server("https://api.example/group/") + tempGroupChat.getGroupId() + "/search")
                                    .addQueryParameter("page", "0")
                                    .addQueryParameter("per-page", "" + MSG_LIMIT_PER_GROUP)
                                    .addQueryParameter("query", "")
                                    .addHeaders("Authorization", "Bearer " + token)
                                    .addHeaders("Content-Type", "application/json")
                                    .addHeaders("BantaDeviceType", "android")
                                    .addHeaders("BantaVersion", "1.2")
                                    .addHeaders("Current-Type", "raw")
                                    .build().getAsString(new StringRequestListener() {
                                @Override
                                public void onResponse(final String response) {
                                    if (run != downloadRun) return;
                                    MyLog.e("GET_LAST_MSG_250", response);

                                    // Parsing and database inserts run in the background;
                                    // onPostExecute then reports back on the main thread.
                                    new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... voids) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(response);
                                                JSONArray jsonArray = new JSONArray(jsonObject.get("models").toString());
                                                for (int j = 0; j < jsonArray.length(); j++) {
                                                    databaseManager.insertMessage(jsonArray.getJSONObject(j), 1);
                                                }

                                                if (jsonArray.length() > 0) {
                                                    JSONObject lastMessageJson = new JSONObject();
                                                    // Element 0 of the reply is stored as the group's
                                                    // last message, wrapped in a one-item "models" array
                                                    // in the same shape as the search reply.
                                                    ChatMessage chatMessage = new ChatMessage(jsonArray.getJSONObject(0));
                                                    JSONArray jArrMsg = new JSONArray().put(jsonArray.getJSONObject(0));
                                                    lastMessageJson.put("models", jArrMsg);
                                                    MyLog.e("LAST_MSG", lastMessageJson.toString());

                                                    ContentValues val = new ContentValues();
                                                    val.put("updated", chatMessage.getUpdatedDate());
                                                    val.put("last_message", chatMessage.getUpdatedDate());
                                                    val.put("group_last_msg", lastMessageJson.toString());
                                                    databaseManager.updateGroupData(chatMessage.getGroupId(), lastMessageJson.toString(), "group_last_msg");
                                                }
                                                // The preference holds a JSON object keyed by group
                                                // id; the "{}" default starts an empty object, and a
                                                // repeated id just overwrites its entry.
                                                String groups = SharePref.getStringPref(DownloadActivity.this, "is_data_fetch_for_the_group", "{}");
                                                JSONObject objGroupsKey = new JSONObject(groups);
                                                objGroupsKey.put(tempGroupChat.getGroupId(), true);
                                                SharePref.updateStringPref(DownloadActivity.this, "is_data_fetch_for_the_group", objGroupsKey.toString());


                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            } finally {
                                                // In the finally block, a reply that fails to parse
                                                // still counts toward the total, so one bad group
                                                // does not stall the other groups.
                                                countGroupMessageCompleted++;
                                                if (countGroupMessageCompleted == groupsArray.length()) {
                                                    isMessageDownloadCompleted = true;
                                                }
                                            }
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            super.onPostExecute(aVoid);
                                            // The response string is compared with the helper's
                                            // network error value; on a match the screen switches
                                            // to retry mode instead of checking for completion.
                                            if (response.toString().equals(membersDatabaseHelper.NETWORK_ERROR)) {
                                                Log.e("down", response.toString());
                                                setViewToRetryMode();
                                            } else {
                                                checkDownloadsComplete();
                                            }
                                        }
                                    }.execute();
                                }

                                @Override
                                public void onError(ANError anError) {
                                    // A stale attempt neither counts nor changes the screen.
                                    if (run != downloadRun) return;
                                    Log.e("down", String.valueOf(anError.getErrorBody()));

                                    countGroupMessageCompleted++;
                                    if (countGroupMessageCompleted == groupsArray.length()) {
                                        isMessageDownloadCompleted = true;
                                    }

                                    if (countGroupMessageCompleted == groupsArray.length()) {
                                        isMessageDownloadCompleted = true;
                                    }
                                    // A 403 still counts the group as done and lets setup
                                    // continue; any other error switches to retry mode, whose
                                    // reset makes the check below find nothing complete.
                                    if (anError.getErrorCode() != 403) {
                                        setViewToRetryMode();
                                    }
                                    checkDownloadsComplete();
                                }
                            });

                        } else {
                            // The group's last message is already stored, so it counts as done
                            // without a request.
                            countGroupMessageCompleted++;
                            if (countGroupMessageCompleted == groupsArray.length()) {
                                isMessageDownloadCompleted = true;
                            }
                            checkDownloadsComplete();

                        }
                    }
                } catch (JSONException e) {
                    // Parse failures are only logged; the network error check below still runs
                    // because it sits outside the try.
                    MyLog.e("EXCEPTION = ", e.getLocalizedMessage());
                }
                // Compares the raw groups reply with the helper's network error value; on a match
                // the screen switches to retry mode.
                if (returnData.toString().equals(databaseHelper.NETWORK_ERROR)) {
                    Log.e("down", "network");

                    setViewToRetryMode();
                }
            }
        });

        // Starts the chain: every other step of the download runs from this request's callback.
        databaseHelper.getGroups();


    }

    void goToHomeScreen() {
        Intent i = new Intent(this, HomeViewController.class);
        // Clearing the task removes this screen from the back stack, so Back from the home screen
        // does not return here.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * Runs from onResume and from every group callback, so it can post several delayed jumps; only
     * the first to run opens the home screen, guarded by isSendToHomescreen, and none does after a
     * failure has cleared the flags.
     */
    void checkDownloadsComplete() {
        MyLog.e("downloads", "Group: " + countGroupDownloaded + " Message: " + countGroupMessageCompleted);
        if (isGroupDownloadCompleted && isMessageDownloadCompleted) {
            MyLog.e("downloads", "Completed");
            tvMessage.setText("Download Completed.");
            // Writes the "isdowload" preference as true once both downloads have finished.
            CustomPreferences.getInstance().editor.putBoolean("isdowload", true).apply();
            // Go to the home screen once, after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flags are checked again because a failure within the 3000 ms delay
                    // clears them, and then this queued jump must not open the home screen.
                    if (!isSendToHomescreen && isGroupDownloadCompleted && isMessageDownloadCompleted) {
                        isSendToHomescreen = true;
                        goToHomeScreen();
                    }
                }
            }, 3000);

        }
    }

    /**
     * Sent as the search page size, so it caps the messages fetched for each group.
     */
    static final int MSG_LIMIT_PER_GROUP = 260;
}
