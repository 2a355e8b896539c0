// Part of the stand-in for the Google Places SDK (see api.Places): the client type, which the app
// only declares.
package com.google.android.libraries.places.api.net;

public interface PlacesClient {
}
