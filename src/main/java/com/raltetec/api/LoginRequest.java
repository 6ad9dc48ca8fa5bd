/*
 * Sends a login call with either a Google token, a Facebook id and token, or arbitrary key-value
 * pairs. When the response contains a langs array, doRequest installs it as the shared Lang
 * instances before the result is delivered.
 */
package com.raltetec.api;

import android.content.Context;

import com.raltetec.model.Lang;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest extends WebserviceTask {

    public LoginRequest(Context context, String googleToken) {
        super(context, "login");

        try {
            params.put("google_token", googleToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public LoginRequest(Context context, String fbId, String fbToken) {
        super(context, "login");

        try {
            params.put("facebook_user_id", fbId);
            params.put("facebook_token", fbToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each map entry becomes one parameter under its own key, so the caller chooses the field
     * names.
     */
    public LoginRequest(Context context, HashMap<String, String> values) {
        super(context, "login");

        try {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected JSONObject doRequest(JSONObject... args) {
        JSONObject response = super.doRequest(args);

        if(response != null && response.has("langs")) {
            try {
                Lang.setInstances(LangsRequest.parseLangs(response));
            } catch (JSONException e) {
                e.printStackTrace();
                // A langs array that fails to parse turns the whole login into a failure, though
                // parseError is not set here.
                response = null;
            }
        }
        return response;
    }
}
