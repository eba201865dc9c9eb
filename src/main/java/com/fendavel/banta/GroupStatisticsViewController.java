/*
 * Shows five group statistic pages in a swipeable pager with tab dots, and lets the user pick a
 * time interval through a selection popup. onCreate builds the pager and reads the group from the
 * intent. The popup's result is parsed in onActivityResult, which stores the interval and notifies
 * the adapter. The adapter then pushes currentInterval into each live fragment in getItemPosition,
 * while getItem passes the current group and interval to fragments it creates.
 */
package com.fendavel.banta;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.fragment.GroupStatBantaLevelFragment;
import com.fendavel.banta.fragment.GroupStatChatInteractionFragment;
import com.fendavel.banta.fragment.GroupStatDaysAdminFragment;
import com.fendavel.banta.fragment.GroupStatEventsAttendedFragment;
import com.fendavel.banta.fragment.GroupStatReactionReceivedFragment;
import com.fendavel.banta.utilities.MyLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupStatisticsViewController extends AppCompatActivity {

    ViewPager viewPager;
    TabLayout layoutDots;
    MyAdapter myViewPagerAdapter;
    private GroupChat currentGroup;
    /**
     * Interval sent to the fragments; "alltime" is both the starting value and the value chosen
     * for "Overall".
     */
    private String currentInterval = "alltime";
    private String currentType = "banta_level";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_statistics_view_controller);
        initViews();
        viewPager.setAdapter(myViewPagerAdapter);
        // The pager holds all five pages, so a new interval reaches each of them.
        viewPager.setOffscreenPageLimit(4);
        layoutDots.setupWithViewPager(viewPager, true);

        if (getIntent().hasExtra("currentGroup")) {
            this.currentGroup = (GroupChat) getIntent().getSerializableExtra("currentGroup");
        } else {
            this.currentGroup = new GroupChat();
        }
    }

    public void initViews() {

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        layoutDots = (TabLayout) findViewById(R.id.layoutDots);
        myViewPagerAdapter = new MyAdapter(getSupportFragmentManager());
    }

    /**
     * Requests statistics for the group with currentType and currentInterval; the completion
     * handler ignores the reply.
     */
    private void loadGroupStatistics() {
        DatabaseHelper databaseHelper = new DatabaseHelper(GroupStatisticsViewController.this);
        databaseHelper.setCompletionHandler(new CompletionHandler() {
            @Override
            public void hande(Object returnData) {
            }
        });
        databaseHelper.getStatistics(this.currentGroup.getGroupId(), this.currentType, this.currentInterval);
    }

    public void backButtonPressed(View v) {
        finish();
    }


    /**
     * Opens the popup with five labels and request code 112, which onActivityResult checks to
     * recognise the reply.
     */
    public void intervalButtonPressed(View v) {
        Intent intent = new Intent(GroupStatisticsViewController.this, SelectionPopupViewController.class);
        ArrayList<String> selectionOptions = new ArrayList<>();
        selectionOptions.add("Day");
        selectionOptions.add("Week");
        selectionOptions.add("Month");
        selectionOptions.add("Year");
        selectionOptions.add("Overall");
        intent.putExtra("selectionOptions", selectionOptions);
        startActivityForResult(intent, 112);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled popup or any other request code leaves the interval and label unchanged.
        if (requestCode == 112 && resultCode == RESULT_OK) {
            String selectedOption = data.getStringExtra("selectedOption");
            JSONObject selectedObject = null;
            try {
                selectedObject = new JSONObject(selectedOption.toString());
                MyLog.e("SELECTED OBJECT = ", selectedObject.toString());


                // The popup returns a JSON string whose "statName" is the picked label. "Overall"
                // maps to "alltime"; other labels pass through as-is, so picking "Week" sets
                // currentInterval to "Week", while the label shows the picked text in both cases.
                String selectedString = selectedObject.getString("statName");
                if(selectedString.equals("Overall")){
                    currentInterval = "alltime";
                }else{
                    currentInterval = selectedString;
                }
                ((TextView) findViewById(R.id.filterLabel)).setText(selectedString);
                // This causes getItemPosition to run for every page the pager holds (all five),
                // which pushes the new interval into each existing fragment.
                viewPager.getAdapter().notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Fixed five-page adapter; fragments are created once per position, then updated in place when
     * the interval changes.
     */
    public class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 5;
        }

        /**
         * Positions 0 to 4 map to the five fragment classes, each given the group and the interval
         * current at creation; any other position yields null.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // returning the current tabs
            switch (position) {
                case 0:
                    MyLog.e("Calling fragment","creation = 1");
                    fragment = new GroupStatBantaLevelFragment(currentGroup,currentInterval);
                    break;
                case 1:
                    MyLog.e("Calling fragment","creation = 2");
                    fragment = new GroupStatChatInteractionFragment(currentGroup,currentInterval);
                    break;
                case 2:
                    MyLog.e("Calling fragment","creation = 3");
                    fragment = new GroupStatReactionReceivedFragment(currentGroup,currentInterval);
                    break;
                case 3:
                    MyLog.e("Calling fragment","creation = 4");
                    fragment = new GroupStatDaysAdminFragment(currentGroup,currentInterval);
                    break;
                case 4:
                    MyLog.e("Calling fragment","creation = 5");
                    fragment = new GroupStatEventsAttendedFragment(currentGroup,currentInterval);
                    break;
            }

            return fragment;
        }

        /**
         * Always returns POSITION_NONE, so after notifyDataSetChanged the pager removes and
         * re-adds every page, and each fragment shows with the interval just assigned.
         */
        @Override
        public int getItemPosition(Object object)
        {
            if (object instanceof GroupStatBantaLevelFragment ) {
                ((GroupStatBantaLevelFragment) object).interval=currentInterval;
            } else if(object instanceof GroupStatChatInteractionFragment) {
                ((GroupStatChatInteractionFragment) object).interval=currentInterval;
            } else if(object instanceof GroupStatDaysAdminFragment) {
                ((GroupStatDaysAdminFragment) object).interval=currentInterval;
            } else if(object instanceof GroupStatEventsAttendedFragment) {
                ((GroupStatEventsAttendedFragment) object).interval=currentInterval;
            } else if(object instanceof GroupStatReactionReceivedFragment) {
                ((GroupStatReactionReceivedFragment) object).interval=currentInterval;
            }
            return POSITION_NONE;
        }
    }
}
