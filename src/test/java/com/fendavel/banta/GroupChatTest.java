package com.fendavel.banta;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;

import com.fendavel.banta.ui.groupChatScreen.GroupChatViewController;

import android.widget.EditText;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class GroupChatTest extends GroupChatTesting {
    @Test
    public void historyLoadsInPagesWithDayHeaders() throws Exception {
        // Job 17
        threeInGroup();
        for (int i = 0; i < 25; i++) post(bob, gid, "text", text("hello " + i));
        GroupChatViewController chat = openChat().get();
        await(() -> shown(chat).size() > 0);
        List<String> page1 = shown(chat);
        assertEquals(22, page1.size());
        assertEquals("hello 24", page1.get(0));
        assertEquals("hello 5", page1.get(19));
        assertEquals("[day]", page1.get(20));
        assertEquals("[Loading...]", page1.get(21));
        RecyclerView list = chat.findViewById(R.id.chatRecyclerView);
        list.scrollToPosition(21);
        scrolled(list);

        await(() -> shown(chat).contains("hello 0"));
        List<String> all = shown(chat);
        assertEquals(page1.subList(0, 21), all.subList(0, 21));
        assertEquals(List.of("hello 4", "hello 3", "hello 2", "hello 1", "hello 0", "[ChatJoinMessage]", "[ChatJoinMessage]"), all.subList(21, 28));
        assertEquals(28, all.size());
    }

    @Test
    public void sendsTextPendingThenSent() throws Exception {
        // Job 18
        threeInGroup();
        GroupChatViewController chat = openChat().get();
        await(() -> shown(chat).size() > 0);
        EditText box = chat.findViewById(R.id.editText);
        assertTrue(box.isEnabled());
        box.setText("Hi all");
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("Hi all", shown(chat).get(0));
        assertEquals(0, (int) rows(chat).getMessage(0).getMessageStatus());
        assertEquals("", box.getText().toString());
        await(() -> rows(chat).getMessage(0).getMessageStatus() == 1);
        JSONObject last = lastOnServer();
        assertEquals(rows(chat).getMessage(0).getMessageId(), last.getString("_id"));
        assertEquals("Hi all", last.getJSONObject("body").getString("message_final"));
        assertEquals(me[1], last.getString("inserted_user_id"));
    }

    @Test
    public void liveMessagesArriveAndApplyGroupChanges() throws Exception {
        // Job 23
        threeInGroup();
        GroupChatViewController chat = openChat().get();
        await(() -> shown(chat).size() > 0);
        post(bob, gid, "text", text("live one"));
        await(() -> shown(chat).get(0).equals("live one"));
        http("POST", "group/" + gid + "/update", me[2], new JSONObject().put("name", "Quartet"));
        TextView title = chat.findViewById(R.id.dateLabel);
        await(() -> title.getText().toString().equals("Quartet"));
        assertEquals("[GroupNameChangedMessage]", shown(chat).get(0));
    }

    @Test
    public void typingIsSentAndShown() throws Exception {
        // Job 24
        threeInGroup();
        GroupChatViewController chat = openChat().get();
        await(() -> shown(chat).size() > 0);
        ((EditText) chat.findViewById(R.id.editText)).setText("H");
        await(() -> server.log().contains("POST /group/" + gid + "/typing 200"));
        http("POST", "group/" + gid + "/typing", bob[2], new JSONObject());
        TextView footer = chat.findViewById(R.id.footerLabel);
        await(() -> footer.getText().toString().equals("Nick" + bob[1] + " is typing..."));
    }
}
