/*
 * Shows the groups the user has been invited to as RecyclerView rows, each with the group image,
 * its name, an admin avatar, up to seven member avatars and accept and decline buttons. Binding a
 * row loads the group image at once, then asks DatabaseHelper for the group's members and fills
 * the avatar slots when the reply arrives, checking that the row still shows that group. Accept
 * opens UserDetailsViewController for the group. Decline sends the response, then removes the row,
 * deletes the local group record and posts a sticky UpdateInvitesCount event. The list passed in
 * is kept by reference, so removals here also change the caller's list.
 */
package com.fendavel.banta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.classes.GroupUser;
import com.fendavel.banta.model.eventbus.UpdateInvitesCount;
import com.fendavel.banta.service.DatabaseManager;
import com.fendavel.banta.utilities.MyLog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationGroupListViewAdapter extends RecyclerView.Adapter<NotificationGroupListViewAdapter.GroupViewHolder> {

    /**
     * The caller's list itself, not a copy; getItemCount and every bind read it, and a successful
     * decline removes from it.
     */
    private ArrayList<GroupChat> groupsArrayList = null;
    /**
     * Starts as the constructor's context and is replaced on every bind by the row's own context;
     * intents, DatabaseHelper and Glide all use whichever value was stored last.
     */
    private Context context;

    public NotificationGroupListViewAdapter(ArrayList<GroupChat> groupsArrayList,Context context){
        this.groupsArrayList = groupsArrayList;
        this.context = context;
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself; the parent
        // is passed only so the layout parameters resolve.
        View cellView  = LayoutInflater .from(parent.getContext()).inflate(R.layout.notification_group_chat_list_view_cell,
                parent, false);
        return new GroupViewHolder(cellView);
    }



    /**
     * Looks up every row view once when the holder is created, so rebinding a recycled row only
     * reassigns content. One slot is reserved for the admin and seven for the other members.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {

        ImageView groupImageView;
        TextView groupNameLabel;
        ImageView adminImageView;
        ImageView user1ImageView;
        ImageView user2ImageView;
        ImageView user3ImageView;
        ImageView user4ImageView;
        ImageView user5ImageView;
        ImageView user6ImageView;
        ImageView user7ImageView;
        Button acceptButton;
        Button declineButton;

        GroupViewHolder(View itemView) {
            super(itemView);
            groupImageView = (ImageView) itemView.findViewById(R.id.giphyImageView);
            groupNameLabel = (TextView)  itemView.findViewById(R.id.dateLabel);
            adminImageView = (ImageView) itemView.findViewById(R.id.adminImageView);
            user1ImageView = (ImageView) itemView.findViewById(R.id.userImageView1);
            user2ImageView = (ImageView) itemView.findViewById(R.id.userImageView2);
            user3ImageView = (ImageView) itemView.findViewById(R.id.userImageView3);
            user4ImageView = (ImageView) itemView.findViewById(R.id.userImageView4);
            user5ImageView = (ImageView) itemView.findViewById(R.id.userImageView5);
            user6ImageView = (ImageView) itemView.findViewById(R.id.userImageView6);
            user7ImageView = (ImageView) itemView.findViewById(R.id.userImageView7);
            acceptButton = (Button) itemView.findViewById(R.id.acceptButton);
            declineButton = (Button) itemView.findViewById(R.id.declineButton);
        }
    }

    /**
     * Hands the group at the bound position to UserDetailsViewController, with the
     * acceptingGroupInvite extra marking the screen as accepting an invite. Putting a GroupChat
     * into the intent compiles only because GroupChat is Serializable or Parcelable.
     */
    private void acceptButtonPressed(GroupChat tempGroup,int position){
        MyLog.e("Accept Pressed","Ok");

        Intent intent = new Intent(context, UserDetailsViewController.class);
        intent.putExtra("currentGroup", groupsArrayList.get(position));
        intent.putExtra("acceptingGroupInvite", "acceptingInvite");
        context.startActivity(intent);

    }
    /**
     * A reply that parses as a JSON object counts as success; any other reply throws
     * JSONException, which is logged, and the row stays in the list.
     */
    private void declineButtonPressed(GroupChat tempGroup,int position){
        MyLog.e("Decline Pressed","Ok");
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        databaseHelper.setCompletionHandler(new CompletionHandler() {
            @Override
            public void hande(Object returnData) {
                MyLog.e("User Data",returnData.toString());
                try {
                    new JSONObject(returnData.toString());
                    // The row is removed before the event below reads the size, so the posted
                    // count already excludes it: with three invites, declining one posts 2.
                    groupsArrayList.remove(position);
                    notifyDataSetChanged();
                    new DatabaseManager(context).deleteGroupById(tempGroup.getGroupId());
                    // Sticky posting keeps the latest count for subscribers that register later,
                    // not only for those registered now.
                    EventBus.getDefault().postSticky(new UpdateInvitesCount(groupsArrayList.size(), tempGroup.getGroupId()));
                }
                catch (JSONException e){
                    MyLog.e("EXCEPTION = ",e.getLocalizedMessage());
                }
            }
        });
        CustomPreferences.getInstance();
        // Sends the decline for this group with the user id stored under userId; the last two
        // arguments are empty.
        databaseHelper.respondToGroupInviteForGroupId(tempGroup.getGroupId(),CustomPreferences.preferences.getString("userId",""),"decline","","");
    }

    /**
     * The position and the GroupChat are captured at bind time by both click listeners and by the
     * member reply handler.
     */
    @Override
    public void onBindViewHolder(GroupViewHolder groupViewHolder, int position) {

        MyLog.e("Binding View" , "View = " + position);
        final GroupChat tempGroupChat = groupsArrayList.get(position);
        // The row's own context is used so that image loads and database calls are tied to the
        // screen that shows the list.
        context = groupViewHolder.groupNameLabel.getContext();

        groupViewHolder.groupNameLabel.setText(tempGroupChat.getName().toString());
        groupViewHolder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acceptButtonPressed(tempGroupChat, position);
            }
        });
        groupViewHolder.declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                declineButtonPressed(tempGroupChat, position);
            }
        });

        // A signature built from the current time gives every load a new cache key, so Glide never
        // reuses an image cached under an earlier key and fetches the thumbnail again on each
        // bind.
        Glide.with(context).load(tempGroupChat.getImageThumbnail())
                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                .centerCrop()
                .placeholder(R.drawable.profile_image_placeholder)
                .dontAnimate()
                .into(groupViewHolder.groupImageView);

        // A recycled row may still show another group's members, so every avatar slot starts from
        // the placeholder.
        for (ImageView slot : new ImageView[]{groupViewHolder.adminImageView, groupViewHolder.user1ImageView, groupViewHolder.user2ImageView,
                groupViewHolder.user3ImageView, groupViewHolder.user4ImageView, groupViewHolder.user5ImageView, groupViewHolder.user6ImageView,
                groupViewHolder.user7ImageView}) {
            Glide.clear(slot);
            slot.setImageResource(R.drawable.profile_image_placeholder);
        }
        // The tag records which GroupChat the row shows now; the reply handler compares it by
        // reference.
        groupViewHolder.itemView.setTag(tempGroupChat);

        // Member avatars arrive asynchronously when getUsersForGroupId completes and are written
        // into the holder captured here, unless it has been bound to another group meanwhile.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        databaseHelper.setCompletionHandler(new CompletionHandler() {
            @Override
            public void hande(Object returnData) {
                MyLog.e("User Data",returnData.toString());
                // Because the comparison is by reference, a reply is dropped if the row now holds
                // any other GroupChat object, even one with the same group id.
                if (groupViewHolder.itemView.getTag() != tempGroupChat) {
                    return;
                }
                try {
                    JSONObject resultJson = new JSONObject(returnData.toString());
                    // A reply without a group_users array throws JSONException and no avatars
                    // are drawn.
                    JSONArray usersArray = new JSONArray(resultJson.get("group_users").toString());
                    // Counts the non-admin members seen so far and picks their slot: for members
                    // [A admin, B, C], A goes to the admin slot, B gives count 1 and user1, C
                    // gives count 2 and user2, and user3 to user7 keep the placeholder.
                    int usersSetup = 0;
                    for(int usersIndex = 0; usersIndex < usersArray.length(); usersIndex ++) {
                        GroupUser tempGroupUser = new GroupUser((JSONObject) usersArray.get(usersIndex));
                        MyLog.e("Comparing", tempGroupChat.getAdminUserId() + " AND " + tempGroupUser.getUserId());
                        // Only the member whose id equals the group's admin id fills the admin
                        // slot; if no member matches, that slot keeps the placeholder.
                        if (tempGroupChat.getAdminUserId().equals(tempGroupUser.getUserId())) {
                            // If the context is no longer usable for Glide, the break leaves the
                            // whole for loop, not a switch, so no later member is drawn.
                            if(isValidContextForGlide(context)){
                                Glide.with(context).load(tempGroupUser.getImageThumbnail())
                                        .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                        .centerCrop()
                                        .placeholder(R.drawable.profile_image_placeholder)
                                        .dontAnimate()
                                        .into(groupViewHolder.adminImageView);
                            }else{
                                break;
                            }
                        } else {
                            usersSetup++;
                            if(isValidContextForGlide(context)) {
                                // An eighth or later non-admin member reaches default and is not
                                // shown; the admin does not count toward the seven slots.
                                switch (usersSetup) {
                                    case 1:
                                        Glide.with(context).load(tempGroupUser.getImageThumbnail())
                                                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                                .centerCrop()
                                                .placeholder(R.drawable.profile_image_placeholder)
                                                .dontAnimate()
                                                .into(groupViewHolder.user1ImageView);
                                        break;
                                    case 2:
                                        Glide.with(context).load(tempGroupUser.getImageThumbnail())
                                                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                                .centerCrop()
                                                .placeholder(R.drawable.profile_image_placeholder)
                                                .dontAnimate()
                                                .into(groupViewHolder.user2ImageView);
                                        break;
                                    case 3:
                                        Glide.with(context).load(tempGroupUser.getImageThumbnail())
                                                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                                .centerCrop()
                                                .placeholder(R.drawable.profile_image_placeholder)
                                                .dontAnimate()
                                                .into(groupViewHolder.user3ImageView);
                                        break;
                                    case 4:
                                        Glide.with(context).load(tempGroupUser.getImageThumbnail())
                                                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                                .centerCrop()
                                                .placeholder(R.drawable.profile_image_placeholder)
                                                .dontAnimate()
                                                .into(groupViewHolder.user4ImageView);
                                        break;
                                    case 5:
                                        Glide.with(context).load(tempGroupUser.getImageThumbnail())
                                                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                                .centerCrop()
                                                .placeholder(R.drawable.profile_image_placeholder)
                                                .dontAnimate()
                                                .into(groupViewHolder.user5ImageView);
                                        break;
                                    case 6:
                                        Glide.with(context).load(tempGroupUser.getImageThumbnail())
                                                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                                .centerCrop()
                                                .placeholder(R.drawable.profile_image_placeholder)
                                                .dontAnimate()
                                                .into(groupViewHolder.user6ImageView);
                                        break;
                                    case 7:
                                        Glide.with(context).load(tempGroupUser.getImageThumbnail())
                                                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                                .centerCrop()
                                                .placeholder(R.drawable.profile_image_placeholder)
                                                .dontAnimate()
                                                .into(groupViewHolder.user7ImageView);
                                        break;
                                    default:
                                        break;
                                }
                            }else{
                                // This break sits outside the switch, so it ends the for loop just
                                // like the one in the admin branch.
                                break;
                            }
                        }
                    }
                }
                catch (JSONException e){
                    MyLog.e("EXCEPTION = ",e.getLocalizedMessage());
                }
            }
        });
        // A new member request is sent each time a row is bound, so rows scrolled back into view
        // request their members again.
        databaseHelper.getUsersForGroupId(tempGroupChat.getGroupId(),"true");
    }

    @Override
    public int getItemCount() {
        // Reads the shared list directly, so removing an item from it changes the count, which the
        // view sees after notifyDataSetChanged.
        return groupsArrayList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }
    /**
     * Returns false for a null context and for an Activity that is finishing or destroyed, because
     * Glide.with throws when given a destroyed Activity. Any other non-null context, such as an
     * application context, returns true.
     */
    public static boolean isValidContextForGlide(final Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return false;
            }
        }
        return true;
    }
}
