package com.fendavel.banta.ui.groupChatScreen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.CountDownTimer;
import android.support.constraint.ConstraintLayout;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.signature.StringSignature;
import com.fendavel.banta.BlockUserViewController;
import com.fendavel.banta.BlockVoteViewController;
import com.fendavel.banta.CompletionHandler;
import com.fendavel.banta.CustomPreferences;
import com.fendavel.banta.DatabaseHelper;
import com.fendavel.banta.GroupHelper;
import com.fendavel.banta.GroupUsersListViewAdapter;
import com.fendavel.banta.PollViewController;
import com.fendavel.banta.R;
import com.fendavel.banta.RecyclerItemClickListener;
import com.fendavel.banta.UserDetailsViewController;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.classes.GroupUser;
import com.fendavel.banta.classes.messageTypes.ScreenShotTakenMessageType;
import com.fendavel.banta.service.DatabaseManager;
import com.fendavel.banta.utilities.MyLog;
import com.fendavel.banta.utilities.SharePref;
import com.fendavel.banta.utilities.randomiser.Utilities;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupChatViewController extends AppCompatActivity implements GroupChatMessageListViewAdapter.GroupChatInterface, DatabaseHelper.InternetError, GroupChatMessageListViewAdapter.GroupChatInterfaceForDisableTouchEvent{

    RecyclerView groupUserRecyclerView;
    LinearLayoutManager groupUsersLayoutManager;

    GroupChat currentGroup;

    private ArrayList messagesArrayList = new ArrayList();
    private ArrayList usersArray = new ArrayList();
    private ArrayList pollsArray = new ArrayList();

    GroupChatMessageListViewAdapter adapter;

    private GroupUser selectedGroupUser;
    private int selectedGroupUserIndex;
    private float selectedUserXOffset = 0;

    DatabaseManager databaseManager;


    /**
     * Opens only the head of the poll queue, and only while online. When the queue is empty, the
     * group is recorded as false in the "pending_polls" JSON map, keyed by group id.
     */
    private void loadNextPoll() {
        if (Utilities.isNetworkConnected(this)) {
            if (pollsArray.size() > 0) {
                ScreenShotTakenMessageType nextPoll = (ScreenShotTakenMessageType)pollsArray.get(0);
                MyLog.e("LOADING POLL", "THE POLL IS = " + nextPoll.getPollType());
                // "group-block" polls open the block vote screen; every other type opens the
                // general poll screen.
                if (nextPoll.getPollType().equals("group-block")) {
                    //Load Block Vote View
                    Intent intent = new Intent(this, BlockVoteViewController.class);
                    intent.putExtra("currentPoll", nextPoll);
                    startActivity(intent);
                } else {
                    //Load Poll
                    Intent intent = new Intent(this, PollViewController.class);
                    intent.putExtra("currentPoll", nextPoll);
                    startActivity(intent);
                }
                // The poll is dequeued after its screen is started, so each call presents at most
                // one poll.
                pollsArray.remove(0);
            }
            else {
                try {
                    // A missing preference starts from an empty object. On a JSON error the stored
                    // value is left unchanged.
                    JSONObject obj = new JSONObject(SharePref.getStringPref(this, "pending_polls", "{}"));
                    obj.put(currentGroup.getGroupId(), false);
                    SharePref.updateStringPref(this, "pending_polls", obj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * History is loaded only when no messages are held yet. The badge is then reduced by this
     * group's unread count.
     */
    private void getAdminMessages() {
        if (messagesArrayList.size() <= 0 || messagesArrayList == null) {
            loadHistoryData();
        }
        MyLog.e("Loading Admin", "HISTORY!");

        // The unread count can arrive as the string "null" or as an empty string; both mean there
        // is nothing to subtract.
        if (!currentGroup.getUnreadMessages().equals("null") && !currentGroup.getUnreadMessages().equals("")) {
            CustomPreferences.getInstance();
            int currentChatBadgeCount = Integer.parseInt(CustomPreferences.preferences.getString("badgeCount", "").toString());
            // For example, a badgeCount of 12 with 5 unread passes 7. Both stored values must
            // parse as integers.
            int chatBadgeChange = currentChatBadgeCount - Integer.parseInt(currentGroup.getUnreadMessages());
            markGroupChatAsSeen(chatBadgeChange);
        }
    }

    /*-------------------------------------------------------------------------
    *                        Interactive Buttons
    *-------------------------------------------------------------------------*/

    public void blockButtonPressed(View view) {
        // The options panel is hidden before the next screen starts, so it is closed when the user
        // returns.
        ConstraintLayout extraOptionsView = (ConstraintLayout)findViewById(R.id.selectedUserExtraOptionsConstraintView);
        extraOptionsView.setVisibility(View.GONE);


        Intent intent = new Intent(this, BlockUserViewController.class);
        intent.putExtra("currentGroup", currentGroup);
        intent.putExtra("currentUser", selectedGroupUser);
        startActivity(intent);
    }

    /**
     * Toggles the current user's mute on the selected user. Selecting yourself does nothing except
     * close the options view.
     */
    public void muteButtonPressed(View view) {

        CustomPreferences.getInstance();

        if (!CustomPreferences.preferences.getString("userId", "").toString().equals(selectedGroupUser.getUserId())) {
            if (!GroupHelper.getInstance().getGroupUserForId(CustomPreferences.preferences.getString("userId", "").toString()).getMutedUsersArray().contains(selectedGroupUser.getUserId())) {
                MyLog.e("MUTE?", "YES");

                DatabaseHelper databaseHelper = new DatabaseHelper(this);
                databaseHelper.setCompletionHandler(new CompletionHandler() {
                    // The reply is ignored. The local muted list below changes whatever the server
                    // returns.
                    @Override
                    public void hande(Object returnData) {

                    }
                });

                // Muting passes "false" here and false to muteOrUnmute; unmuting passes "true" and
                // true. Keep the two calls paired the same way.
                databaseHelper.muteUserForUserId(selectedGroupUser.getUserId(), currentGroup.getGroupId(), "false");

                //mute or unmute
                databaseManager.muteOrUnmute(currentGroup.getGroupId(), CustomPreferences.preferences.getString("userId", "").toString(), selectedGroupUser.getUserId(), false);

                // The in-memory list is updated at once so that the label and row icons reflect
                // the new state without waiting for the server.
                GroupHelper.getInstance().getGroupUserForId(CustomPreferences.preferences.getString("userId", "").toString()).getMutedUsersArray().add(selectedGroupUser.getUserId());

                // The admin has no row in the list (index -1), so their mute state is shown on the
                // separate overlay rather than through notifyItemChanged.
                if (selectedGroupUser.getUserId().equals(currentGroup.getAdminUserId())) {
                    ImageView adminOverlayImageView = (ImageView)findViewById(R.id.adminOverlayImageView);
                    adminOverlayImageView.setVisibility(View.VISIBLE);
                    adminOverlayImageView.setImageResource(R.drawable.muted_user_icon);
                }

                else {
                    groupUserRecyclerView.getAdapter().notifyItemChanged(selectedGroupUserIndex);
                }
            }

            else {
                MyLog.e("MUTE?", "NO");

                DatabaseHelper databaseHelper = new DatabaseHelper(this);
                databaseHelper.setCompletionHandler(new CompletionHandler() {
                    @Override
                    public void hande(Object returnData) {

                    }
                });

                databaseHelper.muteUserForUserId(selectedGroupUser.getUserId(), currentGroup.getGroupId(), "true");

                //mute or unmute
                databaseManager.muteOrUnmute(currentGroup.getGroupId(), CustomPreferences.preferences.getString("userId", "").toString(), selectedGroupUser.getUserId(), true);

                GroupHelper.getInstance().getGroupUserForId(CustomPreferences.preferences.getString("userId", "").toString()).getMutedUsersArray().remove(selectedGroupUser.getUserId());

                if (selectedGroupUser.getUserId().equals(currentGroup.getAdminUserId())) {
                    ImageView adminOverlayImageView = (ImageView)findViewById(R.id.adminOverlayImageView);
                    adminOverlayImageView.setVisibility(View.GONE);
                }

                else {
                    groupUserRecyclerView.getAdapter().notifyItemChanged(selectedGroupUserIndex);
                }
            }
        }

        ConstraintLayout extraOptionsView = (ConstraintLayout)findViewById(R.id.selectedUserExtraOptionsConstraintView);
        extraOptionsView.setVisibility(View.GONE);

        MyLog.e("Current user mutes = ", GroupHelper.getInstance().getGroupUserForId(CustomPreferences.preferences.getString("userId", "").toString()).getMutedUsersArray().toString());
    }

    public void changeImageButtonPressed(View view) {

        ConstraintLayout extraOptionsView = (ConstraintLayout)findViewById(R.id.selectedUserExtraOptionsConstraintView);
        extraOptionsView.setVisibility(View.GONE);

        Intent intent = new Intent(this, UserDetailsViewController.class);
        intent.putExtra("currentGroup", currentGroup);
        intent.putExtra("currentUser", selectedGroupUser);
        intent.putExtra("updatingGroupUser","updatingUser");
        startActivity(intent);
    }

    public void changeNameButtonPressed(View view) {

        ConstraintLayout extraOptionsView = (ConstraintLayout)findViewById(R.id.selectedUserExtraOptionsConstraintView);
        extraOptionsView.setVisibility(View.GONE);

        Intent intent = new Intent(this, UserDetailsViewController.class);
        intent.putExtra("currentGroup", currentGroup);
        intent.putExtra("currentUser", selectedGroupUser);
        intent.putExtra("updatingGroupUser","updatingUser");
        startActivity(intent);
    }

    public void hideSelectedUserViewButtonPressed(View view) {
        ConstraintLayout extraOptionsView = (ConstraintLayout)findViewById(R.id.selectedUserExtraOptionsConstraintView);
        extraOptionsView.setVisibility(View.GONE);
    }

    public void adminButtonPressed(View view) {
        selectedGroupUser = GroupHelper.getInstance().getAdminUser();
        // -1 marks the admin selection, which is not a position in usersArray. Code that uses the
        // index must check for the admin first.
        selectedGroupUserIndex = -1;

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The tapped view's screen x is stored so the selected-user panel can slide under that
        // tile.
        selectedUserXOffset = location[0];

        displaySelectedUserOptions();
    }

    public void selectedUserButtonPressed(View view) {
        ConstraintLayout extraOptionsView = (ConstraintLayout)findViewById(R.id.selectedUserExtraOptionsConstraintView);
        extraOptionsView.setVisibility(View.GONE);
    }

    //Helper Functions
    private void displaySelectedUserOptions() {
        //User Buttons
        CustomPreferences.getInstance();
        // The button label is fixed from the mute state at the moment the panel opens.
        // muteButtonPressed closes the panel, so the label is refreshed on the next open.
        if (GroupHelper.getInstance().getGroupUserForId(CustomPreferences.preferences.getString("userId", "").toString()).getMutedUsersArray().contains(selectedGroupUser.getUserId())) {
            TextView muteLabel = (TextView)findViewById(R.id.muteLabel);
            muteLabel.setText("Unmute");
        }
        else {
            TextView muteLabel = (TextView)findViewById(R.id.muteLabel);
            muteLabel.setText("Mute");
        }

        ImageView userImageView = (ImageView)findViewById(R.id.selectedUserImageView);
        Glide
                .with(this)
                .load(selectedGroupUser.getImageThumbnail())
                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                .centerCrop()
                .placeholder(R.drawable.profile_image_placeholder)
                .dontAnimate()
                .into(userImageView);

        TextView nameLabel = (TextView)findViewById(R.id.selectedUserNameLabel);
        nameLabel.setText(selectedGroupUser.getName());

        //Admin Buttons
        ImageView adminExtraTile = (ImageView)findViewById(R.id.adminExtraView1);
        Glide
                .with(this)
                .load(GroupHelper.getInstance().getAdminUser().getImageThumbnail())
                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                .centerCrop()
                .placeholder(R.drawable.profile_image_placeholder)
                .dontAnimate()
                .into(adminExtraTile);

        adminExtraTile = (ImageView)findViewById(R.id.adminExtraView2);
        Glide
                .with(this)
                .load(GroupHelper.getInstance().getAdminUser().getImageThumbnail())
                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                .centerCrop()
                .placeholder(R.drawable.profile_image_placeholder)
                .dontAnimate()
                .into(adminExtraTile);

        adminExtraTile = (ImageView)findViewById(R.id.adminExtraView3);
        Glide
                .with(this)
                .load(GroupHelper.getInstance().getAdminUser().getImageThumbnail())
                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                .centerCrop()
                .placeholder(R.drawable.profile_image_placeholder)
                .dontAnimate()
                .into(adminExtraTile);

        ImageView adminImageView = (ImageView)findViewById(R.id.adminOnlyImageView);
        Glide
                .with(this)
                .load(GroupHelper.getInstance().getAdminUser().getImageThumbnail())
                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                .centerCrop()
                .placeholder(R.drawable.profile_image_placeholder)
                .dontAnimate()
                .into(adminImageView);

        TextView adminNameLabel = (TextView)findViewById(R.id.adminOnlyTitleLabel);
        adminNameLabel.setText("Only " + GroupHelper.getInstance().getAdminUser().getRealName() + " can do this...");
        TextView adminOnlyDescriptionLabel = (TextView)findViewById(R.id.adminOnlyDescriptionLabel);
        adminOnlyDescriptionLabel.setText("Their reign will be over soon\nBanta more to claim their throne!");

        ConstraintLayout extraOptionsView = (ConstraintLayout)findViewById(R.id.selectedUserExtraOptionsConstraintView);
        extraOptionsView.setVisibility(View.VISIBLE);

        ConstraintLayout userNameConstraintlayout = (ConstraintLayout)findViewById(R.id.selectedUserView);
        // A duration of 0 moves the panel to the tapped tile immediately, with no visible slide.
        userNameConstraintlayout.animate().translationX(selectedUserXOffset).setDuration(0);
    }

    /**
     * The color is given without "#"; this method prepends it. Any failure while building the
     * drawable is swallowed, and the view keeps its previous image.
     */
    public void circleImage(final ImageView imageView, final String uri, final boolean border, final String color) {
        if (imageView!=null){
            Glide.with(getApplicationContext())
                    .load(uri)
                    .asBitmap()
                    .centerCrop()
                    .into(new BitmapImageViewTarget(imageView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            try {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(imageView.getContext().getResources(), border ? addBorder(resource, imageView.getContext(), ("#"+color)) : resource);
                                circularBitmapDrawable.setCircular(true);
                                // The result arrives asynchronously, so the context is checked
                                // again before the drawable is applied.
                                if (getApplicationContext()!=null) {
                                    imageView.setImageDrawable(circularBitmapDrawable);
                                }
                            } catch (Exception ignored) {}
                        }
                    });
        }
    }

    /**
     * Draws the bitmap clipped to a circle on a canvas 8 px larger, leaving a 4 px margin on every
     * side, then strokes a 3 px ring of the given color over its edge. For a 100x80 bitmap the
     * output is 108x88, the radius is min(40, 50) = 40 and both circles are centred at (54, 44).
     * The color must be "#" followed by hex digits; Color.parseColor throws on anything else.
     */
    private static Bitmap addBorder(Bitmap resource, Context context, String color) {
        int w = resource.getWidth();
        int h = resource.getHeight();

        int radius = Math.min(h / 2, w / 2);
        Bitmap output = Bitmap.createBitmap(w + 8, h + 8, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setAntiAlias(true);

        Canvas c = new Canvas(output);
        c.drawARGB(0, 0, 0, 0);
        p.setStyle(Paint.Style.FILL);

        c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);

        // SRC_IN keeps the bitmap's pixels only where the filled circle was already drawn, which
        // is what clips the image to the circle.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(resource, 4, 4, p);
        // The transfer mode is cleared before the ring is drawn; otherwise the stroke would also
        // be clipped against what is already on the canvas.
        p.setXfermode(null);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.parseColor(color));
        p.setStrokeWidth(3);
        c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);
        return output;
    }

    //Admin Swapover Countdown
    private void startAdminTimeLeftCountdown() {

        // 36000000 ms is a raw offset of +10 hours. The first zone with that offset only supplies
        // a name; SimpleTimeZone below applies the fixed offset without daylight saving.
        String[] ids = TimeZone.getAvailableIDs(36000000);

        if (ids.length > 0) {

            SimpleTimeZone pdt = new SimpleTimeZone(36000000, ids[0]);

            GregorianCalendar defaultDate = new GregorianCalendar(pdt);
            GregorianCalendar myDate = new GregorianCalendar(pdt);

            MyLog.e("Default Year = "," " + myDate.get(Calendar.YEAR));
            MyLog.e("Default Month = "," " + myDate.get(Calendar.MONTH));
            MyLog.e("Default Day = "," " + myDate.get(Calendar.DAY_OF_WEEK));
            MyLog.e("Default Hour = "," " + myDate.get(Calendar.HOUR));
            MyLog.e("Default Minute = "," " + myDate.get(Calendar.MINUTE));
            MyLog.e("Default AM/PM = "," " + myDate.get(Calendar.AM_PM));

            // HOUR is the 12-hour field, so 0 with AM sets the time to 00:30:00 on the current
            // day. Milliseconds are left as they were.
            myDate.set(Calendar.HOUR, 0);
            myDate.set(Calendar.MINUTE, 30);
            myDate.set(Calendar.SECOND, 0);
            myDate.set(Calendar.AM_PM, Calendar.AM);

            //Find Swapover Time
            MyLog.e("Datetest day = ","ok = " + myDate.get(Calendar.DAY_OF_WEEK));
            // This steps forward one day at a time until Monday, so the target is the next Monday
            // at 00:30 in the +10 zone. If today is already Monday, the date stays as it is.
            while (myDate.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                MyLog.e("Datetest day = ","ok = " + myDate.get(Calendar.DAY_OF_WEEK));
                myDate.add(Calendar.DATE,1);
                MyLog.e("Datetest day after = ","ok = " + myDate.get(Calendar.DAY_OF_WEEK));

            }

            MyLog.e("Year = "," " + myDate.get(Calendar.YEAR));
            MyLog.e("Month = "," " + myDate.get(Calendar.MONTH));
            MyLog.e("Day = "," " + myDate.get(Calendar.DAY_OF_WEEK));
            MyLog.e("Hour = "," " + myDate.get(Calendar.HOUR));
            MyLog.e("Minute = "," " + myDate.get(Calendar.MINUTE));
            MyLog.e("AM/PM = "," " + myDate.get(Calendar.AM_PM));

            // The gap is at most about 7 days, roughly 604,800,000 ms. That fits in the int cast
            // below, although a float stores values of this size only to the nearest 64 ms.
            float remainifn_time = (myDate.getTimeInMillis() - defaultDate.getTimeInMillis());
            MyLog.e("SWAPOVER","TIME = " + remainifn_time);

            MyLog.e("Comparing times = ", "Time 1 = " + defaultDate.getTimeInMillis() + " & Time 2 = " + myDate.getTimeInMillis());

            new CountDownTimer((int) remainifn_time, 1000) {

                // Splits the remaining time into whole units. For example, 93,784,000 ms shows as
                // 1d 2h 3m 4s.
                public void onTick(long millisUntilFinished) {
                    long time = millisUntilFinished;
                    long days = time / 1000 / 60 / 60 / 24;
                    time = time - days * 60 * 60 * 24 * 1000;
                    long hours = time / 1000 / 60 / 60;
                    time = time - hours * 60 * 60 * 1000;
                    long minutes = time / 1000 / 60;
                    time = time - minutes * 60 * 1000;
                    long seconds = time / 1000;
                    TextView adminOnlyDescriptionLabel = (TextView)findViewById(R.id.adminOnlyDescriptionLabel);
                    adminOnlyDescriptionLabel.setText("Their reign will be over in " + days + "d " + hours + "h " + minutes+ "m " + seconds + "s \nBanta more to claim their throne!");

                }
                // Nothing is reset when the timer ends, so the label keeps the text of the last
                // tick.
                public void onFinish() {
                }
            }.start();
        }
        else {
            TextView adminOnlyDescriptionLabel = (TextView)findViewById(R.id.adminOnlyDescriptionLabel);
            adminOnlyDescriptionLabel.setText("Their reign will be over in soon!\nBanta more to claim their throne!");
        }
    }

    /*-------------------------------------------------------------------------
    *                             Layout Setup
    *-------------------------------------------------------------------------*/

    private void setupGroupUsersRecyclerView() {
        // The click position indexes usersArray directly. This relies on the adapter being built
        // from that same list.
        groupUserRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, groupUserRecyclerView ,new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        MyLog.e("Touched Group User", "AT Position" + position);
                        selectedGroupUser = (GroupUser)usersArray.get(position);
                        selectedGroupUserIndex = position;

                        int[] location = new int[2];
                        view.getLocationOnScreen(location);
                        selectedUserXOffset = location[0];

                        displaySelectedUserOptions();
                    }

                    @Override public void onLongItemClick(View view, int position) {
                    }
                })
        );

        groupUsersLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        groupUserRecyclerView.setLayoutManager(groupUsersLayoutManager);

        // The adapter is created only once. Later calls only refresh it, so usersArray must be
        // changed in place rather than replaced.
        if (groupUserRecyclerView.getAdapter() == null) {
            GroupUsersListViewAdapter adapter = new GroupUsersListViewAdapter(usersArray, this);
            groupUserRecyclerView.setAdapter(adapter);
        }
        else {
            groupUserRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }
}
