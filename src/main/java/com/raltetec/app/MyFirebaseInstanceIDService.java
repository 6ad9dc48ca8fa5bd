package com.raltetec.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.raltetec.utils.ApiClient;
import com.raltetec.utils.AppUtils;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles Firebase token refreshes and sends the token to the server, keeping the last accepted
 * token in the "RalteTec" preferences.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    /**
     * Runs the send on its own thread, because ApiClient.request returns its result directly and
     * so blocks until the server answers.
     */
    private static class SendTokenThread extends Thread {

        private final Context context;
        private final String token;

        private SendTokenThread(final Context context, final String newToken) {
            this.context = context;
            this.token = newToken;
        }

        @Override
        public void run() {
            sendRegistrationToServer(context, token);
        }
    }

    /**
     * Sends the current token on a background thread when Play Services are available
     *
     * @param context context
     */
    public static void checkTokenToSend(final Context context) {
        // Without Play Services no token is read and nothing is sent, only a warning is logged.
        if (AppUtils.checkPlayServices(context)) {
            SharedPreferences prefs = context.getSharedPreferences("RalteTec", Context.MODE_PRIVATE);
            String lastTokenSent = prefs.getString("token_to_save", "");

            // The token is sent whatever the value of lastTokenSent, which is only logged here.
            String token = FirebaseInstanceId.getInstance().getToken();

            Log.i(TAG, "--->checkTokenToSend token : " + token + " lastTokenSent=" + lastTokenSent);

            // A new thread is started on every call, so repeated calls can send the same token
            // more than once.
            SendTokenThread tokenThread = new SendTokenThread(context, token);
            tokenThread.start();
        } else {
            Log.w(TAG, "--->checkTokenToSend : No checkPlayServices");
        }
    }

    /**
     * Sends the token to the server and saves it once the server accepted it.
     *
     * @param context The app context.
     * @param token   The new token.
     */
    private static void sendRegistrationToServer(final Context context, final String token) {

        // The server expects the token under the "pushtoken" parameter of the "push_token" call.
        HashMap<String, String> p = new HashMap<>();
        p.put("pushtoken", token);

        try {
            JSONObject jsonObject = ApiClient.request(context, "push_token", p);
            // Only the presence of a "success" key counts as acceptance; its value is not read.
            if (!jsonObject.has("success")) {
                Log.e(TAG, "--->sendRegistrationToServer resp=" + jsonObject);
            } else {
                Log.i(TAG, "--->sendRegistrationToServer resp=" + jsonObject);
                // The token is stored only after acceptance, so after a failure the preference
                // keeps the previously accepted token.
                saveToken(context, token);
            }
        } catch (IOException e) {
            // A network or parse failure is logged and dropped, and is not retried here.
            Log.w(TAG, "--->IOException");
            e.printStackTrace();
        } catch (JSONException e) {
            Log.w(TAG, "--->JSONException");
            e.printStackTrace();
        }
    }

    private static void saveToken(final Context context, final String token) {
        SharedPreferences.Editor editor = context.getSharedPreferences("RalteTec", Context.MODE_PRIVATE).edit();
        // Uses the same preference file and key that checkTokenToSend reads as lastTokenSent.
        editor.putString("token_to_save", token);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "--->Refreshed token: " + refreshedToken);
        sendRegistrationToServer(this, refreshedToken);
    }
}
