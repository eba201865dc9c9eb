/*
 * Drives the poll screens under Robolectric: creating a poll in CreatePollViewController, the
 * group chat opening PollViewController or BlockVoteViewController for a poll, voting, and the
 * results rows in the chat list. Each test starts with threeMembers, then acts on activities built
 * from the intents the app itself started. Outcomes are checked on screen and on the server, by
 * http requests made as another member. Asynchronous work is awaited with waitFor or waitRunning
 * before each assertion, so checks read the screen after its network replies have been handled.
 */
package com.fendavel.banta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fendavel.banta.classes.messageTypes.TextMessageType;
import com.fendavel.banta.network.DataManager;
import com.fendavel.banta.ui.groupChatScreen.GroupChatViewController;
import com.fendavel.banta.ui.homeScreen.HomeViewController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PollTest extends ChatToolsSupport {

    /**
     * Fetches the polls a member has not yet answered, by asking the server as that member, whose
     * element 2 goes to http with the request, for the group gid() names. The test reads the
     * "polls" array of the reply.
     */
    private JSONArray pendingPolls(String[] user) throws Exception {
        return json(http("GET", "group/" + gid() + "/polls?pending=1", user[2], null)).getJSONArray("polls");
    }

    /**
     * Signs the app in as Ann, builds the create screen with the group from withGroup, and types
     * the question and the answers into the answer fields in order. More than five answers would
     * index past the fields array and throw.
     */
    private CreatePollViewController openCreatePoll(String question, String... answers) {
        signInApp(ann, "Ann");
        CreatePollViewController a = Robolectric.buildActivity(CreatePollViewController.class, withGroup(CreatePollViewController.class)).setup().get();
        // The five answer field ids, in the order the loop below fills them.
        int[] fields = {R.id.anwserTextField1, R.id.anwserTextField2, R.id.anwserTextField3, R.id.anwserTextField4, R.id.anwserTextField5};
        ((EditText) a.findViewById(R.id.pollNameTextField)).setText(question);
        for (int i = 0; i < answers.length; i++) ((EditText) a.findViewById(fields[i])).setText(answers[i]);
        return a;
    }

    @Test
    public void createsAPollTheOthersGet() throws Exception {
        // Job 32
        threeMembers();
        // The second answer is only spaces. The stored options are later expected to be just Beach
        // and Hills, so whitespace-only answers must be dropped from the poll.
        CreatePollViewController a = openCreatePoll("Where to?", "Beach", "  ", "Hills");
        button(a.getWindow().getDecorView(), "Create poll").performClick();
        // The screen finishing marks that the create request has been handled, so the server is
        // only queried after that.
        waitFor(a::isFinishing);
        // Bob reads the pending polls rather than Ann, which shows the poll reached the other
        // members. A poll made on this screen is stored with poll_type "user".
        JSONArray polls = pendingPolls(bob);
        assertEquals(1, polls.length());
        assertEquals("Where to?", polls.getJSONObject(0).getString("name"));
        assertEquals("user", polls.getJSONObject(0).getString("poll_type"));
        assertEquals(new JSONArray().put("Beach").put("Hills").toString(), polls.getJSONObject(0).getJSONArray("options").toString());
    }

    @Test
    public void refusesAPollWithoutQuestionOrTwoAnswers() throws Exception {
        // Job 32: its two dialogs
        threeMembers();
        // A question of only spaces counts as missing, so the press shows the question dialog even
        // though two answers are filled.
        CreatePollViewController a = openCreatePoll("   ", "Beach", "Hills");
        button(a.getWindow().getDecorView(), "Create poll").performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Question required", shadowOf(d).getTitle().toString());
        assertEquals("Please enter question for the poll", shadowOf(d).getMessage().toString());
        // Dismissing the first dialog means the next press raises a new one, which
        // getLatestAlertDialog then returns.
        d.dismiss();
        ((EditText) a.findViewById(R.id.pollNameTextField)).setText("Where to?");
        ((EditText) a.findViewById(R.id.anwserTextField2)).setText("   ");
        // The second answer has been blanked, which leaves one real answer, so this press must
        // show the answers dialog instead of sending.
        button(a.getWindow().getDecorView(), "Create poll").performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Answers required", shadowOf(d).getTitle().toString());
        assertEquals("Please enter more than one option for your poll", shadowOf(d).getMessage().toString());
        // A condition that is already true is used only to let queued work run before checking
        // that the screen stayed open and that Bob received no poll.
        waitFor(() -> true);
        assertFalse(a.isFinishing());
        assertEquals(0, pendingPolls(bob).length());
        CustomPreferences.editor.putString("accessToken", "revoked").commit(); // a refused create (401) hands the button back
        ((EditText) a.findViewById(R.id.anwserTextField2)).setText("Hills");
        // The button is kept in a variable so its enabled state can be polled after the click is
        // refused.
        View create = button(a.getWindow().getDecorView(), "Create poll");
        create.performClick();
        waitFor(create::isEnabled);
        assertFalse(a.isFinishing());
        Throwable[] refused = {null}; // and a refused message send is reported
        // Sends a new text message with the replaced token. The failure is stored in a one-element
        // array because the anonymous listener cannot assign a captured local. The wait below ends
        // only once onFailure has run.
        new DataManager().createMessageForGroupId(gid(), new TextMessageType(), new DataManager.ResponseListenerString() {
            public void onResponse(String res) { }
            public void onFailure(Throwable t) { refused[0] = t; }
        });
        waitFor(() -> refused[0] != null);
    }

    @Test
    public void answersAPendingPollWhenTheChatOpens() throws Exception {
        // Job 33
        threeMembers();
        // newPoll returns the poll id, which is later matched against the vote's vote_entity_id.
        // The third argument is null here, while passing a member, as in
        // livePollOpensTheScreenForItsType, gives a block poll.
        String pid = newPoll(ann, "Where to?", null, "Beach", "Hills");
        GroupChatViewController chat = openChat(bob, "Bob");
        // The chat starts the poll screen by itself when it finds the pending poll. The test waits
        // until peekScreen reports something, then takes that started intent.
        waitFor(() -> peekScreen(chat) != null);
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(PollViewController.class.getName(), next.getComponent().getClassName());
        // The poll screen is built from the exact intent the chat sent, so the labels checked
        // below come from what the chat put in it.
        PollViewController poll = Robolectric.buildActivity(PollViewController.class, next).setup().get();
        assertEquals("Where to?", text(poll, R.id.pollDescriptionLabel));
        assertEquals("Hills", text(poll, R.id.anwserTextField2));
        // The poll has only two answers, so the third answer row is hidden.
        assertEquals(View.GONE, poll.findViewById(R.id.AnswerView3).getVisibility());
        // Tapping the second row selects Hills, and the vote button (button18) sends it. The
        // screen finishes once the vote has been handled.
        poll.findViewById(R.id.AnswerView2).performClick();
        poll.voteButtonPressed(poll.findViewById(R.id.button18));
        waitFor(poll::isFinishing);
        assertEquals(0, pendingPolls(bob).length());
        // The vote is checked on the server as Ann. It must be a message-vote whose body names
        // this poll's id and the chosen option text.
        JSONArray votes = json(http("GET", "group/" + gid() + "/search?type=message-vote", ann[2], null)).getJSONArray("models");
        assertEquals(pid, votes.getJSONObject(0).getJSONObject("body").getString("vote_entity_id"));
        assertEquals("Hills", votes.getJSONObject(0).getJSONObject("body").getString("vote_option"));
    }

    @Test
    public void pollScreenNeedsAnAnswerAndOnlyLeavesForHome() throws Exception {
        // Job 33: no vote without an answer; the back key is ignored; back goes home on a fresh task
        threeMembers();
        newPoll(ann, "Where to?", null, "Beach", "Hills");
        GroupChatViewController chat = openChat(bob, "Bob");
        waitFor(() -> peekScreen(chat) != null);
        PollViewController poll = Robolectric.buildActivity(PollViewController.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        // The message count is taken before pressing vote with no answer picked. Equality
        // afterwards shows that neither that press nor the back key sent anything.
        int sent = sentMessages();
        poll.voteButtonPressed(poll.findViewById(R.id.button18));
        // The system back key must be ignored, so the screen is not finishing afterwards.
        poll.onBackPressed();
        waitFor(() -> true);
        assertEquals(sent, sentMessages());
        assertFalse(poll.isFinishing());
        // The on-screen back button is the way out. The flags must equal exactly NEW_TASK plus
        // CLEAR_TASK, so Home starts on a fresh task with the poll screen cleared from under it.
        poll.backButtonPressed(null);
        Intent home = shadowOf(poll).getNextStartedActivity();
        assertEquals(HomeViewController.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
    }

    @Test
    public void voteThatCannotBeSentCanBeTriedAgain() throws Exception {
        // Job 33: with no server to reach, the vote button comes back and the screen stays
        threeMembers();
        newPoll(ann, "Where to?", null, "Beach", "Hills");
        GroupChatViewController chat = openChat(bob, "Bob");
        waitFor(() -> peekScreen(chat) != null);
        PollViewController poll = Robolectric.buildActivity(PollViewController.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        poll.findViewById(R.id.AnswerView2).performClick();
        // Points the network client at no server, so the vote send fails.
        retryClientAt(null);
        View vote = poll.findViewById(R.id.button18);
        poll.voteButtonPressed(vote);
        // The button is disabled right after the press and must come back enabled when the send
        // fails, while the screen stays open for another try.
        assertFalse(vote.isEnabled());
        waitFor(vote::isEnabled);
        assertFalse(poll.isFinishing());
    }

    @Test
    public void livePollOpensTheScreenForItsType() throws Exception {
        // Jobs 33, 38: a poll created while the chat is open pops up; a block poll opens the block vote
        threeMembers();
        GroupChatViewController chat = openChat(bob, "Bob");
        // Waiting until the message list is shown makes the poll below arrive while the chat is
        // open, rather than being found as pending on entry.
        waitFor(() -> chat.findViewById(R.id.chatRecyclerView).getVisibility() == View.VISIBLE);
        newPoll(ann, "Where to?", null, "Beach", "Hills");
        // A poll created while the chat is open must start the poll screen.
        waitRunning(() -> peekScreen(chat) != null);
        assertEquals(PollViewController.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        // Passing cy as the third argument makes this a block poll. The chat must open
        // BlockVoteViewController, which shows the question "spam" as the reason.
        newPoll(ann, "spam", cy, "yes", "no");
        waitRunning(() -> peekScreen(chat) != null);
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(BlockVoteViewController.class.getName(), next.getComponent().getClassName());
        BlockVoteViewController vote = Robolectric.buildActivity(BlockVoteViewController.class, next).setup().get();
        assertEquals("spam", text(vote, R.id.pollReasonLabel));
    }

    @Test
    public void showsWhoVotedForEachAnswer() throws Exception {
        // Job 34
        threeMembers();
        String pid = newPoll(ann, "Where to?", null, "Beach", "Hills");
        // Ann and Bob vote Hills and Cy votes Beach. With all three members voted, the chat shows
        // a final row with the question, naming Hills as the winner.
        vote(ann, pid, "Hills");
        vote(bob, pid, "Hills");
        vote(cy, pid, "Beach");
        View list = openChat(cy, "Cy").findViewById(R.id.chatRecyclerView);
        waitFor(() -> row(list, R.id.nameLabel, "Final votes are in...\nWhere to?") != null);
        // The winner is read from the answers list nested inside the final-results row.
        View decided = find(row(list, R.id.nameLabel, "Final votes are in...\nWhere to?"), R.id.answersRecyclerView, View.class);
        waitFor(() -> row(decided, R.id.nameLabel, "Hills wins!") != null);
        // Bob's vote gets a row of its own with the poll's answers listed under it.
        waitFor(() -> row(list, R.id.nameLabel, nick(bob) + " has voted on Hills") != null);
        View answers = find(row(list, R.id.nameLabel, nick(bob) + " has voted on Hills"), R.id.answersRecyclerView, View.class);
        waitFor(() -> row(answers, R.id.nameLabel, "Hills") != null);
        View hills = row(answers, R.id.nameLabel, "Hills");
        // The expected figures match the tally up to Bob's vote. Ann and Bob on Hills is 2 of 2
        // votes, which gives 100% and two voter entries once expanded.
        assertEquals("100%", text(hills, R.id.percentLabel));
        ViewGroup voters = find(hills, R.id.ll, ViewGroup.class);
        // The voter list starts hidden. Pressing the hide view fills it and makes it visible.
        assertEquals(View.GONE, voters.getVisibility());
        press(find(hills, R.id.clHideView, View.class));
        waitFor(() -> voters.getChildCount() == 2);
        assertEquals(View.VISIBLE, voters.getVisibility());
    }
}
