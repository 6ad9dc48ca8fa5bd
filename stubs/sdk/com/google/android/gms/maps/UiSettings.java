// Stand-in for the map SDK's UiSettings: the map SDK is not served in a support-library build.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {}

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
