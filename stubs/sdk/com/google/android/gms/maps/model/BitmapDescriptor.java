// Stand-in for the map SDK's BitmapDescriptor: the map SDK is not served in a support-library build.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image: a bitmap, or a drawable resource id. Made by BitmapDescriptorFactory.
 */
public final class BitmapDescriptor {
    final Bitmap bitmap;
    final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }
}
