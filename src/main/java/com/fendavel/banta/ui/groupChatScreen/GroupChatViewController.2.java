package com.fendavel.banta.ui.groupChatScreen;
import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.fendavel.banta.CompletionHandler;
import com.fendavel.banta.CustomPreferences;
import com.fendavel.banta.DatabaseHelper;
import com.fendavel.banta.GroupHelper;
import com.fendavel.banta.MyApplication;
import com.fendavel.banta.R;
import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.classes.MessageType;
import com.fendavel.banta.classes.messageTypes.GiphyMessageType;
import com.fendavel.banta.classes.messageTypes.ImageMessageType;
import com.fendavel.banta.classes.messageTypes.ScreenShotTakenMessageType;
import com.fendavel.banta.classes.messageTypes.TextMessageType;
import com.fendavel.banta.classes.messageTypes.VideoMessageType;
import com.fendavel.banta.model.VideoComEventBus.VideoComEventBus;
import com.fendavel.banta.model.eventbus.InternectConnectionMessage;
import com.fendavel.banta.model.eventbus.OnMessageSendCompleted;
import com.fendavel.banta.model.forfeit.Forfeit;
import com.fendavel.banta.service.DatabaseManager;
import com.fendavel.banta.service.VideoUploadService;
import com.fendavel.banta.utilities.MyLog;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupChatViewController extends AppCompatActivity implements GroupChatMessageListViewAdapter.GroupChatInterface, DatabaseHelper.InternetError, GroupChatMessageListViewAdapter.GroupChatInterfaceForDisableTouchEvent {
    //---------------------------------------------------------------------------------------------
    // Outlets
    //---------------------------------------------------------------------------------------------
    RecyclerView recyclerView;
    ImageView imageView;
    ImageButton imageButtonAdd;
    TextView tvNoIntenetConnection;
    ConstraintLayout footerView;
    //---------------------------------------------------------------------------------------------
    // Class Variables
    //---------------------------------------------------------------------------------------------
    String currentGroupId;
    BroadcastReceiver receiver;
    boolean isImageFitToScreen;
    DatabaseManager databaseManager;
    GroupChat currentGroup;
    GroupChatMessageListViewAdapter adapter;
    private ContentObserver contentObserver;
    private ArrayList messagesArrayList = new ArrayList();
    private boolean recentScreenshotTaken = false;
    boolean isBackGroundViewClick = false;
    private boolean firstLoad = true;
    private boolean typingNotificationAvailable = true;
    private ArrayList<String> typingUsersArray = new ArrayList<String>();
    private int savingMessage;
    private GestureDetector gestureDetector;
    private boolean recentScreenshotCall = false;

    void refreshItem(OnMessageSendCompleted onMessageSendCompleted) {
        MyLog.e("REFRESH_ADAPTER", "" + onMessageSendCompleted.getTempMessageId());
        for (int i = 0; i < messagesArrayList.size(); i++) {

            ChatMessage message = (ChatMessage) messagesArrayList.get(i);
            MyLog.e("matching_ids", message.getMessageId() + " Old" + onMessageSendCompleted.getTempMessageId() + " Result:" + message.getMessageId().equals(onMessageSendCompleted.getTempMessageId()));
            // Entries are matched by the temporary id given when sending; only the first match is
            // updated, and the scan stops there.
            if (message.getMessageId().equals(onMessageSendCompleted.getTempMessageId())) {

                MyLog.e("MYAPP_MATCHED", onMessageSendCompleted.getTempMessageId());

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
            OnMessageSendCompleted m = (OnMessageSendCompleted) al.get(j);
            adapter.refreshItem(m);
        }
        // Results collected while the screen was away have just been replayed into the adapter, so
        // the shared list is reset to stop them being applied twice.
        MyApplication.setAlMsgIdsSentSuccesfully(new ArrayList<OnMessageSendCompleted>());
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        GroupHelper.getInstance().setShowNotification(true);

    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Forfeit forfeit) {
        if (forfeit.getGroupId().equals(currentGroup.getGroupId())) {
            //disable messaging for this chat
            imageButtonAdd.setEnabled(false);
            footerView.setAlpha(0.4f);
            findViewById(R.id.editText).setEnabled(false);
            findViewById(R.id.imageButton7).setEnabled(false);
            findViewById(R.id.imageButton8).setEnabled(false);
        }
        // The forfeit is removed even when it names another group, so it does not disable any chat
        // opened later.
        EventBus.getDefault().removeStickyEvent(forfeit);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(OnMessageSendCompleted onMessageSendCompleted) {
        adapter.refreshItem(onMessageSendCompleted);
        EventBus.getDefault().removeStickyEvent(onMessageSendCompleted);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(InternectConnectionMessage message) {
        if (!message.isConnected()) {
            tvNoIntenetConnection.setVisibility(View.VISIBLE);
        } else {
            setupPubNub();
            tvNoIntenetConnection.setVisibility(View.GONE);
        }
    }

    Handler mHandlerUnsentMsg;
    Runnable mRunnableUnsentMsg;

    void checkPendingMessageAndStartService() {
        // A null result leaves any scheduled check in place without rescheduling it.
        Object msgReturn = databaseManager.getPendingMessages();
        if (msgReturn != null) {
            try {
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

                VideoMessageType textMessage = commonResponse.getVideoMessageType();
                textMessage.setMessageStatus(1);
                // The server's "_id" from the upload response replaces the local id, and status 1
                // marks the entry as sent.
                textMessage.setMessageId(jsonData.get("_id").toString());

                messagesArrayList.set(newIndex, textMessage);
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
        if (requestCode == 155) {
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
            DatabaseHelper databaseHelper = new DatabaseHelper(this);
            databaseHelper.setCompletionHandler(new CompletionHandler() {
                @Override
                public void hande(Object returnData) {

                }
            });
            databaseHelper.notifyUserIsTyping(currentGroup.getGroupId());
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    typingNotificationAvailable = true;
                }
            }, 5000);
        }
    }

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

    private void displayOverlayForPosition(int position) {
        // Only ChatMessage entries can be saved; the stored position is the one
        // saveMessageButtonPressed acts on.
        if (messagesArrayList.get(position) instanceof ChatMessage) {
            savingMessage = position;
            ConstraintLayout overlayLayout = findViewById(R.id.saveMessageOverlay);
            overlayLayout.setVisibility(View.VISIBLE);
        }
    }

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

    public void cancelSaveMessageButtonPressed(View view) {
        ConstraintLayout overlayLayout = findViewById(R.id.saveMessageOverlay);
        overlayLayout.setVisibility(View.GONE);
    }

    private void setupScreenShotDetection() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Request code 155 must stay equal to the one checked in onRequestPermissionsResult,
            // which calls this method again on a grant.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 155);
            return;
        }
        // Registering only once keeps repeated permission grants from adding a second observer.
        if (contentObserver == null) {
            // The observer's handler uses its own thread, so the media query in onChange runs off
            // the main thread.
            final HandlerThread handlerThread = new HandlerThread("content_observer");
            handlerThread.start();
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
                                    screenShotTakenMessageType.setFinalMessage(GroupHelper.getInstance().getGroupUserNameWithId(CustomPreferences.getInstance().preferences.getString("userId", "")) + " has taken a screenshot");
                                    screenShotTakenMessageType.setMessageType(MessageType.ScreenshotAlertMessage);
                                    screenShotTakenMessageType.setCreatedUserId(CustomPreferences.getInstance().preferences.getString("userId", ""));
                                    screenShotTakenMessageType.setCurrentUser(CustomPreferences.getInstance().preferences.getString("userId", ""));
                                    // The alert is inserted at index 0 for display, and the
                                    // adapter is refreshed on the UI thread because this callback
                                    // runs on the observer's own thread.
                                    messagesArrayList.add(0, screenShotTakenMessageType);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            recyclerView.getAdapter().notifyDataSetChanged();
                                        }
                                    });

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

    boolean isBound = false, isAlive = true;


    @Override
    protected void onStop() {
        super.onStop();
        isAlive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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

    VideoUploadService uploadService;
}
