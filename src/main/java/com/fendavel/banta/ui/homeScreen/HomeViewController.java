/*
 * Home screen flow: onCreate checks the stored token and user id and hands off to sign-up if
 * either one is missing. Otherwise, each onResume registers for EventBus events, rebuilds the list
 * from DatabaseManager with loadGroups and starts refreshGroups; when that succeeds it calls
 * loadGroups again. loadGroups is the only place that fills groupsArrayList, and it also writes
 * the badge count and the label of the invites button. Events arrive only between onResume and
 * onPause, and sticky events posted meanwhile are delivered on the next register.
 */
package com.fendavel.banta.ui.homeScreen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.fendavel.banta.ChatStatisticsViewController;
import com.fendavel.banta.CustomPreferences;
import com.fendavel.banta.NotificationHelper;
import com.fendavel.banta.NotificationsViewController;
import com.fendavel.banta.PhoneEntryViewController;
import com.fendavel.banta.PrivacyPolicyViewController;
import com.fendavel.banta.R;
import com.fendavel.banta.RecyclerItemClickListener;
import com.fendavel.banta.UserDetailsViewController;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.classes.messageTypes.AdminImageChangeMessageType;
import com.fendavel.banta.classes.messageTypes.TextMessageType;
import com.fendavel.banta.model.eventbus.GroupNameChange;
import com.fendavel.banta.model.eventbus.InvitedToAGroup;
import com.fendavel.banta.model.eventbus.MessageNotification;
import com.fendavel.banta.model.eventbus.UpdateGroupMember;
import com.fendavel.banta.model.eventbus.UpdateInvitesCount;
import com.fendavel.banta.network.DataManager;
import com.fendavel.banta.service.ApiClient;
import com.fendavel.banta.service.DatabaseManager;
import com.fendavel.banta.service.ResponseListener;
import com.fendavel.banta.ui.contactPicker.ContactPickerViewController;
import com.fendavel.banta.ui.groupChatScreen.GroupChatViewController;
import com.fendavel.banta.utilities.MyLog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher and root of the signed-in task. Lists the stored groups (newest first) with their
 * last message and unread count, refreshes them from the server, and leads to the other screens.
 * Groups where the user is only invited are counted on the invites button instead.
 */
public class HomeViewController extends AppCompatActivity {

