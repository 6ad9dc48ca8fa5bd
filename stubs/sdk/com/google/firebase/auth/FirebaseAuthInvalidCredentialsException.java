// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException: firebase-auth is not served in a support-library build.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * A malformed phone number or a wrong verification code.
 */
public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    private final String errorCode;

    public FirebaseAuthInvalidCredentialsException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
