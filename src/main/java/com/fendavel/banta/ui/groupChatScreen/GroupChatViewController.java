/*
 * Runs one group's chat screen. onCreate builds the views and listeners, then loadGroupUsers
 * fetches members; its reply decides whether input is enabled and starts getAdminMessages or
 * getAppPollsForUser, which page in history through loadHistoryData while setupPubNub delivers
 * live events. Every incoming entry passes through processMessageData, which turns the JSON into a
 * typed row in messagesArrayList, and processNewMessageForGroupChanges applies side effects such
 * as renames, member reloads, typing labels and poll screens. Text, giphy, image and video sends
 * are stored locally with a millisecond id and status 0, shown at once, and reconciled when the
 * server answers with an _id. Results that arrive while the screen is stopped are posted as sticky
 * EventBus events or kept in MyApplication's list and replayed on resume, and a retry loop
 * restarts the pending-message service.
 */
package com.fendavel.banta.ui.groupChatScreen;
import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.signature.StringSignature;
import com.fendavel.banta.BlockUserViewController;
import com.fendavel.banta.BlockVoteViewController;
import com.fendavel.banta.CameraConfirmViewControllerWithoutCrop;
import com.fendavel.banta.CompletionHandler;
import com.fendavel.banta.CreateEventViewController;
import com.fendavel.banta.CreatePollViewController;
import com.fendavel.banta.CustomPreferences;
import com.fendavel.banta.DatabaseHelper;
import com.fendavel.banta.GiphyListViewAdapter;
import com.fendavel.banta.GroupHelper;
import com.fendavel.banta.GroupUsersListViewAdapter;
import com.fendavel.banta.MyApplication;
import com.fendavel.banta.PollViewController;
import com.fendavel.banta.PubnubHelper;
import com.fendavel.banta.R;
import com.fendavel.banta.RecyclerItemClickListener;
import com.fendavel.banta.StashViewController;
import com.fendavel.banta.UserDetailsViewController;
import com.fendavel.banta.VideoConfirmViewController;
import com.fendavel.banta.VideoPlayerController;
import com.fendavel.banta.VideoViewController;
import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.classes.GroupUser;
import com.fendavel.banta.classes.MessageType;
import com.fendavel.banta.classes.messageTypes.AdminImageChangeMessageType;
import com.fendavel.banta.classes.messageTypes.AdminTextChangeMessageType;
import com.fendavel.banta.classes.messageTypes.EventMessageType;
import com.fendavel.banta.classes.messageTypes.GiphyMessageType;
import com.fendavel.banta.classes.messageTypes.ImageMessageType;
import com.fendavel.banta.classes.messageTypes.NotificationMessageType;
import com.fendavel.banta.classes.messageTypes.RandomiserMessageType;
import com.fendavel.banta.classes.messageTypes.ScreenShotTakenMessageType;
import com.fendavel.banta.classes.messageTypes.TextMessageType;
import com.fendavel.banta.classes.messageTypes.TimeStampMessageType;
import com.fendavel.banta.classes.messageTypes.VideoMessageType;
import com.fendavel.banta.classes.messageTypes.VoteMessageType;
import com.fendavel.banta.model.VideoComEventBus.VideoComEventBus;
import com.fendavel.banta.model.eventbus.InternectConnectionMessage;
import com.fendavel.banta.model.eventbus.OnMessageSendCompleted;
import com.fendavel.banta.model.eventbus.RemoveMessage;
import com.fendavel.banta.model.forfeit.Forfeit;
import com.fendavel.banta.network.ApiClientRetrofit;
import com.fendavel.banta.network.ApiInterface;
import com.fendavel.banta.network.DataManager;
import com.fendavel.banta.service.DatabaseManager;
import com.fendavel.banta.service.OnGoingMessageIds;
import com.fendavel.banta.service.VideoUploadService;
import com.fendavel.banta.ui.randomiser.CreateRandomiserViewController;
import com.fendavel.banta.utilities.MyLog;
import com.fendavel.banta.utilities.PathUtil;
import com.fendavel.banta.utilities.SharePref;
import com.fendavel.banta.utilities.randomiser.Utilities;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNPushType;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.push.PNPushAddChannelResult;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Group chat screen. It receives live messages over PubNub, keeps the local database in step with
 * them, and enables or disables input based on group membership. messagesArrayList backs the
 * adapter and mixes chat entries with day-header entries.
 */
public class GroupChatViewController extends AppCompatActivity implements GroupChatMessageListViewAdapter.GroupChatInterface, DatabaseHelper.InternetError, GroupChatMessageListViewAdapter.GroupChatInterfaceForDisableTouchEvent {

    /**
     * Shared client for the member request in loadGroupUsers and the history pages in
     * loadHistoryData. The last-seen update and the vote lookup build their own DataManager
     * instead of using this one.
     */
    DataManager dataManager;
    /**
     * Retrofit service interface, built in onCreate from ApiClientRetrofit's shared client.
     */
    ApiInterface apiInterface;
    /**
     * Set only by sendBackVideo, and read again when the CONFIRM_VIDEO result comes back as
     * RESULT_OK.
     */
    private Uri videoUri;
    /**
     * Request codes checked in onActivityResult: CONFIRM_VIDEO for the video confirmation screen,
     * CROP_REQ_ID for the image confirmation screen. onActivityResult tells the flows apart only
     * by this number, so all request codes used here must stay distinct.
     */
    private static final int CONFIRM_VIDEO = 1001;
    private static int CROP_REQ_ID = 128;
    /**
     * Page size for history requests, sent as the string "20". It also decides when the Loading
     * marker is added.
     */
    static int LIMIT = 20;
    /**
     * Copied from currentGroup in onCreate. It keys the member, history and text-send requests,
     * the notification match in onResume and the block update for a decided poll, so it must keep
     * naming the same group as currentGroup.
     */
    String currentGroupId;

    /**
     * Root content view; the code also reaches it by id as R.id.contentLayout when its alpha
     * changes.
     */
    CoordinatorLayout contentLayout;
    /**
     * recyclerView is the chat list and groupUserRecyclerView the horizontal member strip.
     * SwipeDetector reads the strip's on-screen bounds to ignore flings that end over it.
     */
    RecyclerView recyclerView, groupUserRecyclerView;
    /**
     * The chat input. The same view is also looked up again as R.id.editText in several places, so
     * both references always point at one widget.
     */
    EditText etChatBox;
    /**
     * Giphy search box. Typing past three characters, or pressing the search key, runs
     * loadGiphyData with its text.
     */
    EditText editTextGiphy;
    /**
     * Panel of extra actions. It slides up together with the footer, by minus the footer width,
     * and every reset path puts its translationY back to 0 and hides it.
     */
    ConstraintLayout extraView;
    /**
     * Giphy results panel. displayGiphyPopup raises it by 100 dp, and picking a giphy or pressing
     * the add button slides it back to 0 and hides it.
     */
    ConstraintLayout giphyView;
    /**
     * Connection banner. internetError and a disconnected InternectConnectionMessage show it, and
     * a reconnect event hides it.
     */
    TextView tvNoIntenetConnection;
    /**
     * Input row. An alpha of 0.4 together with disabled buttons marks the chat as read-only, and
     * its translationY follows extraView and giphyView when they slide.
     */
    ConstraintLayout footerView;
    /**
     * headerView and groupUsersConstraintView close the keyboard when tapped. The member panel is
     * hidden at start, shown again when the chat is dragged and hidden by scrollChatToBotom.
     */
    ConstraintLayout headerView, groupUsersConstraintView;
    /**
     * Chat box params captured right after inflation. afterTextChanged and the send action put
     * them back, undoing the stretched params used past two lines.
     */
    ConstraintLayout.LayoutParams etChatLayoutParam = null;
    //adapter to bind messages into the recycler view
    GroupChatMessageListViewAdapter adapter;
    /**
     * linearLayoutManager is the reversed vertical manager of the chat list and also drives paging
     * in the scroll listener. The other two are horizontal managers created when the member strip
     * and the giphy results are set up.
     */
    LinearLayoutManager linearLayoutManager, groupUsersLayoutManager, giphyLayoutManager;
    /**
     * Holds ChatMessage subtypes with the newest at index 0. Raw list; every element must be a
     * ChatMessage, and loops cast each item back to ChatMessage. The send paths insert at index 0
     * and find pending items again by counting from the end.
     */
    private ArrayList messagesArrayList = new ArrayList<>();
    /**
     * Giphy results as JSONObject items, in the order the giphy adapter shows them. A click reads
     * the entry at the clicked position, and each response replaces the whole list.
     */
    private ArrayList giphyArrayList = new ArrayList<>();
    /**
     * Raw join events whose user name could not be found yet.
     */
    private ArrayList pendingJoinChat = new ArrayList<>();
    /**
     * Guards history paging: loadHistoryData sets it before a request, and the scroll listener
     * reads it before asking for another page.
     */
    private boolean loadingHistory = false;
    /**
     * Full-screen viewer shared by image and giphy taps.
     */
    ImageView imageView;
    /**
     * True while imageView shows a full-screen image. Back and a tap on the viewer hide it and
     * clear the flag.
     */
    boolean isImageFitToScreen;
    /**
     * tvBlockMesssage shows when the user is blocked, leaving or has left. tvPeopleNeeded shows
     * while the group has fewer than three active or blocked members.
     */
    TextView tvBlockMesssage, tvPeopleNeeded;
    /**
     * The add button, imageButton4. Its icon is close_giphy_icon while a panel is open and
     * create_group_icon otherwise, and it is disabled together with the rest of the input.
     */
    ImageButton imageButtonAdd;
    /**
     * Request codes: PICK_IMAGE for the capture screen, PICK_GALLERY_ITEM for the gallery chooser,
     * and the permission request code used by setupScreenShotDetection.
     */
    private static final int PICK_IMAGE = 200;
    private static final int PICK_GALLERY_ITEM = 201;
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 155;

    // Gesture detection
    private GestureDetector gestureDetector;
    /**
     * Fling limits in raw touch pixels, not dp. Example: a fling from x 100 to x 400 (300 px)
     * drifting 40 px vertically at 600 px/s horizontally passes all three checks and closes the
     * screen. The same fling drifting 260 px vertically is rejected.
     */
    private static final int SWIPE_MIN_DISTANCE = 230;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 290;
    /**
     * Local store for messages, groups and members. It is created in onCreate and used by every
     * send and receive path.
     */
    DatabaseManager databaseManager;
    /**
     * The group shown, taken from the currentGroup extra. Rename and image-change events write
     * their new values back into it.
     */
    GroupChat currentGroup;
    /**
     * Set while the chat box uses the stretched params applied past two lines. Because of it the
     * layout switches once per crossing, not on every keystroke.
     */
    boolean isNewParamSet;


    /**
     * A left-to-right fling closes the chat. A right-to-left fling is consumed and does nothing.
     */
    public class SwipeDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // Starts false, so the touch goes on to the views unless a qualifying horizontal fling
            // is found.
            boolean result = false;
            // flings that end inside the group users list are ignored
            Rect rect = new Rect();

            // Filled with the member strip's visible bounds on every fling. A fling that ends over
            // the strip returns false and is left to the strip's own horizontal scrolling.
            groupUserRecyclerView.getGlobalVisibleRect(rect);

            if (!rect.contains((int) e2.getX(), (int) e2.getY())) {

                // A mostly vertical gesture returns false and passes on, so scrolling the chat is
                // not taken for a swipe.
                if (java.lang.Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }
                // left to right swipe closes the screen
                if (e2.getX() > e1.getX() && (e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    GroupChatViewController.this.finish();
                    result = true;
                } else if (e1.getX() > e2.getX() && (e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    result = true;
                }
            }
            return result;
        }
    }

    /**
     * Member whose options panel is open. A tap on a strip row or on the admin tile sets it, and
     * the mute, block and details buttons act on it.
     */
    private GroupUser selectedGroupUser;
    /**
     * Position of selectedGroupUser in usersArray, used to redraw that strip row after a mute
     * change.
     */
    private int selectedGroupUserIndex;
    /**
     * Members shown in the strip and given to the chat adapter: everyone except the admin and
     * members invited or gone. Each member reply clears and refills it.
     */
    private ArrayList usersArray = new ArrayList<>();
    /**
     * Every member parsed from the last member reply. refreshUserData searches it to apply name
     * and image changes.
     */
    private ArrayList allUsersArray = new ArrayList<>();
    /**
     * Queue of pending polls for this group. loadNextPoll opens the head and removes it.
     */
    private ArrayList pollsArray = new ArrayList<>();
    /**
     * Screen x of the tapped member tile. displaySelectedUserOptions moves the name panel to it.
     */
    private float selectedUserXOffset = 0;
    /**
     * Lock held by refreshUserData while it edits allUsersArray. A call that finds it set tries
     * again 1000 ms later.
     */
    private boolean updatingUser = false;
    /**
     * Set by the adapter through disableTouchEvent. Row taps open a video or a full-screen image
     * only while it is true.
     */
    boolean isBackGroundViewClick = false;
    /**
     * True until the first onResume, which directly follows onCreate and skips loadNextPoll.
     */
    private boolean firstLoad = true;
    private FileObserver screenShotFileObserver;
    /**
     * Throttle for outgoing typing notices. It is cleared when a notice is sent and set again 5
     * seconds later.
     */
    private boolean typingNotificationAvailable = true;
    /**
     * List position chosen by the last long-press. saveMessageButtonPressed reads the message at
     * this index.
     */
    private int savingMessage;
    /**
     * Ids of other users whose typing events arrived in the last few seconds, each listed once.
     * The footer label is built from it.
     */
    private ArrayList<String> typingUsersArray = new ArrayList<String>();
    /**
     * Last history page requested. It starts at 0, so the first request asks for page 1;
     * loadHistoryData raises it before each request and lowers it again on failure.
     */
    private int currentPage = 0;


    private Boolean displayGroupUsersAvailable = true;
    private int addedSinceNewMessage = 0;
    /**
     * Two 2-second windows that start after a detected screenshot. recentScreenshotTaken stops a
     * second local alert, and recentScreenshotCall stops a second server alert.
     */
    private boolean recentScreenshotTaken = false;
    private boolean recentScreenshotCall = false;
    private boolean displayingExtraMenu = false;

    /**
     * Media store observer for screenshots. setupScreenShotDetection creates it once, and
     * onDestroy unregisters it.
     */
    private ContentObserver contentObserver;


    /**
     * Live-message callback for this group's channel. Every setupPubNub call rebuilds it and
     * registers it with the shared client.
     */
    SubscribeCallback subscribeCallback;
    /**
     * Upload service reached through the binder. It is null until onServiceConnected and after a
     * disconnect, and while null, videos are stored but not uploaded.
     */
    VideoUploadService uploadService;
    /**
     * Membership status of the signed-in user, from the last member reply. The values left,
     * leaving and blocked disable input.
     */
    String userStatus = "";
    /**
     * Count of active and blocked members from the last member reply. Below 3, input is disabled.
     */
    int activeGroupUserSize = 0;

    /**
     * True between onServiceConnected and onServiceDisconnected. onDestroy unbinds only while it
     * is set.
     */
    boolean isBound = false;


    /**
     * Listens for the com.fendavel.banta.message broadcast. It is registered in onCreate and
     * unregistered in onDestroy.
     */
    BroadcastReceiver receiver;

    ArrayList dataBeforeAPI = new ArrayList<>();
    /**
     * First live message received while the list was still empty. The poll-vote branch of
     * processMessageData reads it and clears it.
     */
    ChatMessage oldPNMessage = null;
    boolean isgroupUserTouch = false;
    /**
     * Read when a send completes: when false, send results are also posted as sticky events instead
     * of only updating this screen.
     */
    boolean isAlive = true;
    //Add TimeStamp Start
    /**
     * Headers already placed, at most one per calendar day.
     */
    ArrayList<TimeStampMessageType> alTimeStamps = new ArrayList<>();
    /**
     * State held by addTimeToChat between calls: the last day without a header, and the header
     * waiting to be added for it.
     */
    String tempDate = null;
    /**
     * Held until the history load flushes it when no time stamp has been recorded.
     */
    TimeStampMessageType tempTimeStamp = null;

