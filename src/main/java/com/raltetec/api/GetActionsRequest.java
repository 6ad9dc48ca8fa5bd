package com.raltetec.api;

import android.content.Context;

import com.raltetec.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Demande la liste des actions de l'utilisateur en cours
 */
public class GetActionsRequest extends WebserviceTask {
    public GetActionsRequest(Context context) {
        super(context, "get_actions");
    }

    /**
     * Actions are stored on the current user before the listeners run, so listeners read the
     * updated list.
     */
    @Override
    protected void deliverResult(JSONObject data) {
        if (data != null) {
            try {
                User user = User.getCurrentUser();
                // Without a current user, after the session ended, the actions are not stored.
                if (data.has("actions") && user != null) {
                    user.setActions(data.getJSONArray("actions"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        super.deliverResult(data);
    }

    @Override
	protected void onPostExecute(Object result) {
		deliverResult((JSONObject) result);
	}
}
