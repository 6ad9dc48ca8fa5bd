// Stand-in for Firebase's FirebaseInstanceIdService: firebase-iid is not served in a support-library build.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service told through onTokenRefresh that FirebaseInstanceId has a new token.
 */
public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {}

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
