/*
 * Shows a poll passed in the "currentPoll" extra, with up to five answer rows. The user picks one
 * answer, and the choice is sent as a vote message to the poll's group through DataManager.
 * selectedAnswer holds the chosen option text, and the empty string means no choice yet: until
 * then the vote button does nothing and is drawn grey. Each answerNButtonPressed clears every row
 * through clearSelection, then marks its own row and turns the vote button red. The hardware back
 * key is ignored, and backButtonPressed restarts HomeViewController in a cleared task.
 */
package com.fendavel.banta;

import android.content.Intent;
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
import com.fendavel.banta.network.DataManager;
import com.fendavel.banta.ui.homeScreen.HomeViewController;
import com.fendavel.banta.utilities.MyLog;

public class PollViewController extends AppCompatActivity {

    private ScreenShotTakenMessageType currentPoll;
    /**
     * Text of the chosen option, compared with "" in voteButtonPressed to tell whether a choice
     * exists.
     */
    private String selectedAnswer;

    /**
     * Left empty so the hardware back key does nothing; backButtonPressed is the only way out
     * besides a successful vote.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poll_view_controller);
        // Start with no row marked and the vote button grey, matching selectedAnswer = "".
        clearSelection();
        selectedAnswer = "";
        findViewById(R.id.button18).setBackground(getResources().getDrawable(R.color.lightGray));

        // Without the extra, a fresh ScreenShotTakenMessageType is used, so the calls below have
        // an object to work on.
        if(getIntent().hasExtra("currentPoll")){
            currentPoll = (ScreenShotTakenMessageType)getIntent().getSerializableExtra("currentPoll");
        }else{
            currentPoll = new ScreenShotTakenMessageType();
        }

        ((TextView)findViewById(R.id.pollDescriptionLabel)).setText(currentPoll.getPollName());
        ((TextView)findViewById(R.id.pollTitleLabel)).setText(GroupHelper.getInstance().getGroupUserNameWithId(currentPoll.getCreatedUserId())+" needs to know...");


        //Load the admin's image onto the view
        Glide.with(PollViewController.this)
                .load(GroupHelper.getInstance().getGroupUserForId(currentPoll.getCreatedUserId()).getImageThumbnail())
                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                .centerCrop()
                .placeholder(R.drawable.profile_image_placeholder)
                .dontAnimate()
                .into((ImageView)findViewById(R.id.adminImageView));

            //Hide all views with answers and then set only the relevant ones
        findViewById(R.id.AnswerView1).setVisibility(View.GONE);
            findViewById(R.id.AnswerView2).setVisibility(View.GONE);
            findViewById(R.id.AnswerView3).setVisibility(View.GONE);
            findViewById(R.id.AnswerView4).setVisibility(View.GONE);
            findViewById(R.id.AnswerView5).setVisibility(View.GONE);

            // Option j fills row j+1. With three options, rows 4 and 5 stay hidden, and any option
            // past the fifth has no row.
            for(int j=0;j<currentPoll.getPollOptions().size();j++){

                if(j==0){
                    ((TextView)findViewById(R.id.anwserTextField1)).setText(currentPoll.getPollOptions().get(j).toString());
                    findViewById(R.id.AnswerView1).setVisibility(View.VISIBLE);
                }else if(j==1){
                    ((TextView)findViewById(R.id.anwserTextField2)).setText(currentPoll.getPollOptions().get(j).toString());
                    findViewById(R.id.AnswerView2).setVisibility(View.VISIBLE);
                }else if(j==2){
                    ((TextView)findViewById(R.id.anwserTextField3)).setText(currentPoll.getPollOptions().get(j).toString());
                    findViewById(R.id.AnswerView3).setVisibility(View.VISIBLE);
                }else if(j==3){
                    ((TextView)findViewById(R.id.anwserTextField4)).setText(currentPoll.getPollOptions().get(j).toString());
                    findViewById(R.id.AnswerView4).setVisibility(View.VISIBLE);
                }else if(j==4){
                    ((TextView)findViewById(R.id.anwserTextField5)).setText(currentPoll.getPollOptions().get(j).toString());
                    findViewById(R.id.AnswerView5).setVisibility(View.VISIBLE);
                }

            }

    }


    /**
     * Nothing is sent while selectedAnswer is empty. The vote carries type "message-vote", vote
     * type "poll", the poll's message id as the entity, and the option text. The user id comes
     * from the "userId" preference, or is empty when unset.
     */
    public void voteButtonPressed(final View view){
        if(!selectedAnswer.equals("")){
            VoteMessageType vote = new VoteMessageType();
            vote.setMessageType(MessageType.MessageVoteMessage);
            vote.setTypeString("message-vote");
            vote.setVoteTypeString("poll");
            vote.setVoteEntityId(currentPoll.getMessageId());
            vote.setVoteOption(selectedAnswer);
            vote.setCurrentUser(CustomPreferences.getInstance().preferences.getString("userId",""));
            // Disabled so repeated taps can't send duplicate votes while the request is in flight.
            // The screen closes only after a response; a failed request enables it again.
            view.setEnabled(false);

            DataManager dataManager = new DataManager();
            // The vote is posted to the poll's own group. Any response closes the screen, whatever
            // its content.
            dataManager.createMessageForGroupId(currentPoll.getGroupId(), vote, new DataManager.ResponseListenerString() {
                @Override
                public void onResponse(String stringResponse) {
                    finish();
                }

                @Override
                public void onFailure(Throwable error) {
                    view.setEnabled(true);
                }
            });

        }
    }

