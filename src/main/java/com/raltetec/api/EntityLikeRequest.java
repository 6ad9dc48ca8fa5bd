/*
 * Builds the entity_like call, sending the entity id as a string and the like flag as "1" or "0"
 * rather than as JSON numbers or booleans.
 */
package com.raltetec.api;

import android.content.Context;

import org.json.JSONException;

public class EntityLikeRequest extends WebserviceTask {
    public EntityLikeRequest(Context context, Integer id, boolean like) {
        super(context, "entity_like");
        try {
            params.put("entity_id", id.toString());
            params.put("like", like ? "1" : "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
