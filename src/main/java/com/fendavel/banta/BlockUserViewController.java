/*
 * An activity where the user picks how long another group member should be blocked, types a
 * reason, and submits a group-block poll. onCreate reads the group and the target user from the
 * intent, falling back to empty objects, then fills the title, the description and the profile
 * image. Each of the four duration buttons stores its value and highlights itself after
 * clearButtons resets all four. submitButtonPressed needs a nonzero duration and a non-blank
 * reason. It then builds a Poll with yes and no options and sends it through DataManager while a
 * full-screen animation dialog shows, and it closes the screen only on a 200 reply.
 */
package com.fendavel.banta;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.fendavel.CustomDialog;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.classes.GroupUser;
import com.fendavel.banta.classes.Poll;
import com.fendavel.banta.classes.PollType;
import com.fendavel.banta.network.DataManager;
import com.fendavel.banta.utilities.BantaAnimationDialogFragment;

import java.io.IOException;

import org.json.JSONArray;

import retrofit2.Response;

public class BlockUserViewController extends AppCompatActivity {

    Button btnSubmit;
    private GroupChat currentGroup;
    private GroupUser currentUser;
    /**
     * Block length set by the duration buttons to 1, 2, 12 or 24. 0 means nothing has been picked
     * yet, and submit then does nothing.
     */
    private int selectedBlockDuration = 0;
    /**
     * The animation dialog: startAnimation replaces it each time and stopAnimation dismisses it if
     * it is showing.
     */
    Dialog dialog;

    public void backButtonPressed(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.block_user_view_controller);
        btnSubmit = (Button) findViewById(R.id.button18);
        if(getIntent().hasExtra("currentGroup")){
            currentGroup = (GroupChat) getIntent().getSerializableExtra("currentGroup");
        }
        else {
            currentGroup = new GroupChat();
        }
        if(getIntent().hasExtra("currentUser")){
            currentUser = (GroupUser) getIntent().getSerializableExtra("currentUser");
        }
        else {
            currentUser = new GroupUser();
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ((TextView) findViewById(R.id.titleLabel)).setText("What did " + currentUser.getRealName() + " do wrong?");
        Glide.with(this)
                .load(currentUser.getImageThumbnail())
                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                .centerCrop()
                .placeholder(R.drawable.profile_image_placeholder)
                .dontAnimate()
                .into((ImageView) findViewById(R.id.profileImageView));
        ((TextView) findViewById(R.id.descriptionLabel)).setText(currentUser.getRealName() + " will be blocked from speaking in this chat group, they will see everything but will be unable to respond. Do you wish to proceed?");
    }

