// Stand-in for Google Maps' BitmapDescriptorFactory: the real class ships with Google Play
// services, which does not exist here.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * Works before map initialization, unlike Google Maps.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
