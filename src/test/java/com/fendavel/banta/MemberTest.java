/*
 * Tests the chat's member tools: the randomiser, a member's nickname, the admin-only cover, the
 * admin's countdown and the ways to leave the chat. Each test sets up three members through
 * ChatToolsSupport and opens the chat as one of them. It then calls the screen's button handlers
 * or sends touches and keys, and builds the next screen with Robolectric from the started intent.
 * Outcomes are checked in the views and in searches made on the server with another member's
 * token. swipe makes its own touch sequence across the window's middle.
 */
package com.fendavel.banta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fendavel.banta.ui.groupChatScreen.GroupChatViewController;
import com.fendavel.banta.ui.randomiser.CreateRandomiserViewController;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MemberTest extends ChatToolsSupport {

    @Test
    public void randomiserPicksAWinnerAmongTheTickedMembers() throws Exception {
        // Job 35
        threeMembers();
        GroupChatViewController chat = openChat(ann, "Ann");
        waitFor(() -> chat.findViewById(R.id.chatRecyclerView).getVisibility() == View.VISIBLE);
        chat.randomiserButtonPressed(null);
        // The chat only records the start, so the randomiser screen is built from that intent.
        Intent next = shadowOf(chat).getNextStartedActivity();
        CreateRandomiserViewController r = Robolectric.buildActivity(CreateRandomiserViewController.class, next).setup().get();
        ViewGroup members = r.findViewById(R.id.groupMembersRecyclerView);
        waitFor(() -> row(members, R.id.nameLabel, nick(cy)) != null);
        // All members start ticked: after tapping Cy's row, the server body lists two users and
        // leaves Cy's id out.
        tapRow(members, row(members, R.id.nameLabel, nick(cy)));
        ((EditText) r.findViewById(R.id.randomiserNameTextField)).setText("Who pays");
        button(r.getWindow().getDecorView(), "Start").performClick();
        waitFor(r::isFinishing);
        // Searching with Bob's token shows the created randomiser as another member sees it.
        JSONObject body = json(http("GET", "group/" + gid() + "/search?type=randomiser-created", bob[2], null)).getJSONArray("models")
                .getJSONObject(0).getJSONObject("body");
        assertEquals("Who pays", body.getString("name"));
        assertEquals(2, body.getJSONArray("users").length());
        // Ids are matched as quoted strings inside the JSON text, so one id cannot match as part
        // of a longer one.
        assertFalse(body.getJSONArray("users").toString().contains("\"" + cy[1] + "\""));
        // The result has to be one of the ticked users.
        assertTrue(body.getJSONArray("users").toString().contains("\"" + body.getString("result") + "\""));
        View list = chat.findViewById(R.id.chatRecyclerView);
        // The randomiser's chat row is found by its description and must show its list view.
        waitRunning(() -> row(list, R.id.descriptionLabel, "Who pays") != null
                && find(row(list, R.id.descriptionLabel, "Who pays"), R.id.rvRandomiser, View.class).getVisibility() == View.VISIBLE);
    }

    @Test
    public void randomiserNeedsAName() throws Exception {
        // Job 35: "Name is required"
        threeMembers();
        signInApp(ann, "Ann");
        CreateRandomiserViewController r = Robolectric.buildActivity(CreateRandomiserViewController.class, withGroup(CreateRandomiserViewController.class)).setup().get();
        ((EditText) r.findViewById(R.id.randomiserNameTextField)).setText("   ");
        View start = button(r.getWindow().getDecorView(), "Start");
        start.performClick();
        waitFor(() -> true);
        assertEquals("Name is required", text(r.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
        // After the refusal Start stays enabled and the screen stays open, so the form can be
        // corrected.
        assertTrue(start.isEnabled());
        assertFalse(r.isFinishing());
    }

    @Test
    public void refusedRandomiserCanBeRetriedAndKeepsItsName() throws Exception {
        // Job 35: with nobody ticked the server refuses it, the loading dialog goes and Start works again
        threeMembers();
        GroupChatViewController chat = openChat(ann, "Ann");
        chat.randomiserButtonPressed(null);
        CreateRandomiserViewController r = Robolectric.buildActivity(CreateRandomiserViewController.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        ViewGroup members = r.findViewById(R.id.groupMembersRecyclerView);
        // Three bound children means every member is shown; tapping each unticks all, which leaves
        // nobody ticked.
        waitFor(() -> members.getChildCount() == 3);
        for (int i = 0; i < 3; i++) tapRow(members, members.getChildAt(i));
        ((EditText) r.findViewById(R.id.randomiserNameTextField)).setText("Who's \"it\" \\ why");
        View start = button(r.getWindow().getDecorView(), "Start");
        start.performClick();
        // Start being enabled again shows that the refused request has come back.
        waitFor(start::isEnabled);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Ticking one member again gives the retry a valid list.
        tapRow(members, members.getChildAt(0));
        start.performClick();
        waitFor(r::isFinishing);
        assertEquals("Who's \"it\" \\ why", json(http("GET", "group/" + gid() + "/search?type=randomiser-created", bob[2], null))
                .getJSONArray("models").getJSONObject(0).getJSONObject("body").getString("name"));
    }

    @Test
    public void adminChangesAMembersNickname() throws Exception {
        // Job 39
        threeMembers();
        GroupChatViewController chat = openChat(ann, "Ann");
        tapMember(chat, "Bob");
        // The admin sees no cover over the member options.
        assertEquals(View.GONE, chat.findViewById(R.id.adminOnlyConstraintView).getVisibility());
        chat.changeNameButtonPressed(null);
        Intent next = shadowOf(chat).getNextStartedActivity();
        // The extra marks that a group member's name is being changed, not the current user's.
        assertTrue(next.hasExtra("updatingGroupUser"));
        UserDetailsViewController details = Robolectric.buildActivity(UserDetailsViewController.class, next).setup().get();
        ((EditText) details.findViewById(R.id.userNameTextField)).setText("Bobby");
        details.doneButtonPressed(null);
        waitFor(details::isFinishing);
        until(() -> memberRow(bob).getString("name").equals("Bobby"));
    }

    @Test
    public void onlyTheAdminMayChangeMembers() throws Exception {
        // Job 39: others see the admin-only cover
        threeMembers();
        GroupChatViewController chat = openChat(bob, "Bob");
        tapMember(chat, "Cy");
        assertEquals(View.VISIBLE, chat.findViewById(R.id.adminOnlyConstraintView).getVisibility());
        // The cover names the group's admin.
        assertEquals("Only Ann can do this...", text(chat, R.id.adminOnlyTitleLabel));
    }

    @Test
    public void showsTheAdminAndTheCountdownToTheSwap() throws Exception {
        // Job 40
        threeMembers();
        GroupChatViewController chat = openChat(bob, "Bob");
        assertEquals("Ann", text(chat, R.id.adminNameLabel));
        chat.adminButtonPressed(chat.findViewById(R.id.adminImageView));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.selectedUserExtraOptionsConstraintView).getVisibility());
        // A second of looper clock passes so the timed label text gets written.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String label = text(chat, R.id.adminOnlyDescriptionLabel);
        Matcher m = Pattern.compile("Their reign will be over in (\\d+)d (\\d+)h (\\d+)m (\\d+)s").matcher(label);
        assertTrue(label, m.find());
        // Converts the label to seconds, e.g. "1d 2h 3m 4s" gives ((1*24+2)*60+3)*60+4 = 93784.
        long shown = ((Long.parseLong(m.group(1)) * 24 + Long.parseLong(m.group(2))) * 60 + Long.parseLong(m.group(3))) * 60 + Long.parseLong(m.group(4));
        // 36000000 ms is a 10 hour offset, matching the zone's id.
        Calendar swap = Calendar.getInstance(new SimpleTimeZone(36000000, "UTC+10"));
        swap.set(Calendar.HOUR_OF_DAY, 0);
        swap.set(Calendar.MINUTE, 30);
        swap.set(Calendar.SECOND, 0);
        while (swap.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY || swap.getTimeInMillis() <= System.currentTimeMillis()) swap.add(Calendar.DATE, 1);
        // A 60 s tolerance covers the time between the label being written and this check.
        assertEquals((swap.getTimeInMillis() - System.currentTimeMillis()) / 1000, shown, 60);
    }

    @Test
    public void leavesTheChatByBackButtonBackKeyOrSwipe() throws Exception {
        // Job 41
        threeMembers();
        GroupChatViewController chat = openChat(ann, "Ann");
        chat.backButtonPressed(null);
        assertTrue(chat.isFinishing());
        chat = openChat(ann, "Ann");
        // Both down and up are sent, so the key arrives complete, as a physical press would
        // deliver it.
        chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> true);
        assertTrue(chat.isFinishing());
        chat = openChat(ann, "Ann");
        // Right to left, from x 300 to x 40.
        swipe(chat, 300, 40);
        assertFalse("a right-to-left swipe stays", chat.isFinishing());
        swipe(chat, 40, 300);
        assertTrue(chat.isFinishing());
    }

    private static void swipe(GroupChatViewController chat, float fromX, float toX) {
        View root = chat.getWindow().getDecorView();
        // The swipe runs across the vertical middle of the window.
        float y = root.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Six events 20 ms apart: down at i 0, four moves, up at i 5, with x stepped evenly; 40 to
        // 300 gives 40, 92, 144, 196, 248, 300 over 100 ms.
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, fromX + (toX - fromX) * i / 5, y, 0);
            chat.dispatchTouchEvent(e);
            // Each event goes back to the pool after dispatch, and it is not used again.
            e.recycle();
        }
    }
}
