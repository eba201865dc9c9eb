/*
 * Checks what DatabaseManager keeps for groups and messages, using group lists, invites and
 * messages that the BantaTest helpers create on the test server. The first test stores the
 * server's group list for one user and checks several things: unread counts, my membership status,
 * ordering by the latest update, how insert-only and refresh stores differ, and deletion. The
 * second test inserts local messages flagged 0 (pending) or 1 (sent) and checks which ones the
 * pending queries return, and in what order. Both tests work on the instance from
 * DatabaseManager.getInstance(context()).
 */
package com.fendavel.banta.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.fendavel.banta.BantaTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The stored state Home, invites and the pending-message sender rest on (jobs 11, 16, 48). */
public class DatabaseManagerTest extends BantaTest {

    /**
     * Builds a text message whose body is serialised JSON, not a nested object, with the id as its
     * text; inserted is the value the pending queries sort by.
     */
    private static JSONObject text(String id, String groupId, int inserted) throws Exception {
        return new JSONObject().put("_id", id).put("group_id", groupId).put("type", "text").put("inserted", inserted)
                .put("body", new JSONObject().put("message_raw", id).put("message_final", id).toString());
    }

    @Test
    public void storedGroupsKeepMyMembershipAndUnreadCount() throws Exception {
        // Jobs 11, 16: the server's group list stored, newest first, my membership row beside each group
        String[] me = newUser("Me"), ann = newUser("Ann");
        String g1 = newGroup("Five a side", ann, me).getString("_id");
        String g2 = newGroup("Quiz night", ann).getString("_id");
        http("POST", "group/" + g2 + "/invite", ann[2], new JSONObject().put("mobiles", new JSONArray().put(me[0])));
        // Resetting my last_seen to "0" makes both of Ann's following messages unread for me,
        // which gives the count of 2 for g1.
        http("POST", "group/" + g1 + "/last_seen", me[2], new JSONObject().put("timestamp", "0"));
        for (String t : new String[]{"one", "two"})
            http("POST", "message/create", ann[2], new JSONObject().put("group_id", g1).put("type", "text").put("body", new JSONObject().put("message_raw", t).put("message_final", t)));
        DatabaseManager db = DatabaseManager.getInstance(context());
        db.addGroup(http("GET", "group/", me[2], null));
        assertEquals(2, db.getUnreadCount(g1));
        assertEquals(0, db.getUnreadCount(g2));
        // A group with no stored row reports 0 and does not throw.
        assertEquals(0, db.getUnreadCount("no-such-group"));
        // The local update time must be within one minute of now.
        assertEquals(System.currentTimeMillis(), db.getGroupByGroupId(g1).getLong("group_last_local_update"), 60000);
        db.updateSingleMemberDetailInGroup(g1, "user-nickname-changed", new JSONObject().put("body", new JSONObject()
                .put("user_id", ann[1]).put("name_new", "Annie")).toString());   // before the members are fetched
        // The nickname change came before any members were stored, so there is still no member
        // list for g1.
        assertNull(db.getMembersInGroup(g1));

        // The second argument is a larger timestamp than any stored one, so g2 moves ahead of g1.
        // Its unread count becomes the string "5".
        db.updateUnreadCount("5", "4000000000", g2);             // a later update moves a group to the top
        // getGroups returns an Object; when groups are stored it is a JSONObject with parallel
        // models and group_users arrays, one index per group.
        JSONObject stored = (JSONObject) db.getGroups();
        assertEquals(g2, stored.getJSONArray("models").getJSONObject(0).getString("_id"));
        assertEquals("invited", stored.getJSONArray("group_users").getJSONObject(0).getString("status"));
        assertEquals("5", stored.getJSONArray("group_users").getJSONObject(0).getString("unread_count"));
        assertEquals(g1, stored.getJSONArray("models").getJSONObject(1).getString("_id"));
        assertEquals("active", stored.getJSONArray("group_users").getJSONObject(1).getString("status"));

        // Stores a last-message value on g1 so the refresh below can show that it survives.
        db.updateGroupData(g1, "{\"models\":[]}", DatabaseManager.GROUP_LAST_MESSAGE);
        http("POST", "group/" + g1 + "/update", ann[2], new JSONObject().put("name", "Six a side"));
        db.addGroups(http("GET", "group/", me[2], null));        // insert only: stored rows stay
        assertEquals("Five a side", db.getGroupByGroupId(g1).getString("name"));
        db.addGroup(http("GET", "group/", me[2], null));         // a refresh overwrites the row but keeps the last message
        assertEquals("Six a side", db.getGroupByGroupId(g1).getString("name"));
        assertEquals("{\"models\":[]}", db.getGroupDataByGroupId(g1, DatabaseManager.GROUP_LAST_MESSAGE));
        // The refresh replaced the "5" set earlier with the server's count for g2.
        assertEquals(0, db.getUnreadCount(g2));

        db.deleteGroupById(g2);
        db.deleteGroupById(g1);
        assertFalse(db.isGroupExist(g2));
        // With every group deleted, getGroups gives null rather than empty arrays.
        assertNull(db.getGroups());
    }

    @Test
    public void pendingMessagesAreStatusZeroOldestFirst() throws Exception {
        // Job 48: what the sender resends
        DatabaseManager db = DatabaseManager.getInstance(context());
        // "late" is inserted first but has the larger inserted value, so it should come back
        // second.
        db.insertMessage(text("late", "g1", 200), 0);
        db.insertMessage(text("early", "g2", 100), 0);
        // Status 1 marks a message as already sent, so it never appears among the pending ones.
        db.insertMessage(text("sent", "g1", 50), 1);
        // Typing events and message votes are not stored, yet insertMessage still returns 1 for
        // them, as the next assertion confirms.
        assertEquals(1, db.insertMessage(new JSONObject().put("_id", "t").put("type", "typing"), 0));
        assertEquals(1, db.insertMessage(new JSONObject().put("_id", "v").put("type", "message-vote")
                .put("body", new JSONObject().put("vote_entity_type", "message")), 0));
        assertFalse(db.isMessageExist("t") || db.isMessageExist("v"));
        // Only the two status-0 messages remain, sorted by inserted ascending: early (100), then
        // late (200).
        JSONArray pending = ((JSONObject) db.getPendingMessages()).getJSONArray("models");
        assertEquals(2, pending.length());
        assertEquals("early", pending.getJSONObject(0).getString("_id"));
        assertEquals("late", pending.getJSONObject(1).getString("_id"));
        // g1 holds "late" (pending) and "sent" (status 1), so its pending list has one entry.
        assertEquals(1, ((JSONObject) db.getPendingMessagesByGroupId("g1")).getJSONArray("models").length());

        // Re-inserting an existing id returns -1 and sets its status to 1, so "early" is no longer
        // pending.
        assertEquals(-1, db.insertMessage(text("early", "g2", 100), 1));   // the same id again updates its status
        db.deleteMesageByMesssageId("late");
        // Once nothing is pending, both queries return null rather than an empty list.
        assertNull(db.getPendingMessages());
        assertNull(db.getPendingMessagesByGroupId("g2"));
    }
}
