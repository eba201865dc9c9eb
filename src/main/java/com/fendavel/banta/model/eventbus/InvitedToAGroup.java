/*
 * Carries one invitation flag that starts false until setInvited changes it.
 */
package com.fendavel.banta.model.eventbus;

public class InvitedToAGroup {
    boolean isInvited;

    public boolean isInvited() {
        return isInvited;
    }

    public void setInvited(boolean invited) {
        isInvited = invited;
    }
}