    /**
     * Receives the binder after bindUploadService and keeps uploadService and isBound in step with
     * the connection.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be VideoUploadService's MyBinder; getService hands back the running
            // service instance.
            VideoUploadService.MyBinder binder = (VideoUploadService.MyBinder) service;
            uploadService = binder.getService();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared on an unexpected disconnect, so uploadVideoInService skips uploads until a
            // new connection arrives.
            uploadService = null;
            isBound = false;
        }
    };


    /**
     * Builds the screen in a fixed order. The views and local stores come first, then the
     * listeners that read those fields, then the group from the intent and the shared GroupHelper.
     * Last come the service binding, the countdown, the member load and the PubNub subscription,
     * which fill the list. The content stays hidden until history arrives or an error shows it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_chat_view_controller);

        // setup the client
        apiInterface = ApiClientRetrofit.getClient().create(ApiInterface.class);

        // etChatBox and R.id.editText are the same view. Its starting layout params are kept so
        // they can be restored later.
        etChatBox = findViewById(R.id.editText);
        etChatLayoutParam = (ConstraintLayout.LayoutParams) etChatBox.getLayoutParams();

        // The full-screen image viewer starts out closed.
        isImageFitToScreen = false;

        // Both stores are created before initViews and before any listener below can fire.
        databaseManager = new DatabaseManager(this);
        dataManager = new DataManager();

        // Fills the view fields. The listeners below dereference footerView, giphyView and others,
        // so this call must come first.
        initViews();
        //hide the content until it is loaded

        footerView.setVisibility(View.GONE);
        // The content stays transparent until loadHistoryData's reply or internetError sets its
        // alpha back to 1.
        findViewById(R.id.contentLayout).setAlpha(0);
        recyclerView.setVisibility(View.GONE);
        // imageButton3 stays off until the member reply arrives and enables it.
        findViewById(R.id.imageButton3).setEnabled(false);
        // view18 is shown again together with the list once history loads or fails.
        findViewById(R.id.view18).setVisibility(View.GONE);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
            }
        });

        groupUsersConstraintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
            }
        });

        // Starting a drag closes the keyboard. With the giphy panel open nothing else changes;
        // otherwise the member strip comes back and every sliding panel snaps back to rest.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {

                    if (giphyView.isShown()) {
                        hideKeyboard(editTextGiphy);
                    } else {
                        // Dragging the chat brings the member strip back; scrollChatToBotom is
                        // what hides it again.
                        groupUsersConstraintView.setVisibility(View.VISIBLE);
                        extraView.setTranslationY(0);
                        giphyView.setTranslationY(0);
                        footerView.setTranslationY(0);
                        ((TextView) findViewById(R.id.footerLabel)).animate().translationY(0).setDuration(500);
                        extraView.setVisibility(View.GONE);
                        giphyView.setVisibility(View.GONE);
                        imageButtonAdd.setImageResource(R.drawable.create_group_icon);
                        hideKeyboard(recyclerView);
                    }
                }
            }

        });


        ((EditText) findViewById(R.id.editText)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // A typing notice goes out before each change, and only while online.
                // notifyUserIsTyping then limits it to one per 5 seconds.
                if (Utilities.isNetworkConnected(GroupChatViewController.this)) {
                    notifyUserIsTyping();
                }

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Once the text wraps past two lines, the box switches once to width 0 (match
                // constraints) with wrap-content height, pinned between the add button and
                // imageButton7. Example: the third line triggers the switch, and the fourth and
                // fifth change nothing more because isNewParamSet is already set.
                if (etChatBox.getLineCount() > 2 && !isNewParamSet) {
                    isNewParamSet = true;
                    ConstraintLayout.LayoutParams newLp = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                    etChatBox.setLayoutParams(newLp);
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(footerView);
                    constraintSet.connect(R.id.editText, ConstraintSet.LEFT, R.id.imageButton4, ConstraintSet.RIGHT, 0);
                    constraintSet.connect(R.id.editText, ConstraintSet.RIGHT, R.id.imageButton7, ConstraintSet.LEFT, 0);
                    constraintSet.applyTo(footerView);
                }

                // Shrinking back to two lines or fewer puts the saved params back.
                if (etChatBox.getLineCount() <= 2 && isNewParamSet) {
                    etChatBox.setLayoutParams(etChatLayoutParam);
                    isNewParamSet = false;
                }

            }
        });

        // The reversed manager from initViews, so position 0 is drawn at the bottom of the chat.
        recyclerView.setLayoutManager(linearLayoutManager);

        // Sets up the send key, then the giphy box listeners, which a later listener in this
        // method partly replaces, and finally screenshot detection, which may ask for storage
        // permission first.
        setupReturnKeyPressed();
        setupReturnKeyPressedSearchGiphy();
        setupScreenShotDetection();

        // adapter bound to the messages list


        adapter = new GroupChatMessageListViewAdapter(messagesArrayList, this);
        // A row tap first closes the giphy keyboard or, when no giphy panel is open, resets the
        // extra panel and footer. The tapped row's type then decides whether media opens.
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, final int position) {

                        if (giphyView.isShown()) {
                            hideKeyboard(editTextGiphy);
                        } else {

                            imageButtonAdd.setImageResource(R.drawable.create_group_icon);
                            extraView.setTranslationY(0);
                            giphyView.setTranslationY(0);
                            footerView.setTranslationY(0);
                            ((TextView) findViewById(R.id.footerLabel)).animate().translationY(0).setDuration(500);
                            extraView.setVisibility(View.GONE);
                            giphyView.setVisibility(View.GONE);

                            //determine if image/video is clicked upon.
                            if (position < 0 || position >= messagesArrayList.size()) {
                                // A position outside the current list opens nothing, but the
                                // panels have already been reset.
                                return;
                            }

                            // Media opens only while the adapter has set isBackGroundViewClick;
                            // otherwise the tap just closes the panels.
                            if (messagesArrayList.get(position) instanceof VideoMessageType) {

                                //check if this is a view background or user click upon a cell
                                if (isBackGroundViewClick) {
                                    //taps on the reaction controls don't open the video
                                    if (view.getId() == R.id.reactButton || view.getId() == R.id.reactionCountLabel) {
                                        return;
                                    }

                                    VideoMessageType videoMessageType = (VideoMessageType) messagesArrayList.get(position);
                                    //open video view controller
                                    Intent intent = new Intent(GroupChatViewController.this, VideoPlayerController.class);
                                    // The player gets the message's video URL under videoUrl. For
                                    // a pending video this is still the local file path set in
                                    // createVideoMessage.
                                    intent.putExtra("videoUrl", videoMessageType.getVideoUrl());
                                    startActivity(intent);
                                }
                            } else if (messagesArrayList.get(position) instanceof ImageMessageType) {
                                //check if this is a view background or user click upon a cell
                                if (isBackGroundViewClick) {

                                    ImageMessageType tempMessage = (ImageMessageType) messagesArrayList.get(position);
                                    imageView.setVisibility(View.VISIBLE);
                                    isImageFitToScreen = true;

                                    // Status 0 marks a local, unsent image whose url is a file
                                    // path, so it is loaded from the file; sent images load from
                                    // their URL. The time-based signature makes Glide load again
                                    // on every tap.
                                    if (tempMessage.getMessageStatus() == 0) {
                                        Glide.with(GroupChatViewController.this).load(Uri.fromFile(new File(tempMessage.getImageUrl()))).dontAnimate()
                                                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                                .fitCenter().into(imageView);
                                    } else {
                                        Glide.with(GroupChatViewController.this).load(tempMessage.getImageUrl())
                                                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                                .dontAnimate().fitCenter().into(imageView);
                                    }

                                }
                            } else if (messagesArrayList.get(position) instanceof GiphyMessageType) {
                                //check if this is a view background or user click upon a cell
                                if (isBackGroundViewClick) {

                                    GiphyMessageType tempMessage = (GiphyMessageType) messagesArrayList.get(position);
                                    imageView.setVisibility(View.VISIBLE);
                                    isImageFitToScreen = true;

                                    // A 10% size thumbnail shows first, and the source is cached
                                    // on disk, so reopening the same giphy does not fetch it
                                    // again.
                                    Glide.with(GroupChatViewController.this).load(tempMessage.getImageUrl())
                                            .thumbnail(.1f).diskCacheStrategy(DiskCacheStrategy.SOURCE).fitCenter().into(new GlideDrawableImageViewTarget(imageView) {
                                        @Override
                                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                                            super.onResourceReady(resource, animation);
                                        }
                                    });


                                }
                            }

                            // Set again on every tap. Tapping the viewer hides it while
                            // isImageFitToScreen is true.
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (isImageFitToScreen) {
                                        imageView.setVisibility(View.GONE);
                                        isImageFitToScreen = false;

                                    }
                                }
                            });


                            hideKeyboard(view);
                        }

                    }

                    @Override
                    public void onLongItemClick(View view, int position) {
                        MyLog.e("display extra", "save menu");

                        ChatMessage cm = adapter.getMessage(position);

                        if (cm.getMessageStatus() == 1) {
                            // only messages with status 1 get the overlay
                            displayOverlayForPosition(position);
                        }
                    }
                })
        );


        // group data

        if (getIntent().hasExtra("currentGroup")) {
            // The group arrives serialized in the currentGroup extra. Without it, an empty
            // GroupChat is created and used instead.
            currentGroup = (GroupChat) getIntent().getSerializableExtra("currentGroup");
        } else {
            currentGroup = new GroupChat();
        }

        editTextGiphy.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Each change past three characters hides the chat box and runs a new search.
                // Example: typing cats searches at the fourth letter, and adding s searches again
                // for catss.
                if (s.length() > 3) {
                    findViewById(R.id.editText).setVisibility(View.GONE);

                    loadGiphyData(editTextGiphy.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // The search key runs the query for the current text and closes the keyboard, and
        // returning true marks the action as handled.
        editTextGiphy.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    findViewById(R.id.editText).setVisibility(View.GONE);
                    loadGiphyData(editTextGiphy.getText().toString());
                    hideKeyboard(v);
                    handled = true;
                }
                return handled;
            }
        });
        ((TextView) this.findViewById(R.id.dateLabel)).setText(currentGroup.getName());
        //setup the groupHelper singleton
        GroupHelper.getInstance().clearGroupHelper();
        // GroupHelper is a shared singleton. It is cleared and then loaded with this group, so
        // name lookups, the admin user and notification checks all refer to it.
        GroupHelper.getInstance().setupGroupHelperWithGroup(currentGroup);

        // Taken once here, and every request on this screen keys on it.
        this.currentGroupId = currentGroup.getGroupId();
        //hide the group users view
        groupUsersConstraintView.setVisibility(View.GONE);

        // The upload service is bound first, then the admin countdown starts, members load and the
        // PubNub subscription opens. Live messages can therefore arrive before members or history.
        bindUploadService();
        startAdminTimeLeftCountdown();
        loadGroupUsers();
        setupPubNub();

        // Assigned late, which is why dispatchTouchEvent checks it for null.
        gestureDetector = new GestureDetector(this, new SwipeDetector());
        // The broadcast must carry an OnMessageSendCompleted in its extras under value.
        // refreshItem then updates the matching row.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Bundle bundle = intent.getExtras();
                OnMessageSendCompleted val = (OnMessageSendCompleted) bundle.getSerializable("value");
                refreshItem(val);
            }
        };

        IntentFilter filter = new IntentFilter("com.fendavel.banta.message");
        registerReceiver(receiver, filter);

        // The unsent-message loop is only built here; the restartservice event starts it. Offline
        // it reposts itself every 5 seconds, and online it runs
        // checkPendingMessageAndStartService, which reschedules it every 6 seconds while pending
        // rows remain.
        mHandlerUnsentMsg = new Handler();
        mRunnableUnsentMsg = new Runnable() {
            @Override
            public void run() {
                if (Utilities.isNetworkConnected(GroupChatViewController.this)) {
                    MyLog.e("RUNNABLE_UNSEND", "CALLED Date: " + new Date().getTime());
                    checkPendingMessageAndStartService();
                } else {
                    // retry while offline
                    mHandlerUnsentMsg.postDelayed(mRunnableUnsentMsg, 5000L);
                }
            }
        };


    }


    /**
     * Main-thread handler and runnable for the unsent-message loop; onDestroy removes any run
     * still queued.
     */
    Handler mHandlerUnsentMsg;
    Runnable mRunnableUnsentMsg;

