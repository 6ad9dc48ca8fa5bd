// Stand-in for the map SDK's Projection: the map SDK is not served in a support-library build.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator view of a flat, untilted map: at zoom z the world is 256 * 2^z dp wide, and the
 * camera target sits at the centre of a view of widthDp x heightDp.
 */
public final class Projection {
    private final CameraPosition camera;
    private final float widthDp, heightDp;

    Projection(CameraPosition camera, float widthDp, float heightDp) {
        this.camera = camera;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public VisibleRegion getVisibleRegion() {
        double world = worldSizeDp(camera.zoom);
        double x = toX(camera.target.longitude), y = toY(camera.target.latitude);
        // Half the view in world units; a view wider than the world sees every longitude.
        double halfW = Math.min(widthDp / 2 / world, 0.5 - 1e-9);
        double halfH = heightDp / 2 / world;
        LatLng southwest = new LatLng(toLat(Math.min(1, y + halfH)), toLng(x - halfW));
        LatLng northeast = new LatLng(toLat(Math.max(0, y - halfH)), toLng(x + halfW));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    static double worldSizeDp(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    /** Longitude to a world fraction, 0 at -180 and 1 at 180. */
    static double toX(double lng) {
        return (lng + 180) / 360;
    }

    /** Latitude to a world fraction, 0 at the north edge and 1 at the south edge. */
    static double toY(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return Math.max(0, Math.min(1, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)));
    }

    static double toLng(double x) {
        return x * 360 - 180;
    }

    static double toLat(double y) {
        return 90 - Math.toDegrees(2 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)));
    }
}
