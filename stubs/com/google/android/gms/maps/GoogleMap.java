// Stand-in for Google Maps (play-services-maps) com.google.android.gms.maps.GoogleMap: no map is drawn; it keeps
// the markers, the camera and the long-click listener, and longPress(LatLng) hands a point to that listener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    private final List<Marker> markers = new ArrayList<>();
    private OnMapLongClickListener onMapLongClickListener;
    private LatLng cameraTarget;
    private float zoom;

    GoogleMap() {
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void clear() {
        markers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) cameraTarget = update.target;
        if (update.zoom != null) zoom = update.zoom;
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Stand-in only: the user long-pressing the map at latLng. */
    public void longPress(LatLng latLng) {
        if (onMapLongClickListener != null) onMapLongClickListener.onMapLongClick(latLng);
    }

    /** Stand-in only: the markers now on the map. */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** Stand-in only: where the camera points, or null before any move. */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    /** Stand-in only: the camera's zoom. */
    public float getZoom() {
        return zoom;
    }
}
