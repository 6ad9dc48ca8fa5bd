// Stand-in for the map SDK's BitmapDescriptor: the map SDK is not served in a support-library build.
package com.google.android.gms.maps.model;

/**
 * A marker image. Made by BitmapDescriptorFactory.
 */
public final class BitmapDescriptor {
}
