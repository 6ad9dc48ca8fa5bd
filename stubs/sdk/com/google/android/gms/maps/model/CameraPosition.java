// Stand-in for the map SDK's CameraPosition: the map SDK is not served in a support-library build.
package com.google.android.gms.maps.model;

/**
 * Where the map's camera looks: its target and zoom level.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}