    public void backButtonPressed(View view){

        // NEW_TASK with CLEAR_TASK removes every activity in the task, this one included, so Home
        // becomes the only screen; finish is not needed.
        Intent intent = new Intent(PollViewController.this,HomeViewController.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

    }

    /**
     * All five answer handlers follow one pattern with indexes 0 to 4. Each clears first so only
     * one row stays marked, and the index always exists because a row is visible only when its
     * option exists.
     */
    public void answer1ButtonPressed(View view){
        findViewById(R.id.button18).setBackground(getResources().getDrawable(R.color.bantaRed));
        MyLog.e("selected","1 ok ok");
        clearSelection();
        selectedAnswer = currentPoll.getPollOptions().get(0).toString();
        ((ImageView)findViewById(R.id.answerField1)).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.anwserTextField1)).setTextColor(getResources().getColor(R.color.bantaRed));

    }
    public void answer2ButtonPressed(View view){
        findViewById(R.id.button18).setBackground(getResources().getDrawable(R.color.bantaRed));
        MyLog.e("selected","2");
        clearSelection();
        selectedAnswer = currentPoll.getPollOptions().get(1).toString();
        ((ImageView)findViewById(R.id.answerField2)).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.anwserTextField2)).setTextColor(getResources().getColor(R.color.bantaRed));
    }
    public void answer3ButtonPressed(View view){
        findViewById(R.id.button18).setBackground(getResources().getDrawable(R.color.bantaRed));
        MyLog.e("selected","3");
        clearSelection();
        selectedAnswer = currentPoll.getPollOptions().get(2).toString();
        ((ImageView)findViewById(R.id.answerField3)).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.anwserTextField3)).setTextColor(getResources().getColor(R.color.bantaRed));
    }
    public void answer4ButtonPressed(View view){
        findViewById(R.id.button18).setBackground(getResources().getDrawable(R.color.bantaRed));
        MyLog.e("selected","4");
        clearSelection();
        selectedAnswer = currentPoll.getPollOptions().get(3).toString();
        ((ImageView)findViewById(R.id.answerField4)).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.anwserTextField4)).setTextColor(getResources().getColor(R.color.bantaRed));
    }
    public void answer5ButtonPressed(View view){
        findViewById(R.id.button18).setBackground(getResources().getDrawable(R.color.bantaRed));
        MyLog.e("selected","5");
        clearSelection();
        selectedAnswer = currentPoll.getPollOptions().get(4).toString();
        ((ImageView)findViewById(R.id.answerField5)).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.anwserTextField5)).setTextColor(getResources().getColor(R.color.bantaRed));
    }


    /**
     * Hides all five check marks and turns all five texts black. It runs in onCreate and before
     * each new pick.
     */
    private void clearSelection(){
        ((ImageView)findViewById(R.id.answerField1)).setVisibility(View.GONE);
        ((ImageView)findViewById(R.id.answerField2)).setVisibility(View.GONE);
        ((ImageView)findViewById(R.id.answerField3)).setVisibility(View.GONE);
        ((ImageView)findViewById(R.id.answerField4)).setVisibility(View.GONE);
        ((ImageView)findViewById(R.id.answerField5)).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.anwserTextField1)).setTextColor(Color.BLACK);
        ((TextView)findViewById(R.id.anwserTextField2)).setTextColor(Color.BLACK);
        ((TextView)findViewById(R.id.anwserTextField3)).setTextColor(Color.BLACK);
        ((TextView)findViewById(R.id.anwserTextField4)).setTextColor(Color.BLACK);
        ((TextView)findViewById(R.id.anwserTextField5)).setTextColor(Color.BLACK);
    }


}
