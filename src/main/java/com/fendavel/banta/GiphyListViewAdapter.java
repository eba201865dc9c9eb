/*
 * Shows a list of JSON objects as animated image cells. Each cell's picture URL is read from the
 * nested path images, then fixed_height_small, then url. Binding pulls out that URL and hands it
 * to Glide, which caches the downloaded source data on disk and fits the result inside the cell.
 * Callers can change the list in place through getGiphyArrayList and then notify. A tap on a cell
 * only logs its position.
 */
package com.fendavel.banta;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.fendavel.banta.utilities.MyLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GiphyListViewAdapter extends RecyclerView.Adapter<GiphyListViewAdapter.GiphyViewHolder> {

    /**
     * Null until the constructor sets it; getItemCount and binding read it directly.
     */
    private ArrayList<JSONObject> giphyArrayList = null;
    private Context context;

    public GiphyListViewAdapter(ArrayList<JSONObject> giphyArrayList, Context context) {
        // The list is kept by reference and returned by getGiphyArrayList, so callers can change
        // it in place and then notify.
        this.giphyArrayList = giphyArrayList;
        this.context = context;
    }

    @Override
    public GiphyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.giphy_chat_list_view_cell, parent, false);

        return new GiphyViewHolder(cellView);

    }

    private void loadImageForImageView(ImageView imageView, String imageUrl) {

        MyLog.e("Loading image =", imageUrl);

        // The 0.1f thumbnail shows a small preview first. DiskCacheStrategy.SOURCE keeps only the
        // original downloaded data on disk, not resized copies. The overriding target only calls
        // super, so it works like a plain GlideDrawableImageViewTarget.
        Glide.with(context)
                .load(imageUrl)
                .thumbnail(0.1f)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .fitCenter()
                .into(new GlideDrawableImageViewTarget(imageView) {
                    @Override
                    public void onResourceReady(final GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                        super.onResourceReady(resource, animation);
                    }
                });


    }

    @Override
    public void onBindViewHolder(GiphyViewHolder giphyViewHolder, int position) {

        MyLog.e("Binding View", "View = " +  position);

        JSONObject giphyObject = giphyArrayList.get(position);

        try {

            // Each level is reparsed from its string form. A missing "images",
            // "fixed_height_small" or "url" key throws JSONException, which is only printed, and a
            // recycled cell then keeps whatever picture it last showed.
            JSONObject imagesObject = new JSONObject(giphyObject.get("images").toString());
            JSONObject smallImageObject = new JSONObject(imagesObject.get("fixed_height_small").toString());

            loadImageForImageView(giphyViewHolder.giphyImageView, smallImageObject.get("url").toString());

        } catch (final JSONException e) {
            e.printStackTrace();
        }

    }

    public ArrayList<JSONObject> getGiphyArrayList() {
        return this.giphyArrayList;
    }

    @Override
    public int getItemCount() {
        return giphyArrayList.size();

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    public static class GiphyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView giphyImageView;

        GiphyViewHolder(View itemView) {
            super(itemView);

            // A null result is only logged; binding would then pass null to Glide.
            giphyImageView = (ImageView) itemView.findViewById(R.id.giphyImageView);

            if (giphyImageView == null) {
                MyLog.e("NULL IMAGE VIEW", "WHY???");

            } else {
                MyLog.e("NOT NULL IMAGE VIEW", "YAYAYAY");

            }

            itemView.setOnClickListener(this);


        }

        @Override
        public void onClick(View view) {

            // Uses the layout position, which can differ from the adapter position while changes
            // are pending, and only logs it.
            int position = getLayoutPosition();

            MyLog.e("Cell Pressed", "Ok PRESSED INDEX = " +  position );

        }


    }

}
