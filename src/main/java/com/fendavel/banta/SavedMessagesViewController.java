/*
 * Shows the current user's saved chat messages in a bottom-anchored list and lets the user open
 * media or toggle a message's saved state. onCreate sets up the views and item touch handling,
 * then loadHistoryData asks DatabaseHelper for the saved messages of the stored userId. Its
 * completion handler parses the JSON reply, turns each entry into a typed message object through
 * processMessageData, and attaches or refreshes the adapter. The list uses a reversed layout, so
 * index 0 is drawn at the bottom and scrolling to 0 shows that end. A tap opens a video in another
 * activity or an image in the full-screen ImageView, while a long press records the index in
 * savingMessage and reveals the save overlay whose buttons act on that index.
 */
package com.fendavel.banta;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.signature.StringSignature;
import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.classes.messageTypes.AdminImageChangeMessageType;
import com.fendavel.banta.classes.messageTypes.AdminTextChangeMessageType;
import com.fendavel.banta.classes.messageTypes.EventMessageType;
import com.fendavel.banta.classes.messageTypes.GiphyMessageType;
import com.fendavel.banta.classes.messageTypes.ImageMessageType;
import com.fendavel.banta.classes.messageTypes.RandomiserMessageType;
import com.fendavel.banta.classes.messageTypes.ScreenShotTakenMessageType;
import com.fendavel.banta.classes.messageTypes.TextMessageType;
import com.fendavel.banta.classes.messageTypes.VideoMessageType;
import com.fendavel.banta.classes.messageTypes.VoteMessageType;
import com.fendavel.banta.ui.groupChatScreen.GroupChatMessageListViewAdapter;
import com.fendavel.banta.utilities.MyLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedMessagesViewController extends AppCompatActivity implements GroupChatMessageListViewAdapter.GroupChatInterface {

    GroupChatMessageListViewAdapter adapter;
    RecyclerView recyclerView;
    LinearLayoutManager linearLayoutManager;
    ImageView imageView;
    /**
     * True while the full-screen ImageView is showing a tapped image; the back button and taps on
     * the image check it so they close that view first.
     */
    boolean isImageFitToScreen;
    GroupChat currentGroup;
    /**
     * Index into messagesArrayList set by the last long press on a ChatMessage;
     * saveMessageButtonPressed reads it, so it must be set before the overlay button is used.
     */
    private int savingMessage;

    /**
     * Holds message objects of mixed types in display order; index 0 is drawn at the bottom
     * because the layout is reversed, and the adapter and the touch handlers all read positions
     * from this same list.
     */
    private ArrayList  messagesArrayList = new ArrayList<>();
    private boolean loadingHistory = true;
    private int currentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saved_messages_view_controller);
        initViews();


        isImageFitToScreen = false;

        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new GroupChatMessageListViewAdapter(messagesArrayList, this);

        // Positions from the touch listener are list indices, so the instanceof checks below read
        // the item type directly from messagesArrayList.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                if(messagesArrayList.get(position) instanceof VideoMessageType) {
                    final VideoMessageType videoMessageType = (VideoMessageType) messagesArrayList.get(position);
                    // Only the video URL is passed on, under the "videoUrl" key.
                    Intent intent = new Intent(SavedMessagesViewController.this, VideoPlayerController.class);
                    intent.putExtra("videoUrl", videoMessageType.getVideoUrl());
                    startActivity(intent);
                }
                else if(messagesArrayList.get(position) instanceof ImageMessageType) {
                    final ImageMessageType imageMessageType = (ImageMessageType) messagesArrayList.get(position);
                    imageView.setVisibility(View.VISIBLE);
                    isImageFitToScreen = true;
                    // The signature is the current time, so each tap gives Glide a new cache key
                    // and the image is loaded again instead of being reused from an earlier
                    // request.
                    Glide.with(SavedMessagesViewController.this)
                            .load(imageMessageType.getImageUrl())
                            .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                            .dontAnimate()
                            .fitCenter()
                            .into(imageView);
                }
                else if(messagesArrayList.get(position) instanceof GiphyMessageType) {
                    final GiphyMessageType giphyMessageType = (GiphyMessageType) messagesArrayList.get(position);
                    imageView.setVisibility(View.VISIBLE);
                    isImageFitToScreen = true;
                    // A thumbnail at 0.1 of full size is shown while the animated image loads, and
                    // DiskCacheStrategy.SOURCE keeps the downloaded original on disk for later
                    // taps.
                    Glide.with(SavedMessagesViewController.this)
                            .load(giphyMessageType.getImageUrl())
                            .thumbnail(0.1f)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .fitCenter()
                            .into(new GlideDrawableImageViewTarget(imageView) {
                                @Override
                                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                                    super.onResourceReady(resource, animation);
                                }
                            });

                }

                // Set again on every item tap, replacing the previous listener; a tap on the image
                // hides it only while the flag says it is open.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isImageFitToScreen) {
                            imageView.setVisibility(View.GONE);
                            isImageFitToScreen = false;
                        }
                    }
                });
            }

            @Override
            public void onLongItemClick(View view, int position) {
                MyLog.e("display extra","save menu");
                // A long press only opens the overlay; nothing is saved until one of the overlay
                // buttons is pressed.
                displayOverlayForPosition(position);

            }
        }));

        // The group comes from the launching intent when present; otherwise an empty GroupChat
        // keeps the field non-null.
        if (getIntent().hasExtra("currentGroup")) {
            currentGroup = (GroupChat) getIntent().getSerializableExtra("currentGroup");

        }
        else {
            currentGroup = new GroupChat();
        }
        // Runs last so that the views, layout manager and touch listener exist before the
        // completion handler uses them.
        loadHistoryData();
    }

    private void displayOverlayForPosition(int position) {
        // Items that are not ChatMessage leave savingMessage and the overlay unchanged.
        if(messagesArrayList.get(position) instanceof ChatMessage) {
            savingMessage = position;
            ConstraintLayout constraintLayout = (ConstraintLayout) findViewById(R.id.saveMessageOverlay);
            constraintLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open full-screen image, and only a second press finishes the
        // activity.
        if (isImageFitToScreen) {
            imageView.setVisibility(View.GONE);
            isImageFitToScreen = false;
        }
        else {
            finish();
        }
    }


    public void saveMessageButtonPressed(View view) {
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        // The completion handler is empty, so the list is not reloaded after the saved state
        // changes.
        databaseHelper.setCompletionHandler(new CompletionHandler() {
            @Override
            public void hande(Object returnData) {

            }
        });

        // Toggles the saved state: a message whose getSavedForUser is "YES" is sent with "false",
        // and any other value is sent with "true"; the userId falls back to "" when no preference
        // is stored.
        ChatMessage chatMessage = (ChatMessage) messagesArrayList.get(savingMessage);
        if (chatMessage.getSavedForUser().equals("YES")) {
            CustomPreferences.getInstance();
            databaseHelper.saveMessageForUserId(CustomPreferences.preferences.getString("userId",""), chatMessage.getMessageId(), "false");
        }
        else {
            CustomPreferences.getInstance();
            databaseHelper.saveMessageForUserId(CustomPreferences.preferences.getString("userId",""), chatMessage.getMessageId(), "true");
        }

        // The overlay is hidden as soon as the request is started, without waiting for its result.
        ConstraintLayout constraintLayout = (ConstraintLayout) findViewById(R.id.saveMessageOverlay);
        constraintLayout.setVisibility(View.GONE);

    }

    public void cancelSaveMessageButtonPressed(View view) {
        ConstraintLayout constraintLayout = (ConstraintLayout) findViewById(R.id.saveMessageOverlay);
        constraintLayout.setVisibility(View.GONE);

    }

    /**
     * Fetches the saved messages for the stored userId; all work after the fetch happens in the
     * handler, which expects a JSON object whose "models" array holds entries that each carry a
     * "message" object.
     */
    private void loadHistoryData() {
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        databaseHelper.setCompletionHandler(new CompletionHandler() {
            @Override
            public void hande(Object returnData) {
                MyLog.e("Chat History", returnData.toString());
                try {
                    recyclerView.setVisibility(View.VISIBLE);
                    JSONObject jsonObject = new JSONObject(returnData.toString());
                    JSONArray jsonArray = new JSONArray(jsonObject.get("models").toString());


                    // Each entry is appended (addToTop true, newMessage false), so the list keeps
                    // the order of the reply, with the first model at index 0, at the bottom.
                    for (int i =0; i<jsonArray.length(); i++) {
                        processMessageData(jsonArray.getJSONObject(i).getJSONObject("message"), true, false);
                    }

                    // The first reply attaches a new adapter over the list and scrolls to index 0.
                    // Later replies only refresh the list, and they scroll only when the user is
                    // near the bottom: with firstVisible 2 the list jumps to index 0, and with
                    // firstVisible 10 it stays where the user scrolled.
                    if (recyclerView.getAdapter() == null) {
                        adapter = new GroupChatMessageListViewAdapter(messagesArrayList, SavedMessagesViewController.this);
                        recyclerView.setAdapter(adapter);

                        scrollChatToBotom();
                    }
                    else {
                        recyclerView.getAdapter().notifyDataSetChanged();
                        int firstVisible = (( LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                        MyLog.e("fvisible", "" + firstVisible);

                        if (firstVisible <=3) {
                            scrollChatToBotom();
                        }
                    }


                } catch (JSONException e) {
                    // A malformed reply is logged, and any entries already added before the
                    // failure stay in the list.
                    MyLog.e("EXCEPTION = ", e.getLocalizedMessage());
                }
            }
        });
        CustomPreferences.getInstance();
        databaseHelper.getSavedMessagesForUserId(CustomPreferences.preferences.getString("userId",""));
    }

    /**
     * Maps one message JSON object to a typed object by its "type" field and inserts it; returns 1
     * when an item was inserted and 0 when the type is skipped. addToTop true appends to the end
     * of the list, which the reversed layout draws at the top; false inserts at index 0, the
     * bottom.
     */
    private int processMessageData(JSONObject jsonObject, boolean addToTop, boolean newMessage) {

        String typeString = null;
        try {
            typeString = jsonObject.get("type").toString();
            MyLog.e("typeString = ", typeString + " for id = " + jsonObject.get("_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(typeString.equals("text")) {
            TextMessageType textMessageType = new TextMessageType(jsonObject);
            if (addToTop) {
                messagesArrayList.add(textMessageType);
            }
            else {
                messagesArrayList.add(0, textMessageType);
            }
            return 1;
        }
        else if (typeString.equals("image")) {
            ImageMessageType imageMessageType = new ImageMessageType(jsonObject);
            if (addToTop) {
                messagesArrayList.add(imageMessageType);
            }
            else {
                messagesArrayList.add(0, imageMessageType);
            }

            return 1;
        }
        else if (typeString.equals("video")) {
            VideoMessageType videoMessageType = new VideoMessageType(jsonObject);
            if (addToTop) {
                messagesArrayList.add(videoMessageType);
            }
            else {
                messagesArrayList.add(0, videoMessageType);
            }

            return 1;
        }
        else if (typeString.equals("giphy")) {
            GiphyMessageType giphyMessageType = new GiphyMessageType(jsonObject);
            if (addToTop) {
                messagesArrayList.add(giphyMessageType);
            }
            else {
                messagesArrayList.add(0, giphyMessageType);
            }

            return 1;
        }
        else if (typeString.equals("randomiser-created")) {
            RandomiserMessageType randomiserMessageType = new RandomiserMessageType(jsonObject);
            if (addToTop) {
                messagesArrayList.add(randomiserMessageType);
            }
            else {
                // Only items inserted at index 0 get an animation flag, taken from newMessage;
                // appended items keep the default.
                if(newMessage) {
                    randomiserMessageType.setAnimated(true);
                }
                else {
                    randomiserMessageType.setAnimated(false);

                }
                messagesArrayList.add(0, randomiserMessageType);
            }

            return 1;
        }
        else if (typeString.equals("screenshot-alert")) {
            ScreenShotTakenMessageType screenShotTakenMessageType = new ScreenShotTakenMessageType(jsonObject);
            if (addToTop) {
                messagesArrayList.add(screenShotTakenMessageType);
            }
            else {
                // A new screenshot alert inserted at the bottom is dropped when it was created by
                // the current user; entries that are not new are always kept.
                if (newMessage) {
                    CustomPreferences.getInstance();
                    if (!screenShotTakenMessageType.getCreatedUserId().equals(CustomPreferences.preferences.getString("userId", ""))) {
                        messagesArrayList.add(0, screenShotTakenMessageType);
                    }
                }
                else {
                    messagesArrayList.add(0, screenShotTakenMessageType);
                }
            }

            return 1;
        }
        else if (typeString.equals("chat-join")) {
            MyLog.e("chatjoin:", jsonObject.toString());
            // chat-join, chat-forfeit and poll-created all reuse ScreenShotTakenMessageType for
            // display.
            ScreenShotTakenMessageType screenShotTakenMessageType = new ScreenShotTakenMessageType(jsonObject);
            if (addToTop) {
                messagesArrayList.add(screenShotTakenMessageType);
            }
            else {
                messagesArrayList.add(0, screenShotTakenMessageType);
            }
            return 1;
        }
        else if (typeString.equals("chat-forfeit")) {
            ScreenShotTakenMessageType screenShotTakenMessageType = new ScreenShotTakenMessageType(jsonObject);
            if (addToTop) {
                messagesArrayList.add(screenShotTakenMessageType);
            }
            else {
                messagesArrayList.add(0, screenShotTakenMessageType);
            }
            return 1;
        }
        else if (typeString.equals("chat-rejoin")) {
            // chat-rejoin, event-updated and group-admin-changed add nothing and return 0, as does
            // any type matched by no branch.
            return 0;
        }
        else if (typeString.equals("poll-created")) {
            ScreenShotTakenMessageType screenShotTakenMessageType = new ScreenShotTakenMessageType(jsonObject);
            if (addToTop) {
                messagesArrayList.add(screenShotTakenMessageType);
            }
            else {
                messagesArrayList.add(0, screenShotTakenMessageType);
            }
            return 1;
        }
        else if (typeString.equals("poll-decided")) {
            VoteMessageType voteMessageType = new VoteMessageType(jsonObject);
            if (addToTop) {
                messagesArrayList.add(voteMessageType);
            }
            else {
                messagesArrayList.add(0, voteMessageType);
            }
            return 1;
        }
        else if (typeString.equals("event-created")) {
            EventMessageType eventMessageType = new EventMessageType(jsonObject);
            if (addToTop) {
                messagesArrayList.add(eventMessageType);
            }
            else {
                messagesArrayList.add(0, eventMessageType);
            }
            return 1;
        }
        else if (typeString.equals("event-updated")) {
            return 0;
        }
        else if (typeString.equals("event-deleted")) {
            EventMessageType eventMessageType = new EventMessageType(jsonObject);
            if (addToTop) {
                messagesArrayList.add(eventMessageType);
            }
            else {
                messagesArrayList.add(0, eventMessageType);
            }
            return 1;
        }
        else if (typeString.equals("event-response")) {
            EventMessageType eventMessageType = new EventMessageType(jsonObject);
            if (addToTop) {
                messagesArrayList.add(eventMessageType);
            }
            else {
                messagesArrayList.add(0, eventMessageType);
            }
            return 1;
        }
        else if (typeString.equals("user-nickname-changed")) {
            AdminTextChangeMessageType adminTextChangeMessageType = new AdminTextChangeMessageType(jsonObject);
            if (addToTop) {
                messagesArrayList.add(adminTextChangeMessageType);



            }
            else {
                messagesArrayList.add(0, adminTextChangeMessageType);
            }
            return 1;
        }
        else if (typeString.equals("user-image-changed")) {
            AdminImageChangeMessageType adminImageChangeMessageType = new AdminImageChangeMessageType(jsonObject);
            if (addToTop) {
                messagesArrayList.add(adminImageChangeMessageType);
            }
            else {
                messagesArrayList.add(0, adminImageChangeMessageType);
            }
            return 1;
        }
        // Every earlier branch returns, so starting a new if chain here behaves the same as
        // another else-if.
        if (typeString.equals("group-name-changed")) {
            AdminTextChangeMessageType adminTextChangeMessageType = new AdminTextChangeMessageType(jsonObject);
            if (addToTop) {
                messagesArrayList.add(adminTextChangeMessageType);
            }
            else {
                messagesArrayList.add(0, adminTextChangeMessageType);
            }
            return 1;
        }
        else if (typeString.equals("group-image-changed")) {
            AdminImageChangeMessageType adminImageChangeMessageType = new AdminImageChangeMessageType(jsonObject);
            if (addToTop) {
                messagesArrayList.add(adminImageChangeMessageType);
            }
            else {
                messagesArrayList.add(0, adminImageChangeMessageType);
            }
            return 1;
        }
        else if (typeString.equals("group-admin-changed")) {
            return 0;
        }
        else if(typeString.equals("message-vote")) {
            VoteMessageType voteMessageType = new VoteMessageType(jsonObject);
            // message-vote entries are kept only when their vote type is "poll"; any other vote
            // type falls through to return 0.
            if (voteMessageType.getVoteTypeString().equals("poll")) {
                if (addToTop) {
                    messagesArrayList.add(voteMessageType);
                } else {
                    messagesArrayList.add(0, voteMessageType);
                }
                return 1;
            }
        }
        return 0;
    }

    public void backButtonPressed(View view) {
        finish();
    }

    public void initViews() {
        imageView = (ImageView) findViewById(R.id.imageView);

        recyclerView = (RecyclerView) findViewById(R.id.chatRecyclerView);
        // A reversed layout with stack-from-end makes index 0 the bottom row and keeps the content
        // pinned to the bottom when the list is shorter than the screen.
        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);

    }


    void scrollChatToBotom() {
        // Does nothing when there is no adapter or the list is empty; otherwise it scrolls to
        // index 0, the bottom row, 200 ms later through the view's message queue instead of at
        // once.
        if (recyclerView.getAdapter() !=null && recyclerView.getAdapter().getItemCount()!=0) {
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(0);
                }
            }, 200);
        }
    }


    //MARK: GroupChatInterface

    @Override
    public void onImageLoaded(int position) {

        // Called by the adapter when an image finishes loading. If the item at index 0 loaded
        // while the first visible row is within 2 of the bottom, for example at 1, the list
        // scrolls back to index 0 so the bottom row stays in view.
        int lastVisiblePosition = ( (LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        if (lastVisiblePosition <=2 && position ==0) {
            scrollChatToBotom();
        }

    }
}
