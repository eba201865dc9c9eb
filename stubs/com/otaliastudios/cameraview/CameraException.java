// Stand-in for CameraView 1.x (com.otaliastudios:cameraview) com.otaliastudios.cameraview.CameraException.
package com.otaliastudios.cameraview;

public class CameraException extends RuntimeException {
    public CameraException(Throwable cause) {
        super(cause);
    }
}
