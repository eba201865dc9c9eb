/*
 * Binds poll results into a RecyclerView. Each row is a JSONObject whose first key is the option
 * name and whose value is either the string "result" or a vote count, turned into a percentage of
 * total and shown on a progress bar. Touching a row that has votes dims it and fills a horizontal
 * strip with circular avatars of the users whose entry in "voted_user_ids" names that option;
 * touching it again, or touching the strip, hides them. The two touch listeners share one per-bind
 * selected flag, and circleImage with addBorder builds each avatar.
 */
package com.fendavel.banta;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.constraint.ConstraintLayout;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.fendavel.banta.utilities.MyLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class VoteResultListViewAdapter extends RecyclerView.Adapter<VoteResultListViewAdapter.VoteViewHolder> {

    /**
     * Row i of the list is drawn at adapter position i; the adapter holds this reference, so
     * changes to the list show up only after a notify call.
     */
    private ArrayList<JSONObject> resultsArray = null;
    private Context context;
    /**
     * Denominator for every row's percentage; each row's vote count is divided by it.
     */
    private int total;
    /**
     * The log calls use resultsArray.toString(), so a null list throws here rather than on the
     * first bind.
     */
    public VoteResultListViewAdapter(ArrayList<JSONObject> resultsArray, Context context,  int total) {

        MyLog.e("Setting up RESULTS!", " OKOK");
        MyLog.e("voteddddddd", resultsArray.toString());
        MyLog.e("RESULT_ARRAY", resultsArray.toString());

        this.resultsArray = resultsArray;
        this.context = context;
        this.total = total;
    }

    @Override
    public VoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the cell itself.
        View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.vote_result_list_view_cell, parent, false);
        return new VoteViewHolder(cellView);
    }

    @Override
    public void onBindViewHolder(final VoteViewHolder voteViewHolder, final int position) {

        MyLog.e("Binding View", "View = " + position);
        MyLog.e("pollsobject", resultsArray.get(position).toString());

        // A one-element array lets both anonymous listeners read and flip the same flag; it is
        // created on each bind, so a rebound row always starts collapsed.
        final boolean[] isSelected = {false};
        JSONObject tempResultObject = resultsArray.get(position);
        // The option name is the first key the object's iterator returns; the name label then
        // serves as the lookup key for the rest of the bind.
        voteViewHolder.nameLabel.setText(tempResultObject.keys().next());
        MyLog.e("RESULT NAME = ", voteViewHolder.nameLabel.getText().toString());

        try {
            // A "result" value marks a row with no count: the percent label is blanked, which also
            // blocks the avatar toggle, and the bar is hidden by alpha.
            if (tempResultObject.get(voteViewHolder.nameLabel.getText().toString()).equals("result")) {
                voteViewHolder.percentLabel.setText("");
                voteViewHolder.progressBar2.setAlpha(0.0f);

            } else {
                MyLog.e(" RESULTPERCENT", tempResultObject.get(voteViewHolder.nameLabel.getText().toString()).toString());
                // Float division keeps the fraction: 3 votes of total 12 gives 3/12*100 = 25.0.
                float percent = ((float)tempResultObject.getInt((voteViewHolder.nameLabel.getText().toString())) / (float) total) * 100;
                MyLog.e(" Percent", "" + percent);
                // The int cast truncates, so 2 of 3 votes shows "66%" and a progress of 66.
                voteViewHolder.percentLabel.setText((int) percent + "%");
                voteViewHolder.progressBar2.setProgress((int) percent);

                if (position == 0) {
                    voteViewHolder.progressBar2.setProgressDrawable(context.getResources().getDrawable(R.drawable.pb_bg_red));
                }
            }
        } catch (JSONException e) {
            // getInt throws when the value is neither a number nor a numeric string; the percent
            // label and bar are then left unchanged by this bind.
            e.printStackTrace();
        }





        // Returns true only for ACTION_DOWN, so this view claims the gesture; all other actions
        // fall through.
        voteViewHolder.clHideView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean response = false;
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    response = true;

                    MyLog.e("countttt", voteViewHolder.percentLabel.getText().toString());
                    // Voter avatars are only toggled for options that received votes
                    if(!voteViewHolder.percentLabel.getText().toString().equals("0%")&&!voteViewHolder.percentLabel.getText().toString().equals("")){
                        // First touch expands; the else branch collapses and clears the flag.
                        if (!isSelected[0]) {
                            voteViewHolder.clHideView.setAlpha(0.4f);
                            voteViewHolder.ll.setVisibility(View.VISIBLE);
                            try {

                                // Copies the row by reparsing its text, then parses the
                                // "voted_user_ids" string into an object mapping user id to option
                                // name.
                                JSONObject res = new JSONObject(resultsArray.get(position).toString());
                                MyLog.e("resss", res.toString());
                                MyLog.e("resss1111", res.getString("voted_user_ids").toString());
                               final JSONObject json = new JSONObject(res.getString("voted_user_ids").toString());

                                // Now get the real height
                                voteViewHolder.llParent.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        Iterator<String> itr = json.keys();

                                        // Run inside post so the strip has been laid out and its
                                        // height is real rather than 0.
                                        int height = voteViewHolder.llParent.getHeight();
                                        // Clears avatars from an earlier expand so repeated
                                        // toggles do not stack duplicates.
                                        voteViewHolder.ll.removeAllViews();

                                        try {



                                            while (itr.hasNext()) {
                                                String key = itr.next();
                                                MyLog.e("keyeee", key);
                                                // Only users whose chosen option equals this row's
                                                // name get an avatar.
                                                if (json.getString(key).equals(voteViewHolder.nameLabel.getText().toString())) {
                                                    String userImage = GroupHelper.getInstance().getGroupUserForId(key).getImageThumbnail();
                                                    String userImageColor = GroupHelper.getInstance().getGroupUserForId(key).getUserColor();

                                                    ImageView iv = new ImageView(context);
                                                    LinearLayout.LayoutParams params = new LinearLayout.
                                                            LayoutParams(height - 10, height - 10);
                                                    params.setMargins(5, 5, 4, 5);
                                                    iv.setLayoutParams(params);
                                                    // The stored color lacks the leading "#", which
                                                    // Color.parseColor needs inside addBorder.
                                                    circleImage(iv, userImage, true, context, "#"+userImageColor);
                                                    voteViewHolder.ll.addView(iv);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The flag is set before the posted Runnable runs, so a second touch
                            // can collapse before avatars appear.
                            isSelected[0] = true;

                        } else {
                            voteViewHolder.clHideView.setAlpha(1.0f);
                            voteViewHolder.ll.setVisibility(View.GONE);
                            isSelected[0] = false;
                        }
                    }

                }
                return response;
            }
        });
        // Any touch-down on the avatar strip collapses the row and resets the shared flag.
        voteViewHolder.llParent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean response = false;
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    response = true;
                    voteViewHolder.clHideView.setAlpha(1.0f);
                    voteViewHolder.ll.setVisibility(View.GONE);
                    isSelected[0] = false;
                }
                return response;
            }
        });

    }


    /**
     * Loads any source Glide accepts as a center-cropped bitmap and shows it as a circle; border
     * adds a colored ring drawn by addBorder.
     */
    public static <T>  void circleImage(final ImageView imageView, T uri, final boolean border, final Context context, final String color) {

        Glide.with(imageView.getContext())
                .load(uri)
                .asBitmap()
                .centerCrop()
                .into(new BitmapImageViewTarget(imageView) {
                    @Override
                    protected void setResource(Bitmap resource) {

                        // RoundedBitmapDrawable with setCircular clips to a circle whose diameter
                        // is the bitmap's shorter side.
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(imageView.getContext().getResources(), border ? addBorder(resource,context, color) : resource);
                        circularBitmapDrawable.setCircular(true);
                        imageView.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

    /**
     * Returns a new bitmap 4 px larger on every side: a 100x80 input gives 108x88, with the circle
     * centered at (54, 44) and radius 40.
     */
    private static Bitmap addBorder(final Bitmap resource, final Context context, final String color) {
        int w = resource.getWidth();
        int h = resource.getHeight();

        int radius = Math.min(h/2, w/2);
        Bitmap output = Bitmap.createBitmap(w + 8, h + 8, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setAntiAlias(true);

        Canvas c = new Canvas(output);
        c.drawARGB(0, 0, 0, 0);
        p.setStyle(Paint.Style.FILL);

        // Filled circle acts as a mask; with SRC_IN only its alpha matters, not its color.
        c.drawCircle((w/2)+4, (h/2)+4, radius, p);

        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // SRC_IN keeps the photo only where the mask circle was drawn, offset 4 px to match the
        // padding.
        c.drawBitmap(resource, 4, 4, p);
        p.setXfermode(null);
        // Xfermode is cleared first so the ring paints normally over the clipped photo; an
        // unparseable color string makes Color.parseColor throw.
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.parseColor(color));
        p.setStrokeWidth(3);
        c.drawCircle((w/2)+4, (h/2)+4, radius, p);

        return output;
    }

    @Override
    public int getItemCount() {
        MyLog.e("POLL RESULTS COUNT =", " " + resultsArray.size());
        // One row per list element; an empty list shows nothing.
        return resultsArray.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Delegates to the default, which reports no stable ids.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Delegates to the default, so every row uses the single cell layout.
        return super.getItemViewType(position);
    }

    /**
     * Looks up the cell's views once per inflated cell so binds reuse them.
     */
    public static class VoteViewHolder extends RecyclerView.ViewHolder {

        TextView percentLabel;
        TextView nameLabel;
        ProgressBar progressBar2;
        LinearLayout ll;
        HorizontalScrollView llParent;
        ConstraintLayout clHideView;

        VoteViewHolder(View itemView) {
            super(itemView);
            percentLabel =(TextView)itemView.findViewById(R.id.percentLabel);
            nameLabel =(TextView)itemView.findViewById(R.id.nameLabel);
            progressBar2 = (ProgressBar) itemView.findViewById(R.id.progressBar2);
            ll = (LinearLayout) itemView.findViewById(R.id.ll);
            llParent = (HorizontalScrollView) itemView.findViewById(R.id.llParent);
            clHideView = (ConstraintLayout) itemView.findViewById(R.id.clHideView);

        }
    }

}
