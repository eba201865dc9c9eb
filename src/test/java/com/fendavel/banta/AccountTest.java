/*
 * Drives the app's start and account screens as Robolectric activities against the server the base
 * class provides. It checks what each step starts and shows, and what it stores in the preferences
 * and on the server. Helpers wrap the repeated steps: waiting for a started activity, typing,
 * tapping a list row, picking in the selection popup, and reading a statistic. Some tests replace
 * AndroidNetworking's OkHttp client by reflection, to record or fail requests, and clear it again
 * in finally. Others point the app at a fake server or at a closed port.
 */
package com.fendavel.banta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.fendavel.banta.service.DatabaseManager;
import com.fendavel.banta.ui.dowloadOldData.DownloadActivity;
import com.fendavel.banta.ui.homeScreen.HomeViewController;
import com.fendavel.banta.utilities.SharePref;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

/** Jobs 2-10 of JOBS.md (start and account): sign-up, first profile, download, edit profile, statistics, debug log. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends BantaTest {

    /** Runs the main looper, clock moving on, until the activity has started another; that intent. */
    private static Intent started(Activity a) {
        // Idles the main looper 100 ms per check, so delayed posts and network callbacks sent back
        // to the main thread run before the next peek.
        waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return shadowOf(a).peekNextStartedActivity() != null;
        });
        // getNext takes the intent off the list, so a second call on the same activity waits for a
        // new start.
        return shadowOf(a).getNextStartedActivity();
    }

    private static void assertStarts(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static long smsCount(String mobile) {
        // Counts server log lines for texts sent to this number. The prefix ends with the colon,
        // so a number is not matched as the start of a longer one.
        return server.log().stream().filter(l -> l.startsWith("SMS to " + mobile + ":")).count();
    }

    /** The user as the server keeps it (an update with nothing to change answers with the whole user). */
    private static JSONObject serverUser(String userId, String token) throws Exception {
        return new JSONObject(http("POST", "user/" + userId + "/update", token, new JSONObject()));
    }

    /** Lays the list out with the row at position on screen and taps it. */
    private static void tapRow(RecyclerView list, int position) {
        // Scrolling first makes the row's holder exist. The explicit measure and layout stand in
        // for a drawn frame, which never happens here.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // Aims at the row's centre; getX and getY are already in the list's coordinates.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart, short enough to count as a tap rather
        // than a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Picks the first option ending with suffix in the SelectionPopup the caller started; the popup's result. */
    private static Intent pick(Intent popup, String suffix) {
        assertStarts(SelectionPopupViewController.class, popup);
        Activity p = Robolectric.buildActivity(SelectionPopupViewController.class, popup).setup().visible().get();
        // The options the popup shows arrive in its intent, so their order gives the row index.
        List<?> options = (List<?>) popup.getSerializableExtra("selectionOptions");
        int i = 0;
        while (!options.get(i).toString().endsWith(suffix)) i++;
        tapRow(p.findViewById(R.id.recyclerView), i);
        // The popup sets RESULT_OK itself when a row is tapped; the caller hands the returned
        // intent to receiveResult.
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        return shadowOf(p).getResultIntent();
    }

    /** The number shown for a statistic on the ChatStatistics screen, or null when it isn't shown. */
    private static String stat(Activity a, String name) {
        RecyclerView list = a.findViewById(R.id.statsRecyclerView);
        // Lays the list out so its visible rows become children. Only rows within the list's
        // height are searched, so a statistic below them gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.statNameLabel)).getText().toString().equals(name))
                return ((TextView) row.findViewById(R.id.statNumberLabel)).getText().toString();
        }
        return null;
    }

    /** A 160x120 picture file, as the camera or gallery gives one. */
    private static File picture() throws Exception {
        // A black RGB image 160 px wide, wider than the 100 px thumbnail the profile test expects
        // back.
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        // nanoTime keeps the file names apart when one test makes more than one picture.
        File f = new File(context().getCacheDir(), "photo" + System.nanoTime() + ".png");
        ImageIO.write(image, "png", f);
        return f;
    }

    private static void grantPhotoPermissions() {
        // Granted on the application, so every activity built afterwards sees the grants.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A new app process: the preferences singleton (and its unapplied edits) is gone. */
    private static void restartApp() throws Exception {
        // The field is private and static, so it is opened by reflection and set with a null
        // instance.
        Field f = CustomPreferences.class.getDeclaredField("sSoleInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void pickCountryCode() {
        // job 2 (and a country whose name has brackets of its own)
        String[][] cases = {{"(FR)", "+33", "France (FR)", "06 12 34 56 78", "+33612345678"},
                {"(MM)", "+95", "Myanmar (Burma) (MM)", "09 212 3456", "+9592123456"}};
        for (String[] c : cases) {
            // A new screen for each case, so the code chosen in the previous case does not carry
            // over.
            PhoneEntryViewController phone = Robolectric.buildActivity(PhoneEntryViewController.class).setup().get();
            phone.filterButtonPressed(null);
            Intent popup = shadowOf(phone).getNextStartedActivityForResult().intent;
            // The popup was started too; clearing the list keeps started() below from returning it
            // instead of the confirm screen.
            shadowOf(phone).clearNextStartedActivities();
            // Feeds back the popup's result as if it had returned, with the option whose name ends
            // in the case's bracketed code.
            shadowOf(phone).receiveResult(popup, Activity.RESULT_OK, pick(popup, c[0]));
            assertEquals(c[1], text(phone, R.id.textView4));
            assertEquals(c[2], text(phone, R.id.filterLabel));
            type(phone, R.id.mobileNumberTextField, c[3]);
            phone.nextButtonPressed(null);
            Intent confirm = started(phone);
            // The extra holds the local number without spaces or its leading 0, with the country
            // code in front: "06 12 34 56 78" becomes +33612345678.
            assertEquals(c[4], confirm.getStringExtra("CurrentPhoneNumber"));
            assertEquals(c[1], confirm.getStringExtra("CurrentCountryCode"));
        }
    }

    @Test
    public void registerPhoneNumber() {
        // job 3
        String mobile = newMobile();
        PhoneEntryViewController phone = Robolectric.buildActivity(PhoneEntryViewController.class).setup().get();
        // Typed in groups of 3, 4 and the rest with spaces between, so an extra holding the bare
        // number shows the spaces were stripped.
        type(phone, R.id.mobileNumberTextField, mobile.substring(0, 3) + " " + mobile.substring(3, 7) + " " + mobile.substring(7));
        phone.nextButtonPressed(null);
        Intent confirm = started(phone);
        assertStarts(ConfirmPhoneViewController.class, confirm);
        assertEquals(mobile, confirm.getStringExtra("CurrentPhoneNumber"));
        // Exactly one text is sent for one press.
        assertEquals(1, smsCount(mobile));
    }

    @Test
    public void blankPhoneNumberSendsNothing() {
        // job 3
        PhoneEntryViewController phone = Robolectric.buildActivity(PhoneEntryViewController.class).setup().get();
        // The request count before the press; a blank number must add none.
        int requests = server.log().size();
        type(phone, R.id.mobileNumberTextField, "   ");
        phone.nextButtonPressed(null);
        // A second of looper time lets any delayed start or request happen before the checks run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(phone).getNextStartedActivity());
        assertEquals(requests, server.log().size());
    }

    private static ConfirmPhoneViewController confirmScreen(String mobile) throws Exception {
        // The code is requested straight from the server, so the screen opens with one text
        // already sent, as after the phone screen.
        http("POST", "mobilepass/create", null, new JSONObject().put("mobile", mobile).put("country_code", "+44").put("action", "authenticate"));
        return Robolectric.buildActivity(ConfirmPhoneViewController.class, new Intent(context(), ConfirmPhoneViewController.class)
                .putExtra("CurrentPhoneNumber", mobile).putExtra("CurrentCountryCode", "+44")).setup().get();
    }

    @Test
    public void resendCode() throws Exception {
        // job 4
        String mobile = newMobile();
        ConfirmPhoneViewController confirm = confirmScreen(mobile);
        assertEquals(1, smsCount(mobile));
        confirm.resendButtonPressed(null);
        // The resend goes out on another thread, so the count is polled rather than read once.
        waitFor(() -> smsCount(mobile) == 2);
    }

    @Test
    public void verifyCodeAndSignIn() throws Exception {
        // job 5
        String mobile = newMobile();
        ConfirmPhoneViewController confirm = confirmScreen(mobile);
        type(confirm, R.id.confirmationCodeTextField, codeFor(mobile));
        confirm.verifyButtonPressed(null);
        Intent details = started(confirm);
        assertStarts(UserDetailsViewController.class, details);
        assertEquals("confirmphoneviewconntroller", details.getStringExtra("from"));
        assertEquals(mobile, details.getStringExtra("phoneNumber"));
        assertEquals("+44", details.getStringExtra("countryCode"));
        // Sign-in stores the user's id and access token in the preferences, and the server must
        // know the same user by them.
        String userId = CustomPreferences.preferences.getString("userId", ""), token = CustomPreferences.preferences.getString("accessToken", "");
        assertEquals(mobile, serverUser(userId, token).getString("mobile"));
    }

    @Test
    public void blankOrWrongCodeShowsMessage() throws Exception {
        // job 5
        String mobile = newMobile();
        ConfirmPhoneViewController confirm = confirmScreen(mobile);
        confirm.verifyButtonPressed(null);
        assertEquals("Please enter confirmation code", ShadowToast.getTextOfLatestToast());
        // Takes whichever of the two codes differs from the real one, so the wrong-code path is
        // certain to run.
        type(confirm, R.id.confirmationCodeTextField, codeFor(mobile).equals("000000") ? "111111" : "000000");
        confirm.verifyButtonPressed(null);
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Some error"));
        assertNull(shadowOf(confirm).getNextStartedActivity());
        // A failed verify stores no token.
        assertEquals("", CustomPreferences.getInstance().preferences.getString("accessToken", ""));
        // A 200 reply without user_id and password closes the loading dialog with the same message.
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers every path with 200 and a two-byte empty object.
        fake.createContext("/", x -> { x.sendResponseHeaders(200, 2); x.getResponseBody().write("{}".getBytes()); x.close(); });
        fake.start();
        try {
            retryClientAt("http://localhost:" + fake.getAddress().getPort());
            type(confirm, R.id.confirmationCodeTextField, codeFor(mobile));
            // Counted before the press, because the latest toast already reads "Some error" from
            // the wrong code.
            int toasts = ShadowToast.shownToastCount();
            confirm.verifyButtonPressed(null);
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Some error"));
            // The loading dialog that the verify opened must be closed again.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Port 0 gave a free port; stop(0) closes it at once, even when an assertion has
            // failed.
            fake.stop(0);
        }
    }

    @Test
    public void firstProfileWithCroppedPhoto() throws Exception {
        // job 6 (and the mobile number it saves, read from the phoneNumber extra)
        String[] user = newUser("");
        signInApp(user, "");
        grantPhotoPermissions();
        UserDetailsViewController details = Robolectric.buildActivity(UserDetailsViewController.class,
                new Intent(context(), UserDetailsViewController.class).putExtra("from", "confirmphoneviewconntroller")
                        .putExtra("phoneNumber", user[0]).putExtra("countryCode", "+44")).setup().get();
        type(details, R.id.userNameTextField, "Alice");
        details.cameraButtonPressed(null);
        Intent camera = shadowOf(details).getNextStartedActivityForResult().intent;
        assertStarts(CameraViewController.class, camera);
        // Clearing the list lets started() later see only the screen that the done press opens.
        shadowOf(details).clearNextStartedActivities();
        // The camera screen hands its picture to the crop screen and passes the crop's result back as a Uri.
        CameraConfirmViewController crop = Robolectric.buildActivity(CameraConfirmViewController.class,
                new Intent().putExtra("uri", Uri.fromFile(picture()))).setup().get();
        // A permission result with both entries granted crops once, not once an entry.
        crop.onRequestPermissionsResult(20, crop.permission, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Finishing marks the crop as done; the 300 ms sleep lets a second crop broadcast arrive,
        // if there is one, before they are counted.
        waitFor(crop::isFinishing);
        Thread.sleep(300);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "cropiwa_action_crop_completed".equals(i.getAction())).count());
        // The crop screen returns the picture as a string extra, while the details screen is
        // handed a Uri extra.
        Uri cropped = Uri.parse(shadowOf(crop).getResultIntent().getStringExtra("PhotoUri"));
        shadowOf(details).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("PhotoUri", cropped));

        // A thread-safe list, because the interceptor runs on the network thread.
        List<String> updates = new CopyOnWriteArrayList<>();
        Field client = AndroidNetworking.class.getDeclaredField("client");
        client.setAccessible(true);
        // The interceptor copies the body of each update request and then sends the request on
        // unchanged.
        client.set(null, new OkHttpClient.Builder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().endsWith("/update")) {
                Buffer b = new Buffer();
                chain.request().body().writeTo(b);
                updates.add(b.readUtf8());
            }
            return chain.proceed(chain.request());
        }).build());
        try {
            details.doneButtonPressed(null);
            Intent next = started(details);
            assertStarts(DownloadActivity.class, next);
        } finally {
            // Cleared in finally, so the recording client does not outlive this test.
            client.set(null, null);
        }
        JSONObject saved = serverUser(user[1], user[2]);
        assertEquals("Alice", saved.getString("name"));
        assertEquals("+44", saved.getString("country_code"));
        assertEquals(saved.getString("image_thumbnail"), CustomPreferences.preferences.getString("userImage", ""));
        // The stored thumbnail is 100 px wide, scaled down from the 160 px picture.
        assertEquals(100, ImageIO.read(new URL(saved.getString("image_thumbnail"))).getWidth());
        // The first update carries the mobile number taken from the phoneNumber extra.
        assertEquals(user[0], new JSONObject(updates.get(0)).getString("mobile"));
    }

    @Test
    public void profileNeedsNameAndFirstTimePhoto() throws Exception {
        // job 6
        String[] user = newUser("");
        signInApp(user, "");
        UserDetailsViewController details = Robolectric.buildActivity(UserDetailsViewController.class,
                new Intent(context(), UserDetailsViewController.class).putExtra("from", "confirmphoneviewconntroller")
                        .putExtra("phoneNumber", user[0]).putExtra("countryCode", "+44")).setup().get();
        // A name of spaces only counts as empty.
        type(details, R.id.userNameTextField, "  ");
        details.doneButtonPressed(null);
        assertEquals("Name can't be empty", ShadowToast.getTextOfLatestToast());
        type(details, R.id.userNameTextField, "Alice");
        details.doneButtonPressed(null);
        // With a name but no picture, a first profile is refused.
        assertEquals("Please upload profile picture", ShadowToast.getTextOfLatestToast());
        // Two seconds of looper time show that nothing is started late.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(details).getNextStartedActivity());
        // The server still holds the empty name from newUser.
        assertEquals("", serverUser(user[1], user[2]).getString("name"));
    }

    @Test
    public void downloadOldData() throws Exception {
        // job 7
        String[] me = newUser("Me"), friend = newUser("Friend");
        JSONObject group = newGroup("Old friends", friend, me);
        String gid = group.getString("_id");
        // A message the friend posted before the app signs in, which the download must fetch.
        http("POST", "message/create", friend[2], new JSONObject().put("group_id", gid).put("type", "text")
                .put("body", new JSONObject().put("type", "text").put("message_raw", "hello from before").put("message_final", "hello from before")));
        signInApp(me, "Me");
        Activity download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // The download screen opens home once it is done; started() runs the looper until then.
        assertStarts(HomeViewController.class, started(download));
        assertEquals("Download Completed.", text(download, R.id.tvMessage));
        DatabaseManager db = DatabaseManager.getInstance(context());
        assertTrue(db.getMembersInGroup(gid).contains(friend[1]));
        // The group's last message in the local database comes from the download.
        assertTrue(String.valueOf(db.getGroupDataByGroupId(gid, "group_last_msg")).contains("hello from before"));
        // isdowload records that the download finished.
        assertTrue(CustomPreferences.preferences.getBoolean("isdowload", false));
    }

    @Test
    public void failedDownloadRetriesAndIsNotRepeatedAfterRestart() throws Exception {
        // job 7 ("RETRY AGAIN"; isdowload kept for the next start) and job 8
        String[] me = newUser("Me"), friend = newUser("Friend");
        newGroup("Old friends", friend, me);
        signInApp(me, "Me");
        new DatabaseHelper(context()); // the app's Retrofit client, made once, keeps the real server for the retry
        String serverUrl = System.getProperty("banta.server");
        // Opens and closes a socket on a free port, so the address points at a port where nothing
        // listens and the first download fails.
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("banta.server", "http://localhost:" + s.getLocalPort());
        }
        Activity download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        waitFor(() -> text(download, R.id.tvMessage).equals("RETRY AGAIN"));
        // Restored before RETRY AGAIN is tapped, so requests made after that go to the real
        // server.
        System.setProperty("banta.server", serverUrl);
        download.findViewById(R.id.tvMessage).performClick();
        assertStarts(HomeViewController.class, started(download));

        // Drops the preferences singleton, so what follows sees only what reached the stored file.
        restartApp();
        UserDetailsViewController details = Robolectric.buildActivity(UserDetailsViewController.class,
                new Intent(context(), UserDetailsViewController.class).putExtra("updatingCurrentUser", "updatingUser")).setup().get();
        grantPhotoPermissions();
        details.cameraButtonPressed(null);
        // Fakes the camera's result with a file Uri as the photo.
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("PhotoUri", Uri.fromFile(picture())));
        details.doneButtonPressed(null);
        // After the restart, done opens home and not the download screen, because the kept
        // isdowload prevents a second download.
        assertStarts(HomeViewController.class, started(details));
    }

    @Test
    public void retryWaitsForTheGroupWhoseMessagesFailed() throws Exception {
        // job 7: the first page of one group fails (500); a retry opens home only once that group's page is in
        String[] me = newUser("Me"), friend = newUser("Friend");
        String failing = newGroup("First", friend, me).getString("_id");
        String other = newGroup("Second", friend, me).getString("_id");
        signInApp(me, "Me");
        // Arrays, so the interceptor lambda can change them.
        int[] failingAsked = {0}, otherAnswered = {0};
        // Holds the failing group's second request until released, so the screen can be checked
        // while that request is pending.
        CountDownLatch held = new CountDownLatch(1);
        Field client = AndroidNetworking.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, new OkHttpClient.Builder().addInterceptor(chain -> {
            // Only the message-page requests, whose paths end in /search, are changed.
            if (!chain.request().url().encodedPath().endsWith("/search")) return chain.proceed(chain.request());
            if (!chain.request().url().encodedPath().contains(failing)) {
                SystemClock.sleep(300); // answered after the other group's failure
                Response r = chain.proceed(chain.request());
                otherAnswered[0]++;
                return r;
            }
            // The failing group's first request gets a 500 built here, without reaching the
            // server.
            if (failingAsked[0]++ == 0) return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(500)
                    .message("Server Error").body(ResponseBody.create(MediaType.parse("application/json"), "{}")).build();
            // Every later request for that group waits on the latch and then goes to the server.
            try { held.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
            return chain.proceed(chain.request());
        }).build());
        try {
            Activity download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
            // Waits for the retry prompt and for the other group's page to have been answered.
            waitFor(() -> text(download, R.id.tvMessage).equals("RETRY AGAIN") && otherAnswered[0] == 1);
            long end = System.currentTimeMillis() + 2000; // the other group's page stored, unless the answer is dropped
            // The stored set of fetched groups should name the other group; this polls for up to
            // two seconds.
            while (!SharePref.getStringPref(context(), "is_data_fetch_for_the_group", "{}").contains(other) && System.currentTimeMillis() < end)
                waitFor(() -> { SystemClock.sleep(20); return true; });
            // Ten more short waits let work queued after the store finish before the tap.
            for (int i = 0; i < 10; i++) waitFor(() -> { SystemClock.sleep(20); return true; });
            download.findViewById(R.id.tvMessage).performClick();
            // The retry asks for the failing group again, in its second request.
            waitFor(() -> failingAsked[0] == 2);
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            // While that request is held, five seconds of looper time must leave the screen
            // downloading instead of opening home.
            assertEquals("Downloading your old data...", text(download, R.id.tvMessage));
            // Releasing the latch lets the page through, and home opens after it.
            held.countDown();
            assertStarts(HomeViewController.class, started(download));
            // The page that was held back is now stored under the failing group.
            assertTrue(String.valueOf(DatabaseManager.getInstance(context()).getGroupDataByGroupId(failing, "group_last_msg")).contains(failing));
        } finally {
            // Released again in finally, so the network thread is not left waiting when an
            // assertion fails.
            held.countDown();
            client.set(null, null);
        }
    }

    @Test
    public void editMyProfile() throws Exception {
        // job 8
        String[] me = newUser("Bob");
        signInApp(me, "Bob");
        HomeViewController home = Robolectric.buildActivity(HomeViewController.class).setup().get();
        home.profileButtonPressed(null);
        // The profile button opens the edit screen, and its intent is reused as it is.
        Intent edit = shadowOf(home).getNextStartedActivity();
        UserDetailsViewController details = Robolectric.buildActivity(UserDetailsViewController.class, edit).setup().get();
        // The edit screen starts filled in with the stored name.
        assertEquals("Bob", text(details, R.id.userNameTextField));
        type(details, R.id.userNameTextField, "Robert");
        details.doneButtonPressed(null);
        assertStarts(HomeViewController.class, started(details));
        assertEquals("Robert", serverUser(me[1], me[2]).getString("name"));
        // The new name is kept on the server and in the preferences alike.
        assertEquals("Robert", CustomPreferences.preferences.getString("userName", ""));
    }

    @Test
    public void myStatisticsByPeriod() throws Exception {
        // job 9
        String[] me = newUser("Me");
        String gid = newGroup("Club", me).getString("_id");
        // Unix seconds, three days before now.
        long threeDaysAgo = System.currentTimeMillis() / 1000 - 3 * 86400;
        http("POST", "event/create", me[2], new JSONObject().put("group_id", gid).put("name", "Picnic").put("start_time", threeDaysAgo));
        signInApp(me, "Me");
        HomeViewController home = Robolectric.buildActivity(HomeViewController.class).setup().get();
        home.statisticsButtonPressed(null);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertStarts(ChatStatisticsViewController.class, open);
        ChatStatisticsViewController stats = Robolectric.buildActivity(ChatStatisticsViewController.class, open).setup().visible().get();
        // Polled because the statistics load in the background; the three-day-old event counts as
        // missed.
        waitFor(() -> "1".equals(stat(stats, "Events Missed")));
        stats.filterButtonPressed(null);
        Intent popup = shadowOf(stats).getNextStartedActivityForResult().intent;
        // Day narrows the period to one day, so the old event drops out and the count becomes 0.
        shadowOf(stats).receiveResult(popup, Activity.RESULT_OK, pick(popup, "Day"));
        assertEquals("Day", text(stats, R.id.filterLabel));
        waitFor(() -> "0".equals(stat(stats, "Events Missed")));
    }

    @Test
    public void enableAndSendDebugLog() throws Exception {
        // job 10
        String[] me = newUser("Me");
        newGroup("Club", me);
        signInApp(me, "Me");
        HomeViewController home = Robolectric.buildActivity(HomeViewController.class).setup().get();
        home.privacyButtonPressed(null);
        Intent open = shadowOf(home).getNextStartedActivity();
        PrivacyPolicyViewController privacy = Robolectric.buildActivity(PrivacyPolicyViewController.class, open).setup().get();
        // The first toggle turns logging on.
        privacy.toggleDebug(null);
        assertEquals("Debuging Enabled", text(privacy, R.id.tvToggle));
        // Requests made while logging is on are written to the log.
        Robolectric.buildActivity(HomeViewController.class).setup();
        // getAllLogs gives null while the log is empty, so a non-null result means something was
        // written.
        waitFor(() -> new DatabaseManager(context()).getAllLogs() != null);
        PrivacyPolicyViewController again = Robolectric.buildActivity(PrivacyPolicyViewController.class, open).setup().get();
        // With logging on, the same button now offers to send the log.
        assertEquals("Send Debug Log", text(again, R.id.tvToggle));
        again.toggleDebug(null);
        // Sending reaches the server as a developer message that names the user's id.
        waitFor(() -> server.log().contains("developer message from " + me[1]));
        waitFor(() -> text(again, R.id.tvToggle).equals("Enable Debug"));
        // Once sent, the log is emptied and logging is turned off.
        assertNull(new DatabaseManager(context()).getAllLogs());
        assertFalse(CustomPreferences.preferences.getBoolean("is_debug_on", true));
    }
}
