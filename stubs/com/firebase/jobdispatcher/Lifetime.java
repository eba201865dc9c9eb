// Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher) Lifetime (recorded, not applied).
package com.firebase.jobdispatcher;

public final class Lifetime {
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
