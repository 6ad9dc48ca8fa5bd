/*
 * Sends a get_user call whose only parameter is the given user id, converted to a string.
 */
package com.raltetec.api;

import android.content.Context;

import org.json.JSONException;

public class UserRequest extends WebserviceTask {
    public UserRequest(Context context, Integer id) {
        super(context, "get_user");

        try {
            params.put("user_id", id.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
