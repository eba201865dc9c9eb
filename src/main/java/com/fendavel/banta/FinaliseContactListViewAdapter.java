/*
 * Lists the chosen contacts, each stored as a JSON string with a name, with a remove button on
 * every row. The adapter keeps the caller's list itself, so a removal deletes the entry from that
 * list and then redraws every row.
 */
package com.fendavel.banta;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fendavel.banta.utilities.MyLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FinaliseContactListViewAdapter extends RecyclerView.Adapter<FinaliseContactListViewAdapter.ContactViewHolder> {

    /**
     * Each entry must parse as a JSON object with a name field.
     */
    private ArrayList<String> contactArrayList = null;
    private Context context;

    public FinaliseContactListViewAdapter(ArrayList<String> contactArrayList, Context context) {
        this.contactArrayList = contactArrayList;
        this.context = context;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View cellView = LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.finalise_contact_list_view_cell, viewGroup, false);
        return new ContactViewHolder(cellView);
    }

    @Override
    public void onBindViewHolder(final ContactViewHolder holder, final int position) {

        MyLog.e("Binding View", "View = " + position);

        try {
            final JSONObject tempContactObject = new JSONObject(contactArrayList.get(position).toString());

            holder.contactNameLabel.setText(tempContactObject.get("name").toString());

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is the index at bind time; notifyDataSetChanged after each removal
                    // rebinds the rows, so later taps use the current indices.
                    removeButtonPressed(tempContactObject, position);
                }
            });

        } catch (JSONException e) {
            // When an entry fails to parse, the cell is left as it was.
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

    public static class ContactViewHolder extends RecyclerView.ViewHolder {

        TextView contactNameLabel;
        ImageButton removeButton;

        ContactViewHolder(View itemView) {
            super(itemView);

            contactNameLabel = (TextView) itemView.findViewById(R.id.contactNameLabel);
            removeButton = (ImageButton) itemView.findViewById(R.id.removeButton);

        }
    }

    /**
     * Removing an entry shifts the later ones down by one: removing index 1 from A, B, C leaves A,
     * C, with C now at index 1.
     */
    private void removeButtonPressed(JSONObject selectedContact, int position) {
        MyLog.e("Remove Pressed", "Ok");

        contactArrayList.remove(position);
        notifyDataSetChanged();

    }
}
