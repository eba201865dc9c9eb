/*
 * Shows a list of statistics in a RecyclerView, one row per JSON object, each row with a name
 * label and a number label. Rows come straight from the list given to the constructor, indexed by
 * position.
 */
package com.fendavel.banta;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendavel.banta.utilities.MyLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatStatisticListViewAdapter extends RecyclerView.Adapter<ChatStatisticListViewAdapter.StatViewHolder> {
    private Context context;
    private ArrayList<JSONObject> statsArrayList = null;

    /**
     * Looks up both labels once for each inflated row, so binding only sets their text.
     */
    public static class StatViewHolder extends RecyclerView.ViewHolder {
        TextView statNameLabel;
        TextView statNumberLabel;

        StatViewHolder(View itemView) {
            super(itemView);
            statNameLabel = (TextView) itemView.findViewById(R.id.statNameLabel);
            statNumberLabel = (TextView) itemView.findViewById(R.id.statNumberLabel);
        }
    }

    public ChatStatisticListViewAdapter(ArrayList<JSONObject> theStatsArrayList, Context theContext) {
        statsArrayList = theStatsArrayList;
        context = theContext;
    }

    @Override
    public StatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_statistic_list_view_cell, parent, false);
        return new StatViewHolder(v);
    }

    @Override
    public void onBindViewHolder(StatViewHolder holder, final int i) {

        MyLog.e("Binding View", "View = " + i);

        JSONObject tempStats = statsArrayList.get(i);
        try {
            holder.statNameLabel.setText(tempStats.get("statName").toString());
            // The value is lowercased before any "null" text becomes "N/A", so "Null" shows as
            // "N/A" and "ABC" shows as "abc".
            holder.statNumberLabel.setText(tempStats.get("statNumber").toString().toLowerCase().replace("null","N/A"));
        }
        catch(JSONException e) {
            // A missing key is only printed, and the row keeps whatever text it showed before.
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return statsArrayList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

}
