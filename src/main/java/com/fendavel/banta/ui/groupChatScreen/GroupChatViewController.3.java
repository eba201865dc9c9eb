package com.fendavel.banta.ui.groupChatScreen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import com.fendavel.banta.CompletionHandler;
import com.fendavel.banta.CustomPreferences;
import com.fendavel.banta.DatabaseHelper;
import com.fendavel.banta.R;
import com.fendavel.banta.StashViewController;
import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.classes.messageTypes.GiphyMessageType;
import com.fendavel.banta.classes.messageTypes.ImageMessageType;
import com.fendavel.banta.classes.messageTypes.TextMessageType;
import com.fendavel.banta.classes.messageTypes.VideoMessageType;
import com.fendavel.banta.model.eventbus.OnMessageSendCompleted;
import com.fendavel.banta.model.eventbus.RemoveMessage;
import com.fendavel.banta.service.DatabaseManager;
import com.fendavel.banta.service.OnGoingMessageIds;
import com.fendavel.banta.service.VideoUploadService;
import com.fendavel.banta.utilities.MyLog;
import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity showing a group chat.
 */
public class GroupChatViewController extends AppCompatActivity implements GroupChatMessageListViewAdapter.GroupChatInterface,
        DatabaseHelper.InternetError, GroupChatMessageListViewAdapter.GroupChatInterfaceForDisableTouchEvent{


    ImageButton imageButtonAdd;

    String currentGroupId;
    GroupChat currentGroup;

    DatabaseManager databaseManager;

    private boolean loadingHistory = false;
    private int currentPage = 0;

    //adapter to bind messages into the recycler view
    GroupChatMessageListViewAdapter adapter;
    /**
     * Holds ChatMessage subtypes with the newest at index 0. Loops cast each item back to
     * ChatMessage.
     */
    private ArrayList messagesArrayList = new ArrayList();
    RecyclerView recyclerView;
    LinearLayoutManager linearLayoutManager;


    ConstraintLayout footerView;
    ConstraintLayout extraView;
    ConstraintLayout giphyView;

    EditText etChatBox;
    VideoUploadService uploadService;
    ConstraintLayout.LayoutParams etChatLayoutParam = null;
    boolean isNewParamSet;


    EditText editTextGiphy;
    /**
     * When false, send results are also posted as sticky events instead of only updating this
     * screen.
     */
    boolean isAlive = true;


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

    private void setupReturnKeyPressed() {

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
            String tempMsgId = createLocalMessageId();
            textMessage.setMessageId(tempMsgId);
            String time = getUnixTime();
            textMessage.setUpdatedDate(time);
            textMessage.setCreatedDate(time);
            textMessage.setMessageStatus(0);
            ContentValues values = createPendingMessages("text", textMessage);
            databaseManager.insertMessage(values, currentGroup.getGroupId(), 0);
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
            databaseHelper.createMessageForGroupId(currentGroupId, textMessage);


        }
    }

    Handler mHandlerUnsentMsg;
    Runnable mRunnableUnsentMsg;

    /**
     * Sticky subscriber, so the event can arrive as soon as this object registers with the
     * EventBus. For that reason mHandlerUnsentMsg and mRunnableUnsentMsg must already be assigned
     * by then. Any other status string is logged and ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(String status) {
        MyLog.e("GroupChatViewController", status);
        if (status.equals("com.fendavel.banta.message.restartservice")) {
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
        ContentValues values = null;
        values = new ContentValues();
        values.put("message_status", 0);
        values.put("type", type);
        String timeStamp = "";
        values.put("group_id", currentGroup.getGroupId());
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
        hideKeyboard(view);
        MyLog.e("visiblity", extraView.isShown() + "");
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

    private void setRecyclerViewScrollListener() {
        recyclerView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (recyclerView.computeVerticalScrollOffset() <= 100) {
                    MyLog.e("LOADING SCROLL", "HISTORY");

                }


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

}
