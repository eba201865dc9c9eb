// Stand-in for CameraView 1.x (com.otaliastudios:cameraview) com.otaliastudios.cameraview.CameraView.
// No device camera: a picture is a plain grey JPEG, a video is a file of placeholder bytes.
package com.otaliastudios.cameraview;

import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {
    private final List<CameraListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started;
    private File videoFile;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    /** Pictures and videos are both always available here. */
    public void setSessionType(SessionType sessionType) {
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    /** The activities drive start/stop/destroy themselves, so the owner is not observed. */
    public void setLifecycleOwner(LifecycleOwner owner) {
    }

    /** The placeholder recording never comes near the limit. */
    public void setVideoMaxSize(long videoMaxSize) {
    }

    /** There is no lens to switch. */
    public void setFacing(Facing facing) {
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        // Only sets the flag: no camera opens and no preview shows, unlike CameraView.
        started = true;
    }

    /** Stopping ends a recording without reporting it. */
    public void stop() {
        started = false;
        videoFile = null;
    }

    public void destroy() {
        stop();
        listeners.clear();
    }

    /** Hands the listeners a JPEG of a plain 640x480 picture. */
    public void capturePicture() {
        // Runs even before start(), where CameraView needs an open camera to capture.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        final byte[] jpeg = out.toByteArray();
        handler.post(() -> {
            for (CameraListener l : new ArrayList<>(listeners)) l.onPictureTaken(jpeg);
        });
    }

    public void startCapturingVideo(File file) {
        if (file == null) {
            error(new IOException("no video file"));
            return;
        }
        // Nothing records; the file is only remembered until stopCapturingVideo.
        videoFile = file;
    }

    public boolean isCapturingVideo() {
        return videoFile != null;
    }

    /** Writes the recording's placeholder bytes to the file and reports it through onVideoTaken. */
    public void stopCapturingVideo() {
        final File file = videoFile;
        if (file == null) return;
        videoFile = null;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 1024 zero bytes, not a playable video as CameraView writes.
            out.write(new byte[1024]);
        } catch (IOException e) {
            error(e);
            return;
        }
        handler.post(() -> {
            for (CameraListener l : new ArrayList<>(listeners)) l.onVideoTaken(file);
        });
    }

    private void error(final Exception e) {
        handler.post(() -> {
            for (CameraListener l : new ArrayList<>(listeners)) l.onCameraError(new CameraException(e));
        });
    }
}
