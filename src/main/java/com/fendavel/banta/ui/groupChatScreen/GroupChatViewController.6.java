package com.fendavel.banta.ui.groupChatScreen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.fendavel.banta.CompletionHandler;
import com.fendavel.banta.CreateEventViewController;
import com.fendavel.banta.CreatePollViewController;
import com.fendavel.banta.CustomPreferences;
import com.fendavel.banta.DatabaseHelper;
import com.fendavel.banta.GiphyListViewAdapter;
import com.fendavel.banta.GroupHelper;
import com.fendavel.banta.R;
import com.fendavel.banta.RecyclerItemClickListener;
import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.classes.GroupUser;
import com.fendavel.banta.classes.MessageType;
import com.fendavel.banta.classes.messageTypes.GiphyMessageType;
import com.fendavel.banta.classes.messageTypes.NotificationMessageType;
import com.fendavel.banta.classes.messageTypes.TimeStampMessageType;
import com.fendavel.banta.model.eventbus.OnMessageSendCompleted;
import com.fendavel.banta.network.DataManager;
import com.fendavel.banta.service.DatabaseManager;
import com.fendavel.banta.service.OnGoingMessageIds;
import com.fendavel.banta.ui.randomiser.CreateRandomiserViewController;
import com.fendavel.banta.utilities.MyLog;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupChatViewController extends AppCompatActivity implements GroupChatMessageListViewAdapter.GroupChatInterface, DatabaseHelper.InternetError, GroupChatMessageListViewAdapter.GroupChatInterfaceForDisableTouchEvent {

    /**
     * Page size for history requests, sent as the string "20". It also decides when the Loading
     * marker is added.
     */
    static int LIMIT = 20;

    GroupChatMessageListViewAdapter adapter;
    CoordinatorLayout contentLayout;
    DataManager dataManager;
    DatabaseManager databaseManager;
    RecyclerView groupUserRecyclerView;
    LinearLayoutManager linearLayoutManager;
    RecyclerView recyclerView;
    private ArrayList messagesArrayList = new ArrayList<>();
    private boolean loadingHistory = false;
    private int currentPage = 0;
    private ArrayList usersArray = new ArrayList<>();
    private ArrayList allUsersArray = new ArrayList<>();

    String currentGroupId;
    GroupChat currentGroup;


    //region loadingHistory
    private void loadHistoryData() {
        MyLog.e("REACHED", "GETMESSAGE");
        // The flag keeps one history request in flight. The page number is bumped before the
        // request and is never rolled back.
        if(!loadingHistory){
            loadingHistory =true;
            currentPage++;
            dataManager.getMessages(currentGroupId,String.valueOf(currentPage),"",LIMIT+"",messagesArrayList.size(), new DataManager.ResponseListenerString() {
                @Override
                public void onResponse(String returnData) {
                    MyLog.e("ChatHistory",returnData.toString());
                    try {

                        findViewById(R.id.contentLayout).setAlpha(1);
                        footerView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                        findViewById(R.id.view18).setVisibility(View.VISIBLE);
                        //Remove Loading...
                        if(messagesArrayList.size()>1){
                            ChatMessage cm = (ChatMessage) messagesArrayList.get(messagesArrayList.size()-1);
                            if(cm.getMessageType() == MessageType.NotificationMessage){
                                messagesArrayList.remove(messagesArrayList.size()-1);
                            }
                        }
                        JSONObject jsonObject = new JSONObject(returnData.toString());
                        JSONArray jsonArray = new JSONArray(jsonObject.get("models").toString());
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                        for (int i = 0; i < jsonArray.length(); i++) {


                            // Every entry is processed, but admin-change bodies skip only the time
                            // stamp.
                            processMessageData(jsonArray.getJSONObject(i),true,false);
                            ChatMessage cm = new ChatMessage(jsonArray.getJSONObject(i));
                            // Only messages with a body that is not an admin change get a time stamp
                            if(jsonArray.getJSONObject(i).has("body")){
                               // The body is itself a JSON string. A body that does not parse
                               // aborts the loop, so the rest of the page is skipped and the flag
                               // is reset in the catch.
                               JSONObject tempNewObject =  new JSONObject(jsonArray.getJSONObject(i).getString("body"));
                               if(tempNewObject.optString("type").equals("group_admin_changed")){
                                   continue;
                               }else{
                                   addTimeToChat(cm.getCreatedDate());
                               }
                            }
                        }

                        // A pending time stamp is flushed only when none has been recorded yet,
                        // and goes into both lists.
                        if (alTimeStamps.size()==0&&tempTimeStamp != null){
                            alTimeStamps.add(tempTimeStamp);
                            messagesArrayList.add(tempTimeStamp);
                        }
                        //Add loading...
                        if (jsonArray.length()>=LIMIT){
                            NotificationMessageType notificationMessageType = new NotificationMessageType("Loading...");
                            messagesArrayList.add(notificationMessageType);
                        }
                        if ( recyclerView.getAdapter() == null) {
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

                }
            });

        }

    }
    //endregion

    //region CreateEvent
    public void createEventButtonPressed(View view){
        extraMenuButtonPressed(view);
        Intent intent = new Intent(this,CreateEventViewController.class);
        intent.putExtra("currentGroup",currentGroup);
        startActivity(intent);
    }
    //endregion

    //region CreatePoll
    public void createPollButtonPressed(View view){
        extraMenuButtonPressed(view);
        Intent intent = new Intent(this,CreatePollViewController.class);
        intent.putExtra("currentGroup",currentGroup);
        startActivity(intent);
    }
    //endregion

    //region CreateRandomiser
    public void randomiserButtonPressed(View view){
        extraMenuButtonPressed(view);
        Intent intent = new Intent(this,CreateRandomiserViewController.class);
        intent.putExtra("currentGroup",currentGroup);
        startActivity(intent);
    }
    //endregion

    //region Giphy
    ImageButton imageButtonAdd;
    EditText editTextGiphy;
    ConstraintLayout footerView;
    ConstraintLayout giphyView;
    ConstraintLayout extraView;
    LinearLayoutManager giphyLayoutManager;
    private ArrayList giphyArrayList= new ArrayList<>();
    //endregion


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
                float pixel = 100;
                float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixel, getResources().getDisplayMetrics());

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
        giphyRecyclerView.addOnItemTouchListener(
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
                            databaseManager.insertMessage(values,currentGroup.getGroupId(),0);
                            //Insert in Array to Show in Chat
                            messagesArrayList.add(0,giphyMessage);
                            recyclerView.getAdapter().notifyDataSetChanged();
                            scrollChatToBotom();

                            //Update Send Giphy to database
                            final int nextIndex = messagesArrayList.size();
                            final DatabaseHelper databaseHelper = new DatabaseHelper(GroupChatViewController.this);
                            databaseHelper.setCompletionHandler(new CompletionHandler() {
                                @Override
                                public void hande(Object returnData) {
                                    MyLog.e("RESPONSE = ", returnData.toString()+searchPhrase);
                                    try {
                                        JSONObject jsonData = new JSONObject(returnData.toString());
                                        // nextIndex was the list size right after this message
                                        // went in at index 0, so the difference counts the rows
                                        // added at the front since then. For example, size 10 at
                                        // send plus 3 newer rows gives index 3. Rows appended at
                                        // the end in the meantime also raise this difference.
                                        int newIndex = (messagesArrayList.size()-nextIndex);
                                        MyLog.e("Removing obejct", "AT INDEX = "+newIndex);
                                        databaseManager.deleteMesageByMesssageId(tempMsgId);
                                        // The cast needs the row at newIndex to still be this
                                        // message; any other row type there throws
                                        // ClassCastException, which the JSONException handler does
                                        // not catch.
                                        GiphyMessageType giphyMessage = (GiphyMessageType) messagesArrayList.get(newIndex);
                                        giphyMessage.setMessageId(jsonData.get("_id").toString());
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
                                    }

                                }
                            });
                            databaseHelper.createMessageForGroupId(currentGroup.getGroupId(),giphyMessage);

                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }

                    @Override public void onLongItemClick(View view, int position) {
                    }
                })
        );
        giphyLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        giphyRecyclerView.setLayoutManager(giphyLayoutManager);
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
                    GiphyListViewAdapter adapter = new GiphyListViewAdapter(giphyArrayList,GroupChatViewController.this);
                    recyclerView.setAdapter(adapter);
                }else{
                    GiphyListViewAdapter adapter = new GiphyListViewAdapter(giphyArrayList,GroupChatViewController.this);
                    recyclerView.setAdapter(adapter);

                }
            }
        });


        MyLog.e("RESPONSE = ", searchPhrase);
        // An empty phrase loads the default set instead of a search.
        if(searchPhrase.equals("")){databaseHelper.getGiphyImages();}
        else{databaseHelper.getGiphyImagesWithSearchPhrase(searchPhrase);}

    }


    public String createLocalMessageId(){
        String currentTime = String.valueOf(new Date().getTime());
        return currentTime;
    }


    public String getUnixTime(){
        String currentTime = String.valueOf(new Date().getTime()/1000);
        return currentTime;
    }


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

    private boolean updatingUser = false;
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
     * Read when a send completes, to decide whether the sticky completion event is posted.
     */
    boolean isAlive = true;

    //Add TimeStamp Start
    ArrayList<TimeStampMessageType> alTimeStamps = new ArrayList<>();
    /**
     * Held until the history load flushes it when no time stamp has been recorded.
     */
    TimeStampMessageType tempTimeStamp = null;


}
