/*
 * Fills a list of group members with their chat-interaction statistic, shown as a percentage, from
 * JSONObjects holding "name", "stat" and "image". onCreateViewHolder inflates
 * list_chat_interaction; onBindViewHolder sets the text and either loads the profile image through
 * Glide or clears the view to the placeholder.
 */
package com.fendavel.banta.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.fendavel.banta.R;
import com.fendavel.banta.utilities.MyLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupStatChatInteractionAdapter extends RecyclerView.Adapter<GroupStatChatInteractionAdapter.MyViewHolder> {

    /**
     * Held by reference from the caller; element i fills position i.
     */
    private ArrayList<JSONObject> statsArrayList = null;
    private Context context;
    /**
     * Caches title, stat, profile image and divider lookups for reuse across binds.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, statLabel;
        public ImageView profileImageView;
        View divider;
        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            statLabel = (TextView) view.findViewById(R.id.number);
            profileImageView = (ImageView) view.findViewById(R.id.ivProfile);
            divider = view.findViewById(R.id.View);


        }
    }


    public GroupStatChatInteractionAdapter(ArrayList<JSONObject> statsArrayList,Context context) {
        this.statsArrayList = statsArrayList;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // RecyclerView attaches the inflated cell, hence attachToRoot false.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_chat_interaction, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        JSONObject tempStatObject = statsArrayList.get(position);
        try {

            holder.title.setText(tempStatObject.get("name").toString());
            // The stat is shown as given with "%" appended, so a value of 42 reads "42%"; no
            // rounding happens here.
            holder.statLabel.setText( tempStatObject.get("stat").toString() + "%");
            // Blank image strings fall through to the placeholder branch.
            if (!tempStatObject.get("image").toString().equals("") && tempStatObject.get("image").toString() != null) {
                MyLog.e("TRYING TO LOAD!", tempStatObject.get("image").toString());
                MyLog.e("TRYING TO LOAD Also!", holder.profileImageView.toString());
                // The time-based signature changes each bind, so Glide treats every load as a new
                // cache key and refetches.
                Glide.with(context)
                        .load(tempStatObject.get("image").toString())
                        .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                        .centerCrop().placeholder(R.drawable.profile_image_placeholder)
                        .dontAnimate()
                        .into(holder.profileImageView);

            } else {
                // A recycled row would otherwise keep the previous member's photo.
                Glide.clear(holder.profileImageView);
                holder.profileImageView.setImageResource(R.drawable.profile_image_placeholder);
            }

        } catch (JSONException e) {
            // A missing key stops the bind at that field, leaving later views with whatever the
            // recycled cell last showed.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // One row per element; an empty list shows none.
        return statsArrayList.size();
    }
}
