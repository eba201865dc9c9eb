/*
 * Notification screen that lists pending group invites and shows a detail overlay for the one the
 * user taps. onCreate sets up both lists and requests the groups from ApiClient, keeping only
 * groups whose membership records are all still invited; that list is shared with
 * NotificationGroupListViewAdapter. Tapping a row stores the selected group and index, shows the
 * overlay and fills its member list from DatabaseHelper. The overlay's accept and decline buttons
 * act on that stored selection, so they rely on a row having been tapped first.
 */
package com.fendavel.banta;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.classes.GroupUser;
import com.fendavel.banta.model.eventbus.UpdateInvitesCount;
import com.fendavel.banta.service.ApiClient;
import com.fendavel.banta.service.DatabaseManager;
import com.fendavel.banta.service.ResponseListener;
import com.fendavel.banta.utilities.MyLog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsViewController extends AppCompatActivity{

    TextView tvTop;
    TextView tvNoData;
    /**
     * Raw list shared by reference with the row adapter; removals made here or in the adapter are
     * seen by both.
     */
    private ArrayList invitedGroupsArrayList = new ArrayList();
    /**
     * Backs the overlay's member list; it is cleared and refilled each time a row is tapped.
     */
    private ArrayList groupUsersArrayList = new ArrayList();
    LinearLayoutManager linearLayoutManager;
    LinearLayoutManager groupUsersLinearLayoutManager;
    private boolean scrolling = false;

    /**
     * Set only by a row tap and read by the overlay's accept and decline handlers.
     */
    private GroupChat selectedGroupChat;
    private int selectedGroupChatIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications_view_controller);

        tvTop = (TextView) findViewById(R.id.tvTop);
        tvNoData = (TextView) findViewById(R.id.tvNoData);


        RecyclerView groupChatRecyclerView = (RecyclerView) findViewById(R.id.groupChatListView);
        linearLayoutManager = new LinearLayoutManager(this);
        groupChatRecyclerView.setLayoutManager(linearLayoutManager);
        setRecyclerViewScrollListener();
        setRecyclerViewItemTouchListener();
        // The groups load asynchronously, so the adapter is attached later in the response
        // handler, not here.
        loadGroupData();

        RecyclerView groupMemberRecyclerView = (RecyclerView) findViewById(R.id.groupMemberRecyclerView);
        groupUsersLinearLayoutManager = new LinearLayoutManager(this);
        groupMemberRecyclerView.setLayoutManager(groupUsersLinearLayoutManager);

    }

    private void loadGroupData(){

        ApiClient apiClient = new ApiClient(this);
        apiClient.getGroups(new ResponseListener() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject resultJson = new JSONObject(response);
                    // models and group_users are read with get, so a reply missing either throws
                    // JSONException, no adapter is attached and the empty-state labels stay
                    // unchanged.
                    JSONArray groupsArray = new JSONArray(resultJson.get("models").toString());
                    JSONArray usersArray = new JSONArray(resultJson.get("group_users").toString());
                    for(int e=0;e < groupsArray.length();e++) {
                        GroupChat tempGroupChat = new GroupChat((JSONObject) groupsArray.get(e));
                        MyLog.e("Adding Group","Ok" + groupsArray.get(e));
                        boolean addGroupToList = true;
                        for(int e1=0;e1 < usersArray.length();e1++) {
                            GroupUser tempGroupUser = new GroupUser((JSONObject) usersArray.get(e1));
                            // A group is dropped as soon as any group_users entry for it has a
                            // status other than invited: entries [invited] keep it, entries
                            // [invited, accepted] drop it. This check covers every member's entry,
                            // not only the current user's, and a group with no entries is kept.
                            if(tempGroupUser.getGroupId().equals(tempGroupChat.getGroupId())&&!tempGroupUser.getStatus().equals("invited")){
                                addGroupToList = false;
                            }
                        }
                        if(addGroupToList){
                            invitedGroupsArrayList.add(tempGroupChat);
                        }
                    }
                    RecyclerView groupChatRecyclerView = (RecyclerView) findViewById(R.id.groupChatListView);
                    // The same list object is handed to the adapter, so its declines shrink
                    // invitedGroupsArrayList too.
                    NotificationGroupListViewAdapter adapter = new NotificationGroupListViewAdapter((ArrayList<GroupChat>) invitedGroupsArrayList,NotificationsViewController.this);
                    groupChatRecyclerView.setAdapter(adapter);
                    // The empty-state labels appear only when no invite survived filtering.
                    if(invitedGroupsArrayList.size() == 0){
                        tvNoData.setVisibility(View.VISIBLE);
                        tvTop.setVisibility(View.VISIBLE);
                    }
                }
                catch (JSONException e){
                    MyLog.e("EXCEPTION = ",e.getLocalizedMessage());
                }

            }

            @Override
            public void onError(Object error) {

            }
        });
    }

    private int lastVisibleItemPosition(){
        return this.linearLayoutManager.findLastVisibleItemPosition();
    }


    /**
     * The listener only logs scroll state changes and does not affect loading or selection.
     */
    private void setRecyclerViewScrollListener() {
        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.groupChatListView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                MyLog.e("Scrolling View","Ok");
            }
        });
    }

    private void setRecyclerViewItemTouchListener() {

        RecyclerView groupChatRecyclerView = (RecyclerView) findViewById(R.id.groupChatListView);
        groupChatRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, groupChatRecyclerView ,new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                MyLog.e("Touched Group User" , "AT Position" + position);
                // The position indexes the shared list, which the row adapter may have shortened
                // since the list was first shown.
                GroupChat selectedGroupChat = (GroupChat) invitedGroupsArrayList.get(position);
                MyLog.e("Selected users" , selectedGroupChat.getUsersArray().toString());
                NotificationsViewController.this.selectedGroupChat = selectedGroupChat;
                NotificationsViewController.this.selectedGroupChatIndex = position;

                Glide.with(NotificationsViewController.this).load(selectedGroupChat.getImageThumbnail())
                        .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                        .centerCrop()
                        .placeholder(R.drawable.profile_image_placeholder)
                        .dontAnimate()
                        .into((ImageView)findViewById(R.id.groupImageView));
                ((TextView)findViewById(R.id.groupNameLabel)).setText(selectedGroupChat.getName());

                // The old members are cleared and a fresh adapter is attached before the request,
                // so the overlay does not show the previous group's members while the reply is
                // pending.
                groupUsersArrayList.clear();
                RecyclerView groupMemberRecyclerView = (RecyclerView) findViewById(R.id.groupMemberRecyclerView);
                GroupUsersPreviewListViewAdapter adapter = new GroupUsersPreviewListViewAdapter((ArrayList<GroupUser>) groupUsersArrayList,NotificationsViewController.this);
                groupMemberRecyclerView.setAdapter(adapter);

                findViewById(R.id.groupInviteDetailsConstraintView).setVisibility(View.VISIBLE);

                DatabaseHelper databaseHelper = new DatabaseHelper(NotificationsViewController.this);
                databaseHelper.setCompletionHandler(new CompletionHandler() {
                    @Override
                    public void hande(Object returnData) {
                        MyLog.e("User Data",returnData.toString());
                        try {
                            JSONObject resultJson = new JSONObject(returnData.toString());
                            JSONArray usersArray = new JSONArray(resultJson.get("group_users").toString());
                            // group_users and users are read with get, so a reply without either
                            // throws JSONException and no members are added.
                            JSONArray expandedUsersArray = new JSONArray(resultJson.get("users").toString());
                            // Each group_users entry is matched against the users array by
                            // comparing its user id with _id, and the matching entry's name
                            // becomes the real name. An entry with no match is still added, just
                            // without a real name.
                            for(int usersIndex = 0; usersIndex < usersArray.length(); usersIndex ++) {
                                GroupUser tempGroupUser = new GroupUser((JSONObject) usersArray.get(usersIndex));
                                for (int e = 0; e < expandedUsersArray.length(); e++) {
                                    JSONObject tempGroupUserExpanded = expandedUsersArray.getJSONObject(e);
                                    if (tempGroupUser.getUserId().equals(tempGroupUserExpanded.getString("_id"))) {
                                        tempGroupUser.setRealName(tempGroupUserExpanded.getString("name"));
                                        MyLog.e("Found User", "Name = " + tempGroupUser.getRealName());
                                    }
                                }
                                groupUsersArrayList.add(tempGroupUser);
                            }
                            RecyclerView groupMemberRecyclerView = (RecyclerView) findViewById(R.id.groupMemberRecyclerView);
                            // Refreshes whatever adapter is attached at reply time, which reads
                            // the same groupUsersArrayList.
                            groupMemberRecyclerView.getAdapter().notifyDataSetChanged();
                        }
                        catch (JSONException e){
                            MyLog.e("EXCEPTION = ",e.getLocalizedMessage());
                        }
                    }
                });
                databaseHelper.getUsersForGroupId(selectedGroupChat.getGroupId(),"true");
            }
            @Override public void onLongItemClick(View view, int position) {}
        }));
    }
    public void backButtonPressed(View v){
        this.finish();
    }
    public void closeOverlayButtonPressed(View v){
        // Only hides the overlay; the stored selection stays set.
        findViewById(R.id.groupInviteDetailsConstraintView).setVisibility(View.GONE);
    }
    /**
     * Acts on the group stored by the last row tap, not on any row's bound position.
     */
    public void acceptButtonPressed(View v){
        MyLog.e("Accept Pressed","Ok");

        Intent intent = new Intent(this, UserDetailsViewController.class);
        intent.putExtra("acceptingGroupInvite", "acceptingInvite");
        intent.putExtra("currentGroup", this.selectedGroupChat);
        startActivity(intent);
    }
    /**
     * As in the adapter, a reply that parses as a JSON object counts as success. On success the
     * stored index is removed from the list, the local group record is deleted, the list is
     * refreshed, the empty-state labels are shown if nothing remains and the overlay is closed.
     */
    public void declineButtonPressed(final View v){
        MyLog.e("Decline Pressed","Ok");
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        databaseHelper.setCompletionHandler(new CompletionHandler() {
            @Override
            public void hande(Object returnData) {
                MyLog.e("User Data",returnData.toString());
                try {
                    new JSONObject(returnData.toString());
                    // Removal uses the index saved at tap time, so it removes whatever item is at
                    // that index when the reply arrives.
                    invitedGroupsArrayList.remove(NotificationsViewController.this.selectedGroupChatIndex);
                    RecyclerView groupChatRecyclerView = (RecyclerView) findViewById(R.id.groupChatListView);
                    DatabaseManager dbManager = new DatabaseManager(NotificationsViewController.this);
                    dbManager.deleteGroupById(NotificationsViewController.this.selectedGroupChat.getGroupId());
                    groupChatRecyclerView.getAdapter().notifyDataSetChanged();
                    if(invitedGroupsArrayList.size() == 0){
                        tvNoData.setVisibility(View.VISIBLE);
                        tvTop.setVisibility(View.VISIBLE);
                    }

                    // The count is read after the removal, so two remaining invites post 2; the
                    // sticky event also reaches subscribers that register later.
                    EventBus.getDefault().postSticky(new UpdateInvitesCount(invitedGroupsArrayList.size(),NotificationsViewController.this.selectedGroupChat.getGroupId()));
                    closeOverlayButtonPressed(v);
                }
                catch (JSONException e){
                    MyLog.e("EXCEPTION = ",e.getLocalizedMessage());
                }
            }
        });
        CustomPreferences.getInstance();
        // The decline is sent for the stored group with the user id kept under userId; the last
        // two arguments are empty.
        databaseHelper.respondToGroupInviteForGroupId(NotificationsViewController.this.selectedGroupChat.getGroupId(),CustomPreferences.preferences.getString("userId",""),"decline","","");

    }
}
