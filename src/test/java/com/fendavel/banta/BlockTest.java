/*
 * Tests member moderation in the group chat: muting and unmuting from the member strip, proposing
 * a block through BlockUserViewController, voting in BlockVoteViewController, and the chat locking
 * its input once a block poll goes against the viewer. Each test builds the three-member group
 * with threeMembers, then acts through the app's screens. It checks the results on the server,
 * through memberRow, pending polls and message searches, or by counting requests in the server's
 * log.
 */
package com.fendavel.banta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.fendavel.banta.ui.groupChatScreen.GroupChatViewController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class BlockTest extends ChatToolsSupport {

    /**
     * Counts mute requests in the server log. The space after "/mute" matches only paths that end
     * there.
     */
    private static long muteRequests() {
        return server.log().stream().filter(l -> l.startsWith("POST /group/") && l.contains("/mute ")).count();
    }

    @Test
    public void mutesAndUnmutesAMember() throws Exception {
        // Job 36
        threeMembers();
        // Ann made the group, so she is its admin, and Bob is an ordinary member she can mute.
        GroupChatViewController chat = openChat(ann, "Ann");
        tapMember(chat, "Bob");
        assertEquals("Mute", text(chat, R.id.muteLabel));
        chat.muteButtonPressed(null);
        // The mute request runs in the background, so the server's membership row is polled until
        // Bob's id appears among Ann's muted users.
        until(() -> memberRow(ann).getJSONArray("muted_users").toString().contains(bob[1]));
        View strip = chat.findViewById(R.id.groupUserRecyclerView);
        // Bob's tile gets a visible overlay once the app has taken in the mute; the lookup is
        // polled because the strip redraws later.
        waitFor(() -> find(row(strip, R.id.nameLabel, "Bob"), R.id.overLayImageView, View.class).getVisibility() == View.VISIBLE);
        tapMember(chat, "Bob");
        assertEquals("Unmute", text(chat, R.id.muteLabel));
        chat.muteButtonPressed(null);
        // After the unmute, Ann's muted list on the server must be empty again, not just missing
        // Bob.
        until(() -> memberRow(ann).getJSONArray("muted_users").length() == 0);
        waitFor(() -> find(row(strip, R.id.nameLabel, "Bob"), R.id.overLayImageView, View.class).getVisibility() != View.VISIBLE);
    }

    @Test
    public void muteDoesNothingOnMyself() throws Exception {
        // Job 36: the admin tile is me
        threeMembers();
        GroupChatViewController chat = openChat(ann, "Ann");
        // Selecting the admin tile selects Ann herself, the user signed in.
        chat.adminButtonPressed(chat.findViewById(R.id.adminImageView));
        long before = muteRequests();
        chat.muteButtonPressed(null);
        // Runs the looper once so queued work has run before the request count is compared.
        waitFor(() -> true);
        assertEquals(before, muteRequests());
        // The options panel also stays hidden, so the press had no visible effect either.
        assertEquals(View.GONE, chat.findViewById(R.id.selectedUserExtraOptionsConstraintView).getVisibility());
    }

    @Test
    public void proposesBlockingAMember() throws Exception {
        // Job 37
        threeMembers();
        GroupChatViewController chat = openChat(ann, "Ann");
        tapMember(chat, "Bob");
        // With Bob's tile selected, the block button must start BlockUserViewController.
        chat.blockButtonPressed(null);
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(BlockUserViewController.class.getName(), next.getComponent().getClassName());
        BlockUserViewController block = Robolectric.buildActivity(BlockUserViewController.class, next).setup().get();
        // The third duration button is picked and a reason typed; the poll below must record 12
        // hours.
        block.findViewById(R.id.durationButton3).performClick();
        ((EditText) block.findViewById(R.id.blockNameTextField)).setText("Too many cat pictures");
        block.submitButtonPressed(null);
        waitFor(block::isFinishing);
        // The pending polls are read as Cy, a third member, which shows the proposal reached the
        // whole group.
        JSONArray polls = json(http("GET", "group/" + gid() + "/polls?pending=1", cy[2], null)).getJSONArray("polls");
        assertEquals(1, polls.length());
        JSONObject poll = polls.getJSONObject(0);
        assertEquals("group-block", poll.getString("poll_type"));
        assertEquals(bob[1], poll.getString("user_id"));
        assertEquals("Too many cat pictures", poll.getString("name"));
        assertEquals(12, poll.getJSONObject("metadata").getInt("hours"));
    }

    /**
     * Submitting without a duration shows no toast. A reason of spaces alone, with a duration
     * picked, is refused as blank with "Please enter the reason". Neither submit creates a poll on
     * the server.
     */
    @Test
    public void blockNeedsDurationAndReason() throws Exception {
        // Job 37: no duration does nothing; a blank reason is refused with a toast
        threeMembers();
        signInApp(ann, "Ann");
        Intent intent = withGroup(BlockUserViewController.class);
        BlockUserViewController block = Robolectric.buildActivity(BlockUserViewController.class, intent).setup().get();
        // The count of poll/create requests is taken before any submit, so the final check proves
        // neither attempt sent one.
        long polls = server.log().stream().filter(l -> l.startsWith("POST /poll/create")).count();
        ((EditText) block.findViewById(R.id.blockNameTextField)).setText("Spam");
        block.submitButtonPressed(null);
        assertNull(ShadowToast.getLatestToast());
        ((EditText) block.findViewById(R.id.blockNameTextField)).setText("   ");
        block.findViewById(R.id.durationButton1).performClick();
        block.submitButtonPressed(null);
        assertEquals("Please enter the reason", ShadowToast.getTextOfLatestToast());
        waitFor(() -> true);
        assertFalse(block.isFinishing());
        assertEquals(polls, server.log().stream().filter(l -> l.startsWith("POST /poll/create")).count());
    }

    @Test
    public void votesOnABlockPoll() throws Exception {
        // Job 38
        threeMembers();
        // Ann proposes blocking Cy. Opening the chat as Bob then makes it start the vote screen by
        // itself for the pending poll.
        String pid = newPoll(ann, "spam", cy, "yes", "no");
        GroupChatViewController chat = openChat(bob, "Bob");
        // peekScreen skips permission requests, so this waits for a real screen to be started.
        waitFor(() -> peekScreen(chat) != null);
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(BlockVoteViewController.class.getName(), next.getComponent().getClassName());
        BlockVoteViewController vote = Robolectric.buildActivity(BlockVoteViewController.class, next).setup().get();
        // No answer picked yet: nothing is sent and the screen stays.
        int sent = sentMessages();
        vote.voteButtonPressed(null);
        // A 500 ms window stands in for waiting on a close that should not happen; waitFor ends
        // early only if the screen does finish.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> vote.isFinishing() || System.currentTimeMillis() > end);
        assertFalse(vote.isFinishing());
        assertEquals(sent, sentMessages());
        // The first answer is "yes", which the vote read back from the server must carry.
        vote.answer1ButtonPressed(null);
        // A vote that cannot reach the server leaves the screen open for another try.
        retryClientAt(null);
        // The retrying client now points at a port with no server, so this vote fails, and the
        // screen must stay open for 1 second.
        vote.voteButtonPressed(null);
        long failed = System.currentTimeMillis() + 1000;
        waitFor(() -> vote.isFinishing() || System.currentTimeMillis() > failed);
        assertFalse(vote.isFinishing());
        retryClientAt(server.url());
        // The same screen, back on the stub server, sends the vote again and closes.
        vote.voteButtonPressed(null);
        waitFor(vote::isFinishing);
        JSONArray votes = json(http("GET", "group/" + gid() + "/search?type=message-vote", ann[2], null)).getJSONArray("models");
        assertEquals(pid, votes.getJSONObject(0).getJSONObject("body").getString("vote_entity_id"));
        assertEquals("yes", votes.getJSONObject(0).getJSONObject("body").getString("vote_option"));
        assertEquals(bob[1], votes.getJSONObject(0).getString("inserted_user_id"));
    }

    @Test
    public void blockDecidedAgainstMeDisablesMyInput() throws Exception {
        // Job 38: the live poll-decided naming me
        threeMembers();
        // Cy is the member the poll will target, so it is Cy's own chat that must lock.
        GroupChatViewController chat = openChat(cy, "Cy");
        // Input is checked as enabled only after the chat list shows, so the later change is
        // caused by the poll.
        waitFor(() -> chat.findViewById(R.id.chatRecyclerView).getVisibility() == View.VISIBLE);
        assertTrue(chat.findViewById(R.id.editText).isEnabled());
        String pid = newPoll(ann, "spam", cy, "yes", "no");
        // Ann and Bob, two of the three members, both vote yes, which the test expects to decide
        // the block.
        vote(ann, pid, "yes");
        vote(bob, pid, "yes");
        // The decision arrives live and its effect may be posted with a delay, so waitRunning lets
        // the looper's clock run.
        waitRunning(() -> !chat.findViewById(R.id.editText).isEnabled());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.tvBlockMesssage).getVisibility());
        assertFalse(chat.findViewById(R.id.imageButton4).isEnabled());
        // Both imageButton4 and imageButton7 must be disabled along with the text field.
        assertFalse(chat.findViewById(R.id.imageButton7).isEnabled());
    }
}
