/*
 * Backs a RecyclerView holding a mix of GroupUser entries and plain title entries. getItemViewType
 * maps a GroupUser to type 0 and anything else to type 1, onCreateViewHolder inflates the matching
 * cell, and onBindViewHolder repeats the instanceof test to choose the holder cast. Users show
 * their real name, an optional nickname and an avatar. Titles show their toString text, with
 * "Going" colored red.
 */
package com.fendavel.banta;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.fendavel.banta.classes.GroupUser;
import com.fendavel.banta.utilities.MyLog;

import java.util.ArrayList;

public class GroupUsersPreviewListViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    public static class GroupUserViewHolder extends RecyclerView.ViewHolder{

        ImageView userImageView;
        TextView nameLabel;
        TextView nickNameLabel;

        GroupUserViewHolder(View itemView) {
            super(itemView);
            // The avatar view is looked up by the overLayImageView id of the preview cell layout.
            userImageView = (ImageView) itemView.findViewById(R.id.overLayImageView);
            nameLabel = (TextView)itemView.findViewById(R.id.nameLabel);
            nickNameLabel = (TextView)itemView.findViewById(R.id.nickNameLabel);
        }
    }

    public static class TitleViewHolder extends RecyclerView.ViewHolder{

        TextView titleLabel;

        TitleViewHolder(View itemView) {
            super(itemView);
            MyLog.e("Event Title", "GO!");
            // Title rows reuse the notification message cell and write into its nameLabel view.
            titleLabel = (TextView)itemView.findViewById(R.id.nameLabel);
        }

    }

    /**
     * Raw list because entries are of mixed types, GroupUser objects and title values.
     */
    private ArrayList groupUsersArrayList = null;
    private Context context;

    public GroupUsersPreviewListViewAdapter(ArrayList groupUsersArayList, Context context) {
        this.groupUsersArrayList = groupUsersArayList;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder vh = null;

        // The case values must match getItemViewType; any other value would leave vh null.
        switch(i){
            case 0:
                //Group user views
                View cellView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.group_users_preview_list_view_cell, viewGroup, false);
                vh = new GroupUserViewHolder(cellView);
                break;
            case 1:
                //Title Views
                cellView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.notification_message_list_view_cell, viewGroup, false);
                vh = new TitleViewHolder(cellView);
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {

        // This test mirrors getItemViewType, which is what makes the holder casts below line up
        // with the inflated holder.
        if(groupUsersArrayList.get(i) instanceof GroupUser){
            //This is a User Object
            MyLog.e("Binding View", "View = "+ i);

            GroupUser tempGroupUser = (GroupUser) groupUsersArrayList.get(i);
            ((GroupUserViewHolder)holder).nameLabel.setText(tempGroupUser.getRealName());

            // The nickname is left blank when it is null or is the literal text "null".
            if(tempGroupUser.getName() != null && !tempGroupUser.getName().equals("null"))
                ((GroupUserViewHolder)holder).nickNameLabel.setText(tempGroupUser.getName());
            else
                ((GroupUserViewHolder)holder).nickNameLabel.setText("");

            // A signature built from the current time gives a new cache key on every bind, so the
            // thumbnail is fetched again instead of served from Glide's cache.
            Glide.with(context).load(tempGroupUser.getImageThumbnail())
                    .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                    .centerCrop().placeholder(R.drawable.profile_image_placeholder).dontAnimate()
                    .into(((GroupUserViewHolder)holder).userImageView);


        }else{
            MyLog.e("TITLE LABEL = ", "TITLE = "+ groupUsersArrayList.get(i));
            // Only "Going" sets a text color; other titles keep whatever color the holder's
            // TextView already has.
            if (groupUsersArrayList.get(i).equals("Going"))
                ((TitleViewHolder)holder).titleLabel.setTextColor(context.getResources().getColor(R.color.bantaRed));
            ((TitleViewHolder)holder).titleLabel.setText(groupUsersArrayList.get(i).toString());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 for GroupUser entries, 1 for everything else; for example ["Going", user, user]
        // yields types 1, 0, 0.
        return groupUsersArrayList.get(position) instanceof GroupUser ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return groupUsersArrayList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
