/*
 * Keeps one static flag for the whole process, so it only prevents stacked alerts when callers
 * check isDialogOpen() before showDialog(). The flag is raised before the builder runs and lowered
 * only by the dismiss listener.
 */
package com.fendavel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The single "no connection" alert shown when a request fails with an IOException. Callers check
 * isDialogOpen() first, so failures in a row don't stack alerts; dismissing it clears the flag.
 */
public class CustomDialog {

    private static boolean dialogOpen = false;

    public static boolean isDialogOpen() {
        return dialogOpen;
    }

    public static void showDialog(Activity activity) {
        // Raised before show() is reached, so the flag already reads true by the time the alert is
        // on screen.
        dialogOpen = true;
        new AlertDialog.Builder(activity)
                .setTitle("No Internet Connection")
                .setMessage("Please check your internet connection and try again.")
                .setPositiveButton("Ok", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Any dismissal lowers the flag, including the Ok button (its null
                        // listener still closes the dialog), so the next failure can show a new
                        // alert.
                        dialogOpen = false;
                    }
                })
                .show();
    }
}
