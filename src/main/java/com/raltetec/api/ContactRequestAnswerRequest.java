/*
 * Builds a contact_request_answer call that carries the action, message and user ids plus the
 * accept flag as a JSON boolean.
 */
package com.raltetec.api;

import android.content.Context;

import org.json.JSONException;

/**
 * répondre à la demande de contact de user_id
 */
public class ContactRequestAnswerRequest extends WebserviceTask {
    public ContactRequestAnswerRequest(Context context, Integer actionId, Integer messageId, Integer userId, boolean accepted) {
        super(context, "contact_request_answer");
        try {
            params.put("action_id", actionId);
            // The message id is sent under the request_id key, not under a message key.
            params.put("request_id", messageId);
            params.put("user_id", userId);
            params.put("accept", accepted);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
