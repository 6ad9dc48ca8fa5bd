/*
 * Builds a search_entite call that sends the search text unchanged under the search key.
 */
package com.raltetec.api;

import android.content.Context;

import org.json.JSONException;

public class SearchEntityRequest extends WebserviceTask {

    public SearchEntityRequest(Context context, String search) {
        super(context, "search_entite");
        try {
            params.put("search", search);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
