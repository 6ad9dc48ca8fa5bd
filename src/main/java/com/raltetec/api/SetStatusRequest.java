/*
 * Builds the set_status call with the given status string as its only JSON parameter.
 */
package com.raltetec.api;

import android.content.Context;

import org.json.JSONException;

/**
 * Mettre à jour son statut
 */
public class SetStatusRequest extends WebserviceTask {
    public SetStatusRequest(Context context, String status) {
        super(context, "set_status");
        try {
            params.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
