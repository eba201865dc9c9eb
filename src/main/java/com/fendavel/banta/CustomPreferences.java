package com.fendavel.banta;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

/**
 * Lazily created singleton that holds the app's "MyPreferences" shared preferences and a single
 * editor for them.
 */
public class CustomPreferences implements Serializable {

    public String accessToken;

    // class vars
    public static SharedPreferences preferences;
    public static SharedPreferences.Editor editor;

    //init
    private CustomPreferences() {
        // Stops a second construction, for example through reflection, once the instance exists.
        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static CustomPreferences getInstance() {

        // Double-checked locking; sSoleInstance is volatile and set last, so the outer check sees a
        // fully built object and the preferences and editor. They are assigned only here, so code
        // reading them must call getInstance() first.
        if (sSoleInstance == null) { //if there is no instance available... create new one
            synchronized (CustomPreferences.class) {
                if (sSoleInstance == null) {
                    preferences = MyApplication.getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                    editor = preferences.edit();
                    sSoleInstance = new CustomPreferences();
                }
            }
        }


        return sSoleInstance;
    }

    //serializable methods
    protected CustomPreferences readResolve() {
        // Deserialization returns the shared instance instead of a second copy.
        return getInstance();
    }

    //instance
    private static volatile CustomPreferences sSoleInstance;
}
