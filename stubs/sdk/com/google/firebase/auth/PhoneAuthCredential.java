// Stand-in for Firebase Auth's PhoneAuthCredential: firebase-auth is not served in a support-library build.
package com.google.firebase.auth;

/**
 * A verification id with the SMS code typed for it; made by PhoneAuthProvider.getCredential.
 */
public class PhoneAuthCredential extends AuthCredential {
    final String verificationId;
    private final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }

    public String getSmsCode() {
        return smsCode;
    }
}
