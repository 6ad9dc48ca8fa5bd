// Stand-in for Firebase Auth's AuthCredential: firebase-auth is not served in a support-library build.
package com.google.firebase.auth;

/**
 * A credential that FirebaseAuth.signInWithCredential checks.
 */
public abstract class AuthCredential {
}
