// Stand-in for Google Maps (play-services-maps) com.google.android.gms.maps.model.MarkerOptions.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    /**
     * Position ignored, unlike Maps.
     */
    public MarkerOptions position(LatLng position) {
        return this;
    }
}
