/*
 * Reads the group once in onCreate, and every button hands that same GroupChat on as
 * "currentGroup" to the next screen. Search also sends the trimmed text of the search field. With
 * no extra, an empty GroupChat stands in so the title and the forwarding still work.
 */
package com.fendavel.banta;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fendavel.banta.classes.GroupChat;

/**
 * The group's stash: a hub that opens search, events, gallery, saved messages and statistics for
 * the group passed in "currentGroup".
 */
public class StashViewController extends AppCompatActivity {

    private GroupChat currentGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stash_view_controller);
        if (getIntent().hasExtra("currentGroup")) {
            currentGroup = (GroupChat) getIntent().getSerializableExtra("currentGroup");
        } else {
            // Keeps getName() and the later putExtra calls from meeting a null group.
            currentGroup = new GroupChat();
        }
        ((TextView) findViewById(R.id.titleLabel)).setText(currentGroup.getName());
    }

    /**
     * Pushes the screen on top of this one, so going back there returns here.
     */
    private void open(Class screen) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("currentGroup", currentGroup);
        startActivity(intent);
    }

    public void searchButtonPressed(View v) {
        Intent intent = new Intent(this, GroupSearchViewController.class);
        intent.putExtra("currentGroup", currentGroup);
        // Trimmed, so surrounding spaces never reach the search screen; an empty field sends ""
        // rather than leaving the extra out.
        intent.putExtra("searchPhrase", ((EditText) findViewById(R.id.searchTextField)).getText().toString().trim());
        startActivity(intent);
    }

    public void eventsButtonPressed(View v) {
        open(EventsViewController.class);
    }

    public void galleryButtonPressed(View v) {
        open(GalleryViewController.class);
    }

    public void savedMessagesButtonPressed(View v) {
        open(SavedMessagesViewController.class);
    }

    public void statisticsButtonPressed(View v) {
        open(GroupStatisticsViewController.class);
    }

    public void backButtonPressed(View v) {
        finish();
    }
}
