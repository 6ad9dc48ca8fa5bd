// Stand-in for Firebase's FirebaseInstanceId: firebase-iid is not served in a support-library build.
package com.google.firebase.iid;

import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * The app instance's push token: made at random on first use and kept until deleteInstanceId,
 * after which getToken makes a new one (the run then calls the service's onTokenRefresh, as the
 * push system would).
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final SecureRandom random = new SecureRandom();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
