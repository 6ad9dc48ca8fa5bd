/*
 * Base for requests whose response carries an items array. After the shared web call, the
 * subclass's parseItem turns each element into an item, which is stored in a sparse array keyed by
 * its id.
 */
package com.raltetec.api;

import android.content.Context;

import com.raltetec.model.RootObject;
import com.raltetec.utils.SerializableSparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ItemListRequest<T extends RootObject> extends WebserviceTask {
    SerializableSparseArray<T> items = new SerializableSparseArray<>();
    ItemListRequest(Context context, String endpoint) {
        super(context, endpoint);
    }

    protected abstract T parseItem(JSONObject item) throws JSONException;

    @Override
    protected JSONObject doRequest(JSONObject... args) {
        JSONObject response = super.doRequest(args);
        if(response == null)
            return null;

        try {
            JSONArray jsonItems = response.getJSONArray("items");
            for(int i = 0; i < jsonItems.length(); i++) {
                T item = parseItem(jsonItems.getJSONObject(i));
                // Keyed by getId(), so callers look items up by server id, not by position in the
                // array.
                items.append(item.getId(), item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing or malformed list is a parse error, as for the languages.
            response = null;
            parseError = true;
        }
        return response;
    }
}
