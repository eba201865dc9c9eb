/*
 * Binds group users into a carousel RecyclerView arranged by CarouselLayoutManager, showing each
 * user's name and thumbnail. Styling of the centred item is not done at bind time. Instead, each
 * view holder registers one listener with the layout manager, and whenever the centre changes that
 * listener sets its picture to full opacity if it holds the centre position, and to half opacity
 * otherwise.
 */
package com.fendavel.banta.ui.randomiser;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fendavel.banta.R;
import com.fendavel.banta.classes.GroupUser;
import com.fendavel.banta.utilities.randomiser.CarouselLayoutManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Random;

public class RandomiserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    ArrayList<GroupUser> alUser;
    LayoutInflater inflater;
    private Context context;
    CarouselLayoutManager manager;
    private final Random mRandom = new Random();

    public RandomiserAdapter(Context context,CarouselLayoutManager manager, ArrayList<GroupUser> alUser) {
        this.context = context;
        this.manager = manager;
        this.alUser = alUser;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.item_view, null);

        return new UserViewHolder(view);

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        GroupUser user = alUser.get(position);
        ((UserViewHolder) holder).nameLabel.setText(stripNull(user.getName()));
        // The placeholder image shows until the thumbnail loads, and dontAnimate skips the fade
        // between the two.
        Glide.with(context).load(user.getImageThumbnail()).centerCrop().placeholder(R.drawable.profile_image_placeholder).dontAnimate().into(((UserViewHolder) holder).profilePicture);
        // Alpha is set only when the manager reports a centre change, not at bind time. Each holder
        // registers one listener, on its first bind, and that listener compares the position the
        // holder is bound to now with the current centre item.
        if (((UserViewHolder) holder).listening) {
            return;
        }
        ((UserViewHolder) holder).listening = true;
        manager.addOnItemSelectionListener(new CarouselLayoutManager.OnCenterItemSelectionListener() {
            @Override
            public void onCenterItemChanged(int adapterPosition) {
                if (holder.getAdapterPosition() == manager.getCenterItemPosition()){
                    ((UserViewHolder) holder).profilePicture.setAlpha(1f);
                } else {
                    ((UserViewHolder) holder).profilePicture.setAlpha(0.5f);
                }
            }
        });

    }

    String stripNull(String s) {

        if (s == null)
            return "";

        return s;

    }

    @Override
    public int getItemCount() {
        return alUser.size();
    }

    /**
     * Looks up the name label and the circular picture once, when the holder is created.
     */
    class UserViewHolder extends RecyclerView.ViewHolder {
        TextView nameLabel;
        CircleImageView profilePicture;
        /**
         * Starts false for a new holder and is set on its first bind, so the centre listener is
         * registered only once for each holder.
         */
        boolean listening;
        public UserViewHolder(View itemView) {
            super(itemView);
            nameLabel = (TextView) itemView.findViewById(R.id.c_item_1);
            profilePicture = (CircleImageView)itemView.findViewById(R.id.profilePicture);

        }

    }

}
