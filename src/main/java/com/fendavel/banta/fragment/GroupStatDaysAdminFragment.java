/*
 * Requests the "admin_count" statistic for one group and interval and shows the members ranked by
 * it, highest first. The constructor packs the group and interval into the arguments, and onCreate
 * unpacks them so onCreateView can build the request. The completion handler parses the reply and
 * maps each user id under "user_stats" to that member's name and thumbnail. It then sorts the rows
 * with the descending comparator and sets a new adapter on the list.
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
import com.fendavel.banta.adapter.GroupStatDaysAdminAdapter;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.classes.GroupUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupStatDaysAdminFragment extends Fragment {

    View v;
    GroupStatDaysAdminAdapter mAdapter;
    public TextView tvHeader;
    ImageView ivQuestionMark;

    public String interval = "";

    /**
     * An empty GroupChat until onCreate reads the arguments, so a fragment with no arguments still
     * has a group to ask for its id.
     */
    private GroupChat currentGroup = new GroupChat();

    public GroupStatDaysAdminFragment() {

    }

    /**
     * The group and interval are also kept in the arguments bundle, so a fragment the framework
     * rebuilds through the no-arg constructor gets them back in onCreate.
     */
    @SuppressLint("ValidFragment")
    public GroupStatDaysAdminFragment(GroupChat g, String interval) {
        currentGroup = g;
        this.interval = interval;
        Bundle arguments = new Bundle();
        arguments.putSerializable("currentGroup", g);
        arguments.putString("interval", interval);
        setArguments(arguments);
    }

    /**
     * With arguments present, the group and interval come from the bundle and replace the
     * constructor's values. Without them, the defaults stay in place.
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

        tvHeader.setText(getResources().getString(R.string.days_admin));

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        groupStatsRecyclerView.setLayoutManager(mLayoutManager);
        groupStatsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
        databaseHelper.setCompletionHandler(new CompletionHandler() {
            @Override
            public void hande(Object returnData) {
                // Invalid JSON in returnData leaves jsonObject empty, and the missing "user_stats"
                // then yields an empty userStatsObject and an empty list.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject = new JSONObject(returnData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONObject userStatsObject = new JSONObject();
                try {
                    // The nested object is rebuilt from its string form, and its keys are the user
                    // ids looked up below.
                    userStatsObject = new JSONObject(jsonObject.get("user_stats").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Raw list that holds only the JSONObject rows added in the loop, as the
                // comparator expects.
                ArrayList statData = new ArrayList();

                // names() is null when there are no user stats
                if(userStatsObject != null && userStatsObject.names() != null) {
                    for (int i = 0; i < userStatsObject.names().length(); i++) {
                        JSONObject tempObject = new JSONObject();
                        try {
                            // The user id key selects the GroupUser whose real name and thumbnail
                            // fill the row. A JSONException on one key skips that member only.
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

                // Sorted after every row is built, e.g. counts 2, 14, 7 become 14, 7, 2.
                Collections.sort(statData,decending);
                // Each reply replaces the list's adapter with one built from the new rows.
                mAdapter = new GroupStatDaysAdminAdapter(statData, getContext());
                groupStatsRecyclerView.setAdapter(mAdapter);
            }
        });

        // "admin_count" selects the statistic. The interval is lowercased and stripped of
        // whitespace, so "Last Week" is sent as "lastweek".
        databaseHelper.getStatistics(currentGroup.getGroupId(), "admin_count", interval.toLowerCase().replaceAll("\\s",""));

        return v;
    }

    /**
     * Returns stat2.compareTo(stat1), so larger stats sort first. When getDouble fails on the
     * first row, both stay 0.0 and the pair ties. When it fails only on the second row, that row
     * is treated as 0.0.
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
