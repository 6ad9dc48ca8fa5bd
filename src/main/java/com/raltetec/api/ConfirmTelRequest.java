/*
 * Builds a confirm_tel webservice call that carries the given telephone string as its only JSON
 * parameter.
 */
package com.raltetec.api;

import android.content.Context;

import org.json.JSONException;

public class ConfirmTelRequest extends WebserviceTask {
    public ConfirmTelRequest(Context context, String telephone) {
        super(context, "confirm_tel");
        try {
            params.put("telephone", telephone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
