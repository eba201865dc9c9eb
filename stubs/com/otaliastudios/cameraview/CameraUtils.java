// Stand-in for CameraView 1.x (com.otaliastudios:cameraview) com.otaliastudios.cameraview.CameraUtils.
package com.otaliastudios.cameraview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

public class CameraUtils {
    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    /** Decodes the JPEG on a worker thread and hands the Bitmap to the calling thread's Handler. */
    public static void decodeBitmap(final byte[] source, final BitmapCallback callback) {
        final Handler handler = new Handler();
        new Thread(() -> {
            // No EXIF rotation here, unlike CameraView's decodeBitmap, which reads the
            // orientation.
            final Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length);
            handler.post(() -> callback.onBitmapReady(bitmap));
        }).start();
    }
}
