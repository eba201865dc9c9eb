/*
 * One instance serves as the listener for all three ways a request is made (Retrofit Callback,
 * AndroidNetworking StringRequestListener and ApiClient's ResponseListener), and every path ends
 * in either onResponse(String) or failed(). setCompletionHandler must come before the request,
 * because every outcome calls completionHandler.hande with no null check. passErrorBody and
 * membersGroupId are set by single requests and never reset, so one instance should carry one
 * request. Request bodies are built by json() from key/value pairs, and GET query strings are
 * built the same way by get().
 */
package com.fendavel.banta;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.fendavel.banta.classes.AppUser;
import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.network.ApiClientRetrofit;
import com.fendavel.banta.network.ApiClientRetrofitRetry;
import com.fendavel.banta.network.ApiInterface;
import com.fendavel.banta.network.DataManager;
import com.fendavel.banta.service.ApiClient;
import com.fendavel.banta.service.DatabaseManager;
import com.fendavel.banta.service.ResponseListener;
import com.fendavel.banta.utilities.Constants;
import com.fendavel.banta.utilities.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback-style client of the server: new DatabaseHelper(context), setCompletionHandler(handler), then one
 * request. The handler gets the raw reply body once, on the main thread. A failed request (no reply, or an error
 * status) gives it NETWORK_ERROR itself, and when no reply came at all a context that implements InternetError is
 * told first. Requests that ApiInterface or ApiClient already make go through them, the rest through
 * AndroidNetworking, all with DataManager's headers on Constants.server(ApiClientRetrofit.BASE_URL).
 */
public class DatabaseHelper implements Callback<String>, StringRequestListener, ResponseListener {

    /** Handed over as this very object, so callers may compare it with == as well as equals. Not JSON. */
    public static final String NETWORK_ERROR = "NETWORK_ERROR";

    /**
     * Implemented by the Activity passed as context; failed(true) calls it before NETWORK_ERROR
     * goes to the handler.
     */
    public interface InternetError {
        void internetError();
    }

    private Context context;
    private CompletionHandler completionHandler;
    private DataManager dataManager = new DataManager();
    /**
     * Built once per instance from the retrying Retrofit client; only the Retrofit-based requests
     * use it.
     */
    private ApiInterface apiInterface = ApiClientRetrofitRetry.getClient().create(ApiInterface.class);
    // signUp's caller reads the "errors" key of an error reply, so that request hands error bodies on.
    private boolean passErrorBody;
    // Set by getUsersForGroupId: the members reply is stored for this group before it is handed on.
    private String membersGroupId;

    public DatabaseHelper(Context context) {
        this.context = context;
    }

    public void setCompletionHandler(CompletionHandler completionHandler) {
        this.completionHandler = completionHandler;
    }

    /**
     * Asks for a verification code for the number, without a token. The reply always has "errors", null when the
     * code was sent.
     */
    public void signUp(String mobile, String countryCode, String deviceToken, String action) {
        // Set before the request starts, so onError already sees it when the reply comes back.
        passErrorBody = true;
        AndroidNetworking.post(url("mobilepass/create")).addHeaders(dataManager.getHeadersWithouAuth())
                .addJSONObjectBody(json("mobile", mobile, "country_code", countryCode, "device_token", deviceToken,
                        "device_type", Constants.BantaDeviceType, "action", action)).build().getAsString(this);
    }

    public void setUser(AppUser user) {
        post("user/" + user.getUserId() + "/update", json("name", user.getName(), "image_thumbnail", user.getImageThumbnail(),
                "status", user.getStatus(), "mobile", user.getMobile(), "country_code", user.getCountryCode(),
                "verify_code", user.getVerifyCode()));
    }

