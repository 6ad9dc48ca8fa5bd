// Stand-in for the map SDK's CameraUpdateFactory: the map SDK is not served in a support-library build.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(float widthDp, float heightDp, float density) {
                return CameraPosition.fromLatLngZoom(latLng, zoom);
            }
        });
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit in the view less the padding
     * (in pixels) on each side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(float widthDp, float heightDp, float density) {
                if (widthDp <= 0 || heightDp <= 0)
                    throw new IllegalStateException("Map size is 0: the map view has not been laid out yet");
                double west = Projection.toX(bounds.southwest.longitude);
                double east = Projection.toX(bounds.northeast.longitude);
                if (east < west) east += 1; // crosses the 180th meridian
                double north = Projection.toY(bounds.northeast.latitude);
                double south = Projection.toY(bounds.southwest.latitude);
                float padDp = padding / density;
                double fitW = Math.max(1, widthDp - 2 * padDp) / 256 / Math.max(east - west, 1e-12);
                double fitH = Math.max(1, heightDp - 2 * padDp) / 256 / Math.max(south - north, 1e-12);
                float zoom = (float) (Math.log(Math.min(fitW, fitH)) / Math.log(2));
                LatLng center = new LatLng(Projection.toLat((north + south) / 2), Projection.toLng((west + east) / 2));
                return CameraPosition.fromLatLngZoom(center, zoom);
            }
        });
    }
}
