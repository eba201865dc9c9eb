/*
 * Shows one row per group member for the Banta-level statistic, each filled from a JSONObject's
 * "name", "stat" and "image" values. onCreateViewHolder inflates list_bantalevel and MyViewHolder
 * caches its views; onBindViewHolder writes the text, then either loads the image URL through
 * Glide or clears the view back to the placeholder.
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

public class GroupStatBantaLevelAdapter extends RecyclerView.Adapter<GroupStatBantaLevelAdapter.MyViewHolder> {

    /**
     * The adapter keeps the caller's list reference; row i shows element i.
     */
    private ArrayList<JSONObject> statsArrayList = null;
    private Context context;
    /**
     * Inner class caching the cell's title, stat, profile image and divider views.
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


    public GroupStatBantaLevelAdapter(ArrayList<JSONObject> statsArrayList,Context context) {
        this.statsArrayList = statsArrayList;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the cell itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_bantalevel, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        JSONObject tempStatObject = statsArrayList.get(position);
        try {

            // get throws JSONException for a missing key; the catch then skips the remaining
            // fields, so a missing "name" leaves this cell's old stat and photo in place.
            holder.title.setText(tempStatObject.get("name").toString());
            holder.statLabel.setText( tempStatObject.get("stat").toString());
            // An empty image string takes the placeholder branch.
            if (!tempStatObject.get("image").toString().equals("") && tempStatObject.get("image").toString() != null) {
                MyLog.e("TRYING TO LOAD!", tempStatObject.get("image").toString());
                MyLog.e("TRYING TO LOAD Also!", holder.profileImageView.toString());
                // A signature built from the current time gives every bind a new cache key, so the
                // image is fetched again rather than served from Glide's cache.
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
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Row count equals list size; an empty list draws no rows.
        return statsArrayList.size();
    }
}
