/*
 * Lets a user write a poll question and up to five answers for one group chat, then posts the poll
 * to the server. onCreate takes the group from the launching intent and wires each answer box to
 * hide its own label once text is typed. createPollButtonPressed reads all six fields and drops
 * blank answers. It then checks the question and the answer count, in that order, and only after
 * both pass does it send the poll through DataManager. While the request runs, the pressed button
 * is disabled and a full-screen animation dialog is shown; the response callback undoes both, and
 * a successful post closes the screen.
 */
package com.fendavel.banta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fendavel.CustomDialog;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.classes.Poll;
import com.fendavel.banta.classes.PollType;
import com.fendavel.banta.network.DataManager;
import com.fendavel.banta.utilities.BantaAnimationDialogFragment;
import com.fendavel.banta.utilities.MyLog;

import java.io.IOException;

import org.json.JSONArray;

public class CreatePollViewController extends AppCompatActivity {

    /**
     * Group the poll is created for. Its id goes into the Poll and is also the target of the
     * request. An empty GroupChat is used when the intent carries no group.
     */
    private GroupChat currentGroup;

    /**
     * Animation dialog shown during a request. startAnimation replaces it on each call and
     * stopAnimation dismisses it.
     */
    Dialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_poll_view_controller);

        // Without the extra, the screen still opens, with a blank group instead of a null one.
        if(getIntent().hasExtra("currentGroup"))
        {
            this.currentGroup = (GroupChat)getIntent().getSerializableExtra("currentGroup");
        }else{
            this.currentGroup = new GroupChat();
        }
        // Each of the five answer boxes is paired with a label TextView (answerField1 for
        // anwserTextField1, and so on). The watcher hides that label while the box has any text
        // and shows it again when the box is emptied, so the label works like a hint. The watchers
        // below repeat this for boxes 2 to 5.
        final EditText answer1 = (EditText)  findViewById(R.id.anwserTextField1);
        answer1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit: typing one character hides the label, and deleting back
                // to zero characters shows it again. Spaces count as text here.
                if(s.length() > 0)
                {
                    ((TextView)findViewById(R.id.answerField1)).setVisibility(View.GONE);
                }else{
                    ((TextView)findViewById(R.id.answerField1)).setVisibility(View.VISIBLE);
                }
            }
        });

        final EditText answer2 = (EditText)  findViewById(R.id.anwserTextField2);
        answer2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() > 0)
                {
                    ((TextView)findViewById(R.id.answerField2)).setVisibility(View.GONE);
                }else{
                    ((TextView)findViewById(R.id.answerField2)).setVisibility(View.VISIBLE);
                }
            }
        });

        final EditText answer3 = (EditText)  findViewById(R.id.anwserTextField3);
        answer3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() > 0)
                {
                    ((TextView)findViewById(R.id.answerField3)).setVisibility(View.GONE);
                }else{
                    ((TextView)findViewById(R.id.answerField3)).setVisibility(View.VISIBLE);
                }
            }
        });

        final EditText answer4 = (EditText)  findViewById(R.id.anwserTextField4);
        answer4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() > 0)
                {
                    ((TextView)findViewById(R.id.answerField4)).setVisibility(View.GONE);
                }else{
                    ((TextView)findViewById(R.id.answerField4)).setVisibility(View.VISIBLE);
                }
            }
        });

        final EditText answer5 = (EditText)  findViewById(R.id.anwserTextField5);
        answer5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() > 0)
                {
                    ((TextView)findViewById(R.id.answerField5)).setVisibility(View.GONE);
                }else{
                    ((TextView)findViewById(R.id.answerField5)).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Closes the screen without creating anything.
     */
    public void backButtonPressed(View view) {
        finish();
    }

    /**
     * Called from the create button. The pressed view is passed into the network callback so it
     * can be re-enabled there.
     */
    public void createPollButtonPressed(final View view) {

        String anwser1 = ((EditText) findViewById(R.id.anwserTextField1)).getText().toString();
        String answer2 = ((EditText) findViewById(R.id.anwserTextField2)).getText().toString();
        String answer3 = ((EditText) findViewById(R.id.anwserTextField3)).getText().toString();
        String answer4 = ((EditText) findViewById(R.id.anwserTextField4)).getText().toString();
        String answer5 = ((EditText) findViewById(R.id.anwserTextField5)).getText().toString();

        String pollName = ((EditText) findViewById(R.id.pollNameTextField)).getText().toString();

        // The poll is built before validation, and the checks below read from it.
        Poll tempPoll = new Poll();
        tempPoll.setName(pollName);
        tempPoll.setGroupId(currentGroup.getGroupId());
        // Called for its side effect: CustomPreferences.preferences is assigned only inside
        // getInstance(), so reading it without this call could find it null. A missing userId
        // gives an empty owner id.
        CustomPreferences.getInstance();
        tempPoll.setOwnerId(CustomPreferences.preferences.getString("userId", ""));
        tempPoll.setPollType(PollType.User);

        // Answers are added in field order and blank ones are skipped. For example, answers typed
        // only in fields 1 and 4 give a two-element array [answer1, answer4].
        JSONArray jsonArray = new JSONArray();

        // Only the space character is removed for the empty test, so "   " is skipped. The answer
        // itself is stored as typed, so " Yes " stays " Yes ".
        if(!(anwser1.replace(" ", "").equals("")))
        {
            jsonArray.put(anwser1);
        }
        if(!(answer2.replace(" ", "").equals("")))
        {
            jsonArray.put(answer2);
        }
        if(!(answer3.replace(" ", "").equals("")))
        {
            jsonArray.put(answer3);
        }
        if(!(answer4.replace(" ", "").equals("")))
        {
            jsonArray.put(answer4);
        }
        if(!(answer5.replace(" ", "").equals("")))
        {
            jsonArray.put(answer5);
        }

        tempPoll.setOptions(jsonArray);

        // The name check runs first, so a blank question shows its alert even if the answers are
        // also missing. trim() strips leading and trailing whitespace, so a question made only of
        // spaces counts as empty.
        if(tempPoll.getName().trim().length() == 0)
        {
            // Empty poll name
            AlertDialog.Builder builder;
            // On API 21 and above the Material alert theme is applied; older devices get the
            // default dialog theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setTitle("Question required")
                    .setMessage("Please enter question for the poll")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }else if(tempPoll.getOptions().length() <= 1)
        {
            // Reached with a valid question but zero or one non-blank answer. For example, filling
            // only field 2 gives an options length of 1, which fails this check.
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setTitle("Answers required")
                    .setMessage("Please enter more than one option for your poll")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }else {

            // Disabling the button stops a second tap from posting the same poll again while the
            // request is in flight.
            view.setEnabled(false);
            view.setClickable(false);

            MyLog.e("POLL ARRAY = ", " = " + jsonArray.toString());

            DataManager dataManager = new DataManager();
            // The animation starts before the request is sent, so it covers the whole wait; both
            // callback paths stop it.
            startAnimation();
            dataManager.createPollForGroupId(currentGroup.getGroupId(), tempPoll, new DataManager.ResponseListenerString() {
                @Override
                public void onResponse(String response) {
                    // On success the button and animation are restored and the screen closes.
                    view.setEnabled(true);
                    view.setClickable(true);
                    stopAnimation();
                    finish();
                }

                @Override
                public void onFailure(Throwable t) {
                    // Error posting poll to Banta servers

                    stopAnimation();
                    view.setEnabled(true);
                    view.setClickable(true);

                    // Only I/O failures show the shared CustomDialog, and only when one is not
                    // already open, so repeated failures do not stack dialogs. Other errors just
                    // leave the form ready to send again.
                    if(t instanceof IOException)
                    {
                        if(!CustomDialog.isDialogOpen()) {
                            CustomDialog.showDialog(CreatePollViewController.this);
                        }
                    }

                }
            });
        }
    }
    public void startAnimation()
    {
        // A new dialog is created on every call and stored in the field, so stopAnimation only
        // reaches the most recent one.
        dialog = new BantaAnimationDialogFragment(this, R.style.FullScreenDialogStyle);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Returning false leaves every key event unconsumed, so the dialog's default key
                // handling still applies.
                return false;
            }
        });
        dialog.show();

    }
    public void stopAnimation()
    {
        // Does nothing when no animation was started or when it is already closed.
        if(dialog!=null && dialog.isShowing())dialog.dismiss();
    }
    /**
     * Hides the soft keyboard using the window token of the given view; a null view is ignored.
     */
    public void hideKeyboard(View view)
    {
        if(view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
