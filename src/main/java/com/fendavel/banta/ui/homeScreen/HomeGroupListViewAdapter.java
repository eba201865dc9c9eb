/*
 * RecyclerView adapter that draws GroupChat entries from a list it shares with HomeViewController.
 * The activity clears and refills that same list, then calls notifyDataSetChanged, because the
 * adapter only keeps the reference it was given. Each bind reads the name, last message, unread
 * count and thumbnail straight from the GroupChat at that position. GroupViewHolder caches the
 * four row views, so rebinding a recycled row does not look them up again.
 */
package com.fendavel.banta.ui.homeScreen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fendavel.banta.R;
import com.fendavel.banta.classes.GroupChat;

import java.util.ArrayList;

/**
 * One row per group on the home screen: image, name, last message and unread count. The list is
 * held by reference.
 */
public class HomeGroupListViewAdapter extends RecyclerView.Adapter<HomeGroupListViewAdapter.GroupViewHolder> {

    private ArrayList<GroupChat> groupsArrayList;
    /**
     * Used only to start Glide image loads.
     */
    private Context context;

    public HomeGroupListViewAdapter(ArrayList<GroupChat> groupsArrayList, Context context) {
        this.groupsArrayList = groupsArrayList;
        this.context = context;
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.home_group_list_view_cell, parent, false));
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        GroupChat groupChat = groupsArrayList.get(position);
        holder.groupNameLabel.setText(groupChat.getName());
        // Blank until HomeViewController's last-message fetch fills it in.
        holder.lastMessageLabel.setText(groupChat.getLastTextMessage() == null ? "" : groupChat.getLastTextMessage());
        // The count is a String, so setText shows it as text and does not treat it as a resource
        // id.
        holder.unreadCountLabel.setText(groupChat.getUnreadMessages());
        // For example, "0" hides the badge with INVISIBLE rather than GONE, so the row keeps its
        // layout.
        holder.unreadCountLabel.setVisibility(groupChat.getUnreadMessages().equals("0") ? View.INVISIBLE : View.VISIBLE);
        // The placeholder stays until the thumbnail loads, and dontAnimate turns off the fade, so
        // recycled rows change image without a transition.
        Glide.with(context).load(groupChat.getImageThumbnail())
                .centerCrop()
                .placeholder(R.drawable.profile_image_placeholder)
                .dontAnimate()
                .into(holder.groupImageView);
    }

    @Override
    public int getItemCount() {
        return groupsArrayList.size();
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        ImageView groupImageView;
        TextView groupNameLabel, lastMessageLabel, unreadCountLabel;

        GroupViewHolder(View itemView) {
            super(itemView);
            groupImageView = (ImageView) itemView.findViewById(R.id.groupImageView);
            groupNameLabel = (TextView) itemView.findViewById(R.id.groupNameLabel);
            lastMessageLabel = (TextView) itemView.findViewById(R.id.lastMessageLabel);
            unreadCountLabel = (TextView) itemView.findViewById(R.id.unreadCountLabel);
        }
    }
}
