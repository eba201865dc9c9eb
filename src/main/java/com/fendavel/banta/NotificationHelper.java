package com.fendavel.banta;

import com.fendavel.banta.ui.homeScreen.HomeViewController;

import java.io.Serializable;

/**
 * Singleton holding the current home screen so that it can be refreshed
 */

public class NotificationHelper implements Serializable {
    /* Singleton Pattern */
    private static volatile NotificationHelper sSoleInstance;

    /**
     * private constructor for singletons
     */
    private NotificationHelper(){
        //Prevent from reflection api.
        if (sSoleInstance != null){
            // Creating a second instance through reflection throws, so only getInstance() yields
            // the object.
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }
    /**
     * Double-checked locking. volatile makes the inner null check see a fully built instance, so
     * only one instance is created across threads.
     */
    public static NotificationHelper getInstance(){

        if (sSoleInstance == null){ //if there is no instance available... create new one
            synchronized (NotificationHelper.class) {
                if (sSoleInstance == null) sSoleInstance = new NotificationHelper();
            }
        }

        return sSoleInstance;
    }

    private HomeViewController currentHomeViewController = null;

    /**
     * Does nothing unless a home screen is registered, is not destroyed, and has a list with an
     * adapter.
     */
    public void refreshHomeScreen(){
        if(this.currentHomeViewController != null && !this.currentHomeViewController.isDestroyed()){
            if(currentHomeViewController.recyclerView != null){
                if(currentHomeViewController.recyclerView.getAdapter() != null) {
                    //Do refresh here
                    currentHomeViewController.recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }
    }

    public HomeViewController getCurrentHomeViewController() {
        return currentHomeViewController;
    }

    public void setCurrentHomeViewController(HomeViewController currentHomeViewController) {
        this.currentHomeViewController = currentHomeViewController;
    }
}
