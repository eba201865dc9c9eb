// Stand-in for CameraView 1.x (com.otaliastudios:cameraview) com.otaliastudios.cameraview.CameraListener:
// the callbacks the app overrides, all empty here; CameraView calls them on the main thread.
package com.otaliastudios.cameraview;

import java.io.File;

public abstract class CameraListener {
    public void onPictureTaken(byte[] jpeg) {
    }

    public void onVideoTaken(File video) {
    }

    public void onCameraError(CameraException exception) {
    }
}
