/*
 * Fetches the language list from get_langs, parses it into a sparse array keyed by language id,
 * and installs it as the shared Lang instances on delivery. parseLangs is static so that other
 * requests whose responses include a langs array can reuse it.
 */
package com.raltetec.api;

import android.content.Context;

import com.raltetec.model.Lang;
import com.raltetec.utils.SerializableSparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LangsRequest extends WebserviceTask {
    private SerializableSparseArray<Lang> langs = null;

    public LangsRequest(Context context) {
        super(context, "get_langs");
    }

    LangsRequest(Context context, String endpoint) {
        super(context, endpoint);
    }

    /**
     * Throws if the langs array is missing or an element is not an object, so no partial list is
     * ever returned.
     */
    public static SerializableSparseArray<Lang> parseLangs(JSONObject response) throws JSONException {
        SerializableSparseArray<Lang> langs = new SerializableSparseArray<>();
        JSONArray json = response.getJSONArray("langs");
        for (int i = 0; i < json.length(); i++) {
            Lang lang = new Lang(json.getJSONObject(i));
            langs.append(lang.getId(), lang);
        }
        return langs;
    }

    @Override
    protected JSONObject doRequest(JSONObject... args) {
        JSONObject response = super.doRequest(args);

        if(response != null) {
            try {
                langs = parseLangs(response);
            } catch (JSONException e) {
                e.printStackTrace();
                response = null;
                parseError = true;
            }
        }
        return response;
    }

    @Override
    protected void deliverResult(JSONObject result) {
        // Installed before the base delivery runs; when the request or parsing failed, langs is
        // still null, and null is what gets installed.
        Lang.setInstances(langs);
        super.deliverResult(result);
    }
}
