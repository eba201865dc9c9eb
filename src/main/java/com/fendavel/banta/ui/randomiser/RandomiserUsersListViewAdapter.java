/*
 * Shows each group user as a row with a name, a thumbnail and a selection tick. Selection comes
 * from a separate list of "YES"/"NO" strings with one entry per user at the same index. The
 * adapter keeps the lists it is given rather than copies, so the owner can change an entry and
 * call notifyItemChanged to redraw that row.
 */
package com.fendavel.banta.ui.randomiser;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fendavel.banta.R;
import com.fendavel.banta.classes.GroupUser;
import com.fendavel.banta.utilities.MyLog;

import java.util.ArrayList;

public class RandomiserUsersListViewAdapter extends RecyclerView.Adapter<RandomiserUsersListViewAdapter.UserViewHolder>
{
    private ArrayList<GroupUser> groupUsersArrayList = null;
    private ArrayList            selectedUsersArrayList = null;
    private Context              context                = null;
    
    public RandomiserUsersListViewAdapter(ArrayList<GroupUser> groupUsersArrayList, Context context, ArrayList selectedUsersArrayList)
    {
        this.groupUsersArrayList = groupUsersArrayList;
        this.selectedUsersArrayList = selectedUsersArrayList;
        this.context = context;
    }
    
    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The cell is inflated against the parent with attachToRoot false, so it takes its layout
        // params from the RecyclerView, which attaches it later.
        View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.randomiser_users_list_view_cell, parent, false);
        return new UserViewHolder(cellView);
    }
    
    @Override
    public void onBindViewHolder(UserViewHolder holder, int position)
    {
        MyLog.e("Binding View", "View = " + position);
        GroupUser tempGroupUser = groupUsersArrayList.get(position);
        // toString() lets the untyped list hold any object, and any value other than "YES" counts
        // as unselected. This list must be at least as long as the user list, or binding the
        // trailing rows throws.
        String userSelected = selectedUsersArrayList.get(position).toString();
        MyLog.e("Group User = ", tempGroupUser.getName());
        holder.nameLabel.setText(tempGroupUser.getName());
        Glide.with(context).load(tempGroupUser.getImageThumbnail()).centerCrop().placeholder(R.drawable.profile_image_placeholder).dontAnimate().into(holder.userProfileImageView);
        // Exactly one of the tick and the padding view is visible: selected rows show the tick,
        // and unselected rows show the padding view.
        if(userSelected.equals("YES"))
        {
            holder.sidePaddingView.setVisibility(View.GONE);
            holder.tickImageView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.sidePaddingView.setVisibility(View.VISIBLE);
            holder.tickImageView.setVisibility(View.GONE);
        }
    }
    
    @Override
    public int getItemCount()
    {
        // The row count follows only the user list, which is why the selection list must match its
        // length.
        return this.groupUsersArrayList.size();
    }
    
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
    }
    
    /**
     * Finds each cell's views once, so binding a row does not search the layout again.
     */
    public static class UserViewHolder extends RecyclerView.ViewHolder
    {
        ImageView tickImageView;
        ImageView sidePaddingView;
        ImageView userProfileImageView;
        TextView nameLabel;
        
        UserViewHolder(View itemView)
        {
            super(itemView);
            userProfileImageView = (ImageView) itemView.findViewById(R.id.profileImageView);
            tickImageView = (ImageView) itemView.findViewById(R.id.tickImageView);
            nameLabel = (TextView) itemView.findViewById(R.id.nameLabel);
            sidePaddingView = (ImageView) itemView.findViewById(R.id.sidePaddingView);
        }
    }
}
