// Stand-in for Google Maps (play-services-maps) com.google.android.gms.maps.CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Both methods ignore their argument and return an empty CameraUpdate, unlike Google Maps, whose
 * updates move the camera to the given point or zoom level.
 */
public final class CameraUpdateFactory {
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate();
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate();
    }
}
