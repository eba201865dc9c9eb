// Stand-in for Google Maps (play-services-maps) com.google.android.gms.maps.GoogleMap: no map is drawn or moved;
// it keeps the long-click listener, and longPress(LatLng) hands a point to that listener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    private OnMapLongClickListener onMapLongClickListener;

    GoogleMap() {
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void clear() {
    }

    /**
     * This returns a new Marker with none of the options applied; the real map draws the marker
     * and returns it.
     */
    public Marker addMarker(MarkerOptions options) {
        return new Marker();
    }

    public void moveCamera(CameraUpdate update) {
    }

    public void animateCamera(CameraUpdate update) {
    }

    /** Stand-in only: the user long-pressing the map at latLng. */
    public void longPress(LatLng latLng) {
        if (onMapLongClickListener != null) onMapLongClickListener.onMapLongClick(latLng);
    }
}
