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

    public Actor getActor() {
        return actor;
    }
}
