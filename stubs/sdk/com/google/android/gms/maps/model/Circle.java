// Stand-in for the map SDK's Circle: the map SDK is not served in a support-library build.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * A circle shown on a map. It is made by GoogleMap.addCircle and is listed in the map's circles
 * until remove() or GoogleMap.clear().
 */
public final class Circle {
    private final Collection<Circle> shownOn;

    public Circle(Collection<Circle> shownOn) {
        this.shownOn = shownOn;
    }

    public void remove() {
        shownOn.remove(this);
    }
}
