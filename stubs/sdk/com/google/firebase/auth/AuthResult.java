// Stand-in for Firebase Auth's AuthResult: firebase-auth is not served in a support-library build.
package com.google.firebase.auth;

/**
 * The result of a successful sign-in.
 */
public interface AuthResult {
}
