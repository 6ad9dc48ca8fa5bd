/*
 * Builds the entity_pay call with the entity id and a Stripe payment token.
 */
package com.raltetec.api;

import android.content.Context;

import org.json.JSONException;

public class EntityPayRequest extends WebserviceTask {

    public EntityPayRequest(Context context, Integer entityId, String stripeToken,
                            Integer contactUserId, Integer contactRequestId) {
        super(context, "entity_pay");
        try {
            params.put("entity_id", entityId);
            params.put("stripe_token", stripeToken);
            // The contact user and request ids are optional and are added only when non-null; the
            // request id travels under the action_id key.
            if (contactUserId != null)
                params.put("user_id", contactUserId);
            if (contactRequestId != null)
                params.put("action_id", contactRequestId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