    /**
     * Uploads an image as the multipart field "url" to asset/create; the reply is {"url": ...}. The image is file
     * when one is given, else bitmap saved as a JPEG at quality (0-100); with neither the request fails. tag is the
     * caller's message id and is not sent.
     */
    public void createAsset(Context context, Bitmap bitmap, File file, int quality, String tag) {
        try {
            // A given file is uploaded as it is, and bitmap and quality are then ignored.
            if (file == null) {
                if (bitmap == null) throw new IOException("no image for " + tag);
                // Written to the cache directory under a generated name; nothing here deletes it
                // after the upload.
                file = File.createTempFile("asset", ".jpg", context.getCacheDir());
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Posted to the main looper, so the handler still runs on the main thread like a real
            // reply, and only after createAsset has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // false because no network attempt was made, so an InternetError context is
                    // not told.
                    failed(false);
                }
            });
            return;
        }
        // Only three headers are copied here, Authorization from getHeaders() plus version and
        // device type, not the whole header map.
        AndroidNetworking.upload(url("asset/create")).addMultipartFile("url", file)
                .addHeaders("Authorization", dataManager.getHeaders().get("Authorization"))
                .addHeaders("BantaVersion", Constants.BantaVersion).addHeaders("BantaDeviceType", Constants.BantaDeviceType)
                .build().getAsString(this);
    }

    /** Sends the message; the reply is the created message object. */
    public void createMessageForGroupId(String groupId, ChatMessage message) {
        eventUpdatedApi(groupId, message.getChatMessageTypeName(), message.getMessageBody());
    }

    /** Sends a message of the given type and body, for example an "event-response". */
    public void eventUpdatedApi(String groupId, String type, JSONObject body) {
        apiInterface.createMessageForGroupId(dataManager.getHeadersWithRawBody(),
                json("group_id", groupId, "type", type, "body", body).toString().replace("\\/", "/")).enqueue(this);
    }

    /** response is "accept" or "decline"; name and imageThumbnail are the user's in this group. */
    public void respondToGroupInviteForGroupId(String groupId, String userId, String response, String imageThumbnail, String name) {
        post("group/" + groupId + "/respond", json("user_id", userId, "response", response, "image_thumbnail", imageThumbnail, "name", name));
    }

    /** Invites the phone numbers (E.164 strings) to the group. */
    public void inviteToGroupId(String groupId, JSONArray mobiles) {
        post("group/" + groupId + "/invite", json("mobiles", mobiles));
    }

    /** The caller's groups, {"models":[...],"group_users":[...]}, stored by ApiClient before they are handed on. */
    public void getGroups() {
        // ApiClient reports back through this object's onResponse(String) or onError(Object).
        new ApiClient(context).getGroups(this);
    }

    /** The group's members, {"group_users":[...],"users":[...]}, stored for the group before they are handed on. */
    public void getUsersForGroupId(String groupId, String expandUsers) {
        // Set before enqueue so that onResponse stores the reply. It is never cleared, so any
        // later reply on this instance would also be stored as this group's members.
        membersGroupId = groupId;
        apiInterface.getUsersForGroupId(dataManager.getHeaders(), groupId, expandUsers).enqueue(this);
    }

    /** A page of the group's messages, {"models":[...]}, newest first. */
    public void getMessages(String groupId, String query, String page, String perPage) {
        // page is passed before query here, unlike this method's own parameter order.
        apiInterface.getMessages(dataManager.getHeaders(), groupId, page, query, perPage).enqueue(this);
    }

    /** As above, only messages whose type is in types, a comma-separated list. */
    public void getMessages(String groupId, String query, String page, String perPage, String types) {
        get("group/" + groupId + "/search", "page", page, "query", query, "per-page", perPage, "type", types);
    }

    /** The event, with its "user_responses". */
    public void getEvent(String eventId, String groupId) {
        get("event/" + eventId, "group_id", groupId);
    }

    /**
     * Always the first 25 trending images; no paging.
     */
    public void getGiphyImages() {
        get("giphy/trending", "limit", "25");
    }

    public void getGiphyImagesWithSearchPhrase(String phrase) {
        get("giphy/search", "q", phrase, "limit", "25");
    }

    /** {"polls":[...]}: the group's undecided polls the user has not voted on. */
    public void getPendingPollsForGroup(String groupId) {
        get("group/" + groupId + "/polls", "pending", "1");
    }

    /**
     * Plain GET with no query parameters; the reply goes to the handler unparsed.
     */
    public void getSavedMessagesForUserId(String userId) {
        get("user/" + userId + "/saved_messages");
    }

    /** save is "true" to save the message, "false" to unsave it. */
    public void saveMessageForUserId(String userId, String messageId, String save) {
        // saved goes as the string "true"/"false", not a JSON boolean.
        post("user/" + userId + "/saved_messages", json("message_id", messageId, "saved", save));
    }

    /** {"user_stats":{"<userId>": number}} for one statistic of the group over the interval ("day" ... "alltime"). */
    public void getStatistics(String groupId, String type, String interval) {
        get("group/" + groupId + "/stats", "type", type, "interval", interval);
    }

    /**
     * Same reply shape as getStatistics but for one user across the statistics; interval takes the
     * same values.
     */
    public void getStatisticsForUser(String userId, String interval) {
        get("user/" + userId + "/stats", "interval", interval);
    }

    /** remove is "false" to mute the user for the caller in this group and "true" to unmute. */
    public void muteUserForUserId(String userId, String groupId, String remove) {
        // remove is sent as a string, as given.
        post("group/" + groupId + "/mute", json("user_id", userId, "remove", remove));
    }

    public void notifyUserIsTyping(String groupId) {
        // An empty JSON object is still sent as the body; the reply reaches the handler like any
        // other.
        post("group/" + groupId + "/typing", new JSONObject());
    }

    private String url(String path) {
        // path is appended with no separator, so it must not start with "/".
        return Constants.server(ApiClientRetrofit.BASE_URL) + path;
    }

    private void post(String path, JSONObject body) {
        // Every POST that is not multipart goes through here with the raw-body headers; the reply
        // comes back through onResponse or onError.
        AndroidNetworking.post(url(path)).addHeaders(dataManager.getHeadersWithRawBody()).addJSONObjectBody(body).build().getAsString(this);
    }

    private void get(String path, String... query) {
        ANRequest.GetRequestBuilder request = AndroidNetworking.get(url(path));
        // query holds key/value pairs, e.g. ("page","2","query","hi") gives ?page=2&query=hi; an
        // odd count throws ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < query.length; i += 2) {
            request.addQueryParameter(query[i], query[i + 1]);
        }
        // All of getHeaders() is copied, including Authorization.
        for (Map.Entry<String, String> header : dataManager.getHeaders().entrySet()) {
            request.addHeaders(header.getKey(), header.getValue());
        }
        request.build().getAsString(this);
    }

    /**
     * Keys sit at even positions and values at odd ones; a non-String key throws
     * ClassCastException. org.json's put removes a key whose value is null, so null fields are
     * left out of the body instead of being sent as null.
     */
    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // The object built so far is still returned and sent.
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        // Only a 2xx status counts; any other status fails without a body, even for signUp.
        if (response.isSuccessful()) {
            onResponse(response.body());
        } else {
            failed(false);
        }
    }

    @Override
    public void onFailure(Call<String> call, Throwable t) {
        // No reply at all (a connection failure or a cancelled call), so the InternetError context
        // is told.
        failed(true);
    }

    /** A successful reply, from any of the three ways a request is made. */
    @Override
    public void onResponse(String response) {
        // Only getUsersForGroupId sets this; the raw body is stored before the handler sees it.
        if (membersGroupId != null) {
            DatabaseManager.getInstance(context).updateMembersInGroup(membersGroupId, response);
        }
        completionHandler.hande(response);
    }

    @Override
    public void onError(ANError error) {
        // For signUp, an error status that carries a body goes to the handler like a reply, so the
        // caller can read "errors".
        if (passErrorBody && error.getErrorBody() != null) {
            completionHandler.hande(error.getErrorBody());
        } else {
            // AndroidNetworking leaves the error code at 0 when no HTTP response arrived, so that
            // case counts as no reply.
            failed(error.getErrorCode() == 0);
        }
    }

    /** ApiClient hands over the ANError. */
    @Override
    public void onError(Object error) {
        // Any error object other than an ANError throws ClassCastException here.
        onError((ANError) error);
    }

    /**
     * Every failure ends here: log, tell the InternetError context only when no reply came, then
     * always NETWORK_ERROR.
     */
    private void failed(boolean noReply) {
        MyLog.e("DatabaseHelper", noReply ? "no reply" : "request failed");
        if (noReply && context instanceof InternetError) {
            ((InternetError) context).internetError();
        }
        completionHandler.hande(NETWORK_ERROR);
    }
}
