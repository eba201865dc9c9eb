/*
 * Shows the chat messages of one group that match a search phrase, in a reversed list whose row 0
 * sits at the bottom of the screen. onCreate reads the group and phrase from the intent and then
 * calls loadHistoryData. Its callback turns each JSON entry into a typed message through
 * processMessageData, then attaches or refreshes the adapter. Tapping a row plays a video or shows
 * an image full screen. A long press opens a save overlay whose buttons toggle the saved state of
 * the remembered message. The full-screen image view, the overlay and messagesArrayList are shared
 * state that the click handlers, back handling and the load callback all read.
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

/**
 * Also acts as the adapter's GroupChatInterface, so the adapter can report finished image loads
 * through onImageLoaded.
 */
public class GroupSearchViewController extends AppCompatActivity implements GroupChatMessageListViewAdapter.GroupChatInterface {

    GroupChat currentGroup;
    private String searchPhrase;

    /**
     * Raw list of mixed message objects shared with the adapter; index 0 is the bottom row because
     * the layout manager is reversed.
     */
    private ArrayList messagesArrayList = new ArrayList();
    GroupChatMessageListViewAdapter adapter;
    RecyclerView recyclerView;
    LinearLayoutManager linearLayoutManager;
    private boolean loadingHistory = true;
    private int currentPage = 0;

