/*
 * Backs a RecyclerView contact picker in which each row shows a contact's name and phone, with a
 * tick when chosen. selected toggles a contact in selectedContacts by its position in the visible
 * list, and search rebuilds that list from allContacts. Because both lists hold the same
 * JSONObject instances, selections survive filtering. Both methods end with notifyDataSetChanged,
 * so every visible row is rebound.
 */
package com.fendavel.banta.ui.contactPicker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavel.banta.R;
import com.fendavel.banta.utilities.MyLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows contacts as JSON objects with "name" and "phone". contactArrayList is the caller's own
 * list and is filtered in place. allContacts is the full set used for searching.
 */
public class ContactListViewAdapter extends RecyclerView.Adapter<ContactListViewAdapter.ContactViewHolder> {

    private ArrayList<JSONObject> contactArrayList = null;
    private ArrayList<JSONObject> allContacts = new ArrayList<JSONObject>();
    /**
     * contains and remove use JSONObject's default equality, so two contacts with identical fields
     * count as different entries.
     */
    private ArrayList<JSONObject> selectedContacts = new ArrayList<JSONObject>();
    private Context context;
    public ContactListViewAdapter(ArrayList<JSONObject> contactArrayList, Context context){
        this.contactArrayList = contactArrayList;
        // A one-time copy taken at construction; contacts added to the caller's list afterwards
        // are not searched.
        this.allContacts.addAll(contactArrayList);
        this.context = context;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View cellView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_list_view_cell, parent, false);
        return new ContactViewHolder(cellView);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        MyLog.e("Binding View", "View = " + position);
        JSONObject tempContactObject = contactArrayList.get(position);
        try {
            holder.contactNameLabel.setText(tempContactObject.get("name").toString());
            holder.contactPhoneNumberLabel.setText(tempContactObject.get("phone").toString());
            // Both branches set an image because holders are recycled and would otherwise keep the
            // previous row's icon.
            if(selectedContacts.contains(tempContactObject)){
                holder.selectedImageView.setImageResource(R.drawable.tick_circle);
            }else{
                holder.selectedImageView.setImageResource(R.drawable.profile_image_placeholder);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return contactArrayList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    void selected(int position) {
        // The position indexes the filtered list, so after a search position 0 is the first match,
        // not the first contact.
        JSONObject object = contactArrayList.get(position);
        if(selectedContacts.contains(object)){
            selectedContacts.remove(object);
        }else{
            selectedContacts.add(object);
        }
        // Rebinds every row so the tick or placeholder icon reflects the toggle.
        notifyDataSetChanged();
    }

    /**
     * Returns the live selection list rather than a copy.
     */
    ArrayList<JSONObject> getSelectedContacts(){
        return selectedContacts;
    }

    @Override
    public int getItemViewType(int position) {

        return super.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    void search(String str) {
        // Lowercasing the query and both fields makes matching case-insensitive, so "ann" finds
        // "Anna".
        String text = str.toLowerCase();
        // Clearing the shared list also changes the caller's list, which is the one getItemCount
        // reports.
        contactArrayList.clear();
        if (text.length() == 0) {
            // An empty query restores every contact in its original order.
            contactArrayList.addAll(allContacts);
        } else {
            for (JSONObject contact : allContacts){
                try {
                    // getString throws for a missing key, so such a contact is caught, skipped,
                    // and left out of any non-empty search.
                    if(contact.getString("name").toLowerCase().contains(text) || contact.getString("phone").toLowerCase().contains(text)){
                        contactArrayList.add(contact);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        notifyDataSetChanged();
    }

    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        TextView contactNameLabel, contactPhoneNumberLabel;
        ImageView selectedImageView;
        ContactViewHolder(View itemView) {
            super(itemView);

            // Ids come from the contact_list_view_cell layout inflated in onCreateViewHolder.
            selectedImageView = (ImageView) itemView.findViewById(R.id.selectedImageView);
            contactNameLabel = (TextView) itemView.findViewById(R.id.contactNameLabel);
            contactPhoneNumberLabel = (TextView) itemView.findViewById(R.id.contactPhoneLabel);
        }
    }


}
