// Stand-in for the map SDK's VisibleRegion: the map SDK is not served in a support-library build.
package com.google.android.gms.maps.model;

/**
 * The part of the earth the camera shows (a flat, untilted map: the bounding rectangle).
 */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
