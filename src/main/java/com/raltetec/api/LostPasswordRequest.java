/*
 * Sends a lost_password call whose only parameter, email, is the given value; a failure to add it
 * is only logged.
 */
package com.raltetec.api;

import android.content.Context;

import org.json.JSONException;

public class LostPasswordRequest extends WebserviceTask {
    public LostPasswordRequest(Context context, String value) {
        super(context, "lost_password");

        try {
            params.put("email", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