    ImageView imageView;
    /**
     * True only while the full-screen imageView is showing; both onBackPressed and a tap on the
     * image clear it.
     */
    boolean isImageFitToScreen;
    /**
     * Position recorded by a long press and read later by saveMessageButtonPressed, so the overlay
     * must be opened before its save button can act.
     */
    private int savingMessageIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_search_view_controller);

        // Must run after setContentView, because it looks up views, and before the next lines,
        // which use linearLayoutManager.
        initViews();
        isImageFitToScreen=false;
        recyclerView.setLayoutManager(linearLayoutManager);
        // This adapter is not attached here; the recycler view gets an adapter only when the first
        // load result arrives in loadHistoryData.
        adapter = new GroupChatMessageListViewAdapter(messagesArrayList,this);
        // Dispatches on the runtime type of the tapped row; rows of other types do nothing beyond
        // re-registering the image tap listener.
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, recyclerView ,new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        // Videos open in a separate player activity that gets the URL as the
                        // "videoUrl" extra.
                        if(messagesArrayList.get(position) instanceof VideoMessageType){
                            VideoMessageType videoMessageType = (VideoMessageType)messagesArrayList.get(position);
                            Intent playerActivity = new Intent(GroupSearchViewController.this, VideoPlayerController.class);
                            playerActivity.putExtra("videoUrl",videoMessageType.getVideoUrl());
                            startActivity(playerActivity);
                        }
                        else if(messagesArrayList.get(position) instanceof ImageMessageType){
                            ImageMessageType tempMessage = (ImageMessageType)messagesArrayList.get(position);
                            imageView.setVisibility(View.VISIBLE);
                            isImageFitToScreen = true;
                            // The time-based signature gives Glide a new cache key on each tap, so
                            // the image is fetched again instead of being taken from its memory or
                            // disk cache.
                            Glide.with(GroupSearchViewController.this).
                                    load(tempMessage.getImageUrl()).
                                    signature(new StringSignature(String.valueOf(System.currentTimeMillis()))).
                                    dontAnimate().
                                    fitCenter().
                                    into(imageView);
                        }
                        else if(messagesArrayList.get(position) instanceof GiphyMessageType){
                            GiphyMessageType tempMessage = (GiphyMessageType) messagesArrayList.get(position);
                            imageView.setVisibility(View.VISIBLE);
                            isImageFitToScreen = true;

                            // Giphy images load a tenth-size thumbnail first and cache the source
                            // data on disk.
                            Glide.with(GroupSearchViewController.this).load(tempMessage.getImageUrl()).
                                    thumbnail(0.1f).
                                    diskCacheStrategy(DiskCacheStrategy.SOURCE).
                                    fitCenter().
                                    into(new GlideDrawableImageViewTarget(imageView) {
                                        @Override
                                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                                            super.onResourceReady(resource, animation);
                                        }
                                    });
                        }
                        // Set again on every row tap; the listener only hides the image while it
                        // is shown.
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(isImageFitToScreen) {
                                    imageView.setVisibility(View.GONE);
                                    isImageFitToScreen=false;
                                }
                            }
                        });
                    }

                    // Long press only opens the save overlay; displayOverlayForPosition ignores
                    // rows that are not ChatMessage.
                    @Override public void onLongItemClick(View view, int position) {
                        MyLog.e("display extra","save menu");
                        displayOverlayForPosition(position);
                    }
                })
        );


        // Without the extra, an empty GroupChat is used, so getGroupId comes from a default
        // object.
        if (getIntent().hasExtra("currentGroup")) {
            currentGroup = (GroupChat) getIntent().getSerializableExtra("currentGroup");
        } else {
            currentGroup = new GroupChat();
        }
        // A missing phrase becomes the empty string, which is then sent as the search term.
        if (getIntent().hasExtra("searchPhrase")) {
            searchPhrase = getIntent().getStringExtra("searchPhrase").toString();
        } else {
            searchPhrase = "";
        }
        // Called last because it reads currentGroup and searchPhrase set just above.
        loadHistoryData();
    }

    private void displayOverlayForPosition(int position) {
        Object tempObject = messagesArrayList.get(position);
        // Non-ChatMessage rows never set savingMessageIndex, so the overlay cannot target them.
        if(tempObject instanceof ChatMessage){
            savingMessageIndex = position;
            ConstraintLayout saveMessageOverlay = (ConstraintLayout) findViewById(R.id.saveMessageOverlay);
            saveMessageOverlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first back press closes a full-screen image; only a second one, or one with no image
     * shown, closes the activity.
     */
    @Override
    public void onBackPressed() {
        if(isImageFitToScreen) {
            imageView.setVisibility(View.GONE);
            isImageFitToScreen=false;
        }else {
            finish();
        }
    }

    /**
     * Toggles the saved flag: a message marked "YES" is sent with "false", any other value with
     * "true". The user id comes from preferences, with "" when none is stored.
     */
    public void saveMessageButtonPressed(View view){
        DatabaseHelper databaseHelper = new DatabaseHelper(GroupSearchViewController.this);
        databaseHelper.setCompletionHandler(new CompletionHandler() {
            // The completion handler ignores the reply, so the message object in the list is not
            // updated here.
            @Override
            public void hande(Object returnData) {
            }
        });
        // Relies on a prior long press; if none happened, savingMessageIndex is still 0 and the
        // bottom row is used.
        ChatMessage chatMessage = (ChatMessage)messagesArrayList.get(savingMessageIndex);
        if(chatMessage.getSavedForUser().equals("YES")){
            databaseHelper.saveMessageForUserId(CustomPreferences.getInstance().preferences.getString("userId", ""), chatMessage.getMessageId(),"false");
        }else{
            databaseHelper.saveMessageForUserId(CustomPreferences.getInstance().preferences.getString("userId", ""), chatMessage.getMessageId(),"true");
        }

        // The overlay is hidden right after the request is sent, without waiting for a reply.
        ConstraintLayout saveMessageOverlay = (ConstraintLayout) findViewById(R.id.saveMessageOverlay);
        saveMessageOverlay.setVisibility(View.GONE);
    }

    public void cancelSaveMessageButtonPressed(View view){
        ConstraintLayout saveMessageOverlay = (ConstraintLayout) findViewById(R.id.saveMessageOverlay);
        saveMessageOverlay.setVisibility(View.GONE);
    }

    /**
     * Requests matching messages for the current group and phrase, with currentPage (0 here) sent
     * as a string, and builds the list in the callback.
     */
    private void loadHistoryData(){
        DatabaseHelper databaseHelper = new DatabaseHelper(GroupSearchViewController.this);
        databaseHelper.setCompletionHandler(new CompletionHandler() {
            @Override
            public void hande(Object returnData) {
                MyLog.e("Chat History", returnData.toString());
                JSONArray jsonArray = null;
                try {
                    // Shown before parsing, so the list becomes visible even when the reply fails
                    // to parse.
                    recyclerView.setVisibility(View.VISIBLE);
                    JSONObject jsonObject = new JSONObject(returnData.toString());
                    // The reply must be a JSON object with a "models" array; each entry is
                    // appended in the order the server returns it, so the first model lands at
                    // index 0, the bottom row.
                    jsonArray = new JSONArray(jsonObject.get("models").toString());
                    for(int i=0; i < jsonArray.length();i++){
                        processMessageData(jsonArray.getJSONObject(i), true,false);
                    }

                    // On the first result the adapter is created, attached and scrolled to the
                    // bottom; later results only notify the existing adapter.
                    if(recyclerView.getAdapter()==null){
                        adapter = new GroupChatMessageListViewAdapter(messagesArrayList,GroupSearchViewController.this);
                        recyclerView.setAdapter(adapter);
                        scrollChatToBotom();
                    }else{
                        recyclerView.getAdapter().notifyDataSetChanged();
                        int firstVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                        MyLog.e("fvisible",""+firstVisiblePosition);
                        // Auto-scrolls only when the user is near the bottom: for example, first
                        // visible row 2 scrolls to row 0, while row 10 leaves the position as it
                        // is.
                        if(firstVisiblePosition<=3){
                            scrollChatToBotom();
                        }
                    }

                } catch (JSONException e) {
                    // Entries parsed before the failure stay in messagesArrayList, but the adapter
                    // is neither attached nor notified.
                    MyLog.e("EXCEPTION = ",e.getLocalizedMessage());
                }
            }
        });
        databaseHelper.getMessages(this.currentGroup.getGroupId(), this.searchPhrase, String.valueOf(this.currentPage), "100");
    }


    /**
     * Builds the message object for one JSON entry and places it in the list. addToTOP = true
     * appends it (top of the screen), and false inserts it at index 0 (bottom). Returns 1 when the
     * type is one that gets a row and 0 for types that are dropped, an entry without a type among them.
     */
    private int processMessageData(JSONObject tempObject, boolean addToTOP,boolean newMessage){
        // Stays empty when the entry has no "type", which falls through every branch to return 0.
        String typeString = "";
        try {
            typeString = tempObject.get("type").toString();
            MyLog.e("typeString = ",typeString+" for id = "+tempObject.get("_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(typeString.equals("text")){
            TextMessageType textMessage = new TextMessageType(tempObject);
            if(addToTOP){
                messagesArrayList.add(textMessage);
            }else{
                messagesArrayList.add(0,textMessage);
            }
            return 1;
        }else if(typeString.equals("image")){
            ImageMessageType imageMessage = new ImageMessageType(tempObject);
            if(addToTOP){
                messagesArrayList.add(imageMessage);
            }else {
                messagesArrayList.add(0, imageMessage);
            }
            return 1;
        }else if(typeString.equals("video")){
            VideoMessageType videoMessage = new VideoMessageType(tempObject);
            if(addToTOP)
                messagesArrayList.add(videoMessage);
            else
                messagesArrayList.add(0,videoMessage);
            return 1;
        }else if(typeString.equals("giphy")){
            GiphyMessageType giphyMessage = new GiphyMessageType(tempObject);
            if(addToTOP)
                messagesArrayList.add(giphyMessage);
            else
                messagesArrayList.add(0,giphyMessage);
            return 1;
        }else if(typeString.equals("randomiser-created")){
            // Only rows inserted at the bottom get an explicit animation flag, true when
            // newMessage is set; appended rows keep the constructor's default.
            RandomiserMessageType randomiserMessage = new RandomiserMessageType(tempObject);

            if(addToTOP)
                messagesArrayList.add(randomiserMessage);
            else{
                if(newMessage){
                    randomiserMessage.setAnimated(true);
                }else{
                    randomiserMessage.setAnimated(false);
                }
                messagesArrayList.add(0,randomiserMessage);
            }
            return 1;
        }else if(typeString.equals("screenshot-alert")){
            ScreenShotTakenMessageType screenShotMessage = new ScreenShotTakenMessageType(tempObject);
            if(addToTOP)
                messagesArrayList.add(screenShotMessage);
            else{
                if(newMessage){
                    // A new alert created by the current user is not inserted, yet the branch
                    // still returns 1.
                    if(!screenShotMessage.getCreatedUserId().equals(CustomPreferences.getInstance().preferences.getString("userId",""))){
                        messagesArrayList.add(0,screenShotMessage);
                    }
                }else{
                    messagesArrayList.add(0,screenShotMessage);
                }

            }
            return 1;
        }else if(typeString.equals("chat-join")){
            MyLog.e("chatjoin:",tempObject.toString());
            // Join, forfeit and poll-created entries are all built as ScreenShotTakenMessageType.
            ScreenShotTakenMessageType chatJoinedMessage = new ScreenShotTakenMessageType(tempObject);
            if(addToTOP)
                messagesArrayList.add(chatJoinedMessage);
            else{
                messagesArrayList.add(0,chatJoinedMessage);
            }
            return 1;
        }else if(typeString.equals("chat-forfeit")){
            ScreenShotTakenMessageType chatForfeitedMessage = new ScreenShotTakenMessageType(tempObject);
            if(addToTOP)
                messagesArrayList.add(chatForfeitedMessage);
            else{
                messagesArrayList.add(0,chatForfeitedMessage);
            }
            return 1;
        }else if(typeString.equals("chat-rejoin")){
            // Rejoin, event-updated and admin-change entries are dropped with 0 and never reach
            // the list.
            return 0;
        }else if(typeString.equals("poll-created")){
            ScreenShotTakenMessageType pollMessage = new ScreenShotTakenMessageType(tempObject);
            if(addToTOP)
                messagesArrayList.add(pollMessage);
            else{
                messagesArrayList.add(0,pollMessage);
            }
            return 1;
        }else if(typeString.equals("poll-decided")){
            VoteMessageType pollDecidedMessage = new VoteMessageType(tempObject);
            if(addToTOP)
                messagesArrayList.add(pollDecidedMessage);
            else{
                messagesArrayList.add(0,pollDecidedMessage);
            }
            return 1;
        }else if(typeString.equals("event-created")){
            EventMessageType eventCreatedMessage = new EventMessageType(tempObject);
            if(addToTOP)
                messagesArrayList.add(eventCreatedMessage);
            else{
                messagesArrayList.add(0,eventCreatedMessage);
            }
            return 1;
        }else if(typeString.equals("event-updated")){
            return 0;
        }else if(typeString.equals("event-deleted")){
            EventMessageType eventDeletedMessage = new EventMessageType(tempObject);
            if(addToTOP)
                messagesArrayList.add(eventDeletedMessage);
            else{
                messagesArrayList.add(0,eventDeletedMessage);
            }
            return 1;
        }else if(typeString.equals("event-response")){
            EventMessageType eventResponseMessage = new EventMessageType(tempObject);

            if(addToTOP)
                messagesArrayList.add(eventResponseMessage);
            else{
                messagesArrayList.add(0,eventResponseMessage);
            }
            return 1;
        }else if(typeString.equals("user-nickname-changed")){
            AdminTextChangeMessageType adminTextChangeMessage = new AdminTextChangeMessageType(tempObject);
            if(addToTOP)
                messagesArrayList.add(adminTextChangeMessage);
            else{
                messagesArrayList.add(0,adminTextChangeMessage);
            }
            return 1;
        }else if(typeString.equals("user-image-changed")){
            AdminImageChangeMessageType adminImageChangeMessage = new AdminImageChangeMessageType(tempObject);
            if(addToTOP)
                messagesArrayList.add(adminImageChangeMessage);
            else{
                messagesArrayList.add(0,adminImageChangeMessage);
            }
            return 1;
        }else if(typeString.equals("group-name-changed")){
            AdminTextChangeMessageType adminTextChangeMessage = new AdminTextChangeMessageType(tempObject);
            if(addToTOP)
                messagesArrayList.add(adminTextChangeMessage);
            else{
                messagesArrayList.add(0,adminTextChangeMessage);
            }
            return 1;
        }else if(typeString.equals("group-image-changed")){
            AdminImageChangeMessageType adminImageChangeMessage = new AdminImageChangeMessageType(tempObject);
            if(addToTOP)
                messagesArrayList.add(adminImageChangeMessage);
            else{
                messagesArrayList.add(0,adminImageChangeMessage);
            }
            return 1;
        }else if(typeString.equals("group-admin-changed")){
            return 0;
        }else if(typeString.equals("message-vote")){
            VoteMessageType voteMessage = new VoteMessageType(tempObject);
            // Only votes whose type string is "poll" are shown; other votes fall through to return
            // 0.
            if(voteMessage.getVoteTypeString().equals("poll")){
                if(addToTOP){
                    messagesArrayList.add(voteMessage);
                }else{
                    messagesArrayList.add(0,voteMessage);
                }
                return 1;
            }

        }
        return 0;
    }

    public void backButtonPressed(View v){
        finish();
    }

    /**
     * Views must exist, so this runs after setContentView.
     */
    public void initViews(){
        imageView = (ImageView)findViewById(R.id.imageView);
        recyclerView = (RecyclerView) findViewById(R.id.chatRecyclerView);
        // Reverse layout draws item 0 at the bottom and stack-from-end fills from there, so the
        // newest row, index 0, sits at the bottom edge.
        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
    }



    /**
     * Does nothing when no adapter is attached or the list is empty.
     */
    void scrollChatToBotom() {
        if (recyclerView.getAdapter()!=null && recyclerView.getAdapter().getItemCount() != 0) {
            // The 200 ms delay lets the recycler view lay out new rows before scrolling to
            // position 0, the bottom row.
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(0);
                }
            }, 200);
        }
    }

    /**
     * Called by the adapter after a row's image loads, which can change row heights after the
     * earlier scroll.
     */
    @Override
    public void onImageLoaded(int position) {
        int firstVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        // Scrolls again only when the loaded image is in the bottom row and the user is within two
        // rows of it: first visible 1 with position 0 scrolls, first visible 5 does not.
        if(firstVisiblePosition<=2 && position==0){
            scrollChatToBotom();
        }
    }
}
