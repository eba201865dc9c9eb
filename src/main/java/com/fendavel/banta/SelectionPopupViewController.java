/*
 * Wraps each option string as a {statName, statNumber} object so ChatStatisticListViewAdapter can
 * show it, then listens for taps through RecyclerItemClickListener. The tapped position indexes
 * back into that same list to build the result, and the activity finishes as soon as the result is
 * set. No extra means an empty list and only Cancel works.
 */
package com.fendavel.banta;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the strings of "selectionOptions". Tapping one returns RESULT_OK with "selectedOption" =
 * the JSON text {"statName":"<option>"}; Cancel returns RESULT_CANCELED.
 */
public class SelectionPopupViewController extends AppCompatActivity {

    private ArrayList<JSONObject> optionsArrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selection_popup_view_controller);
        // Raw cast: an extra that is not an ArrayList throws ClassCastException; elements may be
        // of any type, as each is shown by its toString().
        ArrayList options = (ArrayList) getIntent().getSerializableExtra("selectionOptions");
        if (options != null) {
            for (Object option : options) {
                try {
                    // Shown through the statistics cell, with an empty number.
                    optionsArrayList.add(new JSONObject().put("statName", option.toString()).put("statNumber", ""));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ChatStatisticListViewAdapter(optionsArrayList, this));
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // NO_POSITION (-1) comes up when the row has no adapter position, for example
                // while it is being removed; the tap is ignored.
                if (position < 0) return;
                Intent intent = new Intent();
                try {
                    // A fresh object holding only statName is sent, so the empty statNumber added
                    // for display never goes back.
                    intent.putExtra("selectedOption", new JSONObject().put("statName", optionsArrayList.get(position).getString("statName")).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If building the JSON failed, the result is still RESULT_OK, but without a
                // "selectedOption" extra.
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onLongItemClick(View view, int position) {
            }
        }));
    }

    /**
     * Public with a View parameter, the form a layout onClick handler needs.
     */
    public void backButtonPressed(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
