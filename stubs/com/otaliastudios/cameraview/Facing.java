// Stand-in for CameraView 1.x (com.otaliastudios:cameraview) com.otaliastudios.cameraview.Facing.
package com.otaliastudios.cameraview;

public enum Facing {
    BACK, FRONT
}
