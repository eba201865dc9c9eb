// Stand-in for CropIwa (com.steelkiwi:cropiwa) com.steelkiwi.cropiwa.image.CropIwaResultReceiver:
// the broadcast that carries a finished crop's Uri back to CropIwaView on the main thread.
package com.steelkiwi.cropiwa.image;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

public class CropIwaResultReceiver extends BroadcastReceiver {
    private static final String ACTION_CROP_COMPLETED = "cropiwa_action_crop_completed";
    private static final String EXTRA_URI = "extra_cropped_uri";

    /**
     * CropIwa's listener splits this into separate success and failure callbacks.
     */
    public interface Listener {
        /** The saved Uri, or null when the crop failed. */
        void onCropResult(Uri croppedUri);
    }

    private Listener listener;

    /** Sent from the cropping thread; a null uri reports a failure. */
    public static void onCropCompleted(Context context, Uri croppedUri) {
        context.sendBroadcast(new Intent(ACTION_CROP_COMPLETED).setPackage(context.getPackageName()).putExtra(EXTRA_URI, croppedUri));
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(ACTION_CROP_COMPLETED);
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) listener.onCropResult((Uri) intent.getParcelableExtra(EXTRA_URI));
    }
}
