/*
 * Shows gallery messages as grid cells, each a video or image item whose preview picture Glide
 * loads from the item's image URL. A second list holds a "YES" or "NO" string at the same index as
 * each item, and it picks the checked or unchecked icon for that cell. The displaySelected flag
 * decides whether that icon is shown at all, and it applies to every cell. Both lists are kept by
 * reference, so the owner adds to them and then calls notifyDataSetChanged. Taps travel from each
 * ViewHolder to the registered ItemClickListener along with the adapter position.
 */
package com.fendavel.banta;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.fendavel.banta.classes.messageTypes.ImageMessageType;
import com.fendavel.banta.classes.messageTypes.VideoMessageType;
import com.fendavel.banta.utilities.MyLog;

import java.util.ArrayList;

public class GalleryListViewAdapter extends RecyclerView.Adapter<GalleryListViewAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context context;
    private ArrayList imageMessagesArray = new ArrayList();
    /**
     * Must hold an entry for every index of imageMessagesArray, because binding reads both lists
     * at the same position and a shorter list throws IndexOutOfBoundsException.
     */
    private ArrayList selectedImageMessagesArray = new ArrayList();
    /**
     * Shared by all cells; changing it through updateSelectedState has no visible effect until the
     * caller triggers a rebind.
     */
    private boolean displaySelected = false;

    // data is passed into the constructor
    GalleryListViewAdapter(Context context, ArrayList imageMessagesArray,ArrayList selectedImageMessagesArray, boolean displaySelected) {
        this.context = context;
        this.displaySelected = displaySelected;
        this.mInflater = LayoutInflater.from(context);
        this.imageMessagesArray = imageMessagesArray;
        this.selectedImageMessagesArray = selectedImageMessagesArray;
    }

    // inflates the cell layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.gallery_list_view_cell, parent, false);
        return new ViewHolder(view);
    }

    // binds the image and selection state to the ImageViews in each cell
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Anything that is not a VideoMessageType is cast to ImageMessageType, so the list may
        // only hold these two types.
        if (imageMessagesArray.get(position) instanceof VideoMessageType) {

            VideoMessageType videoMessageType = (VideoMessageType) imageMessagesArray.get(position);

            // The 0.1f thumbnail shows a preview at a tenth of the size while the full image
            // loads, and centerCrop fills the cell edge to edge.
            Glide.with(context)
                    .load(videoMessageType.getImageUrl())
                    .thumbnail(0.1f)
                    .centerCrop()
                    .into(holder.galleryImageView);

            MyLog.e("Display Selection = ","Ya " + displaySelected);

            if (displaySelected) {
                MyLog.e("Visible?","YES VISIBLE");
                holder.selectedImageView.setVisibility(View.VISIBLE);
            } else {
                holder.selectedImageView.setVisibility(View.GONE);
                MyLog.e("Visible?","NOT VISIBLE");
            }

            // Only the exact string "YES" gives the checked icon; "NO" or any other value gives
            // the unchecked one. The icon is set even while hidden, so it is already correct when
            // selection mode turns it on.
            if (selectedImageMessagesArray.get(position).equals("YES")) {
                holder.selectedImageView.setImageResource(R.drawable.checked_icon);

            } else {
                holder.selectedImageView.setImageResource(R.drawable.unchecked_icon);

            }

        } else {

            ImageMessageType imageMessageType = (ImageMessageType) imageMessagesArray.get(position);

            Glide.with(context)
                    .load(imageMessageType.getImageUrl())
                    .thumbnail(0.1f)
                    .centerCrop()
                    .into(holder.galleryImageView);


            MyLog.e("Display Selection = ","Ya " + displaySelected);

            if (displaySelected) {
                MyLog.e("Visible?","YES VISIBLE");
                holder.selectedImageView.setVisibility(View.VISIBLE);
            } else {
                holder.selectedImageView.setVisibility(View.GONE);
                MyLog.e("Visible?","NOT VISIBLE");
            }

            if (selectedImageMessagesArray.get(position).equals("YES")) {
                holder.selectedImageView.setImageResource(R.drawable.checked_icon);

            } else {
                holder.selectedImageView.setImageResource(R.drawable.unchecked_icon);
            }

        }


    }

    // total number of cells
    @Override
    public int getItemCount() {
        return imageMessagesArray.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView galleryImageView;
        ImageView selectedImageView;

        ViewHolder(View itemView) {
            super(itemView);
            galleryImageView = (ImageView) itemView.findViewById(R.id.galleryImageView);
            selectedImageView = (ImageView) itemView.findViewById(R.id.selectedImageView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while a data change is waiting
            // for layout, and the listener receives that value unchanged.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    /**
     * Only positions holding an ImageMessageType can be read here; a VideoMessageType entry makes
     * the cast throw ClassCastException.
     */
    ImageMessageType getItem(int id) {
        return (ImageMessageType) imageMessagesArray.get(id);
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    /**
     * Only stores the flag; the caller has to call notifyDataSetChanged so the icons show or hide.
     */
    public void updateSelectedState(boolean selectedState) {
        displaySelected = selectedState;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
