/*
 * Base class for the Robolectric tests. It starts one StubServer on first use, on a free port, and
 * keeps it for the whole run. Before each test it points the app at that server through the
 * Constants.SERVER_SETTING system property and clears the app's static singletons by reflection.
 * That way nothing built for one test, such as clients, the database or preferences, carries into
 * the next. After each test it stops the PubNub client and drains pending network answers. The
 * static helpers make users and groups directly on the server over HTTP, store a user as signed
 * in, and run the main looper until a condition holds.
 */
package com.fendavel.banta;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.fendavel.banta.network.ApiClientRetrofitRetry;
import com.fendavel.banta.service.VideoUploadService;
import com.fendavel.banta.utilities.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Test helper: one stand-in server for the run, fresh app singletons per test, users made on the server. */
@RunWith(RobolectricTestRunner.class)
public abstract class BantaTest {
    /**
     * Static because JUnit makes a new instance for every test method, and the server must outlive
     * them all.
     */
    protected static StubServer server;
    /**
     * Seed for unique mobile numbers; incrementAndGet makes the first newMobile return
     * "+447700900001".
     */
    private static final AtomicLong numbers = new AtomicLong(7700900000L);

    @Before
    public void setUpServerAndApp() throws Exception {
        // Only the first test starts the server; port 0 lets the system pick a free port, which
        // url() then reports.
        if (server == null) {
            server = new StubServer();
            server.start(0);
        }
        // Set before the singletons are cleared, so any client built during this test reads the
        // server's address.
        System.setProperty(Constants.SERVER_SETTING, server.url());
        // Each pair is a class name and one of its static fields. The fields are private, so
        // reflection is used, and set(null, null) clears a static field. If a class or field is
        // renamed, Class.forName or getDeclaredField throws, and every test then fails in set-up.
        for (String[] f : new String[][]{{"com.fendavel.banta.CustomPreferences", "sSoleInstance"},
                {"com.fendavel.banta.PubnubHelper", "sSoleInstance"}, {"com.fendavel.banta.PubnubHelper", "client"},
                {"com.fendavel.banta.NotificationHelper", "sSoleInstance"},
                {"com.fendavel.banta.service.DatabaseManager", "instance"},
                {"com.fendavel.banta.network.ApiClientRetrofitRetry", "retrofit"},
                {"org.greenrobot.eventbus.EventBus", "defaultInstance"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * The app's PubNub client lives on after a test; stopped so its long polls do not tie up the shared server.
     * Requests still under way are let finish, and their answers run, while this test's app is alive: posted to
     * the main looper later, they would run in the next test's set-up.
     */
    @After
    public void stopPubNubAndSettle() throws Exception {
        // getClient is null when this test never made a PubNub client.
        if (PubnubHelper.getClient() != null) PubnubHelper.getClient().forceDestroy();
        settle();
    }

    /** Runs the main looper until the app's requests under way have answered, and their answers have run. */
    protected static void settle() throws InterruptedException {
        // Waits up to three seconds while AndroidNetworking's OkHttp dispatcher still has calls
        // running, idling the looper every 20 ms. Running out of time does not fail the test.
        long end = System.currentTimeMillis() + 3000;
        while (AndroidNetworking.getClient().dispatcher().runningCallsCount() > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Ten more rounds run regardless, so that answers posted just as the last call ended also
        // run.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The upload service that GroupChat binds, answering as on a device: Robolectric binds a service only to a
     * binder it is given.
     */
    protected static VideoUploadService bindUploadService() {
        // The service is created directly, and its own onBind result is registered for its
        // ComponentName, so a later bindService from GroupChat connects to this instance.
        VideoUploadService service = Robolectric.buildService(VideoUploadService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), VideoUploadService.class), service.onBind(null));
        return service;
    }

    /** Builds the app's retrying client (which most requests use) on url, or on no server when url is null, for this test. */
    protected static void retryClientAt(String url) throws Exception {
        // With no url, a ServerSocket briefly takes a free port and is closed when the try ends.
        // The client is then built on a port where nothing is listening, so its requests fail to
        // connect.
        if (url == null) try (ServerSocket s = new ServerSocket(0)) { url = "http://localhost:" + s.getLocalPort(); }
        // Clearing the cached client is what makes getClient build a new one from the property.
        Field field = ApiClientRetrofitRetry.class.getDeclaredField("retrofit");
        field.setAccessible(true);
        field.set(null, null);
        // The property holds url only while getClient builds the client. It is put back at once,
        // so the app's other clients still reach the stub server. getClient must stay between the
        // two setProperty calls.
        System.setProperty(Constants.SERVER_SETTING, url);
        ApiClientRetrofitRetry.getClient();
        System.setProperty(Constants.SERVER_SETTING, server.url());
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        // The condition is checked after every idle. waitFor(() -> true) therefore just runs the
        // main looper once. The 20 ms sleep gives network threads time between rounds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** A request straight to the stand-in server; token may be null. */
    protected static String http(String method, String path, String token, Object body) throws Exception {
        // Uses a plain HttpURLConnection, not the app's clients, so these set-up calls do not
        // depend on what the test has done to the app's own network clients.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        // For status 400 and above the body is read from the error stream, so a refused request
        // returns the server's answer instead of throwing.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // getErrorStream can return null, for example when there is no body, and the result is
        // then an empty string.
        if (in != null) in.transferTo(out);
        return out.toString("UTF-8");
    }

    /** The verification code the server wrote to its log for this mobile. */
    protected static String codeFor(String mobile) {
        // Reads the log from its newest line back, so the latest code sent to the mobile wins. The
        // code is the text after the line's last space; null means no SMS was logged.
        List<String> log = server.log();
        for (int i = log.size() - 1; i >= 0; i--)
            if (log.get(i).startsWith("SMS to " + mobile + ":")) return log.get(i).substring(log.get(i).lastIndexOf(' ') + 1);
        return null;
    }

    protected static String newMobile() {
        return "+44" + numbers.incrementAndGet();
    }

    /** A user signed up on the server: {mobile, userId, accessToken}. */
    protected static String[] newUser(String name) throws Exception {
        // Signs up in four steps: a code is requested for the mobile, the code read from the log
        // is validated, the returned password is traded for an OAuth token, and the profile is set
        // to the given name and "active".
        String mobile = newMobile();
        http("POST", "mobilepass/create", null, new JSONObject().put("mobile", mobile).put("country_code", "+44").put("action", "authenticate"));
        JSONObject v = new JSONObject(http("POST", "mobilepass/validate", null, new JSONObject().put("mobile", mobile).put("code", codeFor(mobile))));
        JSONObject t = new JSONObject(http("POST", "oauth2/token", null, new JSONObject().put("username", mobile)
                .put("password", v.getString("password")).put("user_id", v.getString("user_id")).put("grant_type", "password")));
        String token = t.getString("access_token");
        http("POST", "user/" + v.getString("user_id") + "/update", token, new JSONObject().put("name", name).put("image_thumbnail", "").put("status", "active"));
        return new String[]{mobile, v.getString("user_id"), token};
    }

    /** Stores the user in the app's preferences as a finished sign-in does. */
    protected static void signInApp(String[] user, String name) {
        // getInstance is called first so that the static editor exists before it is used.
        CustomPreferences.getInstance();
        CustomPreferences.editor.putString("userId", user[1]).putString("accessToken", user[2])
                .putString("phoneNumber", user[0]).putString("countryCode", "+44").putString("userName", name)
                .putString("userImage", "").putString("badgeCount", "0").commit();
        // The instance's accessToken field is set as well as the stored preference, so code that
        // reads the field also sees this user.
        CustomPreferences.getInstance().accessToken = user[2];
    }

    /** A group made by owner with the other users invited and accepted: the group JSON. */
    protected static JSONObject newGroup(String name, String[] owner, String[]... members) throws Exception {
        // The owner is the admin. Every member is invited by mobile in one request and then
        // accepts with the nickname "Nick" plus their user id, which ChatToolsSupport.nick
        // rebuilds. With no members the invite goes out with an empty list.
        JSONObject g = new JSONObject(http("POST", "group/create", owner[2], new JSONObject().put("name", name)
                .put("status", "active").put("admin_user_id", owner[1]).put("image_thumbnail", "")));
        JSONArray mobiles = new JSONArray();
        for (String[] m : members) mobiles.put(m[0]);
        String id = g.getString("_id");
        http("POST", "group/" + id + "/invite", owner[2], new JSONObject().put("mobiles", mobiles));
        for (String[] m : members)
            http("POST", "group/" + id + "/respond", m[2], new JSONObject().put("user_id", m[1]).put("response", "accept")
                    .put("image_thumbnail", "").put("name", "Nick" + m[1]));
        return g;
    }
}
