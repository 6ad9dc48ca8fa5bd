// Stand-in for the map SDK's Marker: the map SDK is not served in a support-library build.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * A marker shown on a map. It is made by GoogleMap.addMarker and is listed in the map's markers
 * until remove() or GoogleMap.clear().
 */
public final class Marker {
    private final Collection<Marker> shownOn;
    private LatLng position;

    public Marker(Collection<Marker> shownOn, MarkerOptions options) {
        this.shownOn = shownOn;
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public void remove() {
        shownOn.remove(this);
    }
}
