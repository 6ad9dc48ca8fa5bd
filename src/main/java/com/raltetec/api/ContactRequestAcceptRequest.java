/*
 * Builds the contact_request_answer_accepted call, sending the action, message and user ids as
 * JSON parameters.
 */
package com.raltetec.api;

import android.content.Context;

import org.json.JSONException;

/**
 * accepter la demande de contact temporaire
 */
public class ContactRequestAcceptRequest extends WebserviceTask {
    public ContactRequestAcceptRequest(Context context, Integer actionId, Integer messageId, Integer userId) {
        super(context, "contact_request_answer_accepted");
        try {
            params.put("action_id", actionId);
            // The message id goes out under the request_id key.
            params.put("request_id", messageId);
            params.put("user_id", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
