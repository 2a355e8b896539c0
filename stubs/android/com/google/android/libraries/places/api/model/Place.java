// Part of the stand-in for the Google Places SDK (see api.Places): a place the user typed. With no
// places service to look it up, its coordinates are 0,0, as the app's own records hold for an
// address without a location.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public class Place {

    private final String name;
    private final LatLng latLng;

    public Place(String name, LatLng latLng) {
        this.name = name;
        this.latLng = latLng;
    }

    public String getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public enum Field {
        ID, NAME, LAT_LNG
    }
}
