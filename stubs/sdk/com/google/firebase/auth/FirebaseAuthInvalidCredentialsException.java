// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException: firebase-auth is not served in a support-library build.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * A malformed phone number or a wrong verification code.
 */
public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
