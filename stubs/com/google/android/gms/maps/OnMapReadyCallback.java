// Stand-in for Google Maps' OnMapReadyCallback: the real interface ships with Google Play
// services, which does not exist here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
