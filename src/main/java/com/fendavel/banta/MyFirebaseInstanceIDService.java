package com.fendavel.banta;

import com.fendavel.banta.utilities.MyLog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Receives FCM token refreshes, including the first generation of the token.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    /**
     * Called if InstanceID token is updated. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        MyLog.d(TAG, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Builds the push channel name for the current user and logs it.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // Example: a stored userId "42" gives "dev_1_user_42". With no stored userId the name ends
        // in "user_".
        String pushChannelName = "dev_1"+"_"+ "user"+"_"+CustomPreferences.getInstance().preferences.getString("userId","");

        MyLog.e("PN REGISTER", pushChannelName);
    }
}
