// Stand-in for Fabric, the host of the Crashlytics crash reporting kit, which no registry serves:
// plain and reporting nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static final Fabric INSTANCE = new Fabric();

    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
