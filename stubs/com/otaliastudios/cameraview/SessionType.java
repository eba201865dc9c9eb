// Stand-in for CameraView 1.x (com.otaliastudios:cameraview) com.otaliastudios.cameraview.SessionType.
package com.otaliastudios.cameraview;

public enum SessionType {
    PICTURE, VIDEO
}