    public void submitButtonPressed(View view) {
        // With no duration picked, the tap is ignored and no message is shown.
        if (selectedBlockDuration != 0) {
            // Only spaces are stripped before the empty check, so a reason made only of spaces is
            // rejected but one made of tabs or newlines passes.
            if (((TextView) findViewById(R.id.blockNameTextField)).getText().toString().replace(" ", "").equals("")) {
                Toast.makeText(this, "Please enter the reason", Toast.LENGTH_SHORT).show();
            } else {
                // The button stays disabled while the request runs, so a second tap cannot send a
                // duplicate poll; both callbacks turn it back on.
                btnSubmit.setEnabled(false);
                btnSubmit.setClickable(false);
                Poll tempPoll = new Poll();
                tempPoll.setName(((TextView) findViewById(R.id.blockNameTextField)).getText().toString());
                tempPoll.setGroupId(currentGroup.getGroupId());
                // The returned instance is discarded; the call is made before the static
                // preferences field is read. userId falls back to "" when it is not stored.
                CustomPreferences.getInstance();
                tempPoll.setOwnerId(CustomPreferences.preferences.getString("userId", ""));
                tempPoll.setPollType(PollType.GroupBlock);
                tempPoll.setEffectedUser(currentUser);
                JSONArray pollOptions = new JSONArray();
                pollOptions.put("yes");
                pollOptions.put("no");
                tempPoll.setOptions(pollOptions);
                DataManager datamanager = new DataManager();
                startAnimation();
                // The duration goes over as a string, so 12 is sent as "12".
                datamanager.createBlockPollForGroupId(currentGroup.getGroupId(), tempPoll, currentUser.getUserId(), selectedBlockDuration + "", new DataManager.ResponseListener() {
                    @Override
                    public void onResponse(Response res) {
                        stopAnimation();
                        btnSubmit.setEnabled(true);
                        btnSubmit.setClickable(true);
                        // Any other status code leaves the screen open with no message and the
                        // button enabled again, so the user can retry.
                        if (res.code() == 200) {
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Throwable res) {
                        btnSubmit.setEnabled(true);
                        btnSubmit.setClickable(true);
                        stopAnimation();
                        // Only an IOException shows CustomDialog, and only when none is already
                        // open. Other failures just end the animation and re-enable the button.
                        if (res instanceof IOException) {
                            if (!(CustomDialog.isDialogOpen())) {
                                CustomDialog.showDialog(BlockUserViewController.this);
                            }
                        }
                    }
                });
            }
        }

    }

    public void stopAnimation() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void startAnimation() {
        dialog = new BantaAnimationDialogFragment(BlockUserViewController.this, R.style.FullScreenDialogStyle);
        // Returning false leaves every key event, back included, to the dialog's default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                return false;
            }
        });
        dialog.show();
    }

    /**
     * Each duration handler sets the value, resets all four buttons, then colours only its own
     * button, so exactly one shows as selected.
     */
    public void time1ButtonPressed(View view) {
        selectedBlockDuration = 1;
        clearButtons();
        ((Button) findViewById(R.id.durationButton1)).setTextColor(Color.WHITE);
        ((Button) findViewById(R.id.durationButton1)).setBackgroundColor(getResources().getColor(R.color.bantaRed));
    }

    public void time2ButtonPressed(View view) {
        selectedBlockDuration = 2;
        clearButtons();
        ((Button) findViewById(R.id.durationButton2)).setTextColor(Color.WHITE);
        ((Button) findViewById(R.id.durationButton2)).setBackgroundColor(getResources().getColor(R.color.bantaRed));
    }

    public void time3ButtonPressed(View view) {
        selectedBlockDuration = 12;
        clearButtons();
        ((Button) findViewById(R.id.durationButton3)).setTextColor(Color.WHITE);
        ((Button) findViewById(R.id.durationButton3)).setBackgroundColor(getResources().getColor(R.color.bantaRed));
    }

    public void time4ButtonPressed(View view) {
        selectedBlockDuration = 24;
        clearButtons();
        ((Button) findViewById(R.id.durationButton4)).setTextColor(Color.WHITE);
        ((Button) findViewById(R.id.durationButton4)).setBackgroundColor(getResources().getColor(R.color.bantaRed));
    }

    /**
     * Puts all four duration buttons back to black text on the border_box background.
     */
    private void clearButtons() {
        ((Button) findViewById(R.id.durationButton1)).setTextColor(Color.BLACK);
        ((Button) findViewById(R.id.durationButton2)).setTextColor(Color.BLACK);
        ((Button) findViewById(R.id.durationButton3)).setTextColor(Color.BLACK);
        ((Button) findViewById(R.id.durationButton4)).setTextColor(Color.BLACK);
        ((Button) findViewById(R.id.durationButton1)).setBackground(getResources().getDrawable(R.drawable.border_box));
        ((Button) findViewById(R.id.durationButton2)).setBackground(getResources().getDrawable(R.drawable.border_box));
        ((Button) findViewById(R.id.durationButton3)).setBackground(getResources().getDrawable(R.drawable.border_box));
        ((Button) findViewById(R.id.durationButton4)).setBackground(getResources().getDrawable(R.drawable.border_box));
    }
}
