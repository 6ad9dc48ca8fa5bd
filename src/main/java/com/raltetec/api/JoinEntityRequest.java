/*
 * Sends a join_entity call whose only parameter is the given entity id.
 */
package com.raltetec.api;

import android.content.Context;

import org.json.JSONException;

public class JoinEntityRequest extends WebserviceTask {
    public JoinEntityRequest(Context context, Integer entityId) {
        super(context, "join_entity");
        try {
            params.put("entity_id", entityId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
