// Stand-in for the map SDK's OnMapReadyCallback: the map SDK is not served in a support-library build.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
