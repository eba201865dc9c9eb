/*
 * Keeps a local SQLite store for a group chat client, with three tables: groups, chat messages and
 * request debug logs. Group payloads of the form {"models":[...],"group_users":[...]} are
 * flattened into rows by addGroup or addGroups. Member lists, per-group user objects and vote maps
 * are stored as JSON text in single columns, and the member, mute, status and unread helpers read
 * that text, edit it and write it back. Message writes try an insert and fall back to an update on
 * the same _id, and rows with message_status 0 are read back as pending. Readers rebuild JSON
 * objects from rows and return null when nothing matches.
 */
package com.fendavel.banta.service;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.fendavel.banta.CustomPreferences;
import com.fendavel.banta.classes.GroupUser;
import com.fendavel.banta.classes.messageTypes.VoteMessageType;
import com.fendavel.banta.utilities.MyLog;

import java.util.ArrayList;
import java.util.Date;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLiteOpenHelper for the whole store, shared through getInstance. Many methods close the
 * SQLiteDatabase when they finish, and the next getWritableDatabase or getReadableDatabase call
 * opens it again, so a method that calls another closing method must not keep using a database
 * handle it fetched earlier.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    public static final String REQUEST_TYPE = "request_type";
    /**
     * Groups and messages both key on the same "_id" column name, so GROUP_ID and MESSAGE_ID hold
     * the same text in their own tables.
     */
    public static final String GROUP_ID = "_id";
    public static final String GROUP_NAME = "name";
    public static final String GROUP_INSERTED = "inserted";
    public static final String GROUP_INSERTED_USER_ID = "inserted_user_id";
    public static final String GROUP_UPDATE = "updated";
    public static final String MESSAGE_ID = "_id";
    /**
     * Stays at 1 and onUpgrade has an empty body, so a bump runs no migration and the tables keep
     * the schema built in onCreate.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "banta_group_chat.db";
    public static final String GROUP_UPDATE_USER_ID = "updated_user_id";
    public static final String GROUP_ADMIN_USER_ID = "admin_user_id";
    public static final String GROUP_IMAGE_THUMBNAIL = "image_thumbnail";
    /**
     * Declared INTEGER in the groups table, but the readers take it back with getString.
     */
    public static final String GROUP_LAST_MESSAGE_TIME = "last_message";
    public static final String GROUP_LAST_MESSAGE = "group_last_msg";
    public static final String GROUP_STATUS = "status";
    public static final String GROUP_MEMBERS = "group_users";
    /**
     * Column "group_last_user" holds one JSON object per group: the first group_users entry
     * matching the group in addGroup, later carrying unread_count from updateUnreadCount and
     * replaced by the new admin's member object on a group_admin_changed event.
     */
    public static final String GROUP_ADMIN = "group_last_user";
    /**
     * Set from Date.getTime, so it holds milliseconds, while message times and debug timestamps
     * hold seconds.
     */
    public static final String GROUP_LAST_LOCAL_UPDATE = "group_last_local_update";
    public static final String TABLE_GROUPS = "all_groups";
    public static final String MESSAGE_TABLE = "chats";
    public static final String INSERTED_MESSAGE = "inserted";
    public static final String NAME_MESSAGE = "name";
    public static final String INSERTED_USER_ID_MESSAGE = "inserted_user_id";
    public static final String UPDATED_MESSAGE = "updated";
    public static final String UPDATED_USER_ID_MESSAGE = "updated_user_id";
    public static final String GROUP_ID_MESSAGE = "group_id";
    public static final String TABLE_DEBUG = "debug_table";
    public static final String ID_DEBUG = "id_debug";
    public static final String BODY_DEBUG = "body_debug";
    public static final String TIME_DEBUG = "timestamp";
    public static final String REQUEST_URL = "request_url";
    public static final String HIDE_SEARCH_MESSAGE = "hide_search";
    public static final String BODY_MESSAGE = "body";
    public static final String METADATA_MESSAGE = "metadata";
    public static final String PUBNUB_CHANNEL_MESSAGE = "pubnub_channel";
    public static final String PUBNUB_ERROR = "pubnub_error";
    public static final String SEARCHABLE_MESSAGE = "searchable";
    public static final String STAT_REACTIONS_MESSAGE = "stats_reactions";
    public static final String TYPE_MESSAGE = "type";
    public static final String VOTE_TOTAL_MESSAGE = "vote_totals";
    public static final String VOTES_MESSAGE = "votes";
    /**
     * Integer status of a message row; rows with 0 are the ones returned by the pending-message
     * queries.
     */
    public static final String MESSAGE_STATUS = "message_status";

    public static final String TAG = "BantaDb";
    /**
     * Built on the first getInstance call with that call's context; later contexts passed to
     * getInstance are ignored.
     */
    private static DatabaseManager instance;
    /**
     * Used only by clearAll, to reset the launcher badge and reach the notification service.
     */
    private Context mContext;

    /**
     * Public, so callers can also build helpers apart from the shared instance; each one opens the
     * same file name.
     */
    public DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Synchronized so two threads making the first call still end with one instance.
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context);
        }

        return instance;
    }

    /**
     * Runs once, when the database file does not yet exist; the tables have no foreign keys, so
     * the creation order has no effect.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createMessageTable(sqLiteDatabase);
        createGroupsTable(sqLiteDatabase);
        createDebugtable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    void createDebugtable(SQLiteDatabase sqLiteDatabase) {
        // Rows get an autoincrement id, so each log keeps its own row and insertion order can be
        // recovered from id_debug.
        final String CREATE_DEBUG_TABLE =
                "CREATE TABLE " + TABLE_DEBUG + "(" +
                        ID_DEBUG + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , " +
                        BODY_DEBUG + " TEXT , " +
                        TIME_DEBUG + " TEXT ," +
                        REQUEST_TYPE + " TEXT ," +
                        REQUEST_URL + " TEXT" +
                        ");";
        sqLiteDatabase.execSQL(CREATE_DEBUG_TABLE);

    }


    void createGroupsTable(SQLiteDatabase sqLiteDatabase) {
        // _id is a TEXT primary key, so a second insert with the same id fails and insert returns
        // -1, which addGroup uses to switch to an update. name is NOT NULL, so a group whose name
        // is JSON null is stored as the text "null" by getString rather than failing. The last
        // three columns are written as literals whose names match GROUP_LAST_LOCAL_UPDATE,
        // GROUP_ADMIN and GROUP_LAST_MESSAGE.
        final String CREATE_GROUPS_TABLE =
                "CREATE TABLE " + TABLE_GROUPS + " (" +
                        GROUP_ID + " TEXT PRIMARY KEY," +
                        GROUP_NAME + " TEXT NOT NULL," +
                        GROUP_INSERTED + " INTEGER," +
                        GROUP_INSERTED_USER_ID + " TEXT," +
                        GROUP_UPDATE + " INTEGER," +
                        GROUP_UPDATE_USER_ID + " TEXT," +
                        GROUP_ADMIN_USER_ID + " TEXT," +
                        GROUP_IMAGE_THUMBNAIL + " TEXT," +
                        GROUP_LAST_MESSAGE_TIME + " INTEGER," +
                        GROUP_STATUS + " TEXT," +
                        GROUP_MEMBERS + " TEXT," +
                        "group_last_local_update INTEGER, " +
                        "group_last_user TEXT, " +
                        "group_last_msg TEXT " + " );";

        sqLiteDatabase.execSQL(CREATE_GROUPS_TABLE);
    }

    void createMessageTable(SQLiteDatabase sqLiteDatabase) {
        // _id is a TEXT primary key, so re-inserting a known message id fails and insertMessage
        // falls back to an update of that row.
        final String CREATE_MESSAGE_TABLE =
                "CREATE TABLE " + MESSAGE_TABLE + " (" +
                        MESSAGE_ID + " TEXT PRIMARY KEY," +
                        NAME_MESSAGE + " TEXT," +
                        INSERTED_MESSAGE + " INTEGER," +
                        INSERTED_USER_ID_MESSAGE + " TEXT," +
                        UPDATED_MESSAGE + " INTEGER," +
                        UPDATED_USER_ID_MESSAGE + " TEXT," +
                        GROUP_ID_MESSAGE + " TEXT," +
                        HIDE_SEARCH_MESSAGE + " TEXT," +
                        BODY_MESSAGE + " TEXT," +
                        METADATA_MESSAGE + " TEXT," +
                        PUBNUB_CHANNEL_MESSAGE + " TEXT," +
                        PUBNUB_ERROR + " TEXT," +
                        SEARCHABLE_MESSAGE + " TEXT," +
                        STAT_REACTIONS_MESSAGE + " TEXT," +
                        TYPE_MESSAGE + " TEXT," +
                        VOTE_TOTAL_MESSAGE + " TEXT," +
                        VOTES_MESSAGE + " TEXT," +
                        MESSAGE_STATUS + " INTEGER);";

        sqLiteDatabase.execSQL(CREATE_MESSAGE_TABLE);
    }

    /**
     * Upserts every group in the payload. A new row leaves group_users and group_last_msg NULL,
     * because they are never put here; an updated row keeps its stored values for those two
     * columns. A missing key in any group makes getString throw, the catch ends the loop, and
     * groups earlier in the array stay written. The database is not closed here.
     */
    public void addGroup(String data) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        if (data != null) {
            try {
                JSONObject objData = new JSONObject(data);
                JSONArray groupsArray = objData.getJSONArray("models");
                JSONArray usersArray = objData.getJSONArray("group_users");
                for (int i = 0; i < groupsArray.length(); i++) {
                    JSONObject lastUser = new JSONObject();
                    JSONObject objGroup = groupsArray.getJSONObject(i);
                    // Linear scan per group, so the cost grows with groups times users; the first
                    // entry whose group_id matches wins. With no match lastUser stays an empty
                    // object and "{}" is stored. Example: group "g1" with entries for g2 then g1
                    // stores the g1 entry.
                    for (int k = 0; k < usersArray.length(); k++) {
                        JSONObject _obj = usersArray.getJSONObject(k);
                        if (_obj.getString("group_id").equals(objGroup.getString("_id"))) {
                            lastUser = _obj;
                            break;
                        }
                    }
                    ContentValues values = new ContentValues();
                    values.put(GROUP_ID, objGroup.getString("_id"));
                    values.put(GROUP_NAME, objGroup.getString("name"));
                    // The numeric fields are put as strings; the INTEGER column affinity turns
                    // numeric text into integers, which getGroups later reads with getInt.
                    values.put(GROUP_INSERTED, objGroup.getString("inserted"));
                    values.put(GROUP_INSERTED_USER_ID, objGroup.getString("inserted_user_id"));
                    values.put(GROUP_UPDATE, objGroup.getString("updated"));
                    values.put(GROUP_UPDATE_USER_ID, objGroup.getString("updated_user_id"));
                    values.put(GROUP_ADMIN_USER_ID, objGroup.getString("admin_user_id"));
                    values.put(GROUP_IMAGE_THUMBNAIL, objGroup.getString("image_thumbnail"));
                    values.put(GROUP_LAST_MESSAGE_TIME, objGroup.getString("last_message"));
                    values.put(GROUP_STATUS, objGroup.getString("status"));
                    long unixTime = new Date().getTime();
                    // Milliseconds since the epoch; a clock at 1234567 ms stores 1234567, not
                    // 1234.
                    values.put(GROUP_LAST_LOCAL_UPDATE, unixTime);
                    values.put(GROUP_ADMIN, lastUser.toString());

                    // SQLiteDatabase.insert returns -1 on a constraint failure instead of
                    // throwing, so a duplicate _id reaches the update branch, which rewrites the
                    // same values keyed by that id.
                    long stat = sqLiteDatabase.insert(TABLE_GROUPS, null, values);
                    if (stat == -1) {
                        MyLog.e("message_update", "DONE");
                        sqLiteDatabase.update(TABLE_GROUPS, values, GROUP_ID + "=?", new String[]{values.getAsString(GROUP_ID)});
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Parses the same payload shape as addGroup but only inserts: a group whose _id is already
     * stored keeps its old row, because a failed insert returns -1 and the branch below does
     * nothing.
     */
    public void addGroups(String data) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        if (data != null) {
            try {
                JSONObject objData = new JSONObject(data);

                JSONArray groupsArray = objData.getJSONArray("models");
                JSONArray usersArray = objData.getJSONArray("group_users");
                for (int i = 0; i < groupsArray.length(); i++) {
                    JSONObject lastUser = new JSONObject();
                    JSONObject objGroup = groupsArray.getJSONObject(i);
                    for (int k = 0; k < usersArray.length(); k++) {
                        JSONObject _obj = usersArray.getJSONObject(k);
                        if (_obj.getString("group_id").equals(objGroup.getString("_id"))) {
                            lastUser = _obj;
                            break;
                        }
                    }
                    ContentValues values = new ContentValues();
                    values.put(GROUP_ID, objGroup.getString("_id"));
                    values.put(GROUP_NAME, objGroup.getString("name"));
                    values.put(GROUP_INSERTED, objGroup.getString("inserted"));
                    values.put(GROUP_INSERTED_USER_ID, objGroup.getString("inserted_user_id"));
                    values.put(GROUP_UPDATE, objGroup.getString("updated"));
                    values.put(GROUP_UPDATE_USER_ID, objGroup.getString("updated_user_id"));
                    values.put(GROUP_ADMIN_USER_ID, objGroup.getString("admin_user_id"));
                    values.put(GROUP_IMAGE_THUMBNAIL, objGroup.getString("image_thumbnail"));
                    values.put(GROUP_LAST_MESSAGE_TIME, objGroup.getString("last_message"));
                    values.put(GROUP_STATUS, objGroup.getString("status"));
                    long unixTime = new Date().getTime();
                    values.put(GROUP_LAST_LOCAL_UPDATE, unixTime);
                    values.put(GROUP_ADMIN, lastUser.toString());

                    long stat = sqLiteDatabase.insert(TABLE_GROUPS, null, values);
                    if (stat == -1) {
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Replaces the whole group_users text for one group with membersArray as given, without
     * parsing it. The other helpers expect the wrapper form {"group_users":[...]}. An unknown
     * groupId updates zero rows.
     */
    public void updateMembersInGroup(String groupId, String membersArray) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("group_users", membersArray);
        sqLiteDatabase.update(TABLE_GROUPS, values, "_id=?", new String[]{groupId});
        sqLiteDatabase.close();
    }

    /**
     * Timestamps are whole seconds: 1234567 ms divides down to 1234, stored in the TEXT timestamp
     * column.
     */
    public void insertDebugLog(String data, String requestType, String url) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(BODY_DEBUG, data);
        long unixTime = new Date().getTime() / 1000;
        values.put(TIME_DEBUG, unixTime);
        values.put(REQUEST_TYPE, requestType);
        values.put(REQUEST_URL, url);
        sqLiteDatabase.insert(TABLE_DEBUG, null, values);
    }

    /**
     * Returns every debug row as {"type","url","body","timestamp"} objects in the order SQLite
     * scans the table, as no ORDER BY is given. The result is null both for an empty table and
     * when a JSONException occurs, so callers cannot tell the two apart.
     */
    public JSONArray getAllLogs() {
        final Cursor cr = getReadableDatabase().rawQuery("select * from " + TABLE_DEBUG, null);
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray();
            new JSONObject();
            while (cr.moveToNext()) {
                JSONObject object = new JSONObject();
                object.put("type", cr.getString(cr.getColumnIndex(REQUEST_TYPE)));
                object.put("url", cr.getString(cr.getColumnIndex(REQUEST_URL)));
                object.put("body", cr.getString(cr.getColumnIndex(BODY_DEBUG)));
                object.put("timestamp", cr.getString(cr.getColumnIndex(TIME_DEBUG)));
                jsonArray.put(object);
            }
            // An empty table gives null rather than an empty array.
            if (jsonArray.length() <= 0) {
                jsonArray = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            jsonArray = null;
        }
        return jsonArray;
    }

    /**
     * data is an event with top-level inserted and updated, and a body holding a JSON object. body
     * is read through getString and parsed again, so it may come as JSON text or as a nested
     * object. The stored group_users text is an object wrapping the member array under the same
     * key "group_users". Only the first member with a matching user_id is changed; with no match
     * the column is written back unchanged. A type not listed here changes nothing, and nor does
     * a group whose members are not stored yet (addGroup leaves the column NULL).
     */
    public void updateSingleMemberDetailInGroup(String groupId, String type, String data) {
        // getMembersInGroup also gives null for a groupId with no row, so unknown groups return
        // here too. The members text is fetched again inside each case before editing.
        if (getMembersInGroup(groupId) == null) return;
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues values = new ContentValues();
        // Switching on a String throws NullPointerException when type is null; any other unmatched
        // type falls through to the final close.
        switch (type) {
            case "user-nickname-changed":
                try {
                    JSONObject objNewMemberData = new JSONObject(data);
                    String inserted = objNewMemberData.optString("inserted");
                    String updated = objNewMemberData.optString("updated");
                    // getString then parse accepts body either as JSON text or as a nested object,
                    // since getString turns the object back into its text. A missing body throws,
                    // and the catch leaves the members unchanged.
                    JSONObject objBody = new JSONObject(objNewMemberData.getString("body"));
                    String newName = objBody.getString("name_new");
                    String userId = objBody.getString("user_id");
                    JSONObject obj = new JSONObject(getMembersInGroup(groupId));
                    JSONArray groupUsers = obj.getJSONArray("group_users");
                    for (int i = 0; i < groupUsers.length(); i++) {
                        JSONObject object = groupUsers.getJSONObject(i);
                        // The match compares user_id as strings, so a numeric id in the stored
                        // member and a string id in the event still match when their text is
                        // equal.
                        if (object.getString("user_id").equals(userId)) {
                            object.put("name", newName);
                            object.put("inserted", inserted);
                            object.put("updated", updated);
                            // object is the array element itself, so the edits are already in
                            // groupUsers; put stores it again at the same index.
                            groupUsers.put(i, object);
                            break;
                        }
                    }
                    obj.put("group_users", groupUsers);
                    values.put("group_users", obj.toString());
                    // Writes the edited wrapper back through updateMembersInGroup, which also
                    // closes the database.
                    updateMembersInGroup(groupId, obj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "user-image-changed":
                try {
                    JSONObject objNewMemberData = new JSONObject(data);
                    String inserted = objNewMemberData.optString("inserted");
                    String updated = objNewMemberData.optString("updated");
                    JSONObject objBody = new JSONObject(objNewMemberData.getString("body"));
                    String url = objBody.getString("url");
                    String userId = objBody.getString("user_id");
                    JSONObject obj = new JSONObject(getMembersInGroup(groupId));
                    JSONArray groupUsers = obj.getJSONArray("group_users");
                    for (int i = 0; i < groupUsers.length(); i++) {
                        JSONObject object = groupUsers.getJSONObject(i);
                        if (object.getString("user_id").equals(userId)) {
                            object.put("image_thumbnail", url);
                            object.put("inserted", inserted);
                            object.put("updated", updated);
                            groupUsers.put(i, object);
                            break;
                        }
                    }
                    obj.put("group_users", groupUsers);
                    values.put("group_users", obj.toString());
                    updateMembersInGroup(groupId, obj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "chat-forfeit":
                try {
                    JSONObject objNewMemberData = new JSONObject(data);
                    String inserted = objNewMemberData.optString("inserted");
                    String updated = objNewMemberData.optString("updated");
                    JSONObject objBody = new JSONObject(objNewMemberData.getString("body"));
                    // getString throws when body has no name_new, and the catch then leaves the
                    // member's status unchanged, even though only user_id picks the member.
                    String newName = objBody.getString("name_new");
                    String userId = objBody.getString("user_id");
                    JSONObject obj = new JSONObject(getMembersInGroup(groupId));
                    JSONArray groupUsers = obj.getJSONArray("group_users");
                    for (int i = 0; i < groupUsers.length(); i++) {
                        JSONObject object = groupUsers.getJSONObject(i);
                        if (object.getString("user_id").equals(userId)) {
                            // The member is kept in the list with status "left", not removed, so
                            // getUserStatusInAGroup reports "left" for them afterwards.
                            object.put("status", "left");
                            object.put("inserted", inserted);
                            object.put("updated", updated);
                            groupUsers.put(i, object);
                            break;
                        }
                    }
                    obj.put("group_users", groupUsers);
                    values.put("group_users", obj.toString());
                    updateMembersInGroup(groupId, obj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "group_admin_changed":
                try {
                    JSONObject objNewMemberData = new JSONObject(data);
                    String inserted = objNewMemberData.optString("inserted");
                    String updated = objNewMemberData.optString("updated");
                    JSONObject objBody = new JSONObject(objNewMemberData.getString("body"));
                    String oldAdminId = objBody.getString("old_admin_user_id");
                    String newAdminId = objBody.getString("new_admin_user_id");

                    JSONObject objLastAdmin = new JSONObject(getGroupDataByGroupId(groupId, GROUP_ADMIN).toString());

                    JSONObject obj = new JSONObject(getMembersInGroup(groupId));
                    JSONArray groupUsers = obj.getJSONArray("group_users");
                    for (int i = 0; i < groupUsers.length(); i++) {
                        JSONObject object = groupUsers.getJSONObject(i);
                        // Looks for the member whose user_id is new_admin_user_id and writes that
                        // whole member object into group_last_user. The admin_user_id column
                        // itself is not changed here. An unread_count kept in group_last_user
                        // survives only if the member object carries one. With no such member
                        // nothing is written.
                        if (object.getString("user_id").equals(newAdminId)) {
                            values.put(GROUP_ADMIN, object.toString());
                            updateGroupsTable(values, groupId);
                            break;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
        }

        // Closes the handle fetched at the top; the nested helpers may already have closed it.
        sqLiteDatabase.close();
    }

    /**
     * Applies values to the one group row with this _id and closes the database; an unknown id
     * updates nothing.
     */
    public void updateGroupsTable(ContentValues values, String groupId) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.update(TABLE_GROUPS, values, "_id=?", new String[]{groupId});
        sqLiteDatabase.close();
    }

    /**
     * Removes every group row while keeping the table, so later inserts need no onCreate.
     */
    public void deleteGroupTable() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("delete from " + TABLE_GROUPS);
        db.close();
    }

    /**
     * Deletes only the group row; messages of that group stay in the chats table.
     */
    public void deleteGroupById(String groupId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_GROUPS, GROUP_ID + "=?", new String[]{groupId});
        db.close();
    }

    /**
     * Writes count into the group_last_user object as a string, e.g. count "3" turns
     * {"user_id":"u1"} into {"user_id":"u1","unread_count":"3"}. A non-null updated also replaces
     * the groups updated column, which is the sort key of getGroups, so this can move the group in
     * that list. Nothing happens for an unknown group or a NULL column.
     */
    public void updateUnreadCount(String count, String updated, String groupId) {
        Object data = getGroupDataByGroupId(groupId, GROUP_ADMIN);
        if (data != null) {
            try {
                JSONObject object = new JSONObject(data.toString());
                object.put("unread_count", count);

                ContentValues val = new ContentValues();
                val.put(GROUP_ADMIN, object.toString());
                if (updated != null) {
                    val.put("updated", updated);
                }
                updateGroupsTable(val, groupId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads unread_count back from group_last_user. A stored "3" gives 3. When the key is absent,
     * optString returns "", which passes the check, and the fallback "0" then gives 0. A JSON null
     * prints as "null" and returns 0. A non-numeric value makes parseInt throw
     * NumberFormatException, which the JSONException catch does not handle.
     */
    public int getUnreadCount(String groupId) {
        int unreadCount = 0;
        Object data = getGroupDataByGroupId(groupId, GROUP_ADMIN);
        if (data != null) {
            try {
                JSONObject object = new JSONObject(data.toString());
                if (object.optString("unread_count") != null && !object.optString("unread_count").equals("null"))
                    return Integer.parseInt(object.optString("unread_count", "0"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return unreadCount;
    }

    /**
     * Returns the raw group_users text, or null when no row matches or the column is NULL; the
     * database is closed only in the no-row case.
     */
    public String getMembersInGroup(String groupId) {
        String members;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cr = db.rawQuery("select " + GROUP_MEMBERS + " from " + TABLE_GROUPS + " where _id = ?", new String[]{groupId});
        if (cr.moveToNext()) {
            members = cr.getString(0);
        } else {
            members = null;
            db.close();
        }
        return members;
    }

    /**
     * Returns {"models":[...],"group_users":[...]}, the same shape addGroup reads, with groups
     * ordered by their updated column, newest first. Each model carries its stored members text as
     * a string under "group_users", while the top-level group_users array holds each row's
     * group_last_user object in the same order. Returns null when the table is empty.
     */
    public Object getGroups() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cr = db.rawQuery("select * from " + TABLE_GROUPS + " order by " + GROUP_UPDATE + " DESC", null);
        JSONArray aryGroups, aryGroupUsers;
        aryGroups = new JSONArray();
        aryGroupUsers = new JSONArray();
        JSONObject groupObj, arrFinal;
        arrFinal = new JSONObject();
        try {
            while (cr.moveToNext()) {
                groupObj = new JSONObject();
                groupObj.put("_id", cr.getString(cr.getColumnIndex(GROUP_ID)));
                groupObj.put("name", cr.getString(cr.getColumnIndex(GROUP_NAME)));
                // inserted and updated are read with getInt, so values above Integer.MAX_VALUE do
                // not come back intact.
                groupObj.put("inserted", cr.getInt(cr.getColumnIndex(GROUP_INSERTED)));
                groupObj.put("inserted_user_id", cr.getString(cr.getColumnIndex(GROUP_INSERTED_USER_ID)));
                groupObj.put("updated", cr.getInt(cr.getColumnIndex(GROUP_UPDATE)));
                groupObj.put("updated_user_id", cr.getString(cr.getColumnIndex(GROUP_UPDATE_USER_ID)));
                groupObj.put("admin_user_id", cr.getString(cr.getColumnIndex(GROUP_ADMIN_USER_ID)));
                groupObj.put("image_thumbnail", cr.getString(cr.getColumnIndex(GROUP_IMAGE_THUMBNAIL)));
                groupObj.put("last_message", cr.getString(cr.getColumnIndex(GROUP_LAST_MESSAGE_TIME)));
                groupObj.put("status", cr.getString(cr.getColumnIndex(GROUP_STATUS)));
                groupObj.put("group_last_local_update", cr.getLong(cr.getColumnIndex(GROUP_LAST_LOCAL_UPDATE)));
                groupObj.put("group_last_msg", cr.getString(cr.getColumnIndex(GROUP_LAST_MESSAGE)));
                groupObj.put("group_users", cr.getString(cr.getColumnIndex(GROUP_MEMBERS)));
                aryGroups.put(groupObj);
                // Every row written by addGroup or addGroups holds at least "{}" here. If this
                // text fails to parse, the loop stops before models is put, and because the row's
                // model was already added the result is an empty object rather than null.
                JSONObject lastUser = new JSONObject(cr.getString(cr.getColumnIndex(GROUP_ADMIN)));
                if (lastUser != null) {
                    aryGroupUsers.put(lastUser);
                }
                MyLog.e("group_single", groupObj.toString());
            }
            arrFinal.put("models", aryGroups);
            arrFinal.put("group_users", aryGroupUsers);
            MyLog.e("users_final", aryGroupUsers.toString());
            MyLog.e("final_array", arrFinal.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.close();
        if (aryGroups.length() <= 0) {
            arrFinal = null;
        }
        return arrFinal;
    }

    /**
     * Returns the first row for groupId, with the same keys as a getGroups model, or null when no
     * row matches or a JSONException occurs. Returning from inside the loop skips the close below.
     */
    public JSONObject getGroupByGroupId(String groupId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cr = db.rawQuery("select * from " + TABLE_GROUPS + " where _id =?", new String[]{groupId});
        JSONObject object;
        try {
            while (cr.moveToNext()) {
                object = new JSONObject();
                object.put("_id", cr.getString(cr.getColumnIndex(GROUP_ID)));
                object.put("name", cr.getString(cr.getColumnIndex(GROUP_NAME)));
                object.put("inserted", cr.getInt(cr.getColumnIndex(GROUP_INSERTED)));
                object.put("inserted_user_id", cr.getString(cr.getColumnIndex(GROUP_INSERTED_USER_ID)));
                object.put("updated", cr.getInt(cr.getColumnIndex(GROUP_UPDATE)));
                object.put("updated_user_id", cr.getString(cr.getColumnIndex(GROUP_UPDATE_USER_ID)));
                object.put("admin_user_id", cr.getString(cr.getColumnIndex(GROUP_ADMIN_USER_ID)));
                object.put("image_thumbnail", cr.getString(cr.getColumnIndex(GROUP_IMAGE_THUMBNAIL)));
                object.put("last_message", cr.getString(cr.getColumnIndex(GROUP_LAST_MESSAGE_TIME)));
                object.put("status", cr.getString(cr.getColumnIndex(GROUP_STATUS)));
                object.put("group_last_local_update", cr.getLong(cr.getColumnIndex(GROUP_LAST_LOCAL_UPDATE)));
                object.put("group_last_msg", cr.getString(cr.getColumnIndex(GROUP_LAST_MESSAGE)));
                object.put("group_users", cr.getString(cr.getColumnIndex(GROUP_MEMBERS)));
                return object;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        db.close();
        return null;
    }

    /**
     * Parses a JSON array from text; null input and unparsable text both give null. The stored
     * group_users text is a wrapper object, so passing it here also yields null.
     */
    JSONArray processGroupsUsers(String groupusers) {
        JSONArray array = null;
        if (groupusers == null) {

        } else {
            try {
                array = new JSONArray(groupusers);
            } catch (JSONException e) {
                e.printStackTrace();
                array = null;
            }
        }
        return array;
    }

    /**
     * Stores or refreshes one message with status stat. Returns 1 for skipped types and JSON
     * errors, otherwise the insert result: the new row id, or -1 when the _id already existed. The
     * -1 case still updates that row, so -1 does not by itself mean nothing was written. A missing
     * type key makes getString throw, and 1 is returned.
     */
    public int insertMessage(JSONObject obj, int stat) {
        MyLog.e("DATA_TO_BE_INSERT", obj.toString());
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            String type = obj.getString("type");
            // Typing events and votes on anything but polls are not stored
            if (type.equals("typing")) return 1;
            if (type.equals("message-vote")) {
                VoteMessageType voteMessageType = new VoteMessageType(obj);
                // Only votes whose VoteMessageType vote type is "poll" go on to be stored; a null
                // vote type returns before calling equals on it.
                if (voteMessageType.getVoteTypeString() == null) return 1;
                if (!voteMessageType.getVoteTypeString().equals("poll")) return 1;
            }
            // The key comes from _id, else from message_id. With neither, no _id value is put.
            if (obj.has("_id")) {
                values.put(MESSAGE_ID, obj.getString("_id"));
            } else {
                if (obj.has("message_id")) {
                    values.put(MESSAGE_ID, obj.getString("message_id"));
                }
            }
            // Seconds, used as the default for inserted and updated when the message carries none;
            // optInt parses numeric strings such as "1234" and falls back to time for anything
            // else.
            int time = getUnixTime();
            values.put(NAME_MESSAGE, obj.optString(NAME_MESSAGE));
            values.put(INSERTED_MESSAGE, obj.optInt(INSERTED_MESSAGE, time));
            // getInstance is called and its result dropped before the static preferences field is
            // read. The default user id is the stored "userId", or "" when it was never saved.
            CustomPreferences.getInstance();
            values.put(INSERTED_USER_ID_MESSAGE, obj.optString(INSERTED_USER_ID_MESSAGE, CustomPreferences.preferences.getString("userId", "")));
            values.put(UPDATED_MESSAGE, obj.optInt(UPDATED_MESSAGE, time));
            CustomPreferences.getInstance();
            values.put(UPDATED_USER_ID_MESSAGE, obj.optString(UPDATED_USER_ID_MESSAGE, CustomPreferences.preferences.getString("userId", "")));
            values.put(GROUP_ID_MESSAGE, obj.optString(GROUP_ID_MESSAGE));
            // optBoolean gives false when hide_search is absent or not a boolean.
            values.put(HIDE_SEARCH_MESSAGE, Boolean.valueOf(obj.optBoolean(HIDE_SEARCH_MESSAGE)));
            values.put(BODY_MESSAGE, obj.optString(BODY_MESSAGE));
            values.put(METADATA_MESSAGE, obj.optString(METADATA_MESSAGE));
            values.put(PUBNUB_CHANNEL_MESSAGE, obj.optString(PUBNUB_CHANNEL_MESSAGE));
            values.put(PUBNUB_ERROR, obj.optString(PUBNUB_ERROR));
            values.put(SEARCHABLE_MESSAGE, obj.optString(SEARCHABLE_MESSAGE));
            values.put(STAT_REACTIONS_MESSAGE, obj.optString(STAT_REACTIONS_MESSAGE));
            values.put(TYPE_MESSAGE, obj.optString(TYPE_MESSAGE));
            values.put(VOTE_TOTAL_MESSAGE, obj.optString(VOTE_TOTAL_MESSAGE));
            values.put(VOTES_MESSAGE, obj.optString(VOTES_MESSAGE));
            // Callers choose the status; 0 makes the row show up in getPendingMessages and
            // getPendingMessagesByGroupId.
            values.put(MESSAGE_STATUS, stat);
            long ret = sqLiteDatabase.insert(MESSAGE_TABLE, null, values);
            if (ret == -1) {
                MyLog.e("message_update", "DONE");
                // The update rewrites every column, including message_status, so re-inserting a
                // message with a different stat changes whether it counts as pending.
                sqLiteDatabase.update(MESSAGE_TABLE, values, MESSAGE_ID + "=?", new String[]{values.getAsString(MESSAGE_ID)});
            }
            MyLog.e("message_inserted", "DONE" + ret);
            // The long row id is narrowed to int.
            return (int) ret;
        } catch (JSONException e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Current time in whole seconds: 1234567 ms gives 1234. The value stays correct only while the
     * seconds count fits below Integer.MAX_VALUE.
     */
    public int getUnixTime() {
        return (int) (new Date().getTime() / 1000);
    }

    /**
     * Plain insert with no fallback: a row whose _id already exists is left unchanged and the -1
     * result only reaches the log. msg is used only in the log line.
     */
    public void insertMessage(ContentValues values, String msg, int stat) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        long status = sqLiteDatabase.insert(MESSAGE_TABLE, null, values);
        MyLog.e("inserted_message", msg + "_  " + ":stat :" + status);
        sqLiteDatabase.close();
    }

    /**
     * Sets status on the first member whose user_id equals userId, then writes the whole wrapper
     * back through updateGroupsTable. The literal text "null" counts as no members. Any exception
     * while reading an entry, such as a non-object element, ends the search. The wrapper is still
     * written back, and with no match it is rewritten unchanged.
     */
    public void updateUserStatusInAGroup(String groupId, String userId, String status) {
        Object objMembers = getGroupDataByGroupId(groupId, "group_users");
        try {
            if (objMembers == null || objMembers.equals("null")) return;
            JSONObject jObjMembers = new JSONObject(objMembers.toString());
            JSONArray jsonArray = jObjMembers.getJSONArray("group_users");
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject objUser = (JSONObject) jsonArray.get(i);
                    GroupUser groupUser = new GroupUser(objUser);
                    if (!groupUser.getUserId().equals(userId)) continue;
                    objUser.putOpt("status", status);
                    jsonArray.put(i, objUser);
                    break;
                } catch (Exception e) {
                    break;
                }
            }
            jObjMembers.putOpt("group_users", jsonArray);
            ContentValues cv = new ContentValues();
            cv.put("group_users", jObjMembers.toString());
            updateGroupsTable(cv, groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the status of the first member whose user_id equals userId, or "" when the group,
     * its members, the user or the status key is missing; an error on any entry ends the scan with
     * "".
     */
    public String getUserStatusInAGroup(String groupId, String userId) {
        Object objMembers = getGroupDataByGroupId(groupId, "group_users");
        if (objMembers == null || objMembers.equals("null")) return "";
        try {
            JSONArray jsonArray = new JSONObject(objMembers.toString()).getJSONArray("group_users");
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject objUser = (JSONObject) jsonArray.get(i);
                    GroupUser groupUser = new GroupUser(objUser);
                    if (!groupUser.getUserId().equals(userId)) continue;
                    return objUser.getString("status");
                } catch (Exception e) {

                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * colName becomes a column name in the UPDATE, so it must match a chats column; data is stored
     * as text in it.
     */
    public void updateChatMessageColumn(String messageId, String colName, String data) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(colName, data);
        sqLiteDatabase.update(MESSAGE_TABLE, values, MESSAGE_ID + "=?", new String[]{messageId});
        sqLiteDatabase.close();
    }

    /**
     * Counts rows with this _id, so the answer is true only when the message is stored.
     */
    public boolean isMessageExist(String messageId) {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(sqLiteDatabase, MESSAGE_TABLE, MESSAGE_ID + "=?", new String[]{messageId});
        MyLog.e("count_is_msg_exist", count + "");
        if (count > 0) {
            return true;
        }
        return false;
    }

    /**
     * Collects every row with message_status 0, oldest first by inserted, as {"models":[...]};
     * returns null when there are none.
     */
    public Object getPendingMessages() {

        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();

        Cursor cr = sqLiteDatabase.rawQuery("select * from " + MESSAGE_TABLE + " WHERE " + MESSAGE_STATUS + " = 0 " + " order by " + INSERTED_MESSAGE + " ASC", null);

        JSONArray arrMessage;
        arrMessage = new JSONArray();
        JSONObject msgObj, arrFinal;
        arrFinal = new JSONObject();
        try {
            while (cr.moveToNext()) {
                msgObj = new JSONObject();
                msgObj.put(MESSAGE_ID, cr.getString(cr.getColumnIndex(MESSAGE_ID)));
                msgObj.put(NAME_MESSAGE, cr.getString(cr.getColumnIndex(NAME_MESSAGE)));
                msgObj.put(INSERTED_MESSAGE, cr.getInt(cr.getColumnIndex(INSERTED_MESSAGE)));
                msgObj.put(INSERTED_USER_ID_MESSAGE, cr.getString(cr.getColumnIndex(INSERTED_USER_ID_MESSAGE)));
                msgObj.put(UPDATED_MESSAGE, cr.getInt(cr.getColumnIndex(UPDATED_MESSAGE)));
                msgObj.put(UPDATED_USER_ID_MESSAGE, cr.getString(cr.getColumnIndex(UPDATED_USER_ID_MESSAGE)));
                msgObj.put(GROUP_ID_MESSAGE, cr.getString(cr.getColumnIndex(GROUP_ID_MESSAGE)));
                // hide_search is read back as text and parsed, so only the text "true" in any
                // letter case gives true.
                msgObj.put(HIDE_SEARCH_MESSAGE, Boolean.parseBoolean(cr.getString(cr.getColumnIndex(HIDE_SEARCH_MESSAGE))));
                msgObj.put(BODY_MESSAGE, cr.getString(cr.getColumnIndex(BODY_MESSAGE)));
                msgObj.put(METADATA_MESSAGE, cr.getString(cr.getColumnIndex(METADATA_MESSAGE)));
                msgObj.put(PUBNUB_CHANNEL_MESSAGE, cr.getString(cr.getColumnIndex(PUBNUB_CHANNEL_MESSAGE)));
                msgObj.put(PUBNUB_ERROR, cr.getString(cr.getColumnIndex(PUBNUB_ERROR)));
                msgObj.put(SEARCHABLE_MESSAGE, cr.getString(cr.getColumnIndex(SEARCHABLE_MESSAGE)));
                msgObj.put(STAT_REACTIONS_MESSAGE, cr.getString(cr.getColumnIndex(STAT_REACTIONS_MESSAGE)));
                msgObj.put(TYPE_MESSAGE, cr.getString(cr.getColumnIndex(TYPE_MESSAGE)));
                msgObj.put(VOTE_TOTAL_MESSAGE, cr.getString(cr.getColumnIndex(VOTE_TOTAL_MESSAGE)));
                msgObj.put(VOTES_MESSAGE, cr.getString(cr.getColumnIndex(VOTES_MESSAGE)));
                msgObj.put(MESSAGE_STATUS, cr.getInt(cr.getColumnIndex(MESSAGE_STATUS)));
                arrMessage.put(msgObj);
                MyLog.e("message_single", msgObj.toString());
            }
            arrFinal.put("models", arrMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        if (arrMessage.length() <= 0) {
            arrFinal = null;
        }
        return arrFinal;
    }

    /**
     * Same result shape as getPendingMessages, limited to one group; the ORDER BY has no
     * direction, so SQLite sorts inserted ascending.
     */
    public Object getPendingMessagesByGroupId(String groupId) {

        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();

        Cursor cr = sqLiteDatabase.rawQuery("select * from " + MESSAGE_TABLE + " WHERE " + GROUP_ID_MESSAGE + " = ?" + " AND " + MESSAGE_STATUS + " = 0 order by " + INSERTED_MESSAGE + "", new String[]{groupId});

        JSONArray arrMessage;
        arrMessage = new JSONArray();
        JSONObject msgObj, arrFinal;
        arrFinal = new JSONObject();
        try {
            while (cr.moveToNext()) {
                msgObj = new JSONObject();
                msgObj.put(MESSAGE_ID, cr.getString(cr.getColumnIndex(MESSAGE_ID)));
                msgObj.put(NAME_MESSAGE, cr.getString(cr.getColumnIndex(NAME_MESSAGE)));
                msgObj.put(INSERTED_MESSAGE, cr.getInt(cr.getColumnIndex(INSERTED_MESSAGE)));
                msgObj.put(INSERTED_USER_ID_MESSAGE, cr.getString(cr.getColumnIndex(INSERTED_USER_ID_MESSAGE)));
                msgObj.put(UPDATED_MESSAGE, cr.getInt(cr.getColumnIndex(UPDATED_MESSAGE)));
                msgObj.put(UPDATED_USER_ID_MESSAGE, cr.getString(cr.getColumnIndex(UPDATED_USER_ID_MESSAGE)));
                msgObj.put(GROUP_ID_MESSAGE, cr.getString(cr.getColumnIndex(GROUP_ID_MESSAGE)));
                msgObj.put(HIDE_SEARCH_MESSAGE, Boolean.parseBoolean(cr.getString(cr.getColumnIndex(HIDE_SEARCH_MESSAGE))));
                msgObj.put(BODY_MESSAGE, cr.getString(cr.getColumnIndex(BODY_MESSAGE)));
                msgObj.put(METADATA_MESSAGE, cr.getString(cr.getColumnIndex(METADATA_MESSAGE)));
                msgObj.put(PUBNUB_CHANNEL_MESSAGE, cr.getString(cr.getColumnIndex(PUBNUB_CHANNEL_MESSAGE)));
                msgObj.put(PUBNUB_ERROR, cr.getString(cr.getColumnIndex(PUBNUB_ERROR)));
                msgObj.put(SEARCHABLE_MESSAGE, cr.getString(cr.getColumnIndex(SEARCHABLE_MESSAGE)));
                msgObj.put(STAT_REACTIONS_MESSAGE, cr.getString(cr.getColumnIndex(STAT_REACTIONS_MESSAGE)));
                msgObj.put(TYPE_MESSAGE, cr.getString(cr.getColumnIndex(TYPE_MESSAGE)));
                msgObj.put(VOTE_TOTAL_MESSAGE, cr.getString(cr.getColumnIndex(VOTE_TOTAL_MESSAGE)));
                msgObj.put(VOTES_MESSAGE, cr.getString(cr.getColumnIndex(VOTES_MESSAGE)));
                msgObj.put(MESSAGE_STATUS, cr.getInt(cr.getColumnIndex(MESSAGE_STATUS)));
                arrMessage.put(msgObj);
                MyLog.e("message_single", msgObj.toString());
            }
            arrFinal.put("models", arrMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        sqLiteDatabase.close();
        if (arrMessage.length() <= 0) {
            arrFinal = null;
        }
        return arrFinal;
    }

    /**
     * Removes the message row only; the group's group_last_msg column is not touched.
     */
    public void deleteMesageByMesssageId(String messageId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(MESSAGE_TABLE, MESSAGE_ID + "=?", new String[]{messageId});
        db.close();
    }

    /**
     * Removes every message row, including pending ones with status 0.
     */
    public void clearChatMessageTable() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("delete from " + MESSAGE_TABLE);
        db.close();
    }


    /**
     * Pages a group's messages newest first. offset and limit go into the SQL text rather than
     * being bound, so they must be integer text. "LIMIT a, b" skips a rows and returns b: offset
     * "20" with limit "10" gives the 21st to 30th newest messages. Returns {"models":[...]} or
     * null for an empty page.
     */
    public Object getChatsByGroupId(String groupId, String offset, String limit) {

        MyLog.e(TAG, "all groups" + offset);
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        Cursor cr = sqLiteDatabase.rawQuery("select * from " + MESSAGE_TABLE + " where " + GROUP_ID_MESSAGE + " =? order by " + INSERTED_MESSAGE + " DESC LIMIT " + offset + " ," + limit + "", new String[]{groupId});
        JSONArray arrMessage;
        arrMessage = new JSONArray();
        JSONObject msgObj, arrFinal;
        arrFinal = new JSONObject();
        try {
            while (cr.moveToNext()) {
                msgObj = new JSONObject();
                msgObj.put(MESSAGE_ID, cr.getString(cr.getColumnIndex(MESSAGE_ID)));
                msgObj.put(NAME_MESSAGE, cr.getString(cr.getColumnIndex(NAME_MESSAGE)));
                msgObj.put(INSERTED_MESSAGE, cr.getInt(cr.getColumnIndex(INSERTED_MESSAGE)));
                msgObj.put(INSERTED_USER_ID_MESSAGE, cr.getString(cr.getColumnIndex(INSERTED_USER_ID_MESSAGE)));
                msgObj.put(UPDATED_MESSAGE, cr.getInt(cr.getColumnIndex(UPDATED_MESSAGE)));
                msgObj.put(UPDATED_USER_ID_MESSAGE, cr.getString(cr.getColumnIndex(UPDATED_USER_ID_MESSAGE)));
                msgObj.put(GROUP_ID_MESSAGE, cr.getString(cr.getColumnIndex(GROUP_ID_MESSAGE)));
                msgObj.put(HIDE_SEARCH_MESSAGE, Boolean.parseBoolean(cr.getString(cr.getColumnIndex(HIDE_SEARCH_MESSAGE))));
                msgObj.put(BODY_MESSAGE, cr.getString(cr.getColumnIndex(BODY_MESSAGE)));
                msgObj.put(METADATA_MESSAGE, cr.getString(cr.getColumnIndex(METADATA_MESSAGE)));
                msgObj.put(PUBNUB_CHANNEL_MESSAGE, cr.getString(cr.getColumnIndex(PUBNUB_CHANNEL_MESSAGE)));
                msgObj.put(PUBNUB_ERROR, cr.getString(cr.getColumnIndex(PUBNUB_ERROR)));
                msgObj.put(SEARCHABLE_MESSAGE, cr.getString(cr.getColumnIndex(SEARCHABLE_MESSAGE)));
                msgObj.put(STAT_REACTIONS_MESSAGE, cr.getString(cr.getColumnIndex(STAT_REACTIONS_MESSAGE)));
                msgObj.put(TYPE_MESSAGE, cr.getString(cr.getColumnIndex(TYPE_MESSAGE)));
                msgObj.put(VOTE_TOTAL_MESSAGE, cr.getString(cr.getColumnIndex(VOTE_TOTAL_MESSAGE)));
                msgObj.put(VOTES_MESSAGE, cr.getString(cr.getColumnIndex(VOTES_MESSAGE)));
                msgObj.put(MESSAGE_STATUS, cr.getInt(cr.getColumnIndex(MESSAGE_STATUS)));
                arrMessage.put(msgObj);
                MyLog.e("message_single", msgObj.toString());
            }
            arrFinal.put("models", arrMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (arrMessage.length() <= 0) {
            arrFinal = null;
        }
        return arrFinal;
    }

    /**
     * Reads the ten newest messages of the group with the same query as getChatsByGroupId at
     * offset 0; the array built here is only written to the log, and nothing is returned or
     * stored.
     */
    public void getAllChatsByBroup(String _groupId) {
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        String offset = "0";
        String limit = "10";
        Cursor cr = sqLiteDatabase.rawQuery("select * from " + MESSAGE_TABLE + " where " + GROUP_ID_MESSAGE + " =? order by " + INSERTED_MESSAGE + " DESC LIMIT " + offset + " ," + limit + "", new String[]{_groupId});
        JSONArray jsLocal = new JSONArray();
        try {
            while (cr.moveToNext()) {
                JSONObject values = new JSONObject();
                values.put(MESSAGE_ID, cr.getString(cr.getColumnIndex(MESSAGE_ID)));
                values.put(NAME_MESSAGE, cr.getString(cr.getColumnIndex(NAME_MESSAGE)));
                values.put(INSERTED_MESSAGE, cr.getInt(cr.getColumnIndex(INSERTED_MESSAGE)));
                values.put(INSERTED_USER_ID_MESSAGE, cr.getString(cr.getColumnIndex(INSERTED_USER_ID_MESSAGE)));
                values.put(UPDATED_MESSAGE, cr.getInt(cr.getColumnIndex(UPDATED_MESSAGE)));
                values.put(UPDATED_USER_ID_MESSAGE, cr.getString(cr.getColumnIndex(UPDATED_USER_ID_MESSAGE)));
                values.put(GROUP_ID_MESSAGE, cr.getString(cr.getColumnIndex(GROUP_ID_MESSAGE)));
                values.put(HIDE_SEARCH_MESSAGE, Boolean.parseBoolean(cr.getString(cr.getColumnIndex(HIDE_SEARCH_MESSAGE))));
                values.put(BODY_MESSAGE, cr.getString(cr.getColumnIndex(BODY_MESSAGE)));
                values.put(METADATA_MESSAGE, cr.getString(cr.getColumnIndex(METADATA_MESSAGE)));
                values.put(PUBNUB_CHANNEL_MESSAGE, cr.getString(cr.getColumnIndex(PUBNUB_CHANNEL_MESSAGE)));
                values.put(PUBNUB_ERROR, cr.getString(cr.getColumnIndex(PUBNUB_ERROR)));
                values.put(SEARCHABLE_MESSAGE, cr.getString(cr.getColumnIndex(SEARCHABLE_MESSAGE)));
                values.put(STAT_REACTIONS_MESSAGE, cr.getString(cr.getColumnIndex(STAT_REACTIONS_MESSAGE)));
                values.put(TYPE_MESSAGE, cr.getString(cr.getColumnIndex(TYPE_MESSAGE)));
                values.put(VOTE_TOTAL_MESSAGE, cr.getString(cr.getColumnIndex(VOTE_TOTAL_MESSAGE)));
                values.put(VOTES_MESSAGE, cr.getString(cr.getColumnIndex(VOTES_MESSAGE)));
                MyLog.e("MESSAGE_ITEM", values.toString());
                jsLocal.put(values);
            }
            MyLog.e("message_first_10", jsLocal.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sqLiteDatabase.close();
    }

    /**
     * true when a group row with this _id exists; closes the database before returning.
     */
    public boolean isGroupExist(String groupId) {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        long num = DatabaseUtils.queryNumEntries(sqLiteDatabase, TABLE_GROUPS, GROUP_ID + "=? ", new String[]{groupId});

        sqLiteDatabase.close();

        if (num > 0) return true;
        return false;
    }

    /**
     * Loads all groups through getGroups, which closes the database itself, and scans models for
     * an entry whose group_id equals groupId, stopping at the first; no row is written in this
     * method.
     */
    public void updateGroupUnreadCount(String groupId, int _unreadCount) {

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues values = new ContentValues();
        Object res = getGroups();
        if (res != null) {
            try {
                JSONObject jsonObject = new JSONObject(res.toString());
                JSONArray groupsArray = new JSONArray(jsonObject.get("models").toString());
                for (int i = 0; i < groupsArray.length(); i++) {
                    if (groupsArray.getJSONObject(i).getString("group_id").equals(groupId)) {
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        sqLiteDatabase.close();
    }


    /**
     * tableName is placed into the query as given, so it must name an existing table. Returns true
     * when the table has zero rows.
     */
    public boolean isTableRowEmpty(String tableName) {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        long row = DatabaseUtils.queryNumEntries(sqLiteDatabase, tableName);
        sqLiteDatabase.close();
        return row > 0 ? false : true;
    }

    /**
     * Only type "group_last_msg" writes, storing data in that column for the group; any other type
     * opens and closes the database without a change. The logged status is the number of rows
     * updated.
     */
    public void updateGroupData(String groupId, String data, String type) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues values = new ContentValues();
        switch (type) {
            case GROUP_LAST_MESSAGE:
                values.put(type, data);
                long status = sqLiteDatabase.update(TABLE_GROUPS, values, GROUP_ID + " = ?", new String[]{String.valueOf(groupId)});
                MyLog.e("update_msg_status", status + data);
                break;
        }

        sqLiteDatabase.close();
    }

    /**
     * All three branches run the same query, selecting the column named by request for this group,
     * so request must be a real groups column. Returns the text of the first match, or null when
     * no row matches or the value is NULL. The database is closed only on the null path.
     */
    public Object getGroupDataByGroupId(String groupId, String request) {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        switch (request) {
            case GROUP_LAST_MESSAGE:
                String query = "SELECT " + request + " FROM " + TABLE_GROUPS + " where " + GROUP_ID + " =?";
                Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{groupId});
                if (cursor.moveToNext()) {
                    return cursor.getString(0);
                }
                break;
            case GROUP_MEMBERS:
                Cursor cursor2 = sqLiteDatabase.rawQuery("SELECT " + request + " FROM " + TABLE_GROUPS + " where " + GROUP_ID + " =?", new String[]{groupId});
                if (cursor2.moveToNext()) {
                    return cursor2.getString(0);
                }
                break;
            default:
                Cursor cursor3 = sqLiteDatabase.rawQuery("SELECT " + request + " FROM " + TABLE_GROUPS + " where " + GROUP_ID + " =?", new String[]{groupId});
                if (cursor3.moveToNext()) {
                    return cursor3.getString(0);
                }
                break;
        }
        sqLiteDatabase.close();
        return null;
    }

    /**
     * Builds a per-user map and a total from userIds. Each entry other than "up" maps to "up" and
     * adds one. An entry equal to "up" first maps to 0, which the total then replaces. Example:
     * ["u1","u2"] stores vote_totals {"u1":"up","u2":"up","up":2} and votes {"up":2}; ["u1","up"]
     * stores {"u1":"up","up":1}. An empty list stores {"up":0} in both.
     */
    public void updateVotes(String msgId, ArrayList userIds, String updated) {
        JSONObject obj = new JSONObject();
        JSONObject objVotesCout = new JSONObject();
        int votesCount = 0;
        try {
            for (int i = 0; i < userIds.size(); i++) {

                if (!userIds.get(i).toString().equals("up")) {

                    obj.put(userIds.get(i).toString(), "up");
                    votesCount++;
                } else {
                    obj.put(userIds.get(i).toString(), 0);
                }
            }

            obj.put("up", votesCount);
            objVotesCout.put("up", votesCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The database is fetched after the JSON is built, so a JSONException still leads to a
        // write with whatever entries were added before it.
        final SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        MyLog.e("daupdate", obj.toString());
        MyLog.e("daupdatearry", userIds.toString());
        ContentValues values = new ContentValues();
        values.put(VOTES_MESSAGE, objVotesCout.toString());
        values.put(VOTE_TOTAL_MESSAGE, obj.toString());
        // updated is put as text; the INTEGER column converts numeric text to an integer.
        values.put(UPDATED_MESSAGE, updated);
        sqLiteDatabase.update(MESSAGE_TABLE, values, MESSAGE_ID + "=?", new String[]{msgId});
        sqLiteDatabase.close();
    }

    /**
     * Returns the whole message row as JSON text via convertMessageToJson, or null when the id is
     * not stored.
     */
    public String getMessageByMessageId(String messageId) {
        String message = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cr = db.rawQuery("select * from " + MESSAGE_TABLE + " where " + MESSAGE_ID + " = ?", new String[]{messageId});
        JSONObject obj = new JSONObject();
        if (cr.moveToNext()) {
            message = convertMessageToJson(cr).toString();
        } else {
            db.close();
        }
        return message;
    }

    public String getMessagColumnByMessageId(String messageId, String colName) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cr = db.rawQuery("select " + colName + " from " + MESSAGE_TABLE + " where " + MESSAGE_ID + " = ?", new String[]{messageId});
        JSONObject obj = new JSONObject();
        db.close();
        return obj.toString();
    }

    /**
     * Reads the row the cursor is currently on, so callers must move it to a row first. Unlike the
     * pending-message readers it leaves out message_status.
     */
    public JSONObject convertMessageToJson(Cursor cr) {
        JSONObject msgObj;
        msgObj = new JSONObject();
        try {
            msgObj.put(MESSAGE_ID, cr.getString(cr.getColumnIndex(MESSAGE_ID)));
            msgObj.put(NAME_MESSAGE, cr.getString(cr.getColumnIndex(NAME_MESSAGE)));
            msgObj.put(INSERTED_MESSAGE, cr.getInt(cr.getColumnIndex(INSERTED_MESSAGE)));
            msgObj.put(INSERTED_USER_ID_MESSAGE, cr.getString(cr.getColumnIndex(INSERTED_USER_ID_MESSAGE)));
            msgObj.put(UPDATED_MESSAGE, cr.getInt(cr.getColumnIndex(UPDATED_MESSAGE)));
            msgObj.put(UPDATED_USER_ID_MESSAGE, cr.getString(cr.getColumnIndex(UPDATED_USER_ID_MESSAGE)));
            msgObj.put(GROUP_ID_MESSAGE, cr.getString(cr.getColumnIndex(GROUP_ID_MESSAGE)));
            msgObj.put(HIDE_SEARCH_MESSAGE, Boolean.parseBoolean(cr.getString(cr.getColumnIndex(HIDE_SEARCH_MESSAGE))));
            msgObj.put(BODY_MESSAGE, cr.getString(cr.getColumnIndex(BODY_MESSAGE)));
            msgObj.put(METADATA_MESSAGE, cr.getString(cr.getColumnIndex(METADATA_MESSAGE)));
            msgObj.put(PUBNUB_CHANNEL_MESSAGE, cr.getString(cr.getColumnIndex(PUBNUB_CHANNEL_MESSAGE)));
            msgObj.put(PUBNUB_ERROR, cr.getString(cr.getColumnIndex(PUBNUB_ERROR)));
            msgObj.put(SEARCHABLE_MESSAGE, cr.getString(cr.getColumnIndex(SEARCHABLE_MESSAGE)));
            msgObj.put(STAT_REACTIONS_MESSAGE, cr.getString(cr.getColumnIndex(STAT_REACTIONS_MESSAGE)));
            msgObj.put(TYPE_MESSAGE, cr.getString(cr.getColumnIndex(TYPE_MESSAGE)));
            msgObj.put(VOTE_TOTAL_MESSAGE, cr.getString(cr.getColumnIndex(VOTE_TOTAL_MESSAGE)));
            msgObj.put(VOTES_MESSAGE, cr.getString(cr.getColumnIndex(VOTES_MESSAGE)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return msgObj;

    }

    /**
     * Edits the muted_users list of the member whose user_id equals myId. Adding skips ids already
     * present; removing drops the first equal entry. Example: [a,b] plus c gives [a,b,c], plus a
     * stays [a,b], minus b gives [a]. The result is always written as an array, empty when nothing
     * is muted. The wrapper is written back even when no member matches or an entry fails to read.
     */
    public void muteOrUnmute(String groupId, String myId, String userIdRemoveOrAdd, boolean isRemove) {
        Object objMembers = getGroupDataByGroupId(groupId, "group_users");
        try {
            if (objMembers == null || objMembers.equals("null")) return;
            JSONObject jObjMembers = new JSONObject(objMembers.toString());
            JSONArray jsonArray = jObjMembers.getJSONArray("group_users");
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject objUser = (JSONObject) jsonArray.get(i);
                    GroupUser groupUser = new GroupUser(objUser);
                    if (!groupUser.getUserId().equals(myId)) continue;
                    Log.e("members" + isRemove, objUser.toString());
                    ArrayList muttedUsers = groupUser.getMutedUsersArray();
                    Log.e("members" + isRemove, muttedUsers.toString());
                    if (isRemove) {
                        for (int k = 0; k < muttedUsers.size(); k++) {
                            if (muttedUsers.get(k).equals(userIdRemoveOrAdd)) {
                                muttedUsers.remove(userIdRemoveOrAdd);
                                break;
                            }
                        }
                    } else {
                        if (!muttedUsers.contains(userIdRemoveOrAdd)) {
                            muttedUsers.add(userIdRemoveOrAdd);
                        }
                    }
                    JSONArray ja = new JSONArray();
                    for (int j = 0; j < muttedUsers.size(); j++) {
                        ja.put(muttedUsers.get(j));
                    }
                    if (ja.length() > 0) {
                        objUser.putOpt("muted_users", ja);
                    } else {
                        objUser.putOpt("muted_users", ja);
                    }
                    Log.e("members_new" + isRemove, objUser.toString());
                    jsonArray.put(i, objUser);
                    break;
                } catch (Exception e) {
                    break;
                }
            }
            jObjMembers.putOpt("group_users", jsonArray);
            ContentValues cv = new ContentValues();
            cv.put(GROUP_MEMBERS, jObjMembers.toString());
            updateGroupsTable(cv, groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the muted user list of the first member whose user_id equals myId, or an empty list
     * when the group, its members or that member are missing.
     */
    public ArrayList getMutedUsersIngroup(String groupId, String myId) {
        Object objMembers = getGroupDataByGroupId(groupId, "group_users");
        if (objMembers == null || objMembers.equals("null")) return new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONObject(objMembers.toString()).getJSONArray("group_users");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject objUser = (JSONObject) jsonArray.get(i);
                GroupUser groupUser = new GroupUser(objUser);
                if (groupUser.getUserId().equals(myId)) {
                    return groupUser.getMutedUsersArray();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList();
    }

    /**
     * Resets local state in order: rows of all three tables, then every preference through
     * editor.clear and apply, then the launcher badge count to 0, then the notification posted
     * with id 0. Other notification ids are not cancelled.
     */
    public void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_GROUPS, null, null);
        db.delete(MESSAGE_TABLE, null, null);
        db.delete(TABLE_DEBUG, null, null);
        db.close();
        CustomPreferences.getInstance();
        CustomPreferences.editor.clear();
        CustomPreferences.getInstance();
        CustomPreferences.editor.apply();
        ShortcutBadger.applyCount(mContext, 0);
        NotificationManager nMgr = (NotificationManager) mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(0);
    }

    /**
     * Empties only the debug table; groups, messages and preferences stay.
     */
    public void deleteDebugLogs() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_DEBUG, null, null);
        db.close();
    }
}
