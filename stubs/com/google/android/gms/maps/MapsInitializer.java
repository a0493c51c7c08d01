// Stand-in for Google Maps' MapsInitializer: the real one prepares Google Play services, which do
// not exist here, so there is nothing to initialise.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * Does nothing; the real one sets up Play services.
     */
    public static void initialize(Context context) {
    }
}