    /**
     * Applies a send result to the list. It finds the first row whose id equals the result's
     * temporary id, copies the server id, URLs and status 1 onto that same object, and redraws
     * only that row. The broadcast receiver and the restartservice replay both call it. With no
     * matching row, the list stays unchanged.
     */
    void refreshItem(OnMessageSendCompleted onMessageSendCompleted) {
        MyLog.e("REFRESH_ADAPTER", "" + onMessageSendCompleted.getTempMessageId());
        for (int i = 0; i < messagesArrayList.size(); i++) {

            ChatMessage message = (ChatMessage) messagesArrayList.get(i);
            MyLog.e("matching_ids", message.getMessageId() + " Old" + onMessageSendCompleted.getTempMessageId() + " Result:" + message.getMessageId().equals(onMessageSendCompleted.getTempMessageId()));
            // Entries are matched by the temporary id given when sending; only the first match is
            // updated, and the scan stops there.
            if (message.getMessageId().equals(onMessageSendCompleted.getTempMessageId())) {

                MyLog.e("MYAPP_MATCHED", onMessageSendCompleted.getTempMessageId());

                // The row's own type picks the branch, so the result's message must be the same
                // subtype for the casts below.
                switch (message.getMessageType()) {
                    case TextMessage:
                        TextMessageType textMsgNew = (TextMessageType) onMessageSendCompleted.getMessage();
                        TextMessageType textMsgOld = (TextMessageType) messagesArrayList.get(i);
                        // Status 1 marks a message as sent; the server id then replaces the
                        // temporary one.
                        textMsgOld.setMessageStatus(1);
                        textMsgOld.setMessageId(textMsgNew.getMessageId());
                        messagesArrayList.set(i, textMsgOld);
                        break;

                    case ImageMessage:
                        ImageMessageType imageMessageType = (ImageMessageType) onMessageSendCompleted.getMessage();
                        ImageMessageType oldImage = (ImageMessageType) messagesArrayList.get(i);

                        oldImage.setMessageId(imageMessageType.getMessageId());
                        // The server URL replaces the local file path, so later taps on this image
                        // load it from the network.
                        oldImage.setImageUrl(imageMessageType.getImageUrl());
                        oldImage.setMessageStatus(1);
                        messagesArrayList.set(i, oldImage);

                        break;
                    case VideoMessage:
                        VideoMessageType videoMessageType = (VideoMessageType) onMessageSendCompleted.getMessage();
                        VideoMessageType oldVideoMsg = (VideoMessageType) messagesArrayList.get(i);
                        // For video, only the URLs and the status are copied from the result.
                        oldVideoMsg.setVideoUrl(videoMessageType.getVideoUrl());
                        oldVideoMsg.setImageUrl(videoMessageType.getImageUrl());
                        oldVideoMsg.setMessageStatus(1);
                        messagesArrayList.set(i, oldVideoMsg);
                        break;
                    case GiphyMessage:
                        GiphyMessageType giphyMessageType = (GiphyMessageType) onMessageSendCompleted.getMessage();
                        GiphyMessageType giphyOld = (GiphyMessageType) messagesArrayList.get(i);
                        giphyOld.setMessageStatus(1);
                        giphyOld.setMessageId(giphyMessageType.getMessageId());
                        messagesArrayList.set(i, giphyOld);
                        break;
                }
                // Rows whose type the switch does not handle are still redrawn, even though
                // nothing on them changed.
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public void internetError() {
        // The error banner is shown with the content forced visible at full alpha, so the chat
        // stays usable offline.
        tvNoIntenetConnection.setVisibility(View.VISIBLE);
        findViewById(R.id.contentLayout).setAlpha(1);
        footerView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        View view = findViewById(R.id.view18);
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void disableTouchEvent(boolean enable) {
        // The adapter sets this flag through the touch interface.
        isBackGroundViewClick = enable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The gesture detector sees every touch first, and a touch it consumes never reaches the
        // views below.
        return ((gestureDetector != null && gestureDetector.onTouchEvent(ev)) ? true : super.dispatchTouchEvent(ev));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // The first back press only hides the full-screen image; a second one closes the screen.
        if (isImageFitToScreen) {
            imageView.setVisibility(View.GONE);
            isImageFitToScreen = false;
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isAlive is true from onResume until onStop.
        isAlive = true;
        // Subscribing from onResume to onPause means sticky events posted while the screen is
        // paused are delivered here on the next resume.
        EventBus.getDefault().register(this);
        // The first resume follows creation, so loadNextPoll runs only when the screen comes back
        // from pause.
        if (firstLoad) {
            firstLoad = false;
        } else {
            loadNextPoll();
        }
        //Updating Unread Count On Entering The Message Screen
        databaseManager.updateUnreadCount("0", null, currentGroup.getGroupId());
        //Updating Notification Values
        GroupHelper.getInstance().setShowNotification(false);
        if (GroupHelper.getInstance().getCurrentGroupIdForNotification() != null) {
            // Only the notification for this group is cleared, and only notification id 0 is
            // cancelled.
            if (GroupHelper.getInstance().getCurrentGroupIdForNotification().equals(currentGroupId)) {
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(0);
            }
        }
        //Refreshing The Adapter View
        ArrayList<OnMessageSendCompleted> al = MyApplication.getAlMsgIdsSentSuccesfully();
        for (int j = 0; j < al.size(); j++) {
            OnMessageSendCompleted m = al.get(j);
            adapter.refreshItem(m);
        }
        // Results collected while the screen was away have just been replayed into the adapter, so
        // the shared list is reset to stop them being applied twice.
        MyApplication.setAlMsgIdsSentSuccesfully(new ArrayList<OnMessageSendCompleted>());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the register in onResume. While paused, sticky events wait for the next
        // resume, but non-sticky ones such as RemoveMessage are not received.
        EventBus.getDefault().unregister(this);
        // Mirrors onResume, which set this flag to false while the chat was in front.
        GroupHelper.getInstance().setShowNotification(true);

    }

    /**
     * Sticky, so a forfeit posted while this screen was paused, or before it opened, is applied on
     * the next resume.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Forfeit forfeit) {
        if (forfeit.getGroupId().equals(currentGroup.getGroupId())) {
            //disable messaging for this chat
            imageButtonAdd.setEnabled(false);
            // The same read-only state that loadGroupUsers applies. A later member reload with
            // three or more members and no block enables these controls again.
            footerView.setAlpha(0.4f);
            findViewById(R.id.editText).setEnabled(false);
            findViewById(R.id.imageButton7).setEnabled(false);
            findViewById(R.id.imageButton8).setEnabled(false);
        }
        // The forfeit is removed even when it names another group, so it does not disable any chat
        // opened later.
        EventBus.getDefault().removeStickyEvent(forfeit);
    }

    /**
     * Delivered on resume for results posted while the screen was stopped; the adapter matches the
     * row by its temporary id.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(OnMessageSendCompleted onMessageSendCompleted) {
        adapter.refreshItem(onMessageSendCompleted);
        EventBus.getDefault().removeStickyEvent(onMessageSendCompleted);
    }

    /**
     * Sticky and never removed, so the last connection state is delivered again on every resume. A
     * connected state calls setupPubNub each time, which removes the old listeners before adding
     * the new one.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(InternectConnectionMessage message) {
        if (!message.isConnected()) {
            tvNoIntenetConnection.setVisibility(View.VISIBLE);
        } else {
            setupPubNub();
            tvNoIntenetConnection.setVisibility(View.GONE);
        }
    }

    /**
     * One step of the unsent-message loop. It asks the database for pending rows and, when there
     * are any, starts the sending service through MyApplication.
     */
    void checkPendingMessageAndStartService() {
        // A null result leaves any scheduled check in place without rescheduling it.
        Object msgReturn = databaseManager.getPendingMessages();
        if (msgReturn != null) {
            try {
                // Expects an object whose models field is an array. Any other shape throws, is
                // logged, and leaves the loop unscheduled.
                JSONObject jsonObject = new JSONObject(msgReturn.toString());
                JSONArray jsonArray = new JSONArray(jsonObject.get("models").toString());
                if (jsonArray.length() > 0) {
                    MyApplication.getInstance().checkAndRunService();
                    // While pending messages exist, this check runs again every 6 seconds; an
                    // empty "models" array stops the cycle.
                    mHandlerUnsentMsg.postDelayed(mRunnableUnsentMsg, 6000);
                } else {
                    //remove runnable
                    mHandlerUnsentMsg.removeCallbacks(mRunnableUnsentMsg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // BUS TO REFRESH ON FILE UPLOADING PROGRESS
    //---------------------------------------------------------------------------------------------
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(VideoComEventBus commonResponse) {
        // Applies a finished video upload. Only the VideoMessage type is handled: the entry
        // counted back from the end of the list is replaced by the event's message, now marked
        // sent with the server _id, and the chat scrolls to the newest row.
        int nextIndex = commonResponse.getItemSize();
        MyLog.e("New Item Size Service", "" + nextIndex);
        String type = commonResponse.getType();
        String response = commonResponse.getResponse();
        if (type.equals("VideoMessage")) {
            try {

                JSONObject jsonData = new JSONObject(response);
                // The position is counted back from the end of the list by the item size the event
                // carries; with 12 entries and an item size of 3, the entry at index 9 is
                // replaced.
                int newIndex = (messagesArrayList.size() - nextIndex);
                MyLog.e("MESSAGE ARRAY = ", messagesArrayList.toString());
                MyLog.e("Trying to load =", messagesArrayList.get(newIndex).toString());
                MyLog.e("Initial size = ", "" + nextIndex);
                MyLog.e("New size = ", "" + newIndex);

                VideoMessageType videoMessage = commonResponse.getVideoMessageType();
                videoMessage.setMessageStatus(1);
                // The server's "_id" from the upload response replaces the local id, and status 1
                // marks the entry as sent.
                videoMessage.setMessageId(jsonData.get("_id").toString());

                // Counting from the end still finds the right entry when newer rows were inserted
                // at index 0 during the upload, because those move the entry and the list end
                // together.
                messagesArrayList.set(newIndex, videoMessage);
                adapter.notifyItemChanged(newIndex);
                scrollChatToBotom();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The sticky event is removed even when its type is not "VideoMessage", so it is never
        // delivered again on a later register.
        EventBus.getDefault().removeStickyEvent(commonResponse);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.
        if (requestCode == PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            // Detection starts only when the first result is a grant; a denial or an empty result
            // leaves it off.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setupScreenShotDetection();
            }
        }
    }

    private void notifyUserIsTyping() {
        // Typing is reported to the server at most once per 5 seconds, however often this is
        // called.
        if (typingNotificationAvailable) {
            typingNotificationAvailable = false;
            // The reply is ignored; only the request matters.
            DatabaseHelper databaseHelper = new DatabaseHelper(this);
            databaseHelper.setCompletionHandler(new CompletionHandler() {
                @Override
                public void hande(Object returnData) {

                }
            });
            databaseHelper.notifyUserIsTyping(currentGroup.getGroupId());
            // Reopens the throttle on the main thread 5 seconds after the notice went out.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    typingNotificationAvailable = true;
                }
            }, 5000);
        }
    }

    /**
     * Called for typing events from processNewMessageForGroupChanges, with the sender's user_id.
     */
    private void displayTypingForUser(final String userId) {
        // The current user's own typing events are ignored.
        if (!userId.equals(CustomPreferences.getInstance().preferences.getString("userId", ""))) {
            // Each user is listed once, so the count below equals the number of distinct typists.
            if (!typingUsersArray.contains(userId)) {
                typingUsersArray.add(userId);
            }
            // With more than one typist, a generic label is shown instead of names.
            if (typingUsersArray.size() > 1) {
                String displayString = "Multiple people are typing...";

                ((TextView) findViewById(R.id.footerLabel)).setText(displayString);
                ((TextView) findViewById(R.id.footerLabel)).setAlpha(1);
            } else if (typingUsersArray.size() > 0) {
                // The name comes from GroupHelper, so members must have loaded before a real name
                // can show.
                String displayString = GroupHelper.getInstance().getGroupUserNameWithId(userId) + " is typing...";
                ((TextView) findViewById(R.id.footerLabel)).setText(displayString);
                ((TextView) findViewById(R.id.footerLabel)).setAlpha(1);
            }
            ((TextView) findViewById(R.id.footerLabel)).setAlpha(1);
            MyLog.e("typing", "TYPINGGGGGGG");
            final Handler handler = new Handler();
            // Each typing event removes the user again after 5 seconds.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeUserFromTyping(userId);
                }
            }, 5000);
        }
    }

    /**
     * Called by each typing event's 5-second timer. Removing an id that is no longer listed leaves
     * the list as it is and only redraws the label.
     */
    private void removeUserFromTyping(String userId) {
        MyLog.e("removing typing", "notification!");
        typingUsersArray.remove(userId);
        // The label is rebuilt from who is left: several users, the one remaining name, or hidden
        // at alpha 0 when nobody is typing.
        if (typingUsersArray.size() > 1) {
            String displayString = "Multiple people are typing...";
            ((TextView) findViewById(R.id.footerLabel)).setText(displayString);
            ((TextView) findViewById(R.id.footerLabel)).setAlpha(1);
        } else if (typingUsersArray.size() > 0) {
            // Show the one user who is still typing
            String displayString = GroupHelper.getInstance().getGroupUserNameWithId(typingUsersArray.get(0)) + " is typing...";
            ((TextView) findViewById(R.id.footerLabel)).setText(displayString);
            ((TextView) findViewById(R.id.footerLabel)).setAlpha(1);
        } else {
            String displayString = "";
            ((TextView) findViewById(R.id.footerLabel)).setText(displayString);
            ((TextView) findViewById(R.id.footerLabel)).setAlpha(0);
        }
    }

    /**
     * Called on a long press, with the position of a sent message.
     */
    private void displayOverlayForPosition(int position) {
        // Only ChatMessage entries can be saved; the stored position is the one
        // saveMessageButtonPressed acts on.
        if (messagesArrayList.get(position) instanceof ChatMessage) {
            savingMessage = position;
            ConstraintLayout overlayLayout = findViewById(R.id.saveMessageOverlay);
            overlayLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the toggled saved state of the long-pressed message and closes the overlay at once,
     * without waiting for the reply, which is ignored.
     */
    public void saveMessageButtonPressed(View view) {
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        databaseHelper.setCompletionHandler(new CompletionHandler() {
            @Override
            public void hande(Object returnData) {

            }
        });

        ChatMessage chatMessage = (ChatMessage) messagesArrayList.get(savingMessage);
        // This toggles the state: a message saved as "YES" is sent with "false", and any other
        // value is sent with "true".
        if (chatMessage.getSavedForUser().equals("YES")) {
            databaseHelper.saveMessageForUserId(CustomPreferences.getInstance().preferences.getString("userId", ""), chatMessage.getMessageId(), "false");
        } else {
            databaseHelper.saveMessageForUserId(CustomPreferences.getInstance().preferences.getString("userId", ""), chatMessage.getMessageId(), "true");
        }
        ConstraintLayout overlayLayout = findViewById(R.id.saveMessageOverlay);
        overlayLayout.setVisibility(View.GONE);
    }

    /**
     * Closes the save overlay without changing anything.
     */
    public void cancelSaveMessageButtonPressed(View view) {
        ConstraintLayout overlayLayout = findViewById(R.id.saveMessageOverlay);
        overlayLayout.setVisibility(View.GONE);
    }

    /**
     * Installs the screenshot observer, asking for storage permission first when needed. It runs
     * from onCreate, and again from onRequestPermissionsResult after a grant.
     */
    private void setupScreenShotDetection() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The request code is the one checked in onRequestPermissionsResult, which calls this
            // method again on a grant.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            return;
        }
        // Registering only once keeps repeated permission grants from adding a second observer.
        if (contentObserver == null) {
            // The observer's handler uses its own thread, so the media query in onChange runs off
            // the main thread.
            final HandlerThread handlerThread = new HandlerThread("content_observer");
            handlerThread.start();
            // handleMessage only passes messages on; the handler exists to give the observer a
            // looper on its own thread.
            final Handler handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(final Message msg) {
                    super.handleMessage(msg);
                }
            };
            contentObserver = new ContentObserver(handler) {


                @Override
                public boolean deliverSelfNotifications() {
                    MyLog.d("Screenshot", "deliverSelfNotifications");
                    return super.deliverSelfNotifications();
                }

                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                }

                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    MyLog.d("Screenshot", "onChange " + uri.toString());
                    // Only URIs of a single image row match, such as the external images URI
                    // followed by "/123"; changes to the collection itself are ignored.
                    if (uri.toString().matches(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/[0-9]+")) {
                        Cursor cursor = null;
                        try {
                            cursor = getContentResolver().query(uri, new String[]{
                                            MediaStore.Images.Media.DISPLAY_NAME,
                                            MediaStore.Images.Media.DATA
                                    }, null, null,
                                    null);

                            // An empty cursor or a deleted row skips detection; the finally block
                            // still closes the cursor.
                            if (cursor != null && cursor.moveToFirst()) {
                                String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

                                MyLog.d("Screenshot", "screen shot added " + fileName + " " + path);

                                // A new image counts as a screenshot when its path contains
                                // "screenshot" in any case. The flag ignores further changes for 2
                                // seconds, because one capture can report several changes.
                                if (path.toLowerCase().contains("screenshot") && !recentScreenshotTaken) {
                                    recentScreenshotTaken = true;
                                    ScreenShotTakenMessageType screenShotTakenMessageType = new ScreenShotTakenMessageType();
                                    // The alert text is the current user's name as GroupHelper
                                    // knows it, followed by has taken a screenshot.
                                    screenShotTakenMessageType.setFinalMessage(GroupHelper.getInstance().getGroupUserNameWithId(CustomPreferences.getInstance().preferences.getString("userId", "")) + " has taken a screenshot");
                                    screenShotTakenMessageType.setMessageType(MessageType.ScreenshotAlertMessage);
                                    screenShotTakenMessageType.setCreatedUserId(CustomPreferences.getInstance().preferences.getString("userId", ""));
                                    screenShotTakenMessageType.setCurrentUser(CustomPreferences.getInstance().preferences.getString("userId", ""));
                                    // The alert is inserted at index 0 for display, and both the
                                    // list and the adapter are changed on the UI thread because
                                    // this callback runs on the observer's own thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            messagesArrayList.add(0, screenShotTakenMessageType);
                                            recyclerView.getAdapter().notifyDataSetChanged();
                                        }
                                    });

                                    // Starts the 2-second window for recentScreenshotTaken. The
                                    // handler it creates uses this observer thread's looper.
                                    setupRecentScreenshotDetection();

                                    // A separate 2-second flag limits the alert sent to the server
                                    // to one per window, apart from the local display.
                                    if (!recentScreenshotCall) {
                                        recentScreenshotCall = true;
                                        setupRecentScreenshotCallDetection();
                                        DatabaseHelper databaseHelper = new DatabaseHelper(GroupChatViewController.this);
                                        databaseHelper.setCompletionHandler(new CompletionHandler() {
                                            @Override
                                            public void hande(Object returnData) {

                                            }
                                        });
                                        // The object shown locally is the one sent, so both carry
                                        // the same text and user ids.
                                        databaseHelper.createMessageForGroupId(currentGroup.getGroupId(), screenShotTakenMessageType);
                                    }
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    super.onChange(selfChange, uri);
                }
            };
            // Passing true for descendants is what delivers the per-image child URIs that the
            // pattern above matches.
            getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        isAlive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the broadcast receiver from onCreate; nulling the field makes a repeated
        // call skip it.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        MyLog.e("Unregistering detector", "For destory");
        if (contentObserver != null) {
            getContentResolver().unregisterContentObserver(contentObserver);
        }

        // Unbinding is skipped unless a binding was made, since unbinding a connection that was
        // never bound is rejected.
        if (serviceConnection != null && isBound) {
            unbindService(serviceConnection);
        }
        // The upload service is stopped only when it is idle, so an upload in progress continues
        // after the screen closes.
        if (uploadService != null && !uploadService.isUploading()) {
            stopService();

        }
        if (GroupHelper.getInstance().getCurrentGroup() != null) {
            // Clearing the group id here stops the notification logic from treating this chat as
            // open.
            GroupHelper.getInstance().getCurrentGroup().setGroupIdForNotif("");
        }
        // Pending-message checks are cancelled so they do not keep running after the screen is
        // gone.
        mHandlerUnsentMsg.removeCallbacks(mRunnableUnsentMsg);
    }

    /**
     * Clears recentScreenshotTaken 2000 ms later. The handler is built on the calling thread's
     * looper, which for the screenshot observer is its own handler thread, so the flag is reset
     * there.
     */
    private void setupRecentScreenshotDetection() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MyLog.e("Resetting ss", "Thanks");
                recentScreenshotTaken = false;
            }
        }, 2000);
    }

    /**
     * The same 2-second reset for recentScreenshotCall, which limits server alerts separately from
     * the local one.
     */
    private void setupRecentScreenshotCallDetection() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MyLog.e("Resetting ss call", "Thanks");
                recentScreenshotCall = false;
            }
        }, 2000);
    }


    public void stashButtonPressed(View v) {
        // Does nothing until the group has loaded. Passing it as an extra requires GroupChat to be
        // Parcelable or Serializable.
        if (currentGroup != null) {
            Intent intent = new Intent(this, StashViewController.class);
            intent.putExtra("currentGroup", currentGroup);
            startActivity(intent);
        }

    }

    /**
     * Converts dp to pixels for the current screen density, e.g. 200 dp at density 2.0 gives 400
     * px.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    /**
     * Configures the chat box: the Send action, taps and focus that close panels, keyboard
     * detection that keeps the newest rows in view, and the send handler.
     */
    private void setupReturnKeyPressed() {

        // Same view as etChatBox.
        final EditText editText = findViewById(R.id.editText);
        // Setting the raw input type to plain text lets the keyboard show a Send action in place
        // of a newline key.
        editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the box puts all three panels back at their resting position and hides
                // the giphy and extra panels. The focus listener below does the same, except for
                // the giphy panel.
                ConstraintLayout extraView = findViewById(R.id.extraView);
                ConstraintLayout footerView = findViewById(R.id.footerView);
                ConstraintLayout giphyView = findViewById(R.id.giphyView);
                giphyView.setTranslationY(0);
                extraView.setTranslationY(0);
                footerView.setTranslationY(0);
                ((TextView) findViewById(R.id.footerLabel)).animate().translationY(0).setDuration(500);
                giphyView.setVisibility(View.GONE);
                extraView.setVisibility(View.GONE);
                imageButtonAdd.setImageResource(R.drawable.create_group_icon);

            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    extraView.setTranslationY(0);
                    footerView.setTranslationY(0);
                    ((TextView) findViewById(R.id.footerLabel)).animate().translationY(0).setDuration(500);
                    extraView.setVisibility(View.GONE);
                    imageButtonAdd.setImageResource(R.drawable.create_group_icon);
                }
            }
        });

        // On every layout pass, the wrapper's height is compared with the root view's height.
        final View activityRootView = findViewById(R.id.wrapper);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The wrapper shrinks when the soft keyboard opens, so the root height minus the
                // wrapper height roughly gives the keyboard height. This runs on every layout
                // pass, so the chat scrolls down again each time while the keyboard stays open.
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff > dpToPx(GroupChatViewController.this, 200)) { // if more than 200 dp, it's probably a keyboard...
                    scrollChatToBotom();
                }
            }
        });


        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // Empty or whitespace-only text is dropped inside sendTextMessage, but the box
                    // is still cleared below.
                    sendTextMessage(editText.getText().toString());
                    // After each send the chat box goes back to the layout params held in
                    // etChatLayoutParam, and isNewParamSet is cleared.
                    isNewParamSet = false;
                    etChatBox.setLayoutParams(etChatLayoutParam);
                    editText.setText("");

                    // Returning true consumes only the Send action. Any other action falls through
                    // to the default handling.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Optimistic send. The message is stored and shown with a local id and status 0 before the
     * network call. The server reply then swaps in its "_id" and status 1. Text that is empty or
     * only whitespace is dropped without any feedback.
     */
    private void sendTextMessage(String messageString) {

        if (!messageString.trim().equals("")) {

            TextMessageType textMessage = new TextMessageType();
            textMessage.setFinalMessage(messageString);
            textMessage.setRawMessage(messageString);
            textMessage.setCreatedUserId(CustomPreferences.getInstance().preferences.getString("userId", ""));
            textMessage.setCurrentUser(CustomPreferences.getInstance().preferences.getString("userId", ""));
            // The local id is the current time in milliseconds, and it stays the row's id until
            // the server reply replaces it.
            String tempMsgId = createLocalMessageId();
            textMessage.setMessageId(tempMsgId);
            // Dates are epoch seconds, the unit that addTimeToChatDirect parses.
            String time = getUnixTime();
            textMessage.setUpdatedDate(time);
            textMessage.setCreatedDate(time);
            textMessage.setMessageStatus(0);
            // createPendingMessages also calls addTimeToChatDirect, which puts today's header at
            // index 0 if today has none. The message then goes in at index 0 below it, so in the
            // reversed layout the header sits just above the new message.
            ContentValues values = createPendingMessages("text", textMessage);
            // The row reaches the database before the request starts, so it is still stored if the
            // app stops mid-send.
            databaseManager.insertMessage(values, currentGroup.getGroupId(), 0);
            // Registers the local id as ongoing; the reply handling below keys on the same id.
            OnGoingMessageIds.getInstance().addMsgIdToOngoing(tempMsgId);
            OnGoingMessageIds.getInstance().addMsgIdToOngoing(tempMsgId);

            // Index 0 holds the newest message, so scrolling to position 0 shows what was just
            // sent. The refresh is skipped while no adapter is attached to the recycler view.
            messagesArrayList.add(0, textMessage);
            if (recyclerView.getAdapter() != null) {
                adapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(0);
            }
            adapter.getItemCount();
            MyLog.e("CALLING WS", "GO GO SERVICE");
            // The request goes out only after the local row and list entry exist, so the reply
            // handler can find them.
            DatabaseHelper databaseHelper = new DatabaseHelper(this);
            databaseHelper.setCompletionHandler(new CompletionHandler() {
                @Override
                public void hande(Object returnData) {

                    MyLog.e("RESPONSE TEXT MESSAGE= ", returnData.toString());
                    try {
                        JSONObject jsonData = new JSONObject(returnData.toString());
                        // A reply without "_id" changes nothing, so the message stays pending with
                        // its local id.
                        if (jsonData.has("_id")) {
                            // The local row is deleted before the server copy is inserted, so the
                            // database never holds both ids for one message.
                            databaseManager.deleteMesageByMesssageId(tempMsgId);
                            // The server copy is stored with status 1, the value used for
                            // confirmed rows.
                            databaseManager.insertMessage(jsonData, 1);
                            TextMessageType tm = new TextMessageType(new JSONObject(returnData.toString()));
                            tm.setMessageStatus(1);
                            for (int i = 0; i < messagesArrayList.size(); i++) {
                                ChatMessage message = (ChatMessage) messagesArrayList.get(i);
                                // Matching uses the local id, and only the first match is updated.
                                // After this the item carries the server id, so later lookups by
                                // the local id find nothing.
                                if (!message.getMessageId().equals(tempMsgId)) continue;
                                TextMessageType textMessage = (TextMessageType) messagesArrayList.get(i);
                                textMessage.setMessageStatus(1);
                                textMessage.setMessageId(jsonData.get("_id").toString());
                                adapter.notifyItemChanged(i);
                                break;
                            }
                            // When this screen is no longer alive, the result is posted as a
                            // sticky event, so a subscriber registered later still receives it.
                            if (!isAlive) {
                                OnMessageSendCompleted onMessageSendCompleted = new OnMessageSendCompleted(tempMsgId, tm);
                                EventBus.getDefault().postSticky(onMessageSendCompleted);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // On a parse failure the id is taken out of the ongoing set, and the
                        // message is left pending.
                        OnGoingMessageIds.removeMessageFromOngoing(textMessage.getMessageId(), null);

                    }
                }
            });
            Log.e("sent_text", textMessage.getFinalMessage());
            // Sent with currentGroupId. The other send paths pass currentGroup.getGroupId(), which
            // onCreate copied into this field.
            databaseHelper.createMessageForGroupId(currentGroupId, textMessage);


        }
    }

    /**
     * Sticky subscriber, so the event can arrive as soon as this object registers with the
     * EventBus. For that reason mHandlerUnsentMsg and mRunnableUnsentMsg must already be assigned
     * by then. Any other status string is logged and ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(String status) {
        MyLog.e("GroupChatViewController", status);
        if (status.equals("com.fendavel.banta.message.restartservice")) {
            // Restarts the unsent-message loop at once, rather than waiting for a timer.
            mHandlerUnsentMsg.post(mRunnableUnsentMsg);
            JSONObject objSentMessage = OnGoingMessageIds.getSentMessageIds();
            // Each key is a message id from the sent-ids object. Ids with no stored row are
            // skipped, and so are rows whose JSON fails to parse; neither stops the loop.
            Iterator<String> keys = objSentMessage.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String message = databaseManager.getMessageByMessageId(key);
                if (message != null) {
                    try {
                        ChatMessage chatMessage = new ChatMessage(new JSONObject(message));
                        OnMessageSendCompleted onMessageSendCompleted = new OnMessageSendCompleted(chatMessage.getMessageId(), new JSONObject(message));
                        refreshItem(onMessageSendCompleted);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Clearing the sticky event stops it from replaying the restart handling the next time
            // a subscriber registers.
            EventBus.getDefault().removeStickyEvent(status);
        }

    }

    /**
     * Not sticky, so it is received only between onResume and onPause. It shows the video error
     * toast, removes the first row with the event's id and redraws the whole list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RemoveMessage rm) {
        Toast.makeText(uploadService, "An error has occur while sending video.", Toast.LENGTH_LONG).show();
        for (int i = 0; i < messagesArrayList.size(); i++) {
            ChatMessage message = (ChatMessage) messagesArrayList.get(i);
            if (message.getMessageId().equals(rm.getMessageId())) {
                messagesArrayList.remove(i);
                adapter.notifyDataSetChanged();
                break;
            }
        }

    }


    /**
     * Builds the pending row for a local message: message_status 0, type, group_id, plus a
     * per-type JSON body. Both "inserted" and "updated" take the updated date. A type not in the
     * switch gets no "_id" and no body. If a JSON put fails, "body" is left out but the other
     * columns are still set.
     */
    ContentValues createPendingMessages(String type, Object obj) {
        ContentValues values = new ContentValues();
        values.put("message_status", 0);
        values.put("type", type);
        String timeStamp = "";
        values.put("group_id", currentGroup.getGroupId());
        // The per-type body is built as JSON and stored as its string form.
        JSONObject objBody = new JSONObject();
        switch (type) {
            case "image":
                ImageMessageType imageMessageType = (ImageMessageType) obj;
                timeStamp = imageMessageType.getCreatedDate();
                try {
                    objBody.put("type", type);
                    objBody.put("url", imageMessageType.getImageUrl());
                    values.put("body", objBody.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // _id is the local millisecond id. The send handlers delete the row by this id
                // once the server copy is stored.
                values.put("_id", imageMessageType.getMessageId());
                values.put("updated", imageMessageType.getUpdatedDate());
                values.put("inserted", imageMessageType.getUpdatedDate());
                values.put("updated_user_id", imageMessageType.getCreatedUserId());
                values.put("inserted_user_id", imageMessageType.getCreatedUserId());
                break;
            case "text":
                TextMessageType textMessage = (TextMessageType) obj;
                timeStamp = textMessage.getCreatedDate();
                try {
                    objBody.put("type", type);
                    objBody.put("message_raw", textMessage.getRawMessage());
                    objBody.put("message_final", textMessage.getFinalMessage());
                    values.put("body", objBody.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                values.put("_id", textMessage.getMessageId());
                values.put("updated", textMessage.getUpdatedDate());
                values.put("inserted", textMessage.getUpdatedDate());
                values.put("updated_user_id", textMessage.getCreatedUserId());
                values.put("inserted_user_id", textMessage.getCreatedUserId());
                break;
            case "giphy":
                GiphyMessageType giphyMessageType = (GiphyMessageType) obj;
                timeStamp = giphyMessageType.getCreatedDate();
                try {
                    objBody.put("type", type);
                    objBody.put("url", giphyMessageType.getImageUrl());
                    objBody.put("height", giphyMessageType.getImageHeight());
                    objBody.put("width", giphyMessageType.getImageWidth());
                    values.put("body", objBody.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                values.put("_id", giphyMessageType.getMessageId());
                values.put("updated", giphyMessageType.getUpdatedDate());
                values.put("inserted", giphyMessageType.getUpdatedDate());
                values.put("updated_user_id", giphyMessageType.getCreatedUserId());
                values.put("inserted_user_id", giphyMessageType.getCreatedUserId());
                break;
            case "video":
                VideoMessageType videoMessageType = (VideoMessageType) obj;
                timeStamp = videoMessageType.getCreatedDate();
                try {
                    objBody.put("type", type);
                    // A pending video's url is its local file path, and its thumbnail is left
                    // empty.
                    objBody.put("url", videoMessageType.getVideoUrl());

                    objBody.put("thumbnail", "");
                    values.put("body", objBody.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                values.put("_id", videoMessageType.getMessageId());
                values.put("updated", videoMessageType.getUpdatedDate());
                values.put("inserted", videoMessageType.getUpdatedDate());
                values.put("updated_user_id", videoMessageType.getCreatedUserId());
                values.put("inserted_user_id", videoMessageType.getCreatedUserId());
                break;
        }
        // Runs for every type, after the switch has picked the message's created date.
        addTimeToChatDirect(timeStamp);
        return values;

    }

    /**
     * Three states. If the giphy panel is open, it is closed and the normal input row comes back.
     * If the extra panel is hidden, it slides up with the footer. Otherwise the extra panel slides
     * back down.
     */
    public void extraMenuButtonPressed(View view) {
        // Every branch hides the keyboard first.
        hideKeyboard(view);
        MyLog.e("visiblity", extraView.isShown() + "");
        // isShown is true only when the view and all its parents are visible.
        if (giphyView.isShown()) {
            editTextGiphy.setText("");
            editTextGiphy.setVisibility(View.GONE);
            giphyView.setVisibility(View.GONE);
            findViewById(R.id.editText).setVisibility(View.VISIBLE);
            findViewById(R.id.imageButton7).setVisibility(View.VISIBLE);
            findViewById(R.id.imageButton8).setVisibility(View.VISIBLE);

            extraView.animate().translationY(0);
            footerView.animate().translationY(0);
            ((TextView) findViewById(R.id.footerLabel)).animate().translationY(0).setDuration(500);
            imageButtonAdd.setImageResource(R.drawable.create_group_icon);

        } else if (!extraView.isShown()) {
            editTextGiphy.setVisibility(View.GONE);
            imageButtonAdd.setImageResource(R.drawable.close_giphy_icon);
            giphyView.setVisibility(View.GONE);
            extraView.setVisibility(View.VISIBLE);

            // Translations are reset first so the slide always starts from the resting position.
            giphyView.setTranslationY(0);
            extraView.setTranslationY(0);


            // The slide distance is the footer's width in px, not its height. Example: with a 1080
            // px wide footer, the panel, footer and label all move up 1080 px.
            extraView.animate().translationY(-footerView.getWidth()).setDuration(300);
            footerView.animate().translationY(-footerView.getWidth()).setDuration(300);
            ((TextView) findViewById(R.id.footerLabel)).animate().translationY(-footerView.getWidth()).setDuration(500);

        } else {
            imageButtonAdd.setImageResource(R.drawable.create_group_icon);
            giphyView.setVisibility(View.GONE);
            giphyView.setTranslationY(0);
            footerView.animate().translationY(0).setDuration(300);
            ((TextView) findViewById(R.id.footerLabel)).animate().translationY(0).setDuration(500);

            ObjectAnimator mover = ObjectAnimator.ofFloat(extraView, "translationY", 0);
            mover.setDuration(300);
            mover.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The panel is hidden only when the animation ends, so it stays visible while
                    // it slides down.
                    extraView.setVisibility(View.GONE);

                }
            });
            mover.start();

        }
    }

    /**
     * Installs the paging listener. It is called once the chat adapter is attached, from the first
     * history reply or the first live message.
     */
    private void setRecyclerViewScrollListener() {
        // The tree observer reports scrolls anywhere in the window, so this also runs when other
        // views scroll and recomputes from the chat manager each time.
        recyclerView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (recyclerView.computeVerticalScrollOffset() <= 100) {
                    MyLog.e("LOADING SCROLL", "HISTORY");

                }


                // In the reversed layout the highest positions are the oldest rows, drawn at the
                // top, so nearing the last position means scrolling up into history.
                int totalItemCount = linearLayoutManager.getItemCount();
                int lastVisibleItem = linearLayoutManager
                        .findLastVisibleItemPosition();

                linearLayoutManager.findFirstVisibleItemPosition();
                // Counts rows on screen from both ends inclusive, e.g. first 3 and last 9 give 7.
                int visibleItemCount = linearLayoutManager.findLastVisibleItemPosition() - linearLayoutManager.findFirstVisibleItemPosition() + 1;

                // Once the items overflow the screen, stacking from the end is switched off and
                // stays off after that.
                if (visibleItemCount < totalItemCount && visibleItemCount != 0 && linearLayoutManager.getStackFromEnd()) {
                    linearLayoutManager.setStackFromEnd(false);
                }


                int visibleThreshold = 2;
                MyLog.e("VISIBLE_ITEMS_COUNT", lastVisibleItem + " total: " + totalItemCount + " visible:" + visibleItemCount);
                // The threshold is 2, so with 20 items history loads once the last visible
                // position reaches 18. loadingHistory keeps a load from being started again while
                // one is running, and an empty adapter never triggers a load.
                if (!loadingHistory && (totalItemCount <= (lastVisibleItem + visibleThreshold)) && recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() > 0) {
                    //Near the end of the list: load older history
                    MyLog.e("ON_SCROLL", "scrollling" + currentPage);
                    loadHistoryData();
                }
            }
        });
    }

    // Subscribes to the group's PubNub channel and handles incoming messages
    private void setupPubNub() {
        // The channel name is the configured prefix plus the group id. The same name is used for
        // the subscription and the push registration.
        final String pubnubChannelName = getString(R.string.pub_nub_prefix) + currentGroup.getGroupId();
        // Incoming messages are parsed, stored and shown after a 250 ms delay on the main thread;
        // the status and presence callbacks do nothing.
        subscribeCallback = new SubscribeCallback() {
            @Override
            public void status(PubNub pubnub, PNStatus status) {
            }

            @Override
            public void message(PubNub pubnub, final PNMessageResult message) {
                // The payload is converted to a string once, so the delayed work below parses the
                // same text.
                final String messageString = message.getMessage().toString();
                if (message.getChannel() != null) {
                    // Message has been received on channel group stored in
                    // message.getChannel()
                } else {
                    // Message has been received on channel stored in
                    // message.getSubscription()
                }
                MyLog.e("GOT MESSAGE", "CHANNEL LISTENER in channel " + message.getChannel() + " for Message = " + message.getMessage().toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Handler handler = new Handler();
                        // The handler is created on the main thread, so the processing below runs
                        // there, 250 ms after the message arrives.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Every received message is written to the database and marked as
                                // its group's latest before the duplicate and group checks.
                                // Messages for other groups, or ones already on screen, are still
                                // stored here.
                                JSONObject objMessage = new JSONObject();
                                try {
                                    JSONArray jA = new JSONArray();
                                    JSONObject jOb = new JSONObject(message.getMessage().toString());
                                    jA.put(jOb);
                                    // The group's last message is stored in the same {"models":
                                    // [message]} shape as the message list, holding just this one
                                    // message.
                                    objMessage.put("models", jA);
                                    MyLog.e("DATAINSERTED", objMessage.toString());

                                    JSONObject objMsg = new JSONObject(message.getMessage().toString());
                                    ChatMessage mChatMsg = new ChatMessage(objMsg);
                                    // Stored with status 1, the value used for server-confirmed
                                    // rows.
                                    databaseManager.insertMessage(objMsg, 1);
                                    ContentValues val = new ContentValues();
                                    // Both columns take the message's "updated" value. If that key
                                    // is missing, a JSONException skips the rest of this block,
                                    // but the display steps below still run.
                                    val.put("updated", objMsg.getString("updated"));
                                    val.put("last_message", objMsg.getString("updated"));
                                    // Keeps the group row's updated and last_message fields in
                                    // step with this message.
                                    databaseManager.updateGroupsTable(val, mChatMsg.getGroupId());
                                    databaseManager.updateGroupData(mChatMsg.getGroupId(), objMessage.toString(), "group_last_msg");
                                    // The app-wide map from group id to last local update time is
                                    // read, changed and written back.
                                    JSONObject objGroupIds = MyApplication.getGroupDataByTimeStamp();
                                    // The group's local timestamp is the device's current time,
                                    // not the message's own time.
                                    objGroupIds.put(mChatMsg.getGroupId(), System.currentTimeMillis());
                                    MyApplication.setGroupDataByTimeStamp(objGroupIds);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                                JSONObject jsonData = null;
                                try {
                                    jsonData = new JSONObject(messageString);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String messageId = "noMessageId";
                                try {
                                    messageId = jsonData.get("message_id").toString();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // Messages already in the list are matched by message_id and
                                    // ignored. A message without an id is checked as
                                    // "noMessageId".
                                    if (!checkMessagsForMessageId(messageId)) {
                                        // Only messages whose group_id matches the open group are
                                        // added to the screen.
                                        if (currentGroup.getGroupId().equals(jsonData.get("group_id").toString())) {

                                            // The first message received while the list is empty
                                            // is kept in oldPNMessage.
                                            if (messagesArrayList.size() == 0) {
                                                oldPNMessage = new ChatMessage(jsonData);
                                            }
                                            // The item count is taken before the message is added,
                                            // so the UI step below can tell whether the list
                                            // changed.
                                            int chatSizeOld = 0;
                                            if (recyclerView.getAdapter() != null) {
                                                chatSizeOld = recyclerView.getAdapter().getItemCount();
                                            }

                                            // A message is shown only while GroupHelper holds a
                                            // current group with a non-null notification group id.
                                            // Otherwise the method returns, skipping group-change
                                            // processing and the list refresh.
                                            if (GroupHelper.getInstance().getCurrentGroup() != null  && GroupHelper.getInstance().getCurrentGroup().getGroupIdForNotif()!=null) {
                                                    ChatMessage cm= new ChatMessage(jsonData);
                                                    // Admin-change messages get no time entry. All other
                                                    // messages add one for their creation date before
                                                    // the message itself is processed.
                                                    if(cm.getMessageType()!=MessageType.GroupAdminChangedMessage) {
                                                        addTimeToChatDirect(cm.getCreatedDate());
                                                    }
                                                // The arguments false and true insert the entry at
                                                // index 0 as a new message. The user's own text and
                                                // media are dropped there, because the send paths
                                                // already added them.
                                                processMessageData(jsonData,false,true);
                                            } else {
                                                    return;
                                                }

                                                // Group changes carried by the message are applied
                                                // only after the message has been added to the list.
                                                processNewMessageForGroupChanges(jsonData);
                                            final int finalChatSizeOld = chatSizeOld;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The first displayed message attaches the adapter.
                                                    // The stack-from-end choice and scroll listener are
                                                    // posted, so they run after the adapter has been
                                                    // set.
                                                    if (recyclerView.getAdapter() == null) {
                                                        recyclerView.setAdapter(adapter);
                                                        new Handler().postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (linearLayoutManager.findLastVisibleItemPosition() + 1 == linearLayoutManager.getItemCount()) {    // stack from the end only if the list is scrolled to the bottom
                                                                    linearLayoutManager.setStackFromEnd(true);
                                                                } else {
                                                                    linearLayoutManager.setStackFromEnd(false);
                                                                }
                                                                setRecyclerViewScrollListener();
                                                            }
                                                        }, 0);
                                                    }else{
                                                        // The adapter is refreshed only when the item count
                                                        // differs from the one taken before processing.
                                                        if (finalChatSizeOld != recyclerView.getAdapter().getItemCount()) {
                                                            recyclerView.getAdapter().notifyDataSetChanged();
                                                        }
                                                    }
                                                    // The badge count passed on is the stored total
                                                    // minus this group's unread count. For example, a
                                                    // badge of 7 and 3 unread gives 4. Both strings must
                                                    // parse as integers or parseInt throws
                                                    // NumberFormatException.
                                                    markGroupChatAsSeen(Integer.parseInt(CustomPreferences.getInstance().preferences.getString("badgeCount","").toString())-Integer.parseInt(currentGroup.getUnreadMessages()));
                                                }
                                            });
                                        } else {
                                            //if msg received is not for this group chat screen
                                            MyLog.e("MESSAGE RECIEVED", "For a differend group");
                                        }
                                    }else{
                                        //messages already exists in message array
                                        MyLog.e("MESSAGE RECIEVED", "Message already exists");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 250);
                    }
                });

            }

            @Override
            public void presence(PubNub pubnub, PNPresenceEventResult presence) {
            }
        };

        // All listeners are removed before this screen's callback is added, so only the current
        // group's callback handles incoming messages.
        PubnubHelper.getInstance(this).removeAllListeners();

        PubnubHelper.getInstance(this).removeAllListeners();
        PubnubHelper.getInstance(this).currentListeners.add(subscribeCallback);
        PubnubHelper.getInstance(this);
        // The same callback object is added to the client, so it both receives messages and is
        // tracked in currentListeners.
        PubnubHelper.getClient().addListener(subscribeCallback);
        PubnubHelper.getInstance(this);
        PubnubHelper.getClient().subscribe()
                .channels(Arrays.asList(pubnubChannelName))
                .execute();
        PubnubHelper.getInstance(this);
        // Registers the group channel for GCM push. The result is only logged.
        PubnubHelper.getClient().addPushNotificationsOnChannels()
                .pushType(PNPushType.GCM)
                .channels(Arrays.asList(pubnubChannelName))
                .deviceId("")
                .async(new PNCallback<PNPushAddChannelResult>() {
                    @Override
                    public void onResponse(PNPushAddChannelResult result, PNStatus status) {
                        MyLog.e("RECIEVE", " PUSH NOTIFICATION!! " + result);
                    }
                });
        // the publish request is built but never executed
        PubnubHelper.getInstance(this);
        PubnubHelper.getClient().publish().channel(pubnubChannelName).message("HELLO");
    }




    /**
     * Hides the group users panel and scrolls to adapter position 0. Does nothing when there is no
     * adapter or the list is empty.
     */
    void scrollChatToBotom() {
        if (recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() != 0) {
            // Posted so it runs after pending layout, when just-inserted rows are counted.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    groupUsersConstraintView.setVisibility(View.GONE);
                    recyclerView.scrollToPosition(0);
                }
            });
        }
    }

    /**
     * Linear scan of the message list. Returns true when any ChatMessage in the list has a
     * matching id.
     */
    private boolean checkMessagsForMessageId(String msgId ){
        boolean messageIdExists=false;
        for(Object msg: messagesArrayList){
            MyLog.e("Comparing! = ",msgId+ " with "+((ChatMessage) msg).getMessageId());
            if(msg instanceof ChatMessage){
                if( ((ChatMessage) msg).getMessageId().equals(msgId)){
                    messageIdExists=true;
                    break;
                }
            }
        }
        return messageIdExists;
    }




    /**
     * Fetches the group's users and rebuilds the member lists, the admin panel and the input state
     * from the response.
     */
    private void loadGroupUsers() {
        // Reset before the request; the reply resets them again before counting.
        activeGroupUserSize = 0;
        userStatus = "";
        if (currentPage == 0) {
        }

        // The reply handler rebuilds the member state; a failed request leaves the last state in
        // place.
        dataManager.getUsersForGroupId(currentGroupId, "true", new DataManager.ResponseListenerString() {
            @Override
            public void onResponse(String response) {
                try {
                    // The lists and counter are cleared on each response, so repeated loads do not
                    // add duplicate entries.
                    usersArray.clear();
                    allUsersArray.clear();
                    activeGroupUserSize = 0;
                    MyLog.e("GROUP_USERS", response.toString());
                    JSONObject jsonData = new JSONObject(response.toString());
                    // group_users holds membership records with a status. users holds profiles
                    // with _id and name, used here only for display names.
                    JSONArray tempUsersArray = new JSONArray(jsonData.get("group_users").toString());
                    JSONArray tempExpandedUsersArray = new JSONArray(jsonData.get("users").toString());

                    // Stays an empty GroupUser if no entry matches the group's admin id.
                    GroupUser adminUser = new GroupUser();
                    MyLog.e("group users", tempUsersArray.toString());
                    // Parsing stops at the first element that is not a JSON object, or is null.
                    // Later entries are ignored.
                    for (int i = 0; i < tempUsersArray.length(); i++) {
                        JSONObject objUser;
                        try {
                            objUser = (JSONObject) tempUsersArray.get(i);
                        } catch (Exception e) {
                            Log.e("EXCEP_LOADING", "ERROR");
                            break;
                        }
                        if (objUser == null) {
                            break;
                        }
                        MyLog.e("USER_PER", objUser.toString());
                        GroupUser groupUser = new GroupUser(objUser);
                        // Both active and blocked members count toward the size that enables
                        // sending.
                        if (groupUser.getStatus().equals("active") || groupUser.getStatus().equals("blocked")) {
                            activeGroupUserSize += 1;
                        }


                        // Non-admin members who are invited or have left are kept out of
                        // usersArray but still reach allUsersArray.
                        if (!groupUser.getUserId().equals(currentGroup.getAdminUserId())) {
                            if (!groupUser.getStatus().equals("invited") && !groupUser.getStatus().equals("left")) {

                                // The display name comes from the expanded "users" list, matched
                                // on _id. If several entries match, the last one wins.
                                for (int j = 0; j < tempExpandedUsersArray.length(); j++) {
                                    JSONObject expandedUser = tempExpandedUsersArray.getJSONObject(j);

                                    if (groupUser.getUserId().equals(expandedUser.getString("_id"))) {
                                        groupUser.setRealName(expandedUser.getString("name"));
                                        MyLog.e("Found User", "Name = " + groupUser.getRealName());
                                    }
                                }
                                if (!groupUser.getStatus().equals("left")) {
                                    usersArray.add(groupUser);
                                }
                                if (groupUser.getStatus().equals("left")) {
                                    Toast.makeText(GroupChatViewController.this, "user has left", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            for (int j = 0; j < tempExpandedUsersArray.length(); j++) {
                                JSONObject expandedUser = tempExpandedUsersArray.getJSONObject(j);

                                if (groupUser.getUserId().equals(expandedUser.getString("_id"))) {
                                    groupUser.setRealName(expandedUser.getString("name"));
                                    MyLog.e("Found User", "Name = " + groupUser.getRealName());
                                }
                            }
                            // If no admin entry is found, adminUser stays an empty GroupUser.
                            adminUser = groupUser;

                            // The admin-only panel is hidden when the signed-in user is the admin
                            // and shown to everyone else.
                            if (groupUser.getUserId().equals(CustomPreferences.getInstance().preferences.getString("userId", ""))) {
                                findViewById(R.id.adminOnlyConstraintView).setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.adminOnlyConstraintView).setVisibility(View.VISIBLE);
                            }
                        }
                        // userStatus is set only from the signed-in user's own entry. If that user
                        // is absent, it stays "".
                        if (groupUser.getUserId().equals(CustomPreferences.getInstance().preferences.getString("userId", ""))) {
                            userStatus = groupUser.getStatus();
                        }
                        // allUsersArray holds every parsed member, including the admin and invited
                        // or departed users, and is handed to GroupHelper.
                        allUsersArray.add(groupUser);

                    }
                    // The chat adapter receives the same usersArray list.
                    adapter.setUsers(usersArray);

                    // GroupHelper receives every member, so name lookups also resolve admins,
                    // invitees and members who left.
                    GroupHelper.getInstance().setupGroupUsersArray(allUsersArray);
                    GroupHelper.getInstance().setAdminUser(adminUser);
                    // The button disabled in onCreate becomes usable once members have loaded.
                    findViewById(R.id.imageButton3).setEnabled(true);

                    // The admin tile is drawn as a circle with a 3 px ring in the admin's color.
                    circleImage((ImageView) findViewById(R.id.adminImageView), (adminUser.getImageThumbnail()), true, adminUser.getUserColor());
                    ((TextView) findViewById(R.id.adminNameLabel)).setText(adminUser.getRealName());
                    // The admin tile shows the muted icon when the signed-in user's mute list
                    // contains the admin.
                    if (GroupHelper.getInstance().getGroupUserForId(CustomPreferences.getInstance().preferences.getString("userId", "").toString()).getMutedUsersArray().contains(adminUser.getUserId())) {
                        ((ImageView) findViewById(R.id.adminOverlayImageView)).setVisibility(View.VISIBLE);
                        ((ImageView) findViewById(R.id.adminOverlayImageView)).setImageResource(R.drawable.muted_user_icon);
                    }
                    if (GroupHelper.getInstance().getGroupUserForId(CustomPreferences.getInstance().preferences.getString("userId", "").toString()).equals(adminUser.getUserId())) {
                        (((ConstraintLayout) findViewById(R.id.adminOnlyConstraintView))).setVisibility(View.GONE);
                    }
                    // Attaches the strip's click listener and refreshes or creates its adapter for
                    // the new usersArray.
                    setupGroupUsersRecyclerView();
                    // With fewer than 3 active or blocked members, input is disabled and the
                    // people-needed label is shown. For example, 2 members disables sending, 3
                    // enables it.
                    if (activeGroupUserSize < 3) {
                        imageButtonAdd.setEnabled(false);
                        footerView.setAlpha(0.4f);
                        findViewById(R.id.editText).setEnabled(false);
                        findViewById(R.id.imageButton7).setEnabled(false);
                        findViewById(R.id.imageButton8).setEnabled(false);
                        tvPeopleNeeded.setVisibility(View.VISIBLE);
                        // In the low-member case a fresh strip adapter is attached, replacing the
                        // one just refreshed.
                        GroupUsersListViewAdapter groupUsersAdapter = new GroupUsersListViewAdapter(usersArray, GroupChatViewController.this);
                        groupUserRecyclerView.setAdapter(groupUsersAdapter);
                    } else {
                        tvPeopleNeeded.setVisibility(View.GONE);
                        imageButtonAdd.setEnabled(true);
                        footerView.setAlpha(1f);
                        findViewById(R.id.editText).setEnabled(true);
                        findViewById(R.id.imageButton7).setEnabled(true);
                        findViewById(R.id.imageButton8).setEnabled(true);
                    }


                    // The block message is hidden first and shown again only for a blocked or
                    // departed user. This check runs after the member-count check, so it can
                    // disable input even in a large group.
                    tvBlockMesssage.setVisibility(View.GONE);

                    if (userStatus.equals("left") || userStatus.equals("leaving") || userStatus.equals("blocked")) {
                        imageButtonAdd.setEnabled(false);
                        footerView.setAlpha(0.4f);
                        findViewById(R.id.editText).setEnabled(false);
                        findViewById(R.id.imageButton7).setEnabled(false);
                        findViewById(R.id.imageButton8).setEnabled(false);
                        tvBlockMesssage.setVisibility(View.VISIBLE);
                        // Blocked or departed users get only admin messages. Everyone else goes
                        // through the polls load, which also fetches admin messages.
                        getAdminMessages();
                    } else {
                        getAppPollsForUser();
                    }
                    // The pending list is copied before the loop, so removals from pendingJoinChat
                    // do not shift the entries being iterated.
                    ArrayList alPendings = new ArrayList<>();
                    if (pendingJoinChat != null) {
                        alPendings.addAll(pendingJoinChat);
                        adapter.notifyDataSetChanged();
                    }


                    // add pending join messages for users already known to the group
                    for (int u = 0; u < alPendings.size(); u++) {
                        // Each pending entry is the raw join JSON, whose body is a string holding
                        // user_id.
                        JSONObject obj = (JSONObject) alPendings.get(u);
                        JSONObject body = new JSONObject(obj.get("body").toString());
                        MyLog.e("data_pending", body.getString("user_id") + ": body: " + obj.getString("body"));
                        MyLog.e("pending", alPendings.get(u).toString());
                        // A pending join entry is shown only when its user_id resolves to a known
                        // member name ("" for a member not loaded, "null" for one without a name).
                        // It is inserted at the front of the message list.
                        if (!GroupHelper.getInstance().getGroupUserNameWithId(body.getString("user_id")).matches("|null")) {
                            // The join is shown now that its user has a name, and it is removed
                            // from pendingJoinChat so a later reload does not add it again.
                            ScreenShotTakenMessageType screenShotTakenMessageType = new ScreenShotTakenMessageType((JSONObject) alPendings.get(u));
                            messagesArrayList.add(0, screenShotTakenMessageType);
                            pendingJoinChat.remove(obj);
                            if (recyclerView.getAdapter() != null) {
                                adapter.notifyDataSetChanged();
                            }

                        }

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable res) {

            }
        });


    }


    /**
     * Loads admin messages, then this group's pending polls. Polls are turned into message items
     * and the next one is shown.
     */
    private void getAppPollsForUser(){
        // Runs first, so history may already be loading when the polls request goes out.
        getAdminMessages();
        final DatabaseHelper databaseHelper=new DatabaseHelper(GroupChatViewController.this);
        databaseHelper.setCompletionHandler(new CompletionHandler() {
            @Override
            public void hande(Object returnData) {
                try {
                    MyLog.e("Polldata", returnData.toString());
                    JSONObject jsonData = new JSONObject(returnData.toString());
                    JSONArray tempPollsArray = new JSONArray(jsonData.get("polls").toString());
                    // An empty polls array leaves the earlier pollsArray unchanged, and
                    // loadNextPoll is not called.
                    if(tempPollsArray.length()>0){
                        // A non-empty reply replaces the queue rather than adding to it.
                        pollsArray=new ArrayList<>();
                        for(int i=0;i<tempPollsArray.length();i++){
                            JSONObject pollObject= (JSONObject) tempPollsArray.get(i);
                            pollsArray.add(new ScreenShotTakenMessageType(pollObject,"YES"));
                            MyLog.e("We're UP","TO HERE!");

                        }
                        loadNextPoll();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        databaseHelper.getPendingPollsForGroup(currentGroup.getGroupId());
    }


    /**
     * Opens only the head of the poll queue, and only while online. When the queue is empty, the
     * group is recorded as false in the "pending_polls" JSON map, keyed by group id.
     */
    private void loadNextPoll() {
        if (Utilities.isNetworkConnected(this)) {
            // Returning from a poll screen resumes this activity, and onResume calls this again,
            // so queued polls open one after another.
            if (pollsArray.size() > 0) {
                ScreenShotTakenMessageType nextPoll = (ScreenShotTakenMessageType)pollsArray.get(0);
                MyLog.e("LOADING POLL", "THE POLL IS = " + nextPoll.getPollType());
                // "group-block" polls open the block vote screen; every other type opens the
                // general poll screen.
                if (nextPoll.getPollType().equals("group-block")) {
                    //Load Block Vote View
                    Intent intent = new Intent(this, BlockVoteViewController.class);
                    intent.putExtra("currentPoll", nextPoll);
                    startActivity(intent);
                } else {
                    //Load Poll
                    Intent intent = new Intent(this, PollViewController.class);
                    intent.putExtra("currentPoll", nextPoll);
                    startActivity(intent);
                }
                // The poll is dequeued after its screen is started, so each call presents at most
                // one poll.
                pollsArray.remove(0);
            }
            else {
                try {
                    // A missing preference starts from an empty object. On a JSON error the stored
                    // value is left unchanged.
                    JSONObject obj = new JSONObject(SharePref.getStringPref(this, "pending_polls", "{}"));
                    // Once the queue is empty, this group is recorded as having no pending polls.
                    obj.put(currentGroup.getGroupId(), false);
                    SharePref.updateStringPref(this, "pending_polls", obj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * History is loaded only when no messages are held yet. The badge is then reduced by this
     * group's unread count.
     */
    private void getAdminMessages() {
        if (messagesArrayList.size() <= 0 || messagesArrayList == null) {
            // loadHistoryData itself does nothing while a page is already loading.
            loadHistoryData();
        }
        MyLog.e("Loading Admin", "HISTORY!");

        // The unread count can arrive as the string "null" or as an empty string; both mean there
        // is nothing to subtract.
        if (!currentGroup.getUnreadMessages().equals("null") && !currentGroup.getUnreadMessages().equals("")) {
            CustomPreferences.getInstance();
            int currentChatBadgeCount = Integer.parseInt(CustomPreferences.preferences.getString("badgeCount", "").toString());
            // For example, a badgeCount of 12 with 5 unread passes 7. Both stored values must
            // parse as integers.
            int chatBadgeChange = currentChatBadgeCount - Integer.parseInt(currentGroup.getUnreadMessages());
            markGroupChatAsSeen(chatBadgeChange);
        }
    }

    /*-------------------------------------------------------------------------
    *                        Interactive Buttons
    *-------------------------------------------------------------------------*/

    public void blockButtonPressed(View view) {
        // The options panel is hidden before the next screen starts, so it is closed when the user
        // returns.
        ConstraintLayout extraOptionsView = (ConstraintLayout)findViewById(R.id.selectedUserExtraOptionsConstraintView);
        extraOptionsView.setVisibility(View.GONE);


        // The block screen gets both the group and the selected member.
        Intent intent = new Intent(this, BlockUserViewController.class);
        intent.putExtra("currentGroup", currentGroup);
        intent.putExtra("currentUser", selectedGroupUser);
        startActivity(intent);
    }

    /**
     * Toggles the current user's mute on the selected user. Selecting yourself does nothing except
     * close the options view.
     */
    public void muteButtonPressed(View view) {

        CustomPreferences.getInstance();

        if (!CustomPreferences.preferences.getString("userId", "").toString().equals(selectedGroupUser.getUserId())) {
            if (!GroupHelper.getInstance().getGroupUserForId(CustomPreferences.preferences.getString("userId", "").toString()).getMutedUsersArray().contains(selectedGroupUser.getUserId())) {
                MyLog.e("MUTE?", "YES");

                DatabaseHelper databaseHelper = new DatabaseHelper(this);
                databaseHelper.setCompletionHandler(new CompletionHandler() {
                    // The reply is ignored. The local muted list below changes whatever the server
                    // returns.
                    @Override
                    public void hande(Object returnData) {

                    }
                });

                // Muting passes "false" here and false to muteOrUnmute; unmuting passes "true" and
                // true. Keep the two calls paired the same way.
                databaseHelper.muteUserForUserId(selectedGroupUser.getUserId(), currentGroup.getGroupId(), "false");

                //mute or unmute
                databaseManager.muteOrUnmute(currentGroup.getGroupId(), CustomPreferences.preferences.getString("userId", "").toString(), selectedGroupUser.getUserId(), false);

                // The in-memory list is updated at once so that the label and row icons reflect
                // the new state without waiting for the server.
                GroupHelper.getInstance().getGroupUserForId(CustomPreferences.preferences.getString("userId", "").toString()).getMutedUsersArray().add(selectedGroupUser.getUserId());

                // The admin has no row in the list (index -1), so their mute state is shown on the
                // separate overlay rather than through notifyItemChanged.
                if (selectedGroupUser.getUserId().equals(currentGroup.getAdminUserId())) {
                    ImageView adminOverlayImageView = (ImageView)findViewById(R.id.adminOverlayImageView);
                    adminOverlayImageView.setVisibility(View.VISIBLE);
                    adminOverlayImageView.setImageResource(R.drawable.muted_user_icon);
                }

                else {
                    // selectedGroupUserIndex is a valid strip row because the strip adapter is
                    // built from usersArray, the list the index came from.
                    groupUserRecyclerView.getAdapter().notifyItemChanged(selectedGroupUserIndex);
                }
            }

            else {
                MyLog.e("MUTE?", "NO");

                DatabaseHelper databaseHelper = new DatabaseHelper(this);
                databaseHelper.setCompletionHandler(new CompletionHandler() {
                    @Override
                    public void hande(Object returnData) {

                    }
                });

                databaseHelper.muteUserForUserId(selectedGroupUser.getUserId(), currentGroup.getGroupId(), "true");

                //mute or unmute
                databaseManager.muteOrUnmute(currentGroup.getGroupId(), CustomPreferences.preferences.getString("userId", "").toString(), selectedGroupUser.getUserId(), true);

                GroupHelper.getInstance().getGroupUserForId(CustomPreferences.preferences.getString("userId", "").toString()).getMutedUsersArray().remove(selectedGroupUser.getUserId());

                if (selectedGroupUser.getUserId().equals(currentGroup.getAdminUserId())) {
                    ImageView adminOverlayImageView = (ImageView)findViewById(R.id.adminOverlayImageView);
                    adminOverlayImageView.setVisibility(View.GONE);
                }

                else {
                    groupUserRecyclerView.getAdapter().notifyItemChanged(selectedGroupUserIndex);
                }
            }
        }

        // The options panel closes after either branch, and also when the selected user is the
        // current user.
        ConstraintLayout extraOptionsView = (ConstraintLayout)findViewById(R.id.selectedUserExtraOptionsConstraintView);
        extraOptionsView.setVisibility(View.GONE);

        MyLog.e("Current user mutes = ", GroupHelper.getInstance().getGroupUserForId(CustomPreferences.preferences.getString("userId", "").toString()).getMutedUsersArray().toString());
    }

    /**
     * Same intent as changeNameButtonPressed: both open the member details screen for the selected
     * member, with the updatingGroupUser extra set to updatingUser.
     */
    public void changeImageButtonPressed(View view) {

        ConstraintLayout extraOptionsView = (ConstraintLayout)findViewById(R.id.selectedUserExtraOptionsConstraintView);
        extraOptionsView.setVisibility(View.GONE);

        Intent intent = new Intent(this, UserDetailsViewController.class);
        intent.putExtra("currentGroup", currentGroup);
        intent.putExtra("currentUser", selectedGroupUser);
        intent.putExtra("updatingGroupUser","updatingUser");
        startActivity(intent);
    }

    public void changeNameButtonPressed(View view) {

        ConstraintLayout extraOptionsView = (ConstraintLayout)findViewById(R.id.selectedUserExtraOptionsConstraintView);
        extraOptionsView.setVisibility(View.GONE);

        Intent intent = new Intent(this, UserDetailsViewController.class);
        intent.putExtra("currentGroup", currentGroup);
        intent.putExtra("currentUser", selectedGroupUser);
        intent.putExtra("updatingGroupUser","updatingUser");
        startActivity(intent);
    }

    public void hideSelectedUserViewButtonPressed(View view) {
        ConstraintLayout extraOptionsView = (ConstraintLayout)findViewById(R.id.selectedUserExtraOptionsConstraintView);
        extraOptionsView.setVisibility(View.GONE);
    }

    public void adminButtonPressed(View view) {
        selectedGroupUser = GroupHelper.getInstance().getAdminUser();
        // -1 marks the admin selection, which is not a position in usersArray. Code that uses the
        // index must check for the admin first.
        selectedGroupUserIndex = -1;

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The tapped view's screen x is stored so the selected-user panel can slide under that
        // tile.
        selectedUserXOffset = location[0];

        displaySelectedUserOptions();
    }

    /**
     * Tapping the selected user's own tile just closes the options panel.
     */
    public void selectedUserButtonPressed(View view) {
        ConstraintLayout extraOptionsView = (ConstraintLayout)findViewById(R.id.selectedUserExtraOptionsConstraintView);
        extraOptionsView.setVisibility(View.GONE);
    }

    //Helper Functions
    private void displaySelectedUserOptions() {
        //User Buttons
        CustomPreferences.getInstance();
        // The button label is fixed from the mute state at the moment the panel opens.
        // muteButtonPressed closes the panel, so the label is refreshed on the next open.
        if (GroupHelper.getInstance().getGroupUserForId(CustomPreferences.preferences.getString("userId", "").toString()).getMutedUsersArray().contains(selectedGroupUser.getUserId())) {
            TextView muteLabel = (TextView)findViewById(R.id.muteLabel);
            muteLabel.setText("Unmute");
        }
        else {
            TextView muteLabel = (TextView)findViewById(R.id.muteLabel);
            muteLabel.setText("Mute");
        }

        // A time-based signature forces a fresh load each time the panel opens, so a replaced
        // photo shows.
        ImageView userImageView = (ImageView)findViewById(R.id.selectedUserImageView);
        Glide
                .with(this)
                .load(selectedGroupUser.getImageThumbnail())
                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                .centerCrop()
                .placeholder(R.drawable.profile_image_placeholder)
                .dontAnimate()
                .into(userImageView);

        TextView nameLabel = (TextView)findViewById(R.id.selectedUserNameLabel);
        nameLabel.setText(selectedGroupUser.getName());

        //Admin Buttons
        ImageView adminExtraTile = (ImageView)findViewById(R.id.adminExtraView1);
        Glide
                .with(this)
                .load(GroupHelper.getInstance().getAdminUser().getImageThumbnail())
                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                .centerCrop()
                .placeholder(R.drawable.profile_image_placeholder)
                .dontAnimate()
                .into(adminExtraTile);

        adminExtraTile = (ImageView)findViewById(R.id.adminExtraView2);
        Glide
                .with(this)
                .load(GroupHelper.getInstance().getAdminUser().getImageThumbnail())
                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                .centerCrop()
                .placeholder(R.drawable.profile_image_placeholder)
                .dontAnimate()
                .into(adminExtraTile);

        adminExtraTile = (ImageView)findViewById(R.id.adminExtraView3);
        Glide
                .with(this)
                .load(GroupHelper.getInstance().getAdminUser().getImageThumbnail())
                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                .centerCrop()
                .placeholder(R.drawable.profile_image_placeholder)
                .dontAnimate()
                .into(adminExtraTile);

        ImageView adminImageView = (ImageView)findViewById(R.id.adminOnlyImageView);
        Glide
                .with(this)
                .load(GroupHelper.getInstance().getAdminUser().getImageThumbnail())
                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                .centerCrop()
                .placeholder(R.drawable.profile_image_placeholder)
                .dontAnimate()
                .into(adminImageView);

        TextView adminNameLabel = (TextView)findViewById(R.id.adminOnlyTitleLabel);
        adminNameLabel.setText("Only " + GroupHelper.getInstance().getAdminUser().getRealName() + " can do this...");
        TextView adminOnlyDescriptionLabel = (TextView)findViewById(R.id.adminOnlyDescriptionLabel);
        // This placeholder text is overwritten every second by the countdown's onTick while the
        // timer runs.
        adminOnlyDescriptionLabel.setText("Their reign will be over soon\nBanta more to claim their throne!");

        ConstraintLayout extraOptionsView = (ConstraintLayout)findViewById(R.id.selectedUserExtraOptionsConstraintView);
        extraOptionsView.setVisibility(View.VISIBLE);

        ConstraintLayout userNameConstraintlayout = (ConstraintLayout)findViewById(R.id.selectedUserView);
        // A duration of 0 moves the panel to the tapped tile immediately, with no visible slide.
        userNameConstraintlayout.animate().translationX(selectedUserXOffset).setDuration(0);
    }

    /**
     * The color is given without "#"; this method prepends it. Any failure while building the
     * drawable is swallowed, and the view keeps its previous image.
     */
    public void circleImage(final ImageView imageView, final String uri, final boolean border, final String color) {
        if (imageView!=null){
            // Loading through the application context ties the request to the app rather than to
            // this activity.
            Glide.with(getApplicationContext())
                    .load(uri)
                    .asBitmap()
                    .centerCrop()
                    .into(new BitmapImageViewTarget(imageView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            try {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(imageView.getContext().getResources(), border ? addBorder(resource, imageView.getContext(), ("#"+color)) : resource);
                                circularBitmapDrawable.setCircular(true);
                                // The result arrives asynchronously, so the context is checked
                                // again before the drawable is applied.
                                if (getApplicationContext()!=null) {
                                    imageView.setImageDrawable(circularBitmapDrawable);
                                }
                            } catch (Exception ignored) {}
                        }
                    });
        }
    }

    /**
     * Draws the bitmap clipped to a circle on a canvas 8 px larger, leaving a 4 px margin on every
     * side, then strokes a 3 px ring of the given color over its edge. For a 100x80 bitmap the
     * output is 108x88, the radius is min(40, 50) = 40 and both circles are centred at (54, 44).
     * The color must be "#" followed by hex digits; Color.parseColor throws on anything else.
     */
    private static Bitmap addBorder(Bitmap resource, Context context, String color) {
        int w = resource.getWidth();
        int h = resource.getHeight();

        // The radius is half the shorter side, so a non-square bitmap is cut to the largest
        // centred circle.
        int radius = Math.min(h / 2, w / 2);
        Bitmap output = Bitmap.createBitmap(w + 8, h + 8, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setAntiAlias(true);

        Canvas c = new Canvas(output);
        // The new bitmap starts fully transparent, so everything outside the circle stays clear.
        c.drawARGB(0, 0, 0, 0);
        p.setStyle(Paint.Style.FILL);

        c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);

        // SRC_IN keeps the bitmap's pixels only where the filled circle was already drawn, which
        // is what clips the image to the circle.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(resource, 4, 4, p);
        // The transfer mode is cleared before the ring is drawn; otherwise the stroke would also
        // be clipped against what is already on the canvas.
        p.setXfermode(null);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.parseColor(color));
        p.setStrokeWidth(3);
        c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);
        return output;
    }

    //Admin Swapover Countdown
    private void startAdminTimeLeftCountdown() {

        // 36000000 ms is a raw offset of +10 hours. The first zone with that offset only supplies
        // a name; SimpleTimeZone below applies the fixed offset without daylight saving.
        String[] ids = TimeZone.getAvailableIDs(36000000);

        if (ids.length > 0) {

            SimpleTimeZone timeZone = new SimpleTimeZone(36000000, ids[0]);

            // defaultDate holds the current moment; myDate is moved to the target.
            GregorianCalendar defaultDate = new GregorianCalendar(timeZone);
            GregorianCalendar myDate = new GregorianCalendar(timeZone);

            MyLog.e("Default Year = "," " + myDate.get(Calendar.YEAR));
            MyLog.e("Default Month = "," " + myDate.get(Calendar.MONTH));
            MyLog.e("Default Day = "," " + myDate.get(Calendar.DAY_OF_WEEK));
            MyLog.e("Default Hour = "," " + myDate.get(Calendar.HOUR));
            MyLog.e("Default Minute = "," " + myDate.get(Calendar.MINUTE));
            MyLog.e("Default AM/PM = "," " + myDate.get(Calendar.AM_PM));

            // HOUR is the 12-hour field, so 0 with AM sets the time to 00:30:00 on the current
            // day. Milliseconds are left as they were.
            myDate.set(Calendar.HOUR, 0);
            myDate.set(Calendar.MINUTE, 30);
            myDate.set(Calendar.SECOND, 0);
            myDate.set(Calendar.AM_PM, Calendar.AM);

            //Find Swapover Time
            MyLog.e("Datetest day = ","ok = " + myDate.get(Calendar.DAY_OF_WEEK));
            // This steps forward one day at a time until Monday, so the target is the next Monday
            // at 00:30 in the +10 zone. On a Monday before 00:30 the date stays as it is.
            while (myDate.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY || !myDate.after(defaultDate)) {
                // Example: on a Wednesday at 15:00 the loop stops at the next Monday, and the gap
                // is 4d 9h 30m. On a Monday at 10:00 the 00:30 slot has passed, so the loop runs
                // seven times to the following Monday.
                MyLog.e("Datetest day = ","ok = " + myDate.get(Calendar.DAY_OF_WEEK));
                myDate.add(Calendar.DATE,1);
                MyLog.e("Datetest day after = ","ok = " + myDate.get(Calendar.DAY_OF_WEEK));

            }

            MyLog.e("Year = "," " + myDate.get(Calendar.YEAR));
            MyLog.e("Month = "," " + myDate.get(Calendar.MONTH));
            MyLog.e("Day = "," " + myDate.get(Calendar.DAY_OF_WEEK));
            MyLog.e("Hour = "," " + myDate.get(Calendar.HOUR));
            MyLog.e("Minute = "," " + myDate.get(Calendar.MINUTE));
            MyLog.e("AM/PM = "," " + myDate.get(Calendar.AM_PM));

            // The gap is at most about 7 days, roughly 604,800,000 ms. That fits in the int cast
            // below, although a float stores values of this size only to the nearest 64 ms.
            float remainingTime = (myDate.getTimeInMillis() - defaultDate.getTimeInMillis());
            MyLog.e("SWAPOVER","TIME = " + remainingTime);

            MyLog.e("Comparing times = ", "Time 1 = " + defaultDate.getTimeInMillis() + " & Time 2 = " + myDate.getTimeInMillis());

            // The timer ticks every second on the main thread, since CountDownTimer posts to the
            // looper of the thread that created it.
            new CountDownTimer((int) remainingTime, 1000) {

                // Splits the remaining time into whole units. For example, 93,784,000 ms shows as
                // 1d 2h 3m 4s.
                public void onTick(long millisUntilFinished) {
                    long time = millisUntilFinished;
                    long days = time / 1000 / 60 / 60 / 24;
                    time = time - days * 60 * 60 * 24 * 1000;
                    long hours = time / 1000 / 60 / 60;
                    time = time - hours * 60 * 60 * 1000;
                    long minutes = time / 1000 / 60;
                    time = time - minutes * 60 * 1000;
                    long seconds = time / 1000;
                    TextView adminOnlyDescriptionLabel = (TextView)findViewById(R.id.adminOnlyDescriptionLabel);
                    adminOnlyDescriptionLabel.setText("Their reign will be over in " + days + "d " + hours + "h " + minutes+ "m " + seconds + "s \nBanta more to claim their throne!");

                }
                // Nothing is reset when the timer ends, so the label keeps the text of the last
                // tick.
                public void onFinish() {
                }
            }.start();
        }
        else {
            TextView adminOnlyDescriptionLabel = (TextView)findViewById(R.id.adminOnlyDescriptionLabel);
            adminOnlyDescriptionLabel.setText("Their reign will be over in soon!\nBanta more to claim their throne!");
        }
    }

    /*-------------------------------------------------------------------------
    *                             Layout Setup
    *-------------------------------------------------------------------------*/

    private void setupGroupUsersRecyclerView() {
        // The click position indexes usersArray directly. This relies on the adapter being built
        // from that same list.
        groupUserRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, groupUserRecyclerView ,new RecyclerItemClickListener.OnItemClickListener() {
                    // Opens the options panel for the tapped member, placed under the tapped tile.
                    @Override public void onItemClick(View view, int position) {
                        MyLog.e("Touched Group User", "AT Position" + position);
                        selectedGroupUser = (GroupUser)usersArray.get(position);
                        selectedGroupUserIndex = position;

                        int[] location = new int[2];
                        view.getLocationOnScreen(location);
                        selectedUserXOffset = location[0];

                        displaySelectedUserOptions();
                    }

                    @Override public void onLongItemClick(View view, int position) {
                    }
                })
        );

        // A new horizontal manager replaces any earlier one on every call.
        groupUsersLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        groupUserRecyclerView.setLayoutManager(groupUsersLayoutManager);

        // The adapter is created only once. Later calls only refresh it, so usersArray must be
        // changed in place rather than replaced.
        if (groupUserRecyclerView.getAdapter() == null) {
            GroupUsersListViewAdapter groupUsersAdapter = new GroupUsersListViewAdapter(usersArray, this);
            groupUserRecyclerView.setAdapter(groupUsersAdapter);
        }
        else {
            groupUserRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }


    //region loadingHistory
    private void loadHistoryData() {
        MyLog.e("REACHED", "GETMESSAGE");
        // The flag keeps one history request in flight. The page number is bumped before the
        // request and rolled back only when no reply comes.
        if(!loadingHistory){
            loadingHistory =true;
            currentPage++;
            // Arguments: the group id, the page number as text, an empty string, the page size 20
            // as text, and the number of entries already in the list.
            dataManager.getMessages(currentGroupId,String.valueOf(currentPage),"",LIMIT+"",messagesArrayList.size(), new DataManager.ResponseListenerString() {
                @Override
                public void onResponse(String returnData) {
                    MyLog.e("ChatHistory",returnData.toString());
                    try {

                        // The content is shown before parsing, so even a malformed reply leaves
                        // the chat visible.
                        findViewById(R.id.contentLayout).setAlpha(1);
                        footerView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                        findViewById(R.id.view18).setVisibility(View.VISIBLE);
                        //Remove Loading...
                        if(messagesArrayList.size()>1){
                            // Only the last entry is checked. A NotificationMessage there is the
                            // previous page's Loading marker, removed before the new page is
                            // appended.
                            ChatMessage cm = (ChatMessage) messagesArrayList.get(messagesArrayList.size()-1);
                            if(cm.getMessageType() == MessageType.NotificationMessage){
                                messagesArrayList.remove(messagesArrayList.size()-1);
                            }
                        }
                        JSONObject jsonObject = new JSONObject(returnData.toString());
                        JSONArray jsonArray = new JSONArray(jsonObject.get("models").toString());
                        // History rows are appended at the end, which the reversed layout draws
                        // above what is already shown.
                        for (int i = 0; i < jsonArray.length(); i++) {


                            // Every entry is processed, but admin-change bodies skip only the time
                            // stamp.
                            ChatMessage cm = new ChatMessage(jsonArray.getJSONObject(i));
                            // Only messages with a body that is not an admin change get a time stamp
                            if(jsonArray.getJSONObject(i).has("body")){
                               // The body is itself a JSON string. A body that does not parse
                               // aborts the loop, so the rest of the page is skipped and the flag
                               // is reset in the catch.
                               JSONObject bodyObject =  new JSONObject(jsonArray.getJSONObject(i).getString("body"));
                               if(bodyObject.optString("type").equals("group_admin_changed")){
                                   // continue also skips processMessageData, so a
                                   // group_admin_changed entry adds no row at all.
                                   continue;
                               }else{
                                   addTimeToChat(cm.getCreatedDate());
                               }
                            }
                            // The arguments true and false append the entry and keep the user's
                            // own messages.
                            processMessageData(jsonArray.getJSONObject(i),true,false);
                        }

                        // A pending time stamp is flushed only when none has been recorded yet,
                        // and goes into both lists.
                        if (alTimeStamps.size()==0&&tempTimeStamp != null){
                            alTimeStamps.add(tempTimeStamp);
                            messagesArrayList.add(tempTimeStamp);
                        }
                        //Add loading...
                        if (jsonArray.length()>=LIMIT){
                            // A full page of 20 or more entries means more history may follow, so
                            // the Loading marker goes at the end. A page of, say, 12 ends without
                            // it.
                            NotificationMessageType notificationMessageType = new NotificationMessageType("Loading...");
                            messagesArrayList.add(notificationMessageType);
                        }
                        if ( recyclerView.getAdapter() == null) {
                            // A new adapter over the same list replaces the one from onCreate and
                            // receives the members list.
                            adapter = new GroupChatMessageListViewAdapter(messagesArrayList, GroupChatViewController.this);
                            adapter.setUsers(usersArray);
                            recyclerView.setAdapter(adapter);

                            // Posting with zero delay runs after the first layout pass, so the
                            // visible positions reflect rendered rows. A chat whose last item is
                            // already on screen stacks from the end. The scroll listener is
                            // attached only after the adapter exists.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    if(linearLayoutManager.findLastVisibleItemPosition() + 1 == linearLayoutManager.getItemCount()){

                                        linearLayoutManager.setStackFromEnd(true);
                                    }else{
                                        linearLayoutManager.setStackFromEnd(false);
                                    }

                                    setRecyclerViewScrollListener();

                                }
                            }, 0);




                        } else {
                            // Later pages refresh the attached adapter in full.
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                       // try to load More
                        if (jsonArray.length()>0){
                            // The flag is cleared only for a non-empty page or a parse error, so
                            // an empty page stops all further history loads.
                            loadingHistory = false;
                            MyLog.e("READY TO LOAD MORE DATA","OKOK FOUND = "+ jsonArray.length());
                        }else{
                            MyLog.e("Not", "going to load any more data");
                        }

                    } catch (JSONException e) {
                        loadingHistory = false;

                        MyLog.e("EXCEPTION = ", e.getLocalizedMessage());

                    }finally {
                        findViewById(R.id.contentLayout).setAlpha(1);
                        footerView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                        findViewById(R.id.view18).setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void onFailure(Throwable res) {
                    // No reply: the same page is asked for on the next load, and the content is
                    // shown with the connection banner.
                    loadingHistory = false;
                    currentPage--;
                    internetError();
                }
            });

        }

    }
    //endregion

    //region CreateEvent
    public void createEventButtonPressed(View view){
        // The extra-menu toggle runs first. With the extra panel showing, that is its third
        // branch, which slides the panel down and hides it.
        extraMenuButtonPressed(view);
        Intent intent = new Intent(this,CreateEventViewController.class);
        intent.putExtra("currentGroup",currentGroup);
        startActivity(intent);
    }
    //endregion

    //region CreatePoll
    public void createPollButtonPressed(View view){
        // Closes the extra panel the same way before opening the poll creator.
        extraMenuButtonPressed(view);
        Intent intent = new Intent(this,CreatePollViewController.class);
        intent.putExtra("currentGroup",currentGroup);
        startActivity(intent);
    }
    //endregion

    //region CreateRandomiser
    public void randomiserButtonPressed(View view){
        // Closes the extra panel the same way before opening the randomiser creator.
        extraMenuButtonPressed(view);
        Intent intent = new Intent(this,CreateRandomiserViewController.class);
        intent.putExtra("currentGroup",currentGroup);
        startActivity(intent);
    }
    //endregion

    //region Giphy
    public void addGiphyButtonPressed(View view){
        MyLog.e("GIPHY","BUTTON PRESSED");
        extraMenuButtonPressed(view);
        displayGiphyPopup();
        // The field's current text is used, so an empty field loads the default set.
        loadGiphyData(editTextGiphy.getText().toString());


    }


    /**
     * This runs in two phases. Extra and footer views slide back to 0 over 500 ms. After 1000 ms,
     * once that has finished, the Giphy panel is shown and everything is lifted by 100 dp, for
     * example 200 px at density 2.0.
     */
    private void displayGiphyPopup(){
        //Show Fulmodal Popub
        ConstraintLayout extraView = (ConstraintLayout) findViewById(R.id.extraView);
        ConstraintLayout footerView = (ConstraintLayout) findViewById(R.id.footerView);
        // The close icon shows from the start of the first phase.
        imageButtonAdd.setImageResource(R.drawable.close_giphy_icon);
        extraView.animate().translationY(0).setDuration(500);
        footerView.animate().translationY(0).setDuration(500);
        TextView labelTextView = (TextView) findViewById(R.id.footerLabel);
        labelTextView.animate().translationY(0).setDuration(500);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ConstraintLayout giphyView = (ConstraintLayout) findViewById(R.id.giphyView);
                ConstraintLayout footerView = (ConstraintLayout) findViewById(R.id.footerView);
                giphyView.setVisibility(View.VISIBLE);
                editTextGiphy.setVisibility(View.VISIBLE);
                findViewById(R.id.editText).setVisibility(View.GONE);
                findViewById(R.id.imageButton7).setVisibility(View.GONE);
                findViewById(R.id.imageButton8).setVisibility(View.GONE);
                // 100 dp converted to px for this screen, the lift applied to the panel, footer
                // and label.
                float dp = 100;
                float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());

                giphyView.animate().translationY(-px).setDuration(500);
                footerView.animate().translationY(-px).setDuration(500);
                TextView labelTextView = (TextView) findViewById(R.id.footerLabel);
                labelTextView.animate().translationY(-px).setDuration(500);
                findViewById(R.id.footerLabel).animate().translationY(-px).setDuration(500);
            }
        }, 1000);
    }






    private void loadGiphyData(String searchPhrase) {

        //Load Giphy Search here...
        RecyclerView giphyRecyclerView = (RecyclerView) findViewById(R.id.giphyRecyclerView);
        // The click listener is attached only on the first call, detected by the layout manager
        // still being unset. The manager is set just below, so later searches skip this step.
        if (giphyRecyclerView.getLayoutManager() == null) giphyRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, giphyRecyclerView ,new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {

                        MyLog.e("Touched Giphy","AT Position"+position);
                        try{
                            // The panel is hidden only when the slide ends, so it does not vanish
                            // mid-animation.
                            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(giphyView,"translationY",0);
                            objectAnimator.setDuration(300);
                            objectAnimator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    editTextGiphy.setVisibility(View.GONE);
                                    giphyView.setVisibility(View.GONE);
                                }
                            });
                            editTextGiphy.setText("");
                            objectAnimator.start();
                            footerView.animate().translationY(0).setDuration(300);
                            TextView labelTextView = (TextView) findViewById(R.id.footerLabel);
                            labelTextView.animate().translationY(0).setDuration(500);
                            findViewById(R.id.editText).setVisibility(View.VISIBLE);
                            findViewById(R.id.imageButton7).setVisibility(View.VISIBLE);
                            findViewById(R.id.imageButton8).setVisibility(View.VISIBLE);
                            imageButtonAdd.setImageResource(R.drawable.create_group_icon);
                            hideKeyboard(view);
                            // The picked entry must carry images.fixed_height_small with url,
                            // height and width. A missing key throws only after the panel has
                            // closed and the search text was cleared, so the panel disappears and
                            // nothing is sent.
                            JSONObject tempGiphy = new JSONObject(giphyArrayList.get(position).toString());
                            JSONObject tempGiphyImages = new JSONObject(tempGiphy.get("images").toString());
                            JSONObject tempGiphyImage = new JSONObject(tempGiphyImages.get("fixed_height_small").toString());
                            // A giphy goes through the same send path as text: local id, status 0,
                            // pending row, list entry, then the server call.
                            GiphyMessageType giphyMessage = new GiphyMessageType();
                            giphyMessage.setImageUrl(tempGiphyImage.get("url").toString());
                            giphyMessage.setImageHeight(tempGiphyImage.get("height").toString());
                            giphyMessage.setImageWidth(tempGiphyImage.get("width").toString());
                            // Both ids come from the stored userId, which is empty when none is
                            // stored.
                            giphyMessage.setCreatedUserId(CustomPreferences.getInstance().preferences.getString("userId",""));
                            giphyMessage.setCurrentUser(CustomPreferences.getInstance().preferences.getString("userId",""));
                            // Status 0 marks a local pending row; it becomes 1 once the server
                            // returns an _id.
                            giphyMessage.setMessageStatus(0);
                            // The local id is the epoch time in milliseconds, for example 12345678
                            // ms gives "12345678". Two messages created in the same millisecond
                            // share an id.
                            final String tempMsgId = createLocalMessageId();
                            giphyMessage.setMessageId((tempMsgId));
                            // Created and updated dates are epoch seconds, for example 12345678 ms
                            // gives "12345".
                            String time = getUnixTime();
                            giphyMessage.setUpdatedDate(time);
                            giphyMessage.setCreatedDate(time);
                            giphyMessage.setTypeString("giphy");
                            // The local id is registered as ongoing before the database insert and
                            // the send. It is swapped for the server id on completion.
                            OnGoingMessageIds.getInstance().addMsgIdToOngoing(tempMsgId);
                            //Insert this into databse;
                            ContentValues values = createPendingMessages(giphyMessage.getTypeString(),giphyMessage);
                            // createPendingMessages adds today's header at index 0 if it is
                            // missing, before the message goes in at index 0.
                            databaseManager.insertMessage(values,currentGroup.getGroupId(),0);
                            //Insert in Array to Show in Chat
                            messagesArrayList.add(0,giphyMessage);
                            recyclerView.getAdapter().notifyDataSetChanged();
                            scrollChatToBotom();

                            //Update Send Giphy to database
                            final DatabaseHelper databaseHelper = new DatabaseHelper(GroupChatViewController.this);
                            databaseHelper.setCompletionHandler(new CompletionHandler() {
                                @Override
                                public void hande(Object returnData) {
                                    MyLog.e("RESPONSE = ", returnData.toString()+searchPhrase);
                                    try {
                                        JSONObject jsonData = new JSONObject(returnData.toString());
                                        // The sent row is found as itself (the giphyMessage built
                                        // above), since newer rows go in at the front and older
                                        // history at the end while the send is under way.
                                        int newIndex = messagesArrayList.indexOf(giphyMessage);
                                        MyLog.e("Removing obejct", "AT INDEX = "+newIndex);
                                        GiphyMessageType giphyMessage = (GiphyMessageType) messagesArrayList.get(newIndex);
                                        giphyMessage.setMessageId(jsonData.get("_id").toString());
                                        // The local pending row goes only once the server's _id is
                                        // known; a reply without one leaves it to be sent again.
                                        databaseManager.deleteMesageByMesssageId(tempMsgId);
                                        giphyMessage.setMessageStatus(1);
                                        OnGoingMessageIds.getInstance().removeMessageFromOngoing(tempMsgId,giphyMessage.getMessageId());
                                        // Removing and re-adding at the same index keeps the row
                                        // position while replacing its entry.
                                        messagesArrayList.remove(newIndex);
                                        messagesArrayList.add(newIndex,giphyMessage);
                                        adapter.notifyItemChanged(newIndex);
                                        // Once the screen is no longer alive, the confirmed
                                        // message is also posted as a sticky event, so a
                                        // subscriber registering later still receives it. It is
                                        // built from the server response and keeps the local id
                                        // for matching.
                                        if (!isAlive){
                                            GiphyMessageType giphyMessageType = new GiphyMessageType(new JSONObject(returnData.toString()));
                                            giphyMessageType.setMessageStatus(1);
                                            OnMessageSendCompleted onMessageSendCompleted = new OnMessageSendCompleted(tempMsgId,giphyMessageType);
                                            EventBus.getDefault().postSticky(onMessageSendCompleted);
                                        }
                                        scrollChatToBotom();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // As for text: the id leaves the ongoing set, so the
                                        // pending row is sent again.
                                        OnGoingMessageIds.removeMessageFromOngoing(tempMsgId, null);
                                    }

                                }
                            });
                            // The send starts only after the list entry exists, so indexOf in the
                            // reply can find it.
                            databaseHelper.createMessageForGroupId(currentGroup.getGroupId(),giphyMessage);

                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }

                    @Override public void onLongItemClick(View view, int position) {
                    }
                })
        );
        // A new horizontal manager is set on every search.
        giphyLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        giphyRecyclerView.setLayoutManager(giphyLayoutManager);
        // The handler runs when the giphy request returns, and each time replaces both the list
        // and the adapter.
        final DatabaseHelper databaseHelper = new DatabaseHelper(this);
        databaseHelper.setCompletionHandler(new CompletionHandler() {
            @Override
            public void hande(Object returnData) {
                MyLog.e("Asset Data",returnData.toString());
                // Each response builds a new list and a new adapter. The click handler reads this
                // field at click time, so it always indexes the latest results. A parse error
                // still installs the partly filled list.
                giphyArrayList = new ArrayList<>();
                try{
                    JSONObject dataObject = new JSONObject(returnData.toString());
                    JSONArray dataArray = new JSONArray(dataObject.get("data").toString());
                    for (int i=0;i<dataArray.length();i++){
                        giphyArrayList.add(new JSONObject(dataArray.get(i).toString()));
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                }


                RecyclerView recyclerView = (RecyclerView) findViewById(R.id.giphyRecyclerView);
                if (recyclerView.getAdapter()==null){
                    GiphyListViewAdapter giphyAdapter = new GiphyListViewAdapter(giphyArrayList,GroupChatViewController.this);
                    recyclerView.setAdapter(giphyAdapter);
                }else{
                    GiphyListViewAdapter giphyAdapter = new GiphyListViewAdapter(giphyArrayList,GroupChatViewController.this);
                    recyclerView.setAdapter(giphyAdapter);

                }
            }
        });


        MyLog.e("RESPONSE = ", searchPhrase);
        // An empty phrase loads the default set instead of a search.
        if(searchPhrase.equals("")){databaseHelper.getGiphyImages();}
        else{databaseHelper.getGiphyImagesWithSearchPhrase(searchPhrase);}

    }


    /**
     * Also the key used in OnGoingMessageIds and for deleting the pending row.
     */
    public String createLocalMessageId(){
        return String.valueOf(new Date().getTime());
    }


    public String getUnixTime(){
        return String.valueOf(new Date().getTime()/1000);
    }


    /**
     * Called from onCreate before the search listener on editTextGiphy is set. That later
     * setOnEditorActionListener call replaces the one here, since a TextView holds only one.
     */
    private void setupReturnKeyPressedSearchGiphy(){
        editTextGiphy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        editTextGiphy.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the editor action to the default handling.
                return false;
            }
        });
    }
    //endregion


    private void markGroupChatAsSeen(final int seenCount){

        // seenCount goes to the launcher badge only after the server accepts the last-seen update;
        // a failure leaves the badge as it was. Example: seenCount 4 sets the badge to 4.
        DataManager dataManager = new DataManager();
        dataManager.setLastSeen(currentGroup.getGroupId(), new DataManager.ResponseListenerString() {
            @Override
            public void onResponse(String response) {
                //Update BAdge Count here...
                ShortcutBadger.applyCount(GroupChatViewController.this,seenCount);
            }

            @Override
            public void onFailure(Throwable res) {

            }
        });

    }
    /**
     * Only one refresh runs at a time. A call made while one is running is retried every 1000 ms
     * until the flag clears. An empty name or image keeps the stored value.
     */
    private void refreshUserData(final String userId, final String name, final String image){

        if(!updatingUser){
            updatingUser = true;
            for(Object tempUser :allUsersArray){
                GroupUser groupUser = (GroupUser) tempUser;
                if(groupUser.getUserId().equals(userId)){
                    // An empty name or image means no change for that field; the nickname and
                    // image events each pass only one of them.
                    if(!name.equals("")){
                        ((GroupUser) tempUser).setName(name);}

                    if(!image.equals("")){
                        ((GroupUser) tempUser).setImageThumbnail(image);}

                    if(groupUser.getUserId().equals(currentGroup.getAdminUserId())){
                        GroupHelper.getInstance().setAdminUser(((GroupUser) tempUser));
                        // A signature from the current time makes Glide skip its cache, so a new
                        // image at the same URL is shown.
                        Glide.with(getApplicationContext())
                                .load(((GroupUser) tempUser).getImageThumbnail())
                                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                .centerCrop()
                                .placeholder(R.drawable.profile_image_placeholder)
                                .dontAnimate()
                                .into((ImageView) findViewById(R.id.adminImageView));
                        ((TextView) findViewById(R.id.adminNameLabel)).setText(((GroupUser) tempUser).getRealName());



                        // GroupHelper's copy is updated too, so name lookups reflect the change.
                        GroupHelper.getInstance().modifyUser(((GroupUser) tempUser));
                        RecyclerView groupUserRecyclerView = (RecyclerView) findViewById(R.id.groupUserRecyclerView);
                        groupUserRecyclerView.getAdapter().notifyDataSetChanged();

                    }else {
                        GroupHelper.getInstance().modifyUser(((GroupUser) tempUser));
                        RecyclerView groupUserRecyclerView = (RecyclerView) findViewById(R.id.groupUserRecyclerView);
                        groupUserRecyclerView.getAdapter().notifyDataSetChanged();
                    }

                    updatingUser = false;

                }
            }
            // Release the lock even when no user matched, so later refreshes are not retried forever
            updatingUser = false;
        }else{
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshUserData(userId,name,image);
                }
            }, 1000);
        }

    }


    /**
     * Applies a live group event to this screen and to the local database. Events whose message_id
     * is already in the list are ignored so they are not applied twice.
     */
    private void processNewMessageForGroupChanges(JSONObject jsonObject) {
        String typeString = null;
        try {
            typeString = jsonObject.get("type").toString();
            MyLog.e("typeString = ", "" + typeString + " message" + jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only randomiser-created events are checked against the list. When processMessageData has
        // just inserted the randomiser, its id is found and the method returns before adding it
        // again. Other types are applied every time they arrive.
        if (jsonObject.has("message_id") && typeString.equals("randomiser-created")) {
            String msgId = jsonObject.optString("message_id");
            for (int i = 0; i < messagesArrayList.size(); i++) {
                // Every element of messagesArrayList is cast to ChatMessage here and in
                // processMessageData, so only ChatMessage subtypes may ever be added.
                ChatMessage mcm = (ChatMessage) messagesArrayList.get(i);
                if (mcm.getMessageId().equals(msgId)) {
                    return;
                }
            }
        }
        if (typeString.equals("user-nickname-changed")) {
            AdminTextChangeMessageType textChangeMessage = new AdminTextChangeMessageType(jsonObject);
            try {
                MyLog.e("message_name_change", databaseManager.getGroupDataByGroupId(textChangeMessage.getGroupId(), "group_users").toString());
                // Only the nickname is passed; the image argument is empty.
                refreshUserData(textChangeMessage.getUsersId(), textChangeMessage.getMessageBody().getString("name_new").toString(), "");
                // The stored group members are updated from the same event JSON.
                databaseManager.updateSingleMemberDetailInGroup(textChangeMessage.getGroupId(), typeString, jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (typeString.equals("typing")) {
            try {
                // Typing events carry the typist's user_id.
                displayTypingForUser(jsonObject.get("user_id").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (typeString.equals("randomiser-created")) {
            RandomiserMessageType randomiserMessageType = new RandomiserMessageType(jsonObject);
            // Appended at the end of the list, unlike live rows, which go in at index 0.
            messagesArrayList.add(randomiserMessageType);
        } else if (typeString.equals("user-image-changed")) {
            AdminImageChangeMessageType imageChangeMessageType = new AdminImageChangeMessageType(jsonObject);
            try {
                // Only the image url is passed; the name argument is empty.
                refreshUserData(imageChangeMessageType.getUsersId(), "", imageChangeMessageType.getMessageBody().getString("url").toString());
                databaseManager.updateSingleMemberDetailInGroup(imageChangeMessageType.getGroupId(), typeString, jsonObject.toString());
                imageChangeMessageType.getMessageBody().get("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (typeString.equals("group-name-changed")) {

            AdminTextChangeMessageType adminTextChangeMessageType = new AdminTextChangeMessageType(jsonObject);
            try {
                ((TextView) findViewById(R.id.dateLabel)).setText(adminTextChangeMessageType.getMessageBody().get("name_new").toString());
                ContentValues values = new ContentValues();
                values.put("name", adminTextChangeMessageType.getMessageBody().get("name_new").toString());
                databaseManager.updateGroupsTable(values, adminTextChangeMessageType.getGroupId());
                currentGroup.setName(adminTextChangeMessageType.getMessageBody().get("name_new").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (typeString.equals("group-image-changed")) {
            AdminImageChangeMessageType adminImageChangeMessageType = new AdminImageChangeMessageType(jsonObject);
            ContentValues values = new ContentValues();
            // The group's thumbnail is updated both in the database and in currentGroup.
            values.put("image_thumbnail", adminImageChangeMessageType.getImageUrl().toString());
            databaseManager.updateGroupsTable(values, adminImageChangeMessageType.getGroupId());
            currentGroup.setImageThumbnail(adminImageChangeMessageType.getImageUrl());

        } else if (typeString.equals("poll-created")) {
            // A live poll opens its vote screen at once, without going through the pollsArray
            // queue.
            ScreenShotTakenMessageType screenShotTakenMessageType = new ScreenShotTakenMessageType(jsonObject);
            // Group-block polls open the block-vote screen; every other poll type opens the
            // general poll screen.
            if (screenShotTakenMessageType.getPollType().equals("group-block")) {
                Intent intent = new Intent(this, BlockVoteViewController.class);
                intent.putExtra("currentPoll", screenShotTakenMessageType);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, PollViewController.class);
                intent.putExtra("currentPoll", screenShotTakenMessageType);
                startActivity(intent);
            }
        } else if (typeString.equals("message-vote")) {
            MyLog.e("message_vote", jsonObject.toString());
            VoteMessageType voteMessageType = new VoteMessageType(jsonObject);
            String createdUserId = voteMessageType.getCreatedUserId();
            CustomPreferences.getInstance();
            // Votes cast by the current user are ignored here.
            if (!createdUserId.equals(CustomPreferences.preferences.getString("userId", ""))) {
                if (voteMessageType.getTypeString().equals("message-vote")) {
                    // A vote on a message not stored here (an older one not loaded yet) has no
                    // row to update.
                    if (voteMessageType.getVoteTypeString().equals("message") && databaseManager.getMessageByMessageId(voteMessageType.getVoteEntityId()) != null) {
                        try {
                            final ChatMessage tempChatMessage = new ChatMessage(new JSONObject(databaseManager.getMessageByMessageId(voteMessageType.getVoteEntityId())));
                            DataManager manager = new DataManager();
                            // After the request returns, the stored copy is read again and its
                            // vote count and voters are copied onto the matching row. Only that
                            // row is redrawn.
                            manager.getMessageByMessageId(tempChatMessage.getMessageId(), new DataManager.ResponseListener() {
                                @Override
                                public void onResponse(Response res) {
                                    if (res != null) {
                                        String message = databaseManager.getMessageByMessageId(tempChatMessage.getMessageId());
                                        if (message != null) {
                                            try {
                                                ChatMessage cm = new ChatMessage(new JSONObject(message));
                                                for (int i = 0; i < messagesArrayList.size(); i++) {
                                                    ChatMessage cmi = (ChatMessage) messagesArrayList.get(i);
                                                    if (cmi.getMessageId().equals(tempChatMessage.getMessageId())) {
                                                        cmi.setUpVotes(cm.getUpVotes());
                                                        cmi.setUsersVoted(cm.getUsersVoted());
                                                        messagesArrayList.set(i, cmi);
                                                        adapter.notifyItemChanged(i);
                                                        return;
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Throwable res) {

                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else if (typeString.equals("chat-join")) {
            ScreenShotTakenMessageType joinMessageDataType = new ScreenShotTakenMessageType(jsonObject);
            // The join of an unblocked user leaves the stored member list as is; any other join
            // empties it and then reloads members.
            if (!joinMessageDataType.isUserUnblocked()) {
                ContentValues cv = new ContentValues();
                cv.put("group_users", "");
                try {
                    databaseManager.updateGroupsTable(cv, jsonObject.getString("group_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loadGroupUsers();
            }
        } else if (typeString.equals("chat-forfeit")) {
            // A forfeit always empties the stored member list before members are reloaded.
            ContentValues cv = new ContentValues();
            cv.put("group_users", "");
            try {
                databaseManager.updateGroupsTable(cv, jsonObject.getString("group_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            loadGroupUsers();
        } else if (typeString.equals("group-admin-changed")) {
            // Admin changes need no handling here.
        } else if (typeString.equals("poll-decided")) {
            VoteMessageType voteMessageType = new VoteMessageType(jsonObject);
            // Only a decided group-block poll with result "yes" (case-insensitive) that names the
            // current user blocks this screen. The block is saved to the database, input is
            // disabled, the footer is dimmed to 0.4 alpha and the block notice is shown.
            if (voteMessageType.getVoteTypeString().equals("group-block")) {
                if (voteMessageType.getResult().toLowerCase().equals("yes")) {
                    CustomPreferences.getInstance();
                    if (CustomPreferences.preferences.getString("userId", "").equals(voteMessageType.getEffectedUser())) {
                        databaseManager.updateUserStatusInAGroup(currentGroupId, voteMessageType.getEffectedUser(), "blocked");
                        imageButtonAdd.setEnabled(false);
                        footerView.setAlpha(0.4f);
                        findViewById(R.id.editText).setEnabled(false);
                        findViewById(R.id.imageButton7).setEnabled(false);
                        findViewById(R.id.imageButton8).setEnabled(false);
                        tvBlockMesssage.setVisibility(View.VISIBLE);
                        userStatus = "blocked";
                        // Members are reloaded afterwards; the fresh reply keeps input disabled
                        // when it reports the user as blocked.
                        loadGroupUsers();
                    }
                }
            }
        }
    }

    /**
     * Inserts day headers while messages are appended in order. A header is held back in
     * tempTimeStamp and only added once a later call falls on a different day, so it lands after
     * the messages of the day it names. Example: times on day A, A, then B. The first call records
     * day A, the second replaces the held header, and the third appends the A header carrying the
     * second time, then holds B.
     */
    void addTimeToChat(String insertedTime) {
        boolean isAdded = false;
        // A null time means now, in whole seconds.
        if (insertedTime == null) {
            long tsLong = new Date().getTime() / 1000;
            insertedTime = "" + tsLong;
        }
        TimeStampMessageType timeStampMessageType = new TimeStampMessageType(insertedTime);
        // Times are in seconds since the epoch and are scaled to milliseconds here. Days are
        // compared as dd-MM-yyyy strings in the device's default time zone.
        Date d = new Date(Long.parseLong(insertedTime) * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        String date = sdf.format(d);
        Log.e("DateTime", date);
        // A day already listed in alTimeStamps never gets a second header.
        for (int i = 0; i < alTimeStamps.size(); i++) {
            TimeStampMessageType tm = alTimeStamps.get(i);
            Date d2 = new Date(Long.parseLong(tm.getCreatedDate()) * 1000L);
            String date2 = sdf.format(d2);
            if (date.equals(date2)) {
                isAdded = true;
                break;
            }
        }
        if (!isAdded) {
            // The first call of a run only records the day; no header is added yet.
            if (tempDate == null) {
                // tempDate is not moved when the day already has a header, so a later day is
                // compared with the last day that got none.
                tempDate = date;
            } else {
                if (!tempDate.equals(date)) {
                    // tempTimeStamp still holds the previous call's header here, which belongs to
                    // tempDate, not to the new day.
                    alTimeStamps.add(tempTimeStamp);
                    // Appended at the end, after the earlier day's rows, so in the reversed layout
                    // it shows above them.
                    messagesArrayList.add(tempTimeStamp);
                    tempDate = date;
                }
            }
        }
        // This is updated on every call, even when the day already has a header, so the held
        // header always carries the latest time seen.
        tempTimeStamp = timeStampMessageType;
    }


    /**
     * Inserts a header at index 0 straight away if its day has none yet. Unlike addTimeToChat,
     * nothing is held back.
     */
    void addTimeToChatDirect(String insertedTime) {
        boolean isAdded = false;
        if (insertedTime == null) {
            long tsLong = new Date().getTime() / 1000;
            insertedTime = "" + tsLong;
        }
        TimeStampMessageType timeStampMessageType = new TimeStampMessageType(insertedTime);
        Date d = new Date(Long.parseLong(insertedTime) * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        String date = sdf.format(d);
        Log.e("DateTime", date);
        for (int i = 0; i < alTimeStamps.size(); i++) {
            TimeStampMessageType tm = alTimeStamps.get(i);
            Date d2 = new Date(Long.parseLong(tm.getCreatedDate()) * 1000L);
            String date2 = sdf.format(d2);
            if (date.equals(date2)) {
                isAdded = true;
                break;
            }
        }
        if (!isAdded) {
            // Recording the day in alTimeStamps keeps later history loads from adding a second
            // header for it.
            alTimeStamps.add(timeStampMessageType);
            // Index 0 is the newest position. Callers then add their message at index 0, which
            // pushes this header to index 1, just above the message.
            messagesArrayList.add(0, timeStampMessageType);
        }
    }

    /**
     * Returns 1 when the entry was handled and 0 when it was skipped as a duplicate, as the user's
     * own new message, as an ignored type, or on a parse error. Two cases return 1 without adding
     * a row: a new screenshot alert from the current user, and a join whose user is not known yet.
     */
    private int processMessageData(JSONObject jsonObject, boolean addToTop, boolean newMessage) {
        try {
            // A missing type throws JSONException, caught below, and the entry is skipped with 0.
            String typeString = jsonObject.get("type").toString();
            MyLog.e("TYPE", typeString + " Body message: " + jsonObject.toString());
            String msgId = "";
            if (jsonObject.has("message_id")) {
                msgId = jsonObject.optString("message_id");
            } else if (jsonObject.has("_id")) {
                msgId = jsonObject.optString("_id");
            }


            // Duplicates are detected by message_id, falling back to _id. If neither is present,
            // msgId stays empty and matches only entries with an empty id.
            for (int j = 0; j < messagesArrayList.size(); j++) {
                ChatMessage mcm = (ChatMessage) messagesArrayList.get(j);
                if (mcm.getMessageId().equals(msgId)) {
                    return 0;
                }
            }
            if (typeString.equals("text")) {
                TextMessageType textMessageType = new TextMessageType(jsonObject);
                String createdUserId = textMessageType.getCreatedUserId();
                CustomPreferences.getInstance();
                // The current user's own text, image, video and giphy messages are skipped only
                // when they arrive as new messages; loaded history still shows them.
                if (createdUserId.equals(CustomPreferences.preferences.getString("userId", ""))) {
                    if (newMessage) {
                        return 0;
                    }
                }
                // addToTop appends at the end of the list; otherwise the entry is inserted at
                // index 0.
                if (addToTop) {
                    messagesArrayList.add(textMessageType);
                } else {
                    messagesArrayList.add(0, textMessageType);
                }
                return 1;
            } else if (typeString.equals("image")) {
                ImageMessageType imageMessageType = new ImageMessageType(jsonObject);
                String createdUserId = imageMessageType.getCreatedUserId();
                CustomPreferences.getInstance();
                if (createdUserId.equals(CustomPreferences.preferences.getString("userId", ""))) {
                    if (newMessage) {
                        return 0;
                    }
                }
                if (addToTop) {
                    messagesArrayList.add(imageMessageType);
                } else {
                    messagesArrayList.add(0, imageMessageType);
                }
                return 1;
            } else if (typeString.equals("video")) {
                VideoMessageType videoMessageType = new VideoMessageType(jsonObject);
                String createdUserId = videoMessageType.getCreatedUserId();
                CustomPreferences.getInstance();
                if (createdUserId.equals(CustomPreferences.preferences.getString("userId", ""))) {
                    if (newMessage) {
                        return 0;
                    }
                }
                if (addToTop) {
                    messagesArrayList.add(videoMessageType);
                } else {
                    messagesArrayList.add(0, videoMessageType);
                }
                return 1;
            } else if (typeString.equals("giphy")) {
                GiphyMessageType giphyMessageType = new GiphyMessageType(jsonObject);
                String createdUserId = giphyMessageType.getCreatedUserId();
                CustomPreferences.getInstance();
                if (createdUserId.equals(CustomPreferences.preferences.getString("userId", ""))) {
                    if (newMessage) {
                        return 0;
                    }
                }
                if (addToTop) {
                    messagesArrayList.add(giphyMessageType);
                } else {
                    messagesArrayList.add(0, giphyMessageType);
                }
                return 1;
            } else if (typeString.equals("randomiser-created")) {
                RandomiserMessageType randomiserMessageType = new RandomiserMessageType(jsonObject);
                if (addToTop) {
                    messagesArrayList.add(randomiserMessageType);
                } else {
                    // Animation is set only for entries inserted at index 0; appended randomisers
                    // keep whatever the constructor set.
                    if (newMessage) {
                        randomiserMessageType.setAnimated(true);
                    } else {
                        randomiserMessageType.setAnimated(false);
                    }

                    messagesArrayList.add(0, randomiserMessageType);
                }
                return 1;

            } else if (typeString.equals("screenshot-alert")) {
                ScreenShotTakenMessageType screenShotTakenMessageType = new ScreenShotTakenMessageType(jsonObject);
                if (addToTop) {
                    messagesArrayList.add(screenShotTakenMessageType);
                } else {
                    // A new screenshot alert from the current user is reported as handled (1) but
                    // never added.
                    if (newMessage) {
                        String createdUserId = screenShotTakenMessageType.getCreatedUserId();
                        CustomPreferences.getInstance();
                        if (createdUserId.equals(CustomPreferences.preferences.getString("userId", ""))) {
                            return 1;
                        }
                    }
                    messagesArrayList.add(0, screenShotTakenMessageType);
                }
                return 1;
            } else if (typeString.equals("chat-join")) {
                MyLog.e("chatjoin:", "" + jsonObject.toString());
                try {
                    JSONObject bodyData = new JSONObject(jsonObject.get("body").toString());
                    ScreenShotTakenMessageType joinMessage = new ScreenShotTakenMessageType(jsonObject);
                    MyLog.e("name_user", "" + GroupHelper.getInstance().getGroupUserNameWithId(bodyData.getString("user_id")));
                    // A member not loaded yet ("") or without a name ("null") has the raw JSON
                    // parked in pendingJoinChat and no row is added, yet 1 is still returned.
                    if (GroupHelper.getInstance().getGroupUserNameWithId(bodyData.getString("user_id")).matches("|null")) {
                        pendingJoinChat.add(jsonObject);
                    } else {
                        if (addToTop) {
                            messagesArrayList.add(joinMessage);
                        } else {
                            messagesArrayList.add(0, joinMessage);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return 1;
            } else if (typeString.equals("chat-forfeit")) {
                ScreenShotTakenMessageType forfeitMessage = new ScreenShotTakenMessageType(jsonObject);
                if (addToTop) {
                    messagesArrayList.add(forfeitMessage);
                } else {
                    messagesArrayList.add(0, forfeitMessage);
                }
                return 1;
            } else if (typeString.equals("chat-rejoin")) {
                // Rejoins are skipped and add no row.
                return 0;
            } else if (typeString.equals("poll-created")) {
                ScreenShotTakenMessageType pollMessageDataType = new ScreenShotTakenMessageType(jsonObject);
                MyLog.e("polllll", "" + addToTop + "" + pollMessageDataType.getPollName());
                if (addToTop) {
                    messagesArrayList.add(pollMessageDataType);
                } else {
                    messagesArrayList.add(0, pollMessageDataType);
                }
                return 1;
            } else if (typeString.equals("poll-decided")) {
                MyLog.e("poll_decided", "" + jsonObject.toString());
                VoteMessageType voteMessageType = new VoteMessageType(jsonObject);
                MyLog.e("pollslslsl", "" + jsonObject.toString());
                if (addToTop) {
                    messagesArrayList.add(voteMessageType);
                } else {
                    messagesArrayList.add(0, voteMessageType);
                }
                return 1;
            } else if (typeString.equals("event-created")) {
                EventMessageType eventMessageType = new EventMessageType(jsonObject);
                if (addToTop) {
                    messagesArrayList.add(eventMessageType);
                } else {
                    messagesArrayList.add(0, eventMessageType);
                }
                return 1;
            } else if (typeString.equals("event-updated")) {
                // Event updates add no row; created, deleted and response events are shown.
                return 0;
            } else if (typeString.equals("event-deleted")) {
                EventMessageType eventMessageType = new EventMessageType(jsonObject);
                if (addToTop) {
                    messagesArrayList.add(eventMessageType);
                } else {
                    messagesArrayList.add(0, eventMessageType);
                }
                return 1;
            } else if (typeString.equals("event-response")) {
                EventMessageType eventMessageType = new EventMessageType(jsonObject);
                if (addToTop) {
                    messagesArrayList.add(eventMessageType);
                } else {
                    messagesArrayList.add(0, eventMessageType);
                }
                return 1;
            } else if (typeString.equals("user-nickname-changed")) {
                AdminTextChangeMessageType adminTextChangeMessageType = new AdminTextChangeMessageType(jsonObject);
                if (addToTop) {
                    messagesArrayList.add(adminTextChangeMessageType);
                } else {
                    messagesArrayList.add(0, adminTextChangeMessageType);
                }
                return 1;
            } else if (typeString.equals("user-image-changed")) {
                AdminImageChangeMessageType adminImageChangeMessageType = new AdminImageChangeMessageType(jsonObject);
                if (addToTop) {
                    messagesArrayList.add(adminImageChangeMessageType);
                } else {
                    messagesArrayList.add(0, adminImageChangeMessageType);
                }
                return 1;
            } else if (typeString.equals("group-name-changed")) {
                AdminTextChangeMessageType adminTextChangeMessageType = new AdminTextChangeMessageType(jsonObject);
                if (addToTop) {
                    messagesArrayList.add(adminTextChangeMessageType);
                } else {
                    messagesArrayList.add(0, adminTextChangeMessageType);
                }
                return 1;
            } else if (typeString.equals("group-image-changed")) {
                AdminImageChangeMessageType adminImageChangeMessageType = new AdminImageChangeMessageType(jsonObject);
                if (addToTop) {
                    messagesArrayList.add(adminImageChangeMessageType);
                } else {
                    messagesArrayList.add(0, adminImageChangeMessageType);
                }
                return 1;
            } else if (typeString.equals("group-admin-changed")) {
                // Admin changes add no row.
                return 0;
            } else if (typeString.equals("message-vote")) {
                VoteMessageType voteMessageType = new VoteMessageType(jsonObject);
                // Only poll votes become rows; any other vote type falls through to return 0.
                if (voteMessageType.getVoteTypeString().equals("poll")) {
                    boolean isSame = false;
                    // A poll vote matching oldPNMessage's id is dropped once, and oldPNMessage is
                    // cleared so the next one is shown.
                    if (oldPNMessage != null) {
                        for (int j = 0; j < messagesArrayList.size(); j++) {
                            ChatMessage cm = (ChatMessage) messagesArrayList.get(j);
                            // A null id on either side stops the scan and drops the vote.
                            if (cm.getMessageId() == null || oldPNMessage.getMessageId() == null) {
                                return 0;
                            }
                            if (oldPNMessage.getMessageId().equals(cm.getMessageId())) {
                                isSame = true;
                                oldPNMessage = null;
                                break;
                            }
                        }
                    }
                    if (isSame) {
                        return 0;
                    }
                    if (addToTop) {
                        messagesArrayList.add(voteMessageType);
                    } else {
                        messagesArrayList.add(0, voteMessageType);
                    }
                    return 1;
                }
            } else {
                // Unknown types are only logged and return 0.
                MyLog.e("type_unused_in_view", typeString);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void backButtonPressed(View view) {
        finish();
    }

    public void takePhotoButtonPressed(View view) {
         // VideoViewController returns either PhotoUri or VideoUri; onActivityResult reads both
         // under PICK_IMAGE.
         startActivityForResult(new Intent(this, VideoViewController.class), PICK_IMAGE);
    }

    public void galleryButtonPressed(View view) {
        Intent intent = new Intent();
        // The space-separated type lets both kinds through the chooser, and EXTRA_MIME_TYPES
        // narrows the picker to images and videos where it is supported.
        intent.setType("image/* video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*","video/*"});
        startActivityForResult(Intent.createChooser(intent,"Select Media"), PICK_GALLERY_ITEM);
    }

    /**
     * Request codes: PICK_IMAGE is the capture screen, PICK_GALLERY_ITEM the gallery picker,
     * CROP_REQ_ID the image confirmation, and CONFIRM_VIDEO the video confirmation.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results from the capture and gallery screens are handled; cancelled ones
        // do nothing.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
            try {
                MyLog.e("FIRST IMAGE = ","1");
                // A capture result carrying "PhotoUri" is an image. Without it, the result is read
                // as a video from "VideoUri".
                Parcelable imageData = data.getParcelableExtra("PhotoUri");
                if (imageData != null) {
                    Uri imageUri =(Uri) imageData;
                    if (imageUri != null) {
                        MyLog.e("FIRST IMAGE = ","2");
                        createImageMessage(imageUri);
                    } else {
                        MyLog.e("FIRST IMAGE = ","3");

                        Uri selectedImage = data.getData();
                        sendBackImage(selectedImage);
                    }
                } else {
                    Parcelable videoFile = data.getParcelableExtra("VideoUri");
                    MyLog.e("GOT VIDEO!", "Thanks!" + videoFile);
                    // Captured videos skip the confirmation screen and go straight to
                    // createVideoMessage.
                    createVideoMessage((Uri)videoFile);
                }
            } catch (Exception e) {
                // Any failure here, including missing extras, is only logged, and the result is
                // dropped.
                MyLog.e("Error:", e.getMessage());
            }
        } else if (requestCode == PICK_GALLERY_ITEM && resultCode == RESULT_OK) {
            Uri selectedImageUri = data.getData();

            // A picked Uri whose path contains "video", or whose provider gives a video type (a
            // file manager's), is confirmed as a video; anything else goes through image
            // confirmation.
            if (selectedImageUri.getPath().contains("video") || String.valueOf(getContentResolver().getType(selectedImageUri)).startsWith("video")) {
               Uri selectedVideo = data.getData();
                 sendBackVideo(selectedVideo);

            } else {
                Uri selectedImage = data.getData();
                sendBackImage(selectedImage);

            }

        } else if (requestCode == CROP_REQ_ID) {
            if (resultCode == RESULT_OK) {

                // The confirmation screen returns "PhotoUri" as a String, unlike the capture
                // screen, which returns it as a Parcelable.
                Uri resultUri = Uri.parse(data.getExtras().getString("PhotoUri"));
                MyLog.e("resultUri", "" + resultUri.toString());
                createImageMessage(resultUri);
            } else if (resultCode == RESULT_CANCELED) {
                // A cancelled confirmation taps imageButton8 in code, so that button's action runs
                // again.
                findViewById(R.id.imageButton8).performClick();
            }
        } else if (requestCode == CONFIRM_VIDEO) {
            if (resultCode == RESULT_OK) {
                MyLog.e("GOT VIDEO!", "Thanks!" + videoUri);
                createVideoMessage(videoUri);
            } else if (resultCode == RESULT_CANCELED) {
                findViewById(R.id.imageButton8).performClick();
            }

        }


    }


    /**
     * Judges only by the file name's extension. A name with no known type returns false.
     */
    public static boolean isVideoFile(String path) {
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("video");
    }


    /**
     * Called once from onCreate, before any listener is attached.
     */
    public void initViews() {
        imageView = (ImageView) findViewById(R.id.imageView);
        extraView = (ConstraintLayout) findViewById(R.id.extraView);
        footerView = (ConstraintLayout) findViewById(R.id.footerView);
        giphyView = (ConstraintLayout) findViewById(R.id.giphyView);
        recyclerView = (RecyclerView) findViewById(R.id.chatRecyclerView);
        // The reverse layout puts adapter position 0 at the bottom. Adding at index 0 therefore
        // shows the newest message at the bottom of the chat.
        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);

        imageButtonAdd = (ImageButton) findViewById(R.id.imageButton4);
        groupUsersConstraintView =  (ConstraintLayout) findViewById(R.id.groupUsersConstraintView);
        headerView = (ConstraintLayout) findViewById(R.id.headerView);
        groupUserRecyclerView = (RecyclerView) findViewById(R.id.groupUserRecyclerView);
        tvPeopleNeeded = (TextView) findViewById(R.id.tvPeopleNeeded);
        editTextGiphy = (EditText) findViewById(R.id.editTextGiphy);
        contentLayout = (CoordinatorLayout) findViewById(R.id.contentLayout);
        tvNoIntenetConnection = (TextView) findViewById(R.id.tvNoIntenetConnection);
        tvBlockMesssage = (TextView) findViewById(R.id.tvBlockMesssage);

    }

    public void hideKeyboard(View v) {

        // A null view does nothing, since there is no window token to hide the keyboard from.
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private void sendBackImage(Uri imageUri) {
        // The confirmation screen gets the picked Uri under uri and returns the final one as the
        // string PhotoUri, read under CROP_REQ_ID.
        Intent intent = new Intent(this, CameraConfirmViewControllerWithoutCrop.class);
        intent.putExtra("uri", imageUri);
        MyLog.e("cameraUri", "" + imageUri);

        startActivityForResult(intent, CROP_REQ_ID);
    }

    private void sendBackVideo(Uri videoLocation) {

        // Kept in a field because the CONFIRM_VIDEO result is read from videoUri, not from the
        // returned intent.
        videoUri = videoLocation;
        Intent intent = new Intent(this, VideoConfirmViewController.class);
        intent.putExtra("videoFile", videoUri);
        startActivityForResult(intent, CONFIRM_VIDEO);

    }

    private void showValidationMessage(String errorMessage) {
        AlertDialog.Builder builder;
        // On API 21 and above, the dialog uses the Material alert theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("Error")
                .setMessage(errorMessage)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Adds a local pending image message, uploads the image, then creates the server message and
     * updates the pending entry in place. A null path stops before anything is stored.
     */
    private void createImageMessage(Uri imageLocation) {
         ImageMessageType imageMessage = new ImageMessageType();
        String path = "";
        try {
            path = PathUtil.getPath(this, imageLocation);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if(path == null){
            Toast.makeText(this,"Unssuported File",Toast.LENGTH_SHORT).show();
        }else {
            imageMessage.setImageUrl(path);
            MyLog.e("PATTTTTTT", path);
            imageMessage.setCreatedUserId(CustomPreferences.getInstance().preferences.getString("userId", ""));
            imageMessage.setCurrentUser(CustomPreferences.getInstance().preferences.getString("userId", ""));
            final String tempMsgId = createLocalMessageId();
            imageMessage.setMessageId(tempMsgId);
            String time = getUnixTime();

            imageMessage.setUpdatedDate(time);
            imageMessage.setCreatedDate(time);
            // The pending message is recorded as ongoing, stored with status 0 and shown before
            // any network call, so it appears right away and survives in the database if the
            // upload never finishes.
            OnGoingMessageIds.getInstance().addMsgIdToOngoing(tempMsgId);
            imageMessage.setMessageStatus(0);

            // The type string must be one of createPendingMessages' cases for the body and _id to
            // be filled.
            ContentValues values = createPendingMessages(imageMessage.getTypeString(), imageMessage);
            databaseManager.insertMessage(values, currentGroup.getGroupId(), 0);

            messagesArrayList.add(0, imageMessage);
            adapter.notifyDataSetChanged();
            MyLog.e("bbbb", "call");
            scrollChatToBotom();
            DatabaseHelper databaseHelper2 = new DatabaseHelper(this);
            databaseHelper2.setCompletionHandler(new CompletionHandler() {
                @Override
                public void hande(Object returnData) {

                    try {
                        JSONObject jsonData = new JSONObject(returnData.toString());
                        String imageUrl = jsonData.get("url").toString();
                        if (!imageUrl.contains("http")) {
                            imageUrl = "http:" + imageUrl;
                        }
                        // The pending row shows the remote url while the message itself is being
                        // created.
                        imageMessage.setImageUrl(imageUrl);
                        recyclerView.getAdapter().notifyDataSetChanged();
                        MyLog.e("CALLING WS", "GO GO SERVICE");

                        DatabaseHelper databaseHelper = new DatabaseHelper(GroupChatViewController.this);
                        databaseHelper.setCompletionHandler(new CompletionHandler() {
                            @Override
                            public void hande(Object returnData) {

                                MyLog.e("RESPONSE = ", returnData.toString());

                                try {
                                    JSONObject jsonData = new JSONObject(returnData.toString());
                                    // Once the reply reads as the server copy, the local pending
                                    // row is swapped for it, stored with status 1. The temporary
                                    // id is retired only after the server id is known.
                                    databaseManager.deleteMesageByMesssageId(tempMsgId);
                                    databaseManager.insertMessage(jsonData, 1);
                                    // The sent row is found as itself, since newer rows go in at
                                    // the front and older history at the end meanwhile.
                                    int newIndex2 = messagesArrayList.indexOf(imageMessage);
                                    ImageMessageType newImageMessage = new ImageMessageType(jsonData);
                                    newImageMessage.setMessageStatus(1);
                                    ImageMessageType oldImageMessage = (ImageMessageType) messagesArrayList.get(newIndex2);
                                    oldImageMessage.setMessageId(newImageMessage.getMessageId());
                                    oldImageMessage.setMessageStatus(1);
                                    oldImageMessage.setImageUrl(newImageMessage.getImageUrl());
                                    OnGoingMessageIds.getInstance().removeMessageFromOngoing(tempMsgId, oldImageMessage.getMessageId());
                                    messagesArrayList.set(newIndex2, oldImageMessage);
                                    adapter.notifyItemChanged(newIndex2);
                                    newImageMessage.setMessageStatus(1);

                                    // Once the screen is no longer alive, the result is posted as
                                    // a sticky event, so a subscriber that registers later still
                                    // gets the finished message.
                                    if (!isAlive) {
                                        OnMessageSendCompleted onMessageSendCompleted = new OnMessageSendCompleted(tempMsgId, newImageMessage);
                                        EventBus.getDefault().postSticky(onMessageSendCompleted);
                                    }

                                    scrollChatToBotom();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // As for text: the id leaves the ongoing set, so the pending
                                    // row is sent again.
                                    OnGoingMessageIds.removeMessageFromOngoing(tempMsgId, null);
                                }
                            }
                        });


                        // The message is created with the uploaded url, only after the upload has
                        // replied.
                        databaseHelper.createMessageForGroupId(currentGroup.getGroupId(), imageMessage);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        OnGoingMessageIds.removeMessageFromOngoing(tempMsgId, null);
                    }

                }

            });

            try {
                // Uploading the asset comes first. Its completion handler creates the chat message
                // with the returned URL, so the message is sent only after the image upload
                // replies.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageLocation);
                // Reads the full bitmap from the picked Uri before the upload. An IOException here
                // means no upload, and the pending row and list entry stay in place.
                databaseHelper2.createAsset(this, bitmap, null, 70, imageMessage.getMessageId());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void uploadVideoInService(Bitmap thumbnail,String videoPath,String pendingMsgId)
    {

        // The upload only happens while the service is bound; before that, the pending message
        // stays stored with status 0.
        if(uploadService!=null)
        {
            MyLog.e("New Item Size",""+adapter.getItemCount());

            uploadService.uploadVideo(thumbnail,videoPath,adapter.getItemCount(),currentGroup.getGroupId(),pendingMsgId);
        }
    }

    void bindUploadService()
    {
        Intent i = new Intent(this, VideoUploadService.class);
        // Starting the service as well as binding it keeps it running after the activity unbinds,
        // until stopService is called.
        startService(i);
        bindService(i,serviceConnection, Context.BIND_AUTO_CREATE);
    }

    void stopService()
    {
        Intent intent = new Intent(this,VideoUploadService.class);
        stopService(intent);
    }


    boolean isContextAlive(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() ) {
                return false;
            }
        }
        return false;
    }

    /**
     * Adds a pending video message and hands the upload to VideoUploadService. An empty or null
     * path, or a file over the size limit, stops before anything is stored.
     */
    private void createVideoMessage(Uri videoLocation) {
        final VideoMessageType videoMessage = new VideoMessageType();
        videoMessage.setTypeString("video");
        videoMessage.setCreatedUserId(CustomPreferences.getInstance().preferences.getString("userId", ""));
        videoMessage.setCurrentUser(CustomPreferences.getInstance().preferences.getString("userId", ""));
        String path = "";
        try {
            path = PathUtil.getPath(this, videoLocation);
            if(path == null || path.equals("")){
                Toast.makeText(this,"Invalid Uri",Toast.LENGTH_SHORT).show();
                return;
            }
            File f = new File(path);
            // Integer division truncates to whole megabytes. A 20.9 MB file gives 20 and passes;
            // 21 MB and above is rejected. A file that does not exist has length 0.
            long fileSize = f.length()/(1024*1024);
            if(fileSize > 20){
                Toast.makeText(this,"File size must be less than 20MB",Toast.LENGTH_SHORT).show();
                return;
            }
            MyLog.e("filesize",""+fileSize);

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        MyLog.e("INITIAL ARRAY = ", "" + messagesArrayList.toString());
        try {
            MyLog.e("pathhhsss", path);
            // A null thumbnail means no frame could be taken from the path. The fallback reads the
            // path as an image Uri instead.
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path,
                    MediaStore.Video.Thumbnails.MINI_KIND);
            if (thumb != null) {
                MyLog.e("Fresh video", "ok");
                videoMessage.setThumbnail(thumb);
            } else {
                MyLog.e("Gallery Video", "ok");
                thumb = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse(path));
                videoMessage.setThumbnail(thumb);
            }

            // The remote image url stays empty until the upload event fills it.
            videoMessage.setImageUrl("");
            // The video url starts as the local path, so a tap before the upload finishes plays
            // the local file.
            videoMessage.setVideoUrl(path);
            videoMessage.setCreatedUserId(CustomPreferences.getInstance().preferences.getString("userId", ""));
            videoMessage.setCurrentUser(CustomPreferences.getInstance().preferences.getString("userId", ""));
            final String tempMsgId = createLocalMessageId();
            videoMessage.setMessageId(tempMsgId);
            String time = getUnixTime();

            OnGoingMessageIds.getInstance().addMsgIdToOngoing(tempMsgId);
            MyLog.e("VideoMsgId", tempMsgId);
            videoMessage.setUpdatedDate(time);
            videoMessage.setCreatedDate(time);
            videoMessage.setMessageStatus(0);
            // Inserted at index 0 before the upload starts, so the item count passed to the
            // service already includes this message.
            messagesArrayList.add(0, videoMessage);
            ContentValues values = createPendingMessages(videoMessage.getTypeString(), videoMessage);
            databaseManager.insertMessage(values, currentGroup.getGroupId(), 0);

            adapter.notifyDataSetChanged();
            scrollChatToBotom();
            // Skipped inside uploadVideoInService while the service is not yet bound.
            uploadVideoInService(thumb, path,tempMsgId);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onImageLoaded(int position){
        if (position == 0) {
            if (((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() <= 2) {
            }
        }
    }
}
