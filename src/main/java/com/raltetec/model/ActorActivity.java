/*
 * Activity type parsed from JSON with a required nom, plus a class-wide registry of all activities
 * keyed by id, installed with setActivities. Every lookup returns null until the registry is set,
 * and toString yields the name.
 */
package com.raltetec.model;

import com.raltetec.utils.SerializableSparseArray;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Actor activity.
 */
public class ActorActivity extends RootObject implements Serializable {
    /**
     * Static, so it is shared by all instances and not written when an ActorActivity is
     * serialized.
     */
    private static SerializableSparseArray<ActorActivity> activities;

    private static final long serialVersionUID = 2410918853455265644L;

    private final String name;

    /**
     * Constructeur
     */
    public ActorActivity(JSONObject obj) throws JSONException {
        super(obj);

        this.name = obj.getString("nom");
    }

    public static ActorActivity findById(int id) {
        if (activities == null) {
            return null;
        }

        // indexOfKey returns a negative index when the id is absent, giving null.
        int pos = activities.indexOfKey(id);
        if (pos >= 0) {
            return activities.valueAt(pos);
        }

        return null;
    }

    public static SerializableSparseArray<ActorActivity> getActivities() {
        return activities;
    }

    public static void setActivities(SerializableSparseArray<ActorActivity> activities) {
        ActorActivity.activities = activities;
    }

    /**
     * Null when no registry is set, and an empty list when the registry is empty; values are
     * copied in the array's index order.
     */
    public static ArrayList<ActorActivity> getActivityList() {
        if (activities == null) {
            return null;
        }

        ArrayList<ActorActivity> list = new ArrayList<>();

        for (int i = 0; i < activities.size(); i++) {
            list.add(activities.valueAt(i));
        }

        return list;
    }

    @Override
    public String toString() {
        return name;
    }
}
