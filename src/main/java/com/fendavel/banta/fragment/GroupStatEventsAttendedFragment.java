/*
 * Loads the "events_attended" statistic for one group and interval and displays members ordered
 * from most to fewest. onCreate takes the group and interval from the arguments the constructor
 * stored, and onCreateView uses them to send the request after registering the completion handler.
 * That handler reads the "user_stats" object from the reply, builds one row per user id with name,
 * thumbnail and stat, and sorts the rows descending. It then attaches them through a new adapter.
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
import com.fendavel.banta.adapter.GroupStatEventsAttendedAdapter;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.classes.GroupUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupStatEventsAttendedFragment extends Fragment {
    View v;
    GroupStatEventsAttendedAdapter mAdapter;
    public TextView tvHeader;
    ImageView ivQuestionMark;

    public String interval = "";

    /**
     * Placeholder group until onCreate; it lets getGroupId be called even if no arguments exist.
     */
    private GroupChat currentGroup = new GroupChat();

    public GroupStatEventsAttendedFragment() {

    }

    /**
     * The group and interval are also kept in the arguments bundle, so a fragment the framework
     * rebuilds through the no-arg constructor gets them back in onCreate.
     */
    @SuppressLint("ValidFragment")
    public GroupStatEventsAttendedFragment(GroupChat g, String interval) {
        currentGroup = g;
        this.interval = interval;
        Bundle arguments = new Bundle();
        arguments.putSerializable("currentGroup", g);
        arguments.putString("interval", interval);
        setArguments(arguments);
    }

    /**
     * Arguments take priority over constructor fields. Absent arguments leave an empty group and
     * an empty interval, and an empty interval is sent as is.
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

        tvHeader.setText(getResources().getString(R.string.events_attended));

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        groupStatsRecyclerView.setLayoutManager(mLayoutManager);
        groupStatsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
        databaseHelper.setCompletionHandler(new CompletionHandler() {
            @Override
            public void hande(Object returnData) {
                // Should returnData not parse, jsonObject remains empty, so reading "user_stats"
                // throws, is caught, and no rows are produced.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject = new JSONObject(returnData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONObject userStatsObject = new JSONObject();
                try {
                    // Keys of this object are user ids; their values are the per-member statistic.
                    userStatsObject = new JSONObject(jsonObject.get("user_stats").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Raw list filled only with the JSONObject rows built below, which the comparator
                // relies on.
                ArrayList statData = new ArrayList();

                // names() is null when there are no user stats
                if(userStatsObject != null && userStatsObject.names() != null) {
                    for (int i = 0; i < userStatsObject.names().length(); i++) {
                        JSONObject tempObject = new JSONObject();
                        try {
                            // The key is resolved to a group user for name and thumbnail. A
                            // JSONException here skips this member but keeps the rest.
                            GroupUser currentUser = GroupHelper.getInstance().getGroupUserForId(userStatsObject.names().get(i).toString());
                            tempObject.put("name", currentUser.getRealName());
                            tempObject.put("image", currentUser.getImageThumbnail());
                            tempObject.put("stat", userStatsObject.get(userStatsObject.names().get(i).toString()));
                            statData.add(tempObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The sort runs once on the finished list: attendance 1, 6, 4 is shown as 6, 4, 1.
                Collections.sort(statData,decending);
                // A new adapter per reply replaces the previous one, so each result fully redraws
                // the list.
                mAdapter = new GroupStatEventsAttendedAdapter(statData, getContext());
                groupStatsRecyclerView.setAdapter(mAdapter);
            }
        });

        // "events_attended" selects the statistic. The interval is lowercased and stripped of
        // whitespace, e.g. "This Month" becomes "thismonth".
        databaseHelper.getStatistics(currentGroup.getGroupId(), "events_attended", interval.toLowerCase().replaceAll("\\s",""));

        return v;
    }

    /**
     * Sorts by "stat" with the highest first, because stat2 is compared against stat1. Values that
     * getDouble cannot read are compared as 0.0, so such rows land among the lowest when the
     * others are positive.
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
