// Stand-in for Firebase Auth: signs in locally from the claims of a Google ID token (not verified).
package com.google.firebase.auth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    // Process-wide, as the app expects.
    private static volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    // Later on the main looper: signs in the token's user, or fails and keeps the current user.
    public Task<AuthResult> signInWithCredential(final AuthCredential credential) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<AuthResult>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final FirebaseUser user;
                try {
                    user = readIdToken(credential == null ? null : credential.idToken);
                } catch (Exception e) {
                    source.setException(e);
                    return;
                }
                currentUser = user;
                source.setResult(new AuthResult() {
                    @Override
                    public FirebaseUser getUser() {
                        return user;
                    }
                });
            }
        });
        return source.getTask();
    }

    public void signOut() {
        currentUser = null;
    }

    // header.payload.signature, base64url; the payload's sub, name, email, picture make the user.
    private static FirebaseUser readIdToken(String idToken) throws Exception {
        if (idToken == null) {
            throw new IllegalArgumentException("No ID token");
        }
        // A malformed token fails the task with IllegalArgumentException or a decoding or JSON
        // error, where Firebase fails it with FirebaseAuthInvalidCredentialsException.
        String[] parts = idToken.split("\\.", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException("ID token is not a JWT");
        }
        byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        JSONObject claims = new JSONObject(new String(payload, "UTF-8"));
        String uid = claims.optString("sub", "");
        if (uid.length() == 0) {
            throw new IllegalArgumentException("ID token has no subject");
        }
        String picture = claims.has("picture") ? claims.getString("picture") : null;
        return new FirebaseUser(uid,
                claims.has("name") ? claims.getString("name") : null,
                claims.has("email") ? claims.getString("email") : null,
                picture == null ? null : Uri.parse(picture));
    }
}
