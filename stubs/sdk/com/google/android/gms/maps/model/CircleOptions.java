// Stand-in for the map SDK's CircleOptions: the map SDK is not served in a support-library build.
package com.google.android.gms.maps.model;

/**
 * What GoogleMap.addCircle draws: a circle of a radius in metres around a center.
 */
public final class CircleOptions {
    public CircleOptions center(LatLng center) {
        return this;
    }

    public CircleOptions radius(double radius) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }
}
