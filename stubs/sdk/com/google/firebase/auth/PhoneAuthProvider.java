// Stand-in for Firebase Auth's PhoneAuthProvider: firebase-auth is not served in a support-library build.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Phone number verification that sends no SMS: verifyPhoneNumber makes a 6-digit code for a new
 * verification id and keeps it; the run that plays the phone reads it with getLastSentCode().
 * Callbacks run on the main thread, as the real provider's do.
 */
public class PhoneAuthProvider {
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    /** verification id to the code "sent" for it */
    static final Map<String, String> sentCodes = new HashMap<>();
    private static String lastSentCode;

    private final SecureRandom random = new SecureRandom();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {}

        public void onCodeAutoRetrievalTimeOut(String verificationId) {}
    }

    public static class ForceResendingToken {
        ForceResendingToken() {}
    }

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** The code last "sent" by SMS, or null if none was (stand-in accessor). */
    public static synchronized String getLastSentCode() {
        return lastSentCode;
    }

    /**
     * The number must be in international form: '+' and 7 to 15 digits, spaces, dots, dashes and
     * brackets aside. Otherwise onVerificationFailed gets FirebaseAuthInvalidCredentialsException.
     */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        String digits = phoneNumber == null ? "" : phoneNumber.replaceAll("[\\s.()-]", "");
        if (!digits.matches("\\+[1-9][0-9]{6,14}")) {
            final FirebaseException e = new FirebaseAuthInvalidCredentialsException(
                    "The phone number is not in international form: " + phoneNumber);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(e);
                }
            });
            return;
        }

        final String verificationId = UUID.randomUUID().toString();
        String code = String.format("%06d", random.nextInt(1000000));
        synchronized (PhoneAuthProvider.class) {
            sentCodes.put(verificationId, code);
            lastSentCode = code;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeAutoRetrievalTimeOut(verificationId);
            }
        }, unit.toMillis(timeout));
    }
}
