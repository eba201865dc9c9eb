/*
 * An activity that shows a block poll to a group member and sends that member's yes or no vote.
 * onCreate takes the poll from the intent, or an empty one if it is missing. It looks up the
 * poll's creator and the affected user through GroupHelper to get their names and thumbnails, and
 * fills the labels with the poll's length and reason. The two answer handlers record the choice
 * and mark it after clearSelection hides both marks. voteButtonPressed turns that choice into a
 * vote message for the poll's group.
 */
package com.fendavel.banta;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.fendavel.banta.classes.MessageType;
import com.fendavel.banta.classes.messageTypes.ScreenShotTakenMessageType;
import com.fendavel.banta.classes.messageTypes.VoteMessageType;
import com.fendavel.banta.utilities.MyLog;

public class BlockVoteViewController extends AppCompatActivity {

    private ScreenShotTakenMessageType currentPoll;
    /**
     * Holds "yes", "no", or "" while nothing is chosen. voteButtonPressed compares it with "", and
     * onCreate sets it before any button can be tapped.
     */
    private String selectedAnswer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.block_vote_view_controller);
        if(getIntent().hasExtra("currentPoll")){
            currentPoll = (ScreenShotTakenMessageType) getIntent().getSerializableExtra("currentPoll");
        }
        else {
            currentPoll = new ScreenShotTakenMessageType();
        }
        // Starts with both answer marks hidden and both answer labels in black.
        clearSelection();
        selectedAnswer = "";
        ((TextView)findViewById(R.id.pollTitleLabel)).setText(GroupHelper.getInstance().getGroupUserForId(currentPoll.getCreatedUserId()).getName() + "'s had enough!");

        Glide.with(this)
                .load(GroupHelper.getInstance().getGroupUserForId(currentPoll.getCreatedUserId()).getImageThumbnail())
                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                .centerCrop()
                .placeholder(R.drawable.profile_image_placeholder)
                .dontAnimate()
                .into((ImageView) findViewById(R.id.adminImageView));


        Glide.with(this)
                .load(GroupHelper.getInstance().getGroupUserForId(currentPoll.getEffectedUser()).getImageThumbnail())
                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                .centerCrop()
                .placeholder(R.drawable.profile_image_placeholder)
                .dontAnimate()
                .into((ImageView) findViewById(R.id.effectedUserImageView));

        MyLog.e("Effected user = ","Eff = "+currentPoll.getEffectedUser());

        ((TextView)findViewById(R.id.pollDescriptionLabel)).setText(GroupHelper.getInstance().getGroupUserForId(currentPoll.getEffectedUser()).getName() + " has been selected to be banned");
        ((TextView)findViewById(R.id.pollDurationLabel)).setText(GroupHelper.getInstance().getGroupUserForId(currentPoll.getCreatedUserId()).getName() + " has initiated a vote to block "+GroupHelper.getInstance().getGroupUserForId(currentPoll.getEffectedUser()).getName() + " for "+currentPoll.getPollLength()+" hours because...");
        ((TextView)findViewById(R.id.pollReasonLabel)).setText(currentPoll.getPollName());
        ((TextView)findViewById(R.id.anwserTextField1)).setText("Yes");
        ((TextView)findViewById(R.id.anwserTextField2)).setText("No");
    }

    public void backButtonPressed(View view) {
        finish();
    }

    /**
     * clearSelection runs first, so only the tapped answer keeps its mark and red text;
     * answer2ButtonPressed does the same for "no".
     */
    public void answer1ButtonPressed(View view) {
        clearSelection();
        selectedAnswer = "yes";
        ((ImageView)findViewById(R.id.answerField1)).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.anwserTextField1)).setTextColor(getResources().getColor(R.color.bantaRed));
    }

    public void answer2ButtonPressed(View view) {
        clearSelection();
        selectedAnswer = "no";
        ((ImageView)findViewById(R.id.answerField2)).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.anwserTextField2)).setTextColor(getResources().getColor(R.color.bantaRed));
    }

    private void clearSelection() {
        ((ImageView)findViewById(R.id.answerField1)).setVisibility(View.GONE);
        ((ImageView)findViewById(R.id.answerField2)).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.anwserTextField1)).setTextColor(Color.BLACK);
        ((TextView)findViewById(R.id.anwserTextField2)).setTextColor(Color.BLACK);
    }

    /**
     * Sends a "message-vote" of vote type "poll" that points at the poll's message id. Nothing is
     * sent until an answer is tapped. The screen closes only when the database completion handler
     * runs with a reply; after a failed request it stays, so the vote can be sent again.
     */
    public void voteButtonPressed(View view) {
        if (selectedAnswer.equals("")) {
            return;
        }
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        // The handler is set before createMessageForGroupId is called, so it is in place when the
        // result comes back.
        databaseHelper.setCompletionHandler(new CompletionHandler() {
            @Override
            public void hande(Object returnData) {
                // The result is compared by reference with the DatabaseHelper.NETWORK_ERROR
                // constant.
                if (returnData != DatabaseHelper.NETWORK_ERROR) {
                    finish();
                }
            }
        });
        VoteMessageType voteMessageType = new VoteMessageType();
        voteMessageType.setMessageType(MessageType.MessageVoteMessage);
        voteMessageType.setTypeString("message-vote");
        voteMessageType.setVoteTypeString("poll");
        voteMessageType.setVoteEntityId(currentPoll.getMessageId());
        voteMessageType.setVoteOption(selectedAnswer);
        CustomPreferences.getInstance();
        // The voter is read from preferences as userId, or "" if it is not stored.
        voteMessageType.setCurrentUser(CustomPreferences.preferences.getString("userId", ""));
        databaseHelper.createMessageForGroupId(currentPoll.getGroupId(), voteMessageType);
    }
}
