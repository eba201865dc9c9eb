/*
 * Shows the signed-in user's statistics for a chosen period as a name and value list.
 * loadUserStatistics registers a callback on DatabaseHelper, then requests stats for the stored
 * userId and period. The callback parses the JSON reply into sixteen named entries in a fixed
 * order and binds them with a fresh adapter. The filter button opens SelectionPopupViewController,
 * and its answer under code 112 sets filterString, updates the label and reloads.
 */
package com.fendavel.banta;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fendavel.banta.utilities.MyLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatStatisticsViewController extends AppCompatActivity {

    /**
     * Period name shown on the label and sent with the request; "Overall" is sent as "alltime".
     */
    private String filterString;
    /**
     * Replaced on every load, so an older adapter keeps its own list.
     */
    private ArrayList groupStatsArray = new ArrayList<>();
    LinearLayoutManager linearLayoutManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_statistics_view_controller);

        filterString = "Overall";

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.statsRecyclerView);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        loadUserStatistics();

    }

    private void loadUserStatistics() {

        // A new list per load means reloading after a filter change does not add rows to the old
        // ones.
        groupStatsArray = new ArrayList<>();

        DatabaseHelper dataBaseHelper = new DatabaseHelper(this);
        // The callback is registered before the request is issued at the end of this method.
        dataBaseHelper.setCompletionHandler(new CompletionHandler() {
            @Override
            public void hande(Object aReturnData) {
                try {
                    MyLog.e("RETURN DATA ", " FOR STATS = OK = " + aReturnData.toString());
                    // Reply text that is not a JSON object throws here; it is logged, and the list
                    // on screen stays as it was.
                    JSONObject returnedStats = new JSONObject(aReturnData.toString());

                    JSONObject aStat = new JSONObject();
                    aStat.put("statName", "Chat Interaction");
                    // get throws on a missing key, which skips every row for that reply, not just
                    // this one.
                    aStat.put("statNumber", returnedStats.get("chat_interaction").toString());
                    groupStatsArray.add(aStat);

                    aStat = new JSONObject();
                    aStat.put("statName", "Chat Interaction %");
                    // Converts a fraction to a whole percent, truncating: 0.456 becomes 45%. A JSON
                    // null stays "null", shown as N/A like the other stats.
                    aStat.put("statNumber", returnedStats.isNull("chat_interaction_pct") ? "null" : (int) (Float.valueOf(returnedStats.get("chat_interaction_pct").toString()) * 100) + "%");
                    groupStatsArray.add(aStat);

                    aStat = new JSONObject();
                    aStat.put("statName", "Days Admin");
                    aStat.put("statNumber", returnedStats.get("days_admin").toString());
                    groupStatsArray.add(aStat);

                    aStat = new JSONObject();
                    aStat.put("statName", "Polls Voted On");
                    aStat.put("statNumber", returnedStats.get("polls_voted").toString());
                    groupStatsArray.add(aStat);

                    aStat = new JSONObject();
                    aStat.put("statName", "Events Attended");
                    aStat.put("statNumber", returnedStats.get("events_attended").toString());
                    groupStatsArray.add(aStat);

                    aStat = new JSONObject();
                    aStat.put("statName", "Events Missed");
                    aStat.put("statNumber", returnedStats.get("events_missed").toString());
                    groupStatsArray.add(aStat);

                    aStat = new JSONObject();
                    aStat.put("statName", "Events Created");
                    aStat.put("statNumber", returnedStats.get("events_created").toString());
                    groupStatsArray.add(aStat);

                    aStat = new JSONObject();
                    aStat.put("statName", "Randomisers Participated");
                    aStat.put("statNumber", returnedStats.get("randomisers_total").toString());
                    groupStatsArray.add(aStat);

                    aStat = new JSONObject();
                    aStat.put("statName", "Randomisers Won");
                    aStat.put("statNumber", returnedStats.get("randomisers_won").toString());
                    groupStatsArray.add(aStat);

                    aStat = new JSONObject();
                    aStat.put("statName", "Messages Sent");
                    aStat.put("statNumber", returnedStats.get("messages_sent").toString());
                    groupStatsArray.add(aStat);

                    aStat = new JSONObject();
                    aStat.put("statName", "Reactions Sent");
                    aStat.put("statNumber", returnedStats.get("message_reactions_sent").toString());
                    groupStatsArray.add(aStat);

                    aStat = new JSONObject();
                    aStat.put("statName", "Reactions Received");
                    aStat.put("statNumber", returnedStats.get("message_reactions_recd").toString());
                    groupStatsArray.add(aStat);

                    aStat = new JSONObject();
                    aStat.put("statName", "Polls Created");
                    aStat.put("statNumber", returnedStats.get("polls_created").toString());
                    groupStatsArray.add(aStat);

                    aStat = new JSONObject();
                    aStat.put("statName", "Randomisers Created");
                    aStat.put("statNumber", returnedStats.get("randomisers_created").toString());
                    groupStatsArray.add(aStat);

                    aStat = new JSONObject();
                    aStat.put("statName", "Time Blocked");
                    aStat.put("statNumber", returnedStats.get("blocked_time").toString());
                    groupStatsArray.add(aStat);

                    aStat = new JSONObject();
                    aStat.put("statName", "Screenshots taken");
                    aStat.put("statNumber", returnedStats.get("screenshots_taken").toString());
                    groupStatsArray.add(aStat);


                    // The list view is looked up again here because onCreate keeps it only in a
                    // local variable.
                    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.statsRecyclerView);
                    ChatStatisticListViewAdapter adapter = new ChatStatisticListViewAdapter(groupStatsArray, ChatStatisticsViewController.this);
                    recyclerView.setAdapter(adapter);
                }
                catch(JSONException e) {
                    MyLog.e("EXCEPTION = ", e.getLocalizedMessage());
                }
            }
        });

        String selectedString = filterString;
        // Maps the label to the request period; other labels are only lowercased below, so "Week"
        // becomes "week".
        if (filterString.equals("Overall")) {selectedString = "alltime";};

        CustomPreferences prefs = CustomPreferences.getInstance();
        // An empty userId is sent when none is stored.
        dataBaseHelper.getStatisticsForUser(prefs.preferences.getString("userId", ""), selectedString.toLowerCase());


    }

    /**
     * Handles only the filter popup's OK result. Its "selectedOption" extra is JSON text whose
     * statName is the chosen period.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If results returned for the selections
        if(requestCode == 112 && resultCode == RESULT_OK) {
            // Get the selection
            String selectedOption = data.getStringExtra("selectedOption");
            try {
                JSONObject aStatistic = new JSONObject(selectedOption.toString());
                MyLog.e("SELECTED OBJECT = ", aStatistic.toString());
                // Picking "Month" sets filterString and the label to "Month", and the reload
                // requests "month".
                filterString = aStatistic.getString("statName");
                ((TextView)findViewById(R.id.filterLabel)).setText(filterString);
                loadUserStatistics();


            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void backButtonPressed(View view) {
        finish();
    }

    /**
     * Offers five periods; "Overall" is mapped back to "alltime" when loading.
     */
    public void filterButtonPressed(View view) {
        Intent intent = new Intent(this, SelectionPopupViewController.class);

        ArrayList<String> selectionOptions = new ArrayList<String>();
        selectionOptions.add("Day");
        selectionOptions.add("Week");
        selectionOptions.add("Month");
        selectionOptions.add("Year");
        selectionOptions.add("Overall");

        intent.putExtra("selectionOptions", selectionOptions);

        // 112 must match the check in onActivityResult.
        startActivityForResult(intent, 112);
    }

}
