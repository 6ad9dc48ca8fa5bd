/*
 * Builds the reject_join_request call identifying the action, the entity and the user whose join
 * request is refused, each as a JSON parameter.
 */
package com.raltetec.api;

import android.content.Context;

import org.json.JSONException;

/**
 * Refuser la demande d'adhésion à une organisation (action)
 */
public class RejectJoinRequest extends WebserviceTask {
    public RejectJoinRequest(Context context, Integer actionId, Integer entiteId, Integer userId) {
        super(context, "reject_join_request");
        try {
            params.put("action_id", actionId);
            params.put("entity_id", entiteId);
            params.put("user_id", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
