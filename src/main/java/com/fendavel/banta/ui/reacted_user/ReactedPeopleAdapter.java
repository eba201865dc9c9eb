/*
 * Shows a list of users as rows, each pairing a circular avatar that has a colored ring with the
 * user's name. onBindViewHolder treats each list entry's text form as a user id and resolves it
 * through the GroupHelper singleton. It passes the user's thumbnail url and color to circleImage.
 * circleImage loads the image with Glide as a center-cropped bitmap, optionally clips it and
 * strokes a ring in addBorder, then wraps it in a circular RoundedBitmapDrawable. Tapping a row
 * only logs its position.
 */
package com.fendavel.banta.ui.reacted_user;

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
import com.fendavel.banta.GroupHelper;
import com.fendavel.banta.R;
import com.fendavel.banta.utilities.MyLog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ReactedPeopleAdapter  extends RecyclerView.Adapter<ReactedPeopleAdapter.GroupUserViewHolder>  {

    private Context context;


    /**
     * Holds one row's views, looked up once when the row is inflated, and registers itself as that
     * row's click listener.
     */
    public static class GroupUserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        CircleImageView imageView;
        TextView textView;
        CircleImageView overlayImageView;

        GroupUserViewHolder(View itemView) {
            super(itemView);
            this.imageView = itemView.findViewById(R.id.imageView);
            this.textView = itemView.findViewById(R.id.nameLabel);
            this.overlayImageView = itemView.findViewById(R.id.overLayImageView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            int position = this.getLayoutPosition();

            MyLog.e("Cell Pressed","Ok PRESSED INDEX = " + position);
        }
    }

    /**
     * Elements are turned into user ids with toString. The constructor keeps the list by
     * reference, so later changes to it show up in getItemCount.
     */
    private ArrayList groupUsersArrayList = null;


    public ReactedPeopleAdapter(ArrayList groupUsersArray,Context context){
        groupUsersArrayList = groupUsersArray;
        // Calling toString here makes a null list fail at construction rather than at first
        // layout.
        MyLog.e("group",groupUsersArray.toString());
        this.context=context;
    }




    @Override
    public GroupUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reacted_user, parent, false);

        return new GroupUserViewHolder(cellView);
    }

    private void loadImageForImageView( CircleImageView imageView, String url, String color) {

        circleImage(imageView, url,true,color);
    }

    /**
     * Generic over the url type so anything Glide's load accepts can be passed. The color is
     * appended to "#" and given to Color.parseColor, so it must be bare hex digits; other text
     * throws once the bitmap arrives. With withBorder false, only the circular drawable rounds the
     * image.
     */
    public static <T> void circleImage(final ImageView imageView, T url, final boolean withBorder,String color) {

        Glide.with(imageView.getContext())
                .load(url)
                .asBitmap()
                .centerCrop()
                .into(new BitmapImageViewTarget(imageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(imageView.getContext().getResources(),
                                        withBorder ? addBorder(resource, imageView.getContext(), "#"+color): resource);
                        circularBitmapDrawable.setCircular(true);
                        imageView.setImageDrawable(circularBitmapDrawable);

                    }

                });
    }

    @Override
    public void onBindViewHolder(GroupUserViewHolder groupUserViewHolder, int position) {


        // The user is looked up by this id three times, once each for thumbnail, color and name;
        // the name gets a trailing space.
        String user = groupUsersArrayList.get(position).toString();

        loadImageForImageView(groupUserViewHolder.imageView, GroupHelper.getInstance().getGroupUserForId(user).getImageThumbnail(), GroupHelper.getInstance().getGroupUserForId(user).getUserColor());
        groupUserViewHolder.textView.setText(GroupHelper.getInstance().getGroupUserForId(user).getName() + " ");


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
     * Draws a filled circle, then SRC_IN keeps only the bitmap pixels inside it, then strokes a
     * 3-pixel ring in the given color on the same circle. The output is 8 pixels larger each way,
     * and the image sits at a 4-pixel offset. Example: a 100x80 bitmap gives radius min(40, 50) =
     * 40, a 108x88 output and a center at (54, 44).
     */
    private static Bitmap addBorder(Bitmap resource, Context context,String color) {
        final int w = resource.getWidth();
        final int h = resource.getHeight();
        final int radius = Math.min(h / 2, w / 2);
        final Bitmap output = Bitmap.createBitmap(w + 8, h + 8, Bitmap.Config.ARGB_8888);
        final Paint p = new Paint();
        p.setAntiAlias(true);
        final Canvas c = new Canvas(output);
        c.drawARGB(0, 0, 0, 0);
        p.setStyle(Paint.Style.FILL);
        c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(resource, 4, 4, p);
        // Cleared before the stroke, so the ring is drawn normally rather than masked by SRC_IN.
        p.setXfermode(null);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.parseColor(color));
        p.setStrokeWidth(3);
        c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);
        return output;
    }

}
