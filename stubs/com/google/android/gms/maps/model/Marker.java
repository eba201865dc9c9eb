// Stand-in for Google Maps (play-services-maps) com.google.android.gms.maps.model.Marker: a marker on the map.
package com.google.android.gms.maps.model;

public final class Marker {
}
