package com.raltetec.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.raltetec.model.Actor;

/**
 * Wraps an Actor for the map clustering library, which places it at the actor's coordinates.
 */
public class ActorClusterItem implements ClusterItem {
    private final Actor actor;

    public ActorClusterItem(Actor actor) {
        this.actor = actor;
    }

    @Override
    public LatLng getPosition() {
        return actor.getLatLng();
    }

    /**
     * No title or snippet: a tap on the marker opens the actor's screen, not an info window.
     */
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    public Actor getActor() {
        return actor;
    }
}
