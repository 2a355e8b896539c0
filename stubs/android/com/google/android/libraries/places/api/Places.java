// Stand-in for the Google Places SDK, which no registry serves: plain. Initialising only records
// that it was done; the autocomplete screen (widget.AutocompleteActivity) takes the place the user
// types.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {

    private static boolean initialized;

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
