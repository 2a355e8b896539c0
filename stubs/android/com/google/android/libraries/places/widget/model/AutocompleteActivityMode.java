// Part of the stand-in for the Google Places SDK (see api.Places): how the autocomplete screen is
// shown; the stand-in screen looks the same in both modes.
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    FULLSCREEN, OVERLAY
}
