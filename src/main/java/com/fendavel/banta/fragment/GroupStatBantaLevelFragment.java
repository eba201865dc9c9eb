/*
 * Fetches the "banta_level" statistic for one group and interval and shows the members ranked from
 * highest to lowest value. onCreate restores the group and interval from the arguments, and
 * onCreateView inflates the shared stat layout and sends the request. The completion handler turns
 * each user id under "user_stats" into a row with name, image and stat. It then sorts the rows
 * with the descending comparator and installs a new adapter.
 */
package com.fendavel.banta.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavel.banta.CompletionHandler;
import com.fendavel.banta.DatabaseHelper;
import com.fendavel.banta.GroupHelper;
import com.fendavel.banta.R;
import com.fendavel.banta.adapter.GroupStatBantaLevelAdapter;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.classes.GroupUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupStatBantaLevelFragment extends Fragment {

    View v;
    GroupStatBantaLevelAdapter mAdapter;
    public TextView tvHeader;
    ImageView ivQuestionMark;

    /**
     * Starts as an empty GroupChat so getGroupId can still be called when no arguments were set.
     */
    private GroupChat currentGroup = new GroupChat();

    public String interval = "";

    public GroupStatBantaLevelFragment() {

    }

    /**
     * The group and interval are also kept in the arguments bundle, so a fragment the framework
     * rebuilds through the no-arg constructor gets them back in onCreate.
     */
    @SuppressLint("ValidFragment")
    public GroupStatBantaLevelFragment(GroupChat g, String interval) {
        currentGroup = g;
        this.interval = interval;
        Bundle arguments = new Bundle();
        arguments.putSerializable("currentGroup", g);
        arguments.putString("interval", interval);
        setArguments(arguments);
    }

    /**
     * Arguments, when present, override whatever the constructor set. Without them the empty group
     * and empty interval remain, and those are what the request sends.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            currentGroup = (GroupChat) getArguments().getSerializable("currentGroup");
            interval = getArguments().getString("interval");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.frag_group_stat, container, false);

        RecyclerView groupStatsRecyclerView = (RecyclerView) v.findViewById(R.id.groupStatsRecyclerView);
        tvHeader = (TextView) v.findViewById(R.id.tvHeader);
        ivQuestionMark = (ImageView) v.findViewById(R.id.ivQuestionMark);

        tvHeader.setText(getResources().getString(R.string.banta_level));
        // Unlike the other stat fragments here, this one makes the question-mark icon visible.
        ivQuestionMark.setVisibility(View.VISIBLE);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        groupStatsRecyclerView.setLayoutManager(mLayoutManager);
        groupStatsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
        databaseHelper.setCompletionHandler(new CompletionHandler() {
            @Override
            public void hande(Object returnData) {
                // If returnData is not valid JSON, jsonObject stays empty, the "user_stats" lookup
                // below throws and is caught, and an empty list is shown instead of the handler
                // failing.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject = new JSONObject(returnData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONObject userStatsObject = new JSONObject();
                try {
                    userStatsObject = new JSONObject(jsonObject.get("user_stats").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ArrayList<JSONObject> statData = new ArrayList<>();

                // names() is null when there are no user stats
                if(userStatsObject != null && userStatsObject.names() != null) {
                    for (int i = 0; i < userStatsObject.names().length(); i++) {
                        JSONObject tempObject = new JSONObject();
                        try {
                            // Each key is taken as a group user id to fetch the displayed name and
                            // thumbnail. A JSONException on one entry skips only that entry; the
                            // rest are still added.
                            GroupUser currentUser = GroupHelper.getInstance().getGroupUserForId(userStatsObject.names().get(i).toString());
                            tempObject.put("name", currentUser.getRealName());
                            tempObject.put("image", currentUser.getImageThumbnail());
                            tempObject.put("stat", userStatsObject.get(userStatsObject.names().getString(i)));
                            statData.add(tempObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Rows are sorted once after the loop, so the adapter gets them already ordered,
                // e.g. stats 3, 9, 5 become 9, 5, 3.
                Collections.sort(statData,decending);
                mAdapter = new GroupStatBantaLevelAdapter(statData, getContext());
                groupStatsRecyclerView.setAdapter(mAdapter);
            }
        });

        // Issued after the handler is set so the reply reaches it. The interval is lowercased with
        // all whitespace removed, e.g. "Last Week" becomes "lastweek".
        databaseHelper.getStatistics(currentGroup.getGroupId(), "banta_level", interval.toLowerCase().replaceAll("\\s",""));


        return v;
    }

    /**
     * Compares o2 against o1 to sort descending: for stats 3 and 7 the result is positive, so 7
     * comes first. If the first getDouble fails, both values stay 0.0 and the rows tie; if only
     * the second fails, that row counts as 0.0.
     */
    Comparator<JSONObject> decending = new Comparator<JSONObject>() {
        @Override
        public int compare(JSONObject o1, JSONObject o2) {
            Double stat1 = 0.0;
            Double stat2 = 0.0;

            try {
                stat1 = o1.getDouble("stat");
                stat2 = o2.getDouble("stat");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return stat2.compareTo(stat1);
        }
    };
}
