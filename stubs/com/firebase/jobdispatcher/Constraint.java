// Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher) Constraint (recorded, not applied).
package com.firebase.jobdispatcher;

public final class Constraint {
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
