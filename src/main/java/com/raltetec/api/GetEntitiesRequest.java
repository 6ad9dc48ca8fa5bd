/*
 * Runs a location-based search against get_entites, with a category filter taken from the
 * launching intent. doRequest turns each element of the response's entites array into an Entity,
 * and deliverResult then hands that list to an optional listener.
 */
package com.raltetec.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.raltetec.model.Entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetEntitiesRequest extends SearchRequest {
    /**
     * Filled by doRequest and handed to the listener as is; it is not cleared, so running the same
     * instance again appends to it.
     */
    private final ArrayList<Entity> entities = new ArrayList<>();
    private EntitiesListener listener;

    public GetEntitiesRequest(Context context, LatLng location, Intent intent) {
        super(context, "get_entites", location, intent);
        addCategoryFilter(intent);
    }

    @Override
    protected JSONObject doRequest(JSONObject... args) {
        JSONObject response = super.doRequest(args);
        if (response != null) {
            try {
                JSONArray entities = response.getJSONArray("entites");
                for(int i = 0; i < entities.length(); i++) {
                    this.entities.add(new Entity(entities.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("GetEntites", response.toString());
            }
        }
        return response;
    }

    public void setListener(EntitiesListener listener) {
        this.listener = listener;
    }

    @Override
    protected void deliverResult(JSONObject result) {
        super.deliverResult(result);
        if(listener != null) {
            // A null result, from a failed base request, reaches the listener as null rather than
            // as an empty list.
            listener.onEntitiesLoaded(result != null ? entities : null);
        }
    }

    public interface EntitiesListener {
        public void onEntitiesLoaded(ArrayList<Entity> entities);
    }
}
