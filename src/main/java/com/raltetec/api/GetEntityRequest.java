/*
 * Builds the get_entite call, sending the entity id converted to a string under entity_id.
 */
package com.raltetec.api;

import android.content.Context;

import org.json.JSONException;

public class GetEntityRequest extends WebserviceTask {
    public GetEntityRequest(Context context, Integer id) {
        super(context, "get_entite");
        try {
            params.put("entity_id", id.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
