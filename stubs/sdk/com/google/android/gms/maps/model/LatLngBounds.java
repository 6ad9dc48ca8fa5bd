// Stand-in for the map SDK's LatLngBounds: the map SDK is not served in a support-library build.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A latitude/longitude rectangle. When southwest.longitude is greater than northeast.longitude
 * the rectangle crosses the 180th meridian.
 */
public final class LatLngBounds implements Parcelable {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * Bounds are stored as given, with no check here, whereas the map SDK's LatLngBounds throws
     * IllegalArgumentException when the northeast latitude is below the southwest latitude.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) return false;
        if (southwest.longitude <= northeast.longitude)
            return southwest.longitude <= point.longitude && point.longitude <= northeast.longitude;
        return point.longitude >= southwest.longitude || point.longitude <= northeast.longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(southwest.latitude);
        dest.writeDouble(southwest.longitude);
        dest.writeDouble(northeast.latitude);
        dest.writeDouble(northeast.longitude);
    }

    public static final Creator<LatLngBounds> CREATOR = new Creator<LatLngBounds>() {
        @Override
        public LatLngBounds createFromParcel(Parcel in) {
            LatLng sw = new LatLng(in.readDouble(), in.readDouble());
            return new LatLngBounds(sw, new LatLng(in.readDouble(), in.readDouble()));
        }

        @Override
        public LatLngBounds[] newArray(int size) {
            return new LatLngBounds[size];
        }
    };
}
