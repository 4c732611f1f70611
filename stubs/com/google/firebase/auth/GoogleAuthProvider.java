// Stand-in for Firebase Auth: wraps Google tokens in a credential.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        // Only the ID token is read at sign-in.
        return new AuthCredential(idToken);
    }
}
