/*
 * Calls logout and, only on a non-null result, turns off location tracking, ends the local user
 * session and opens the welcome screen.
 */
package com.raltetec.api;

import android.content.Context;
import android.content.Intent;

import com.raltetec.app.WelcomeActivity;
import com.raltetec.model.User;
import com.raltetec.utils.SharedPrefs;

import org.json.JSONObject;

public class LogoutRequest extends WebserviceTask {

    public LogoutRequest(Context context) {
        super(context, "logout");
    }

    @Override
    protected void deliverResult(JSONObject result) {
        super.deliverResult(result);
        if(result == null)
            return;

        Context context = contextRef.get();
        if (context == null)
            return;
        // Store location tracking auth
        SharedPrefs.setLocationTracking(context, false);
        // Close user session
        User.logout(context);
        // Go to welcome screen
        Intent intent = new Intent(context, WelcomeActivity.class);
        // Needed because the caller may pass an application context, as AskTrackingActivity does,
        // and starting an activity from outside an activity requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
