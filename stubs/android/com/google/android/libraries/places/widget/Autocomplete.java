// Part of the stand-in for the Google Places SDK (see api.Places): builds the intent of the
// autocomplete screen and reads the place it returns.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {

    static final String EXTRA_PLACE_NAME = "place_name";

    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent intent) {
        return new Place(intent.getStringExtra(EXTRA_PLACE_NAME), new LatLng(0, 0));
    }

    /**
     * The stand-in screen never fails, so any status read here is that of a cancelled search.
     */
    public static Status getStatusFromIntent(Intent intent) {
        return Status.RESULT_CANCELED;
    }

    public static class IntentBuilder {

        /**
         * The stand-in returns the place's name and coordinates whatever mode and fields are asked.
         */
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class);
        }
    }
}
