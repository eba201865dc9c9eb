// Stand-in for Google Places (play-services-places <= 15) com.google.android.gms.location.places.ui.PlaceAutocomplete.
// The builder's Intent names ACTION inside the calling app only (nothing of Google's opens); whatever answers it
// returns the chosen place as the EXTRA_NAME, EXTRA_ADDRESS, EXTRA_LAT and EXTRA_LNG extras that getPlace reads.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class PlaceAutocomplete {
    public static final String ACTION = "com.google.android.gms.location.places.ui.PICK_PLACE";
    public static final String EXTRA_MODE = "mode", EXTRA_QUERY = "initial_query", EXTRA_BOUNDS = "bounds";
    public static final String EXTRA_NAME = "place_name", EXTRA_ADDRESS = "place_address", EXTRA_LAT = "place_lat", EXTRA_LNG = "place_lng";

    public static class IntentBuilder {
        private final Intent intent = new Intent(ACTION);

        public IntentBuilder(int mode) {
            intent.putExtra(EXTRA_MODE, mode);
        }

        /** The initial search text (named as in the play-services release the app was written against). */
        public IntentBuilder zzh(String query) {
            intent.putExtra(EXTRA_QUERY, query);
            return this;
        }

        /** Bias as {south, west, north, east}; also reaches an Intent already built, which is this builder's own. */
        public IntentBuilder setBoundsBias(LatLngBounds bounds) {
            intent.putExtra(EXTRA_BOUNDS, new double[]{bounds.southwest.latitude, bounds.southwest.longitude,
                    bounds.northeast.latitude, bounds.northeast.longitude});
            return this;
        }

        /**
         * This never throws here; the real builder throws these when Google Play services is
         * missing or needs repair.
         */
        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return intent.setPackage(activity.getPackageName());
        }
    }

    public static Place getPlace(Context context, Intent data) {
        final String name = data.getStringExtra(EXTRA_NAME), address = data.getStringExtra(EXTRA_ADDRESS);
        final LatLng latLng = new LatLng(data.getDoubleExtra(EXTRA_LAT, 0), data.getDoubleExtra(EXTRA_LNG, 0));
        return new Place() {
            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public CharSequence getAddress() {
                return address;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    public static Status getStatus(Context context, Intent data) {
        // This is always an internal-error status here; the real method reads the status that the
        // autocomplete screen put in the result Intent.
        return Status.RESULT_INTERNAL_ERROR;
    }
}
