// Stand-in for Firebase Auth: a credential holding the Google ID token it was made from.
package com.google.firebase.auth;

/**
 * Has no getProvider() or getSignInMethod(), unlike Firebase's AuthCredential.
 */
public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
