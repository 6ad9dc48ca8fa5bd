package com.raltetec.api;

import android.content.Context;

import com.raltetec.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Récupérer les données de l'application (utilisateur, activités, catégories, réseaux)
 */
public class GetDataRequest extends LangsRequest {
    public GetDataRequest(Context context) {
        super(context, "get_data");
    }

    @Override
    protected void deliverResult(JSONObject data) {
        try {
            if (data != null) {
                if (data.has("user")) {
                    // si les données contiennent un user, enregistre la session
                    Context context = contextRef.get();
                    // The session is saved only while the context is still alive.
                    if (context != null) {
                        User.saveSession(context, data);
                    }
                }
                // enregistre les collections
                storeCollections(data);
            } else {
                // pas de données : signale une erreur
                parseError = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            parseError = true;
        }
        super.deliverResult(data);
    }

    @Override
	protected void onPostExecute(Object result) {
		deliverResult((JSONObject) result);
	}
}