    // Read by NotificationHelper to refresh the list.
    public RecyclerView recyclerView;
    /**
     * The adapter holds this same list; loadGroups only clears and refills it in place and never
     * replaces it.
     */
    private ArrayList<GroupChat> groupsArrayList = new ArrayList<>();
    private DatabaseManager databaseManager;
    private Button invitesButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the static preferences are read just below.
        CustomPreferences.getInstance();
        // Not signed in: start the sign-up flow instead.
        if (CustomPreferences.preferences.getString("accessToken", "").isEmpty() || CustomPreferences.preferences.getString("userId", "").isEmpty()) {
            startActivity(new Intent(this, PhoneEntryViewController.class));
            // After finish, isFinishing is true, so onResume returns before it touches views that
            // were never set.
            finish();
            return;
        }
        setContentView(R.layout.home_view_controller);
        databaseManager = new DatabaseManager(this);
        invitesButton = (Button) findViewById(R.id.invitesButton);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new HomeGroupListViewAdapter(groupsArrayList, this));
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (position < 0) return;
                Intent intent = new Intent(HomeViewController.this, GroupChatViewController.class);
                // The GroupChat object itself goes in as an extra, so it must be Serializable or
                // Parcelable; position indexes groupsArrayList, the list the adapter rows come
                // from.
                intent.putExtra("currentGroup", groupsArrayList.get(position));
                startActivity(intent);
            }

            @Override
            public void onLongItemClick(View view, int position) {
            }
        }));
        NotificationHelper.getInstance().setCurrentHomeViewController(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the sign-up redirect case, where databaseManager and the views are still unset.
        if (isFinishing()) return;
        // Balanced by unregister in onPause; EventBus throws if the same subscriber is registered
        // twice.
        EventBus.getDefault().register(this);
        // Shows the stored data at once; refreshGroups replaces it when the server answers.
        loadGroups();
        refreshGroups();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only while it still points at this instance, so destroying an older home screen
        // does not wipe a newer one's registration.
        if (NotificationHelper.getInstance().getCurrentHomeViewController() == this)
            NotificationHelper.getInstance().setCurrentHomeViewController(null);
    }

    /**
     * Rebuilds the list from the local database and writes the total unread count as "badgeCount".
     */
    void loadGroups() {
        // Cleared first, so each call fully replaces the list.
        groupsArrayList.clear();
        int badgeCount = 0, invitesCount = 0;
        Object data = databaseManager.getGroups();
        if (data != null) {
            try {
                // A missing "models" or "group_users" key throws and leaves the list as built up
                // to that point.
                JSONArray groups = ((JSONObject) data).getJSONArray("models");
                // group_users holds the user's own membership row of each group, at the same index.
                JSONArray myMemberships = ((JSONObject) data).getJSONArray("group_users");
                DataManager dataManager = new DataManager(this);
                for (int i = 0; i < groups.length(); i++) {
                    // optJSONObject gives null when i is past the end of group_users, and such a
                    // group is shown as a normal row.
                    JSONObject membership = myMemberships.optJSONObject(i);
                    // For example, three groups with the statuses member, invited and member give
                    // two rows and an invitesCount of 1.
                    if (membership != null && membership.optString("status").equals("invited")) {
                        invitesCount++;
                        continue;
                    }
                    final GroupChat groupChat = new GroupChat(groups.getJSONObject(i));
                    // Unread counts of shown groups only add up into badgeCount; invited groups
                    // add nothing.
                    int unread = databaseManager.getUnreadCount(groupChat.getGroupId());
                    badgeCount += unread;
                    groupChat.setUnreadMessages(String.valueOf(unread));
                    groupsArrayList.add(groupChat);
                    // Limit "1" answers with the stored last message, or fetches and stores it.
                    dataManager.getMessages(groupChat.getGroupId(), "1", "", "1", 0, new DataManager.ResponseListenerString() {
                        @Override
                        public void onResponse(String res) {
                            groupChat.setLastTextMessage(lastMessageText(res));
                            // Each answer redraws the whole list. An answer that arrives after a
                            // later loadGroups updates a GroupChat that is no longer in the list,
                            // so nothing visible changes.
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }

                        @Override
                        public void onFailure(Throwable res) {
                        }
                    });
                }
            } catch (JSONException e) {
                // A JSON error ends the loop, but the badge and the invites count below are still
                // written from what was counted.
                MyLog.e("EXCEPTION = ", e.getLocalizedMessage());
            }
        }
        // The shared static editor; apply writes in the background.
        CustomPreferences.editor.putString("badgeCount", String.valueOf(badgeCount)).apply();
        // An invite pushed (is_invited) but not yet fetched counts until the next refresh stores it.
        if (invitesCount == 0 && CustomPreferences.preferences.getBoolean("is_invited", false)) invitesCount = 1;
        // For example, "Invites (2)".
        invitesButton.setText("Invites (" + invitesCount + ")");
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * The text shown for {"models":[message]}: a text message's words, otherwise its type.
     */
    private String lastMessageText(String res) {
        try {
            JSONArray models = new JSONObject(res).getJSONArray("models");
            // An empty array shows a blank last message.
            if (models.length() == 0) return "";
            JSONObject message = models.getJSONObject(0);
            if (message.optString("type").equals("text"))
                return new TextMessageType(message).getFinalMessage();
            // Any other type shows its raw type string, or blank when the key is missing.
            return message.optString("type");
        } catch (JSONException e) {
            // Unparseable responses also show blank.
            return "";
        }
    }

    /**
     * Stores the server's group list (including new invites), then reloads.
     */
    void refreshGroups() {
        new ApiClient(this).getGroups(new ResponseListener() {
            @Override
            public void onResponse(String response) {
                // Cleared only on success, so after a failed refresh loadGroups still counts one
                // pending invite.
                CustomPreferences.editor.putBoolean("is_invited", false).apply();
                // The reply can arrive after the activity is destroyed; loadGroups is skipped then
                // because it touches views.
                if (!isDestroyed()) loadGroups();
            }

            @Override
            public void onError(Object obj) {
                MyLog.e("GROUPS", "refresh failed");
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageNotification messageNotification) {
        loadGroups();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GroupNameChange groupNameChange) {
        loadGroups();
    }

    /**
     * Sticky and never removed here, so every onResume's register delivers it again and reloads
     * once more.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(AdminImageChangeMessageType adminImageChangeMessageType) {
        loadGroups();
    }

    /**
     * Also sticky and never removed, so it is delivered again on each register.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateGroupMember updateGroupMember) {
        loadGroups();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateInvitesCount updateInvitesCount) {
        // Removed before the reload, so the next register does not deliver it again.
        EventBus.getDefault().removeStickyEvent(updateInvitesCount);
        loadGroups();
    }

    // A push invite is not stored yet, so fetch the groups again.
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(InvitedToAGroup invitedToAGroup) {
        // Removed first, so one push triggers only one refresh.
        EventBus.getDefault().removeStickyEvent(invitedToAGroup);
        refreshGroups();
    }

    public void createGroupButtonPressed(View v) {
        startActivity(new Intent(this, ContactPickerViewController.class));
    }

    public void invitesButtonPressed(View v) {
        startActivity(new Intent(this, NotificationsViewController.class));
    }

    public void statisticsButtonPressed(View v) {
        startActivity(new Intent(this, ChatStatisticsViewController.class));
    }

    public void privacyButtonPressed(View v) {
        startActivity(new Intent(this, PrivacyPolicyViewController.class));
    }

    public void profileButtonPressed(View v) {
        Intent intent = new Intent(this, UserDetailsViewController.class);
        intent.putExtra("updatingCurrentUser", "updatingUser");
        startActivity(intent);
    }
}
