/*
 * Sends the app's REST calls through Retrofit and keeps a local database cache in step with them.
 * Each public method builds a JSON body or a path, picks one of three header maps, enqueues the
 * call and hands the result to a ResponseListener (the raw Response) or a ResponseListenerString
 * (the body text). getMessages and getUsersForGroupId check the DatabaseManager cache first and go
 * to the network only when it has nothing usable; they write successful replies back on an
 * AsyncTask after the listener has been called. Other shared state is a SharePref JSON map of
 * groups whose messages have been fetched, written by saveMessagesToDb and read by getMessages,
 * and a per-group timestamp map in MyApplication. The access token is read from CustomPreferences
 * for each request.
 */
package com.fendavel.banta.network;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fendavel.banta.CustomPreferences;
import com.fendavel.banta.MyApplication;
import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.classes.Poll;
import com.fendavel.banta.service.DatabaseManager;
import com.fendavel.banta.utilities.MyLog;
import com.fendavel.banta.utilities.SharePref;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class DataManager {
    /**
     * Built once per DataManager from the retry client, and used by every call except
     * getRefreshAccessToken.
     */
    ApiInterface apiInterface = ApiClientRetrofitRetry.getClient().create(ApiInterface.class);
    /**
     * Local store that backs the cached reads and the write-backs; which instance it is depends on
     * the constructor used.
     */
    DatabaseManager dbManager;

    /**
     * Callback that receives the whole Retrofit Response, so the caller checks the status code
     * itself.
     */
    public interface ResponseListener {
        void onResponse(Response res);

        void onFailure(Throwable res);
    }

    /**
     * Callback that receives only the body text; methods that use it turn a status other than 200
     * into onFailure where they check the code.
     */
    public interface ResponseListenerString {
        void onResponse(String res);
        void onFailure(Throwable res);
    }

    /**
     * Uses the shared DatabaseManager instance built from the application context.
     */
    public DataManager() {
        dbManager = DatabaseManager.getInstance(MyApplication.getContext());
    }

    /**
     * Creates a separate DatabaseManager for the given context instead of the shared instance.
     */
    public DataManager(Context context) {
        dbManager = new DatabaseManager(context);
    }

    /**
     * Posts the phone and code without an Authorization header and forwards the reply whatever its
     * status.
     */
    public void validateCode(String phone, String verificationCode, final ResponseListener responseListener) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("mobile", phone);
            obj.put("code", verificationCode);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The body is sent as org.json produced it, without unescapeJson.
        apiInterface.validate(getHeadersWithouAuth(), obj.toString()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                responseListener.onResponse(response);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                responseListener.onFailure(t);
            }
        });
    }

    /**
     * Authenticated group list request; the status is logged and the response is passed on for
     * every code, including errors.
     */
    public void getGroups(final ResponseListener responseListener) {
        apiInterface.getGroups(getHeadersWithRawBody()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Logs only the status code; the body is left for the caller.
                MyLog.e("resppnse_code",response.code()+"");
                responseListener.onResponse(response);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                responseListener.onFailure(t);
            }
        });
    }

    /**
     * Creates a group that starts with status "active", with the given user as admin.
     */
    public void createGroup(String userId, String name, String imageurl, final ResponseListener responseListener) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", name);
            obj.put("status", "active");
            obj.put("admin_user_id", userId);
            obj.put("image_thumbnail", imageurl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // unescapeJson turns "\/" back into "/" so that the thumbnail URL reaches the server
        // unescaped.
        apiInterface.createGroup(getHeadersWithRawBody(), unescapeJson(obj.toString())).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                responseListener.onResponse(response);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                responseListener.onFailure(t);
            }
        });
    }

    /**
     * Sends only the name and thumbnail to the group's own path.
     */
    public void updateGroupWithGroupId(String groupId, String name, String imageurl, final ResponseListenerString responseListenerString) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", name);
            obj.put("image_thumbnail", imageurl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiInterface.updateGroupWithGroupId(getHeadersWithRawBody(), groupId, unescapeJson(obj.toString())).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Retrofit gives a null body() for unsuccessful statuses, so on an error code the
                // listener receives null rather than onFailure.
                responseListenerString.onResponse(response.body());
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                responseListenerString.onFailure(t);
            }
        });
    }

    /**
     * Password-grant token request, sent without an Authorization header because no token exists
     * yet.
     */
    public void getAccessToken(String username, String password, String userId, final ResponseListener responseListener) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("username", username);
            obj.put("password", password);
            obj.put("client_id", "YOUR_CLIENT_ID");
            obj.put("client_secret", "YOUR_CLIENT_SECRET");
            obj.put("user_id", userId);
            obj.put("response_type", "token");
            obj.put("grant_type", "password");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The whole Response is forwarded, so the caller must read the token fields from its body.
        apiInterface.getAccessToken(getHeadersWithouAuth(), obj.toString()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                responseListener.onResponse(response);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                responseListener.onFailure(t);
            }
        });
    }


    /**
     * Refresh-token grant; the reply is forwarded whatever its status.
     */
    public void getRefreshAccessToken(String refreshToken, String userId, final ResponseListener responseListener) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("refresh_token", refreshToken);
            obj.put("client_id", "YOUR_CLIENT_ID");
            obj.put("client_secret", "YOUR_CLIENT_SECRET");
            obj.put("user_id", userId);
            obj.put("response_type", "token");
            obj.put("grant_type", "refresh_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This local interface shadows the field and is built from ApiClientRetrofit, not from the
        // retry client the other calls use.
        ApiInterface apiInterface = ApiClientRetrofit.getClient().create(ApiInterface.class);
        apiInterface.getRefreshAccessToken(getHeadersWithRawBody(), obj.toString()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                responseListener.onResponse(response);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                responseListener.onFailure(t);
                if (t instanceof IOException) {
                }

            }
        });
    }

    /**
     * Writes the outgoing message into the local store as the group's last message, then posts it
     * to the server.
     */
    public void createMessageForGroupId(String groupid, final ChatMessage chatMessage, final ResponseListenerString responseListenerString) {
        chatMessage.getMessageId();
        JSONObject obj = new JSONObject();
        try {
            obj.put("group_id", groupid);
            obj.put("type", chatMessage.getChatMessageTypeName());
            obj.put("body", chatMessage.getMessageBody());
            Log.e("boddddy",chatMessage.getMessageBody().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // store the outgoing message locally as the group's last message
        try {


            // Re-parsing gives an independent copy, so the fields added below go only into the
            // cached copy and not into the request body.
            JSONObject objMessage = new JSONObject(obj.toString());
            objMessage.put("inserted_user_id", chatMessage.getCreatedUserId());

            // Wraps the copy as {"models":[message]}, the same shape that getMessages returns from
            // the cache for a limit of "1".
            JSONObject onjFinal = new JSONObject();

            objMessage.putOpt("inserted", chatMessage.getUpdatedDate());
            objMessage.putOpt("updated", chatMessage.getUpdatedDate());
            objMessage.putOpt("updated_user_id", chatMessage.getCreatedUserId());

            // putOpt skips a null id, so a message without one is cached with no "_id" key.
            objMessage.putOpt("_id", chatMessage.getMessageId());

            JSONArray jsonArray = new JSONArray().put(objMessage);
            onjFinal.put("models", jsonArray);
            MyLog.e("sent_message", onjFinal.toString());

            ContentValues val = new ContentValues();
            val.put("updated", chatMessage.getUpdatedDate());
            val.put("last_message", chatMessage.getUpdatedDate());
            val.put("group_last_msg", onjFinal.toString());
            Log.e("last_message_inserted", onjFinal.toString());
            // The store call receives the JSON string directly, and the ContentValues built above
            // are not passed to it.
            dbManager.updateGroupData(groupid, onjFinal.toString(), "group_last_msg");

            // Records the send time in milliseconds against the group id in the application-wide
            // map.
            JSONObject objGroupIds = MyApplication.getGroupDataByTimeStamp();
            objGroupIds.put(groupid, System.currentTimeMillis());
            MyApplication.setGroupDataByTimeStamp(objGroupIds);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // The local write has already happened, so the cached last message stays in place even if
        // this request fails.
        apiInterface.createMessageForGroupId(getHeadersWithRawBody(), unescapeJson(obj.toString())).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Any status other than 200 is a failure.
                if (response.code() == 200) {
                    responseListenerString.onResponse(response.body());
                } else {
                    responseListenerString.onFailure(new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                responseListenerString.onFailure(t);
            }
        });
    }

    /**
     * Builds a poll body from the Poll's name, owner, options and type; the reply is checked for
     * 200 the same way as for messages.
     */
    public void createPollForGroupId(String groupId, Poll poll, final ResponseListenerString responseListenerString) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", poll.getName());
            obj.put("owner_user_id", poll.getOwnerId());
            obj.put("group_id", groupId);
            obj.put("options", poll.getOptions());
            obj.put("poll_type", poll.getPollTypeString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sent unescaped, so any "/" in the name or options reaches the server as-is.
        apiInterface.createPollForGroupId(getHeadersWithRawBody(), unescapeJson(obj.toString())).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.code() == 200) {
                    responseListenerString.onResponse(response.body());
                } else {
                    responseListenerString.onFailure(new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                responseListenerString.onFailure(t);
            }
        });
    }

    String unescapeJson(String jsonStr) {
        return jsonStr.replace("\\/", "/");
    }

    /**
     * Fetches one message by path "message/" + id and refreshes its stored votes from the reply.
     */
    public void getMessageByMessageId(final String messageid, final ResponseListener responseListener) {
        // A raw Callback is used, so the body comes back as an Object and is read through
        // toString().
        apiInterface.getMessageById(getHeaders(), "message/" + messageid).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.code() == 200) {
                    try {
                        Log.e("RESPONSEMSG", response.body().toString());
                        // Only the "model" object of the reply is inspected.
                        JSONObject obj = new JSONObject(response.body().toString()).getJSONObject("model");

                        if (obj.has("vote_totals")) {
                            // The key names of vote_totals become the list saved for this message;
                            // the counts are dropped, e.g. {"a":2,"b":1} yields [a, b].
                            JSONObject votesObject = new JSONObject(obj.get("vote_totals").toString());
                            ArrayList<String> usersVoted = new ArrayList<String>();
                            Iterator<String> itr = votesObject.keys();

                            while (itr.hasNext()) {
                                usersVoted.add(itr.next());
                            }
                            // The update time is stored in whole seconds, e.g. 5000 ms becomes
                            // "5".
                            dbManager.updateVotes(messageid, usersVoted, String.valueOf(new Date().getTime() / 1000L));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The listener is called for every status, after any vote update.
                responseListener.onResponse(response);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                responseListener.onFailure(t);
            }
        });
    }

    /**
     * Reloads all groups from the server into the store, then fetches members for each group that
     * has none cached.
     */
    public void loadGroupsDirectlyFromApi(final ResponseListenerString resListenerMain) {
        getGroups(new ResponseListener() {
            @Override
            public void onResponse(final Response res) {
                if (res.code() == 200) {
                    try {
                        // The full reply is stored before parsing, so the groups are saved even if
                        // parsing below throws.
                        dbManager.addGroups(res.body().toString());
                        JSONObject jsonObject = new JSONObject(res.body().toString());
                        JSONArray groupsArray = new JSONArray(jsonObject.get("models").toString());
                        for (int i = 0; i < groupsArray.length(); i++) {
                            final JSONObject objGroupChat = groupsArray.getJSONObject(i);
                            final GroupChat tempGroupChat = new GroupChat(objGroupChat);
                            // Groups whose members are already cached are skipped and produce no
                            // callback.
                            if (dbManager.getMembersInGroup(tempGroupChat.getGroupId()) == null) {
                                getUsersForGroupId(tempGroupChat.getGroupId(), "true", new ResponseListenerString() {
                                    @Override
                                    public void onResponse(String res) {
                                        // Called once for each group whose members were fetched,
                                        // with that group's JSON rather than the member list.
                                        resListenerMain.onResponse(objGroupChat.toString());
                                    }

                                    @Override
                                    public void onFailure(Throwable res) {
                                        resListenerMain.onFailure(res);
                                    }
                                });
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Throwable res) {

            }
        });

    }

    /**
     * Returns the cached member list if there is one, otherwise requests it and caches the reply.
     */
    public void getUsersForGroupId(final String groupId, final String expandedInformation, final ResponseListenerString responseListener) {

        final String cachedMembers = dbManager.getMembersInGroup(groupId);

        // A cached value that is blank after trimming counts as a miss.
        if (cachedMembers != null && !cachedMembers.toString().trim().isEmpty()) {
            MyLog.e("get_users_for_group", "binoddd" + cachedMembers.toString());
            responseListener.onResponse(cachedMembers.toString());
        } else {
            apiInterface.getUsersForGroupId(getHeaders(), groupId, expandedInformation).enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, final Response<String> response) {
                    // Only a 200 reply reaches the listener.
                    if (response.code() == 200) {

                        // The caller receives the body before it is saved, so a quick second call
                        // can still miss the cache.
                        responseListener.onResponse(response.body());
                        if (response.body() != null) {
                            // The database write runs off the callback thread; a null body is not
                            // saved.
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    updateuserForGroupInDb(groupId, response.body());
                                    return null;
                                }
                            }.execute();
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    responseListener.onFailure(t);
                }
            });
        }
    }

    /**
     * Replaces the stored member data for the group with the raw reply text.
     */
    void updateuserForGroupInDb(String gruoupId, String data) {
        dbManager.updateMembersInGroup(gruoupId, data);
    }

    /**
     * page is 1-based and page and limit must parse as integers, or parseInt throws. A limit of
     * "1" reads the stored last message. Any other limit reads a page from the cache for a group
     * marked fetched, and only a non-empty cached page skips the network. A reply other than 200
     * is a failure.
     */
    public void getMessages(final String group_id, final String page, final String query, final String limit, final int totalMessage, final ResponseListenerString responseListener) {
         // A limit of "1" is treated as a last-message request and read from the value that
         // createMessageForGroupId and saveMessagesToDb store.
         if (limit.equals("1")) {
            Object lastMessage = dbManager.getGroupDataByGroupId(group_id, "group_last_msg");
            if (lastMessage != null) {
                try {
                    MyLog.e("lassssss1", lastMessage.toString() == null ? "null" : lastMessage.toString());
                    // The stored value is expected to be a String; if it does not parse, the
                    // method falls through to the network request.
                    JSONObject objLastMessage = new JSONObject((String) lastMessage);
                    responseListener.onResponse(objLastMessage.toString());
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } else {
            // The offset is (page - 1) * limit, e.g. page "3" and limit "20" pass offset "40" with
            // limit "20"; page "1" gives offset 0.
            Object data = dbManager.getChatsByGroupId(group_id, String.valueOf((Integer.parseInt(page) - 1) * Integer.parseInt(limit)), limit);
            if (data != null) {
                try {
                    JSONObject dataObj = (JSONObject) data;
                    // The flag is set by saveMessagesToDb only after a non-empty page has been
                    // stored for the group.
                    boolean fetched = new JSONObject(SharePref.getStringPref(MyApplication.getContext(), "is_data_fetch_for_the_group", "{}")).optBoolean(group_id);
                    if(fetched && dataObj.has("models")){
                        JSONArray jArr =  dataObj.getJSONArray("models");
                        MyLog.e("daaaaaaa",jArr.toString());
                        // An empty cached page falls through to the network, so later pages beyond
                        // the cache are still requested.
                        if (jArr.length()>0) {
                            responseListener.onResponse(data.toString());
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached on any cache miss, parse failure or unfetched group.
        apiInterface.getMessages(getHeaders(), group_id, page, query, limit).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, final Response<String> response) {
                if (response.code() == 200) {

                    responseListener.onResponse(response.body());
                    // Saving runs after the listener is called, on a background task.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            saveMessagesToDb(group_id, limit, response.body());
                            return null;
                        }
                    }.execute();
                } else {
                    // HttpException wraps the Response so the caller can still read the status
                    // code.
                    responseListener.onFailure(new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                responseListener.onFailure(t);
            }
        });
    }

    /**
     * Creates a block poll that names the target user and a duration in hours.
     */
    public void createBlockPollForGroupId(String groupid, Poll poll, String userId, String blockTime, final ResponseListener responseListener) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", StringEscapeUtils.unescapeJava(poll.getName()));
            obj.put("owner_user_id", poll.getOwnerId());
            obj.put("group_id", groupid);
            obj.put("options", poll.getOptions());
            obj.put("poll_type", poll.getPollTypeString());
            obj.put("user_id", userId);
            // Stored as a string, so it is sent as quoted text, e.g. blockTime "24" sends
            // "{\"hours\":24}" rather than a nested object.
            obj.put("metadata", "{\"hours\":" + blockTime + "}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiInterface.createBlockPollForGroupId(getHeadersWithRawBody(), obj.toString()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                responseListener.onResponse(response);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                responseListener.onFailure(t);
            }
        });
    }

    /**
     * Reports the current time in seconds as the user's last-seen mark for the group.
     */
    public void setLastSeen(final String groupId, final ResponseListenerString responseListenerString) {
        // Integer division drops the milliseconds, e.g. 5999 ms becomes 5.
        Long tsLong = System.currentTimeMillis() / 1000;

        JSONObject obj = new JSONObject();
        try {
            obj.put("timestamp", tsLong.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiInterface.setLastSeen(getHeadersWithRawBody(), groupId, obj.toString()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Only a 200 reply produces a callback.
                if (response.code() == 200) {
                    responseListenerString.onResponse(response.body());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }


    /**
     * Inserts every message in the reply's "models" array with flag 1, then updates either the
     * last message or the fetched flag.
     */
    void saveMessagesToDb(String group_id, String limit, String responseBody) {
        try {
            JSONObject jsonObject = new JSONObject(responseBody.toString());
            JSONArray jsonArray = new JSONArray(jsonObject.get("models").toString());

            for (int i = 0; i < jsonArray.length(); i++) {
                dbManager.insertMessage(jsonArray.getJSONObject(i), 1);
            }
            // update the group's last message, or mark the group as fetched

            if (limit.equals("1")) {
                // The whole reply is stored as the last message under the group_id of its first
                // model, the same shape getMessages returns for a limit of "1".
                if(jsonArray.length() > 0) {
                    String groupId = jsonArray.getJSONObject(0).getString("group_id");
                    dbManager.updateGroupData(groupId, responseBody, "group_last_msg");
                }
            } else {
                // A page with at least one message marks the group as fetched, which lets
                // getMessages serve later pages from the cache.
                if(jsonArray.length() > 0) {
                    // The map is read, changed and written back, so entries for other groups are
                    // kept.
                    String groups = SharePref.getStringPref(MyApplication.getContext(), "is_data_fetch_for_the_group", "{}");
                    JSONObject objGroupsKey = new JSONObject(groups);
                    objGroupsKey.put(group_id, true);
                    SharePref.updateStringPref(MyApplication.getContext(), "is_data_fetch_for_the_group", objGroupsKey.toString());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.e("message_exception", responseBody);
        }
    }

    /**
     * Authenticated headers without "Current-Type"; used for GET requests.
     */
    public HashMap<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        CustomPreferences.getInstance();
        // With no stored token this sends "Bearer " followed by an empty string.
        headers.put("Authorization", "Bearer " + CustomPreferences.preferences.getString("accessToken", ""));

        headers.put("BantaVersion", "1.2");
        headers.put("BantaDeviceType", "android");
        return headers;
    }

    /**
     * Same as the raw-body headers but without Authorization; used for validation and the password
     * grant.
     */
    public HashMap<String, String> getHeadersWithouAuth() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("BantaVersion", "1.2");
        headers.put("Current-Type", "raw");
        headers.put("BantaDeviceType", "android");
        return headers;
    }

    /**
     * Authenticated headers with "Current-Type: raw"; used for requests with a JSON body.
     */
    public HashMap<String, String> getHeadersWithRawBody() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Current-Type", "raw");
        CustomPreferences.getInstance();
        headers.put("Authorization", "Bearer " + CustomPreferences.preferences.getString("accessToken", ""));
        headers.put("BantaVersion", "1.2");
        headers.put("BantaDeviceType", "android");
        return headers;
    }

    /**
     * Returns the stored refresh token, or "" if none has been saved.
     */
    public String getToken() {
        CustomPreferences.getInstance();
        return CustomPreferences.preferences.getString("refreshToken", "");
    }

    /**
     * Returns the stored user id, or "" if none has been saved.
     */
    public String getUserId() {
        CustomPreferences.getInstance();
        return CustomPreferences.preferences.getString("userId", "");
    }
}
