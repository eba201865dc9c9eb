/*
 * Shows group members in a RecyclerView, each row with a round avatar ringed in the member's
 * color, their real name and an overlay icon for muted or blocked status. onCreateViewHolder
 * inflates a cell and onBindViewHolder fills it from the list entry at that position. The overlay
 * state comes from comparing the row with the viewing user, looked up through GroupHelper by the
 * "userId" preference. Avatars load asynchronously through circleImage; when a border is asked
 * for, addBorder paints the bitmap into a circle with a colored ring before it is wrapped in a
 * circular drawable.
 */
package com.fendavel.banta;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.fendavel.banta.classes.GroupUser;
import com.fendavel.banta.utilities.MyLog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class GroupUsersListViewAdapter  extends RecyclerView.Adapter<GroupUsersListViewAdapter.GroupUserViewHolder> {

    /**
     * Caches the three cell views so binding skips repeated findViewById calls; a tap on the row
     * only logs its position.
     */
    public static class GroupUserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        CircleImageView imageView;
        CircleImageView overlayImageView;
        TextView textView;

        GroupUserViewHolder(View itemView) {
            super(itemView);
            imageView = (CircleImageView)itemView.findViewById(R.id.imageView);
            textView = (TextView)itemView.findViewById(R.id.nameLabel);
            overlayImageView = (CircleImageView) itemView.findViewById(R.id.overLayImageView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition is the position as currently laid out, which can lag the adapter's
            // data while updates are pending.
            int position = getLayoutPosition(); // gets item position
            MyLog.e("Cell Pressed", "Ok PRESSED INDEX = " + position);
        }
    }

    /**
     * Holds the caller's list by reference, so changes made to it elsewhere show up here only
     * after the adapter is notified.
     */
    private ArrayList<GroupUser> groupUsersArrayList = null;
    private Context context;


    public GroupUsersListViewAdapter(ArrayList<GroupUser> groupUsers, Context context) {
        groupUsersArrayList = groupUsers;
        // Calling size() here means a null list fails at construction rather than at first bind.
        MyLog.e("groupUser",groupUsersArrayList.size()+"");
        this.context = context;
    }



    @Override
    public GroupUserViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View cellView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.group_users_list_view_cell, viewGroup, false);
        return new GroupUserViewHolder(cellView);
    }

    /**
     * Always requests a border; the color arrives without a leading '#', which circleImage adds.
     */
    private void loadImageForImageView(CircleImageView imageView, String url, String color) {
        MyLog.e("color",""+color);
        circleImage(imageView, url,true,color);
    }

    @Override
    public void onBindViewHolder(GroupUserViewHolder holder, int i) {

        MyLog.e("Binding View", "View = "+ i);

        GroupUser tempGroupUser = groupUsersArrayList.get(i);

        loadImageForImageView(holder.imageView, tempGroupUser.getImageThumbnail(), tempGroupUser.getUserColor());

        holder.textView.setText(tempGroupUser.getRealName());

        // The muted set is read from the viewing user's record, not from the row's user; with no
        // stored userId the lookup uses an empty string.
        GroupUser groupUser = GroupHelper.getInstance().getGroupUserForId(CustomPreferences.getInstance().preferences.getString("userId","").toString());

        // Both branches set visibility because holders are recycled, and otherwise a muted icon
        // from an earlier row would stay visible.
        if(groupUser.getMutedUsersArray().contains(tempGroupUser.getUserId())) {
            holder.overlayImageView.setVisibility(View.VISIBLE);
            holder.overlayImageView.setImageResource(R.drawable.muted_user_icon);
        } else
            holder.overlayImageView.setVisibility(View.INVISIBLE);

        // Runs after the muted check, so for the viewer's own row with status "blocked" the
        // blocked icon replaces the muted one.
        if(tempGroupUser.getUserId().equals(CustomPreferences.getInstance().preferences.getString("userId","").toString()) &&  tempGroupUser.getStatus().equals("blocked")){
            holder.overlayImageView.setVisibility(View.VISIBLE);
            holder.overlayImageView.setImageResource(R.drawable.blocked_user_icon);
        }
    }

    @Override
    public int getItemCount() {
        return groupUsersArrayList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Returns a new bitmap 8 px larger in each dimension, with the source drawn at a 4 px inset.
     * For a 100x80 bitmap the output is 108x88, the radius is min(50, 40) = 40 and the circle is
     * centered at (54, 44).
     */
    private static Bitmap addBorder(Bitmap bmp, Context context, String color) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int rad = Math.min(w / 2, h / 2);
        Bitmap output = Bitmap.createBitmap(w + 8, h + 8, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setAntiAlias(true);
        Canvas c = new Canvas(output);
        // Clears to fully transparent so everything outside the circle stays see-through.
        c.drawARGB(0, 0, 0, 0);
        p.setStyle(Paint.Style.FILL);
        c.drawCircle((w / 2) + 4, (h / 2) + 4, rad, p);
        // SRC_IN keeps bitmap pixels only where the filled circle was drawn, cropping the image to
        // a disc.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(bmp, 4, 4, p);
        p.setXfermode(null);
        p.setStyle(Paint.Style.STROKE);

        // parseColor throws on text it cannot read, such as "#null" when the color was null, and
        // the ring falls back to white.
        try {
            p.setColor(Color.parseColor(color));
        } catch (Exception e) {
            p.setColor(Color.WHITE);
        }

        p.setStrokeWidth(3);
        // The stroke straddles the radius, so half of its 3 px width lies outside the disc and
        // fits within the 4 px margin.
        c.drawCircle((w / 2) + 4, (h / 2) + 4, rad, p);
        return output;
    }

    /**
     * Generic so any model Glide accepts (URL string, file, resource id) can be loaded; the bitmap
     * is center-cropped before the circle is applied.
     */
    public static <T> void circleImage(final ImageView imageView, final T data, final boolean addBorder, final String color){
        Glide.with(imageView.getContext())
                .load(data)
                .asBitmap()
                .centerCrop()
                .into(new BitmapImageViewTarget( imageView) {

                    @Override
                    protected void setResource(Bitmap resource) {
                        // The border is baked into the bitmap first, and setCircular then rounds
                        // the drawable to a circle of the smaller side.
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(imageView.getContext().getResources(), addBorder ? addBorder(resource,imageView.getContext(),"#"+color) : resource);
                        circularBitmapDrawable.setCircular(true);
                        imageView.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }
}
