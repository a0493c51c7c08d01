// Stand-in for Google Maps' CameraUpdate: the real class ships with Google Play services, which
// does not exist here. It carries the camera position to move to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
