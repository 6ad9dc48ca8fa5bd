// Stand-in for Firebase Auth's FirebaseAuth: firebase-auth is not served in a support-library build.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Signs in with a phone credential: the sign-in succeeds when the code is the one PhoneAuthProvider
 * "sent" for that verification id (each code signs in once), and fails with
 * FirebaseAuthInvalidCredentialsException otherwise.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** SMS would be written in the device's language. */
    public void useAppLanguage() {
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        PhoneAuthCredential phone = (PhoneAuthCredential) credential;
        synchronized (PhoneAuthProvider.class) {
            String sent = PhoneAuthProvider.sentCodes.get(phone.verificationId);
            if (sent != null && sent.equals(phone.getSmsCode())) {
                PhoneAuthProvider.sentCodes.remove(phone.verificationId);
                return Tasks.<AuthResult>forResult(new AuthResult() {});
            }
        }
        return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                "The SMS code does not match the one sent for this verification"));
    }
}
