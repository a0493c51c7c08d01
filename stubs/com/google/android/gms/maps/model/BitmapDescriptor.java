// Stand-in for Google Maps' BitmapDescriptor: the real class ships with Google Play services,
// which does not exist here. It only remembers the drawable resource the marker icon comes from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The drawable resource id given to BitmapDescriptorFactory.fromResource. */
    public int getResourceId() {
        return resourceId;
    }
}
