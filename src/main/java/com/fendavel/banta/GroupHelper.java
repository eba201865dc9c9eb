/*
 * Keeps the current chat group's state for the whole process: the group, its admin user, its
 * users, saved message ids, and notification settings. Every field is static, so the single
 * instance from getInstance and the static accessors all read and write the same data. Callers
 * must set the users list, admin user and saved messages before the lookups that iterate them.
 * clearGroupHelper resets the lists to empty and clears the group and admin, leaving the
 * notification fields as they are.
 */
package com.fendavel.banta;

import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.classes.GroupUser;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupHelper implements Serializable {

    /**
     * volatile makes sure a thread that sees a non-null value in the unlocked check also sees a
     * fully built object.
     */
    private static volatile GroupHelper sSoleInstance;
    private static GroupChat currentGroup;
    private static GroupUser adminUser;
    private static ArrayList savedMessagesArray;
    private static ArrayList<GroupUser> groupUsersArray;
    private static boolean showNotification = true;
    private static String currentGroupIdForNotification;

    public static boolean isShowNotification() {
        return showNotification;
    }

    public static void setShowNotification(boolean showNotification) {
        GroupHelper.showNotification = showNotification;
    }

    public static String getCurrentGroupIdForNotification() {
        return currentGroupIdForNotification;
    }

    public static void setCurrentGroupIdForNotification(String currentGroupIdForNotification) {
        GroupHelper.currentGroupIdForNotification = currentGroupIdForNotification;
    }

    //private constructor.
    private GroupHelper(){

        if (sSoleInstance != null){//guard against creating a second instance, e.g. via reflection
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }

    }

    public static GroupHelper getInstance() {

        // The unlocked check skips locking once the instance exists. The second check inside the
        // lock stops two threads that both saw null from each creating an instance.
        if (sSoleInstance == null) { //if there is no instance available... create new one
            synchronized (GroupHelper.class) {
                if (sSoleInstance == null) sSoleInstance = new GroupHelper();
            }
        }

        return sSoleInstance;
    }

    public void modifyUser(GroupUser groupUser) {

        // Replaces every entry whose user id matches. An id that is not in the list changes
        // nothing and is not appended, and the list must already have been set.
        for (int i=0; i <groupUsersArray.size(); i++ ) {
            GroupUser tempGroupUser = groupUsersArray.get(i);

            if (tempGroupUser.getUserId().equals(groupUser.getUserId())) {
                groupUsersArray.set(i,groupUser);
            }
        }
    }

    /*
    Make singleton from serialize and deserialize operation.
    * */
    protected GroupHelper readResolve() {
        // Static fields are not serialized, so nothing is lost when the deserialized copy is
        // dropped in favour of the shared instance.
        return getInstance();
    }

    public void setupGroupHelperWithGroup(GroupChat group) {
        currentGroup = group;
    }
    public void setupGroupUsersArray(ArrayList groupUsers) {
        GroupHelper.groupUsersArray = groupUsers;
    }

    public String getColorForUser(String userId) {

        // The admin's own id returns "", and so does an id with no matching user; only other known
        // users get a color.
        if (!this.adminUser.getUserId().equals(userId)) {

            for (GroupUser tempUser : groupUsersArray) {
                if (tempUser.getUserId().equals(userId)) {
                   return tempUser.getUserColor();
                }
            }
        }

        return "";
    }

    public GroupUser getGroupUserForId(String userId) {
        if (groupUsersArray != null) {
            for (GroupUser tempUser : groupUsersArray) {

                if (tempUser.getUserId().equals(userId)) {
                    return tempUser;
                }
            }
        }

        // Returns a new blank GroupUser instead of null when there is no match or no list, so
        // getGroupUserNameWithId always calls getName on a real object.
        return new GroupUser();

    }


    public String getGroupUserNameWithId(String userId) {

        GroupUser groupUser = getGroupUserForId(userId);
        return groupUser.getName();
    }

    public void clearGroupHelper() {

        // The lists become empty rather than null, so later loops over them find nothing instead
        // of failing.
        savedMessagesArray = new ArrayList();
        groupUsersArray = new ArrayList();
        adminUser = null;
        currentGroup = null;
    }

    public void setSavedMessagesArray(ArrayList savedMessagesArray) {
        this.savedMessagesArray = savedMessagesArray;
    }

    public void setAdminUser(GroupUser adminUser) {
        this.adminUser = adminUser;
    }

    public boolean checkIfMessageSaved(String messageId) {
       // contains compares with equals, so the saved list must hold the id strings themselves.
       return savedMessagesArray.contains(messageId);
    }

    public ArrayList getActiveUsers() {
        ArrayList activeUsersArrayList = new ArrayList();
        for (GroupUser groupUser : this.groupUsersArray) {
            // Users with status "blocked" are counted along with "active" ones; any other status
            // is left out.
            if (groupUser.getStatus().equals("active") || groupUser.getStatus().equals("blocked")) {
                activeUsersArrayList.add(groupUser);
            }
        }

        return activeUsersArrayList;
    }

    public boolean isCurrentUserBlocked() {

        return false;
    }

    public static GroupChat getCurrentGroup() {
        return currentGroup;
    }

    public GroupUser getAdminUser() {
        return adminUser;
    }

}
