/*
 * Sends the confirm_convention call. When the reply arrives, the base delivery runs first,
 * handling the result listener and errors. Then, if the server answered success 1, the current
 * user is marked as having accepted the convention.
 */
package com.raltetec.api;

import android.content.Context;

import com.raltetec.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accepter la charte
 */
public class ConfirmConventionRequest extends WebserviceTask {
    public ConfirmConventionRequest(Context context) {
        super(context, "confirm_convention");
    }

    @Override
    protected void deliverResult(JSONObject data) {
        super.deliverResult(data);
        // accepte la charte
        if (data != null) {
            try {
                // If the success key is missing or not an integer, getInt throws a JSONException.
                // The exception is only logged, so the user stays unmarked.
                int success = data.getInt("success");
                if (success == 1) {
                    User user = User.getCurrentUser();
                    if (user != null)
                        user.acceptConvention();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
	protected void onPostExecute(Object result) {
		deliverResult((JSONObject) result);
	}
}
