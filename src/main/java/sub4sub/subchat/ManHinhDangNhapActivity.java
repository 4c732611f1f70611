/*
 * Signs the user in with Google, exchanges the Google ID token for a Firebase credential, and on
 * success writes the user's login details to the database before opening MainActivity. onCreate
 * builds the sign-in client, wires the buttons, saves any inviter found in an opened dynamic link,
 * and sends a first run to the walkthrough instead. onStart passes the current Firebase user to
 * onUserSignedIn, so someone already signed in goes straight to MainActivity. Otherwise the button
 * starts the Google intent, onActivityResult unpacks the account, and firebaseAuthWithGoogle's
 * completion calls onUserSignedIn with the user or null. A null user only dismisses the progress
 * dialog and leaves this screen open.
 */
package sub4sub.subchat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import sub4sub.subchat.util.DatabaseHelper;
import sub4sub.subchat.util.Prefs;

public class ManHinhDangNhapActivity extends AppCompatActivity {

    private SignInButton googleSignInButton;
    private TextView privacyPolicyText;
    private GoogleSignInClient googleSignInClient;
    private FirebaseAuth auth;
    /**
     * The dialog is created in onCreate and used from onStart onward, so both show and hide assume
     * onCreate has already run.
     */
    private ProgressDialog progressDialog;

    /**
     * This runs only after a successful Google sign-in. The ID token exists because the sign-in
     * options request it, and the dialog stays up until the Firebase call completes.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount account) {
        Log.d("Quan", "firebaseAuthWithGoogle:" + account.getId());
        showProgressDialog();
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d("Quan", "signInWithCredential:success");

                            FirebaseUser user = auth.getCurrentUser();
                            onUserSignedIn(user);
                        } else {
                            Log.w("Quan", "signInWithCredential:failure", task.getException());
                            // A failure is passed on as a null user, which leaves the user on this
                            // screen to try again.
                            onUserSignedIn(null);
                        }
                        hideProgressDialog();
                    }
                });
    }

    private void hideProgressDialog() {
        progressDialog.dismiss();
    }

    private void showProgressDialog() {
        progressDialog.show();
    }

    private void startGoogleSignIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // 9001 is the request code that onActivityResult matches to recognise the Google sign-in
        // result.
        startActivityForResult(signInIntent, 9001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 9001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when the Google sign-in did not succeed, including
                // when the user cancels, and that case is routed to the null-user path.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                Log.d("Quan", "Google sign in failed", e);
                onUserSignedIn(null);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This is called from onStart for a user who is already signed in as well as after a fresh
     * sign-in, so every launch by a signed-in user rewrites the login fields.
     */
    private void onUserSignedIn(FirebaseUser user) {
        hideProgressDialog();
        if(user != null) {

            DatabaseReference thisUserRef = DatabaseHelper.getUsersReference().child(user.getUid());

            Map<String, Object> thisUserUpdates = new HashMap<>();

            String referredBy = Prefs.getString(Prefs.KEY_REFERRED_BY, "");
            // The referrer is written only when one is stored, it is not the user's own uid, and
            // none was recorded before. The recorded flag is set on every signed-in call, and the
            // first one without a referrer sets the field to "no"; later ones leave it as it is.
            boolean referralRecorded = Prefs.getBoolean(Prefs.KEY_REFERRAL_RECORDED, false);
            // A referrer is stored only once and never for the user themselves
            if (!referredBy.equals("") && !referredBy.equals(user.getUid()) && !referralRecorded) {
                thisUserUpdates.put(DatabaseHelper.REFERRED_BY, referredBy);
                Log.d("Quan", "updated referred by: " + referredBy);
                // The flag lives in device preferences rather than per account, so once it is set,
                // any account that signs in on this device sends no referral field at all.
                Prefs.putString(Prefs.KEY_REFERRED_BY, "");
                Prefs.putBoolean(Prefs.KEY_REFERRAL_RECORDED, true);
            } else if (!referralRecorded) {
                Prefs.putBoolean(Prefs.KEY_REFERRAL_RECORDED, true);
                thisUserUpdates.put(DatabaseHelper.REFERRED_BY, "no");
            }
            // The server fills in its own time for the timestamp placeholder when the update is
            // applied.
            thisUserUpdates.put(DatabaseHelper.LAST_LOGIN, ServerValue.TIMESTAMP);

            thisUserUpdates.put(DatabaseHelper.DISPLAY_NAME, user.getDisplayName());
            // The messaging token can be null before registration completes, so it is written only
            // when present.
            if(FirebaseInstanceId.getInstance().getToken() != null) thisUserUpdates.put(DatabaseHelper.INSTANCE_TOKEN, FirebaseInstanceId.getInstance().getToken());
            // updateChildren changes only the listed keys and leaves other fields under the user
            // node as they are. Neither listener acts on the outcome, and the navigation below
            // does not wait for either write.
            thisUserRef.updateChildren(thisUserUpdates, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                }
            });

            // Email and photo go under the profile child rather than the user's top-level
            // fields.
            DatabaseReference thisUserProfileRef = DatabaseHelper.getUsersReference().child(user.getUid()).child(DatabaseHelper.PROFILE_CHILD);
            Map<String, Object> thisUserProfileUpdates = new HashMap<>();
            thisUserProfileUpdates.put(DatabaseHelper.EMAIL, user.getEmail());
            // A missing photo is sent as null, which in the Realtime Database removes any photo
            // URL stored before.
            thisUserProfileUpdates.put(DatabaseHelper.PHOTO_URL, user.getPhotoUrl() == null ? null : user.getPhotoUrl().toString());
            thisUserProfileRef.updateChildren(thisUserProfileUpdates, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                }
            });
            Intent intent = new Intent(ManHinhDangNhapActivity.this, MainActivity.class);
            startActivity(intent);
            // Finishing takes the login screen off the back stack, so pressing back from
            // MainActivity does not return here.
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_login);

        auth = FirebaseAuth.getInstance();
        progressDialog = new ProgressDialog(this);

        // Requesting the ID token with the web client id is what makes account.getIdToken usable
        // for the Firebase credential. Email is requested so that user.getEmail can be stored in
        // the profile.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        googleSignInClient = GoogleSignIn.getClient(this, gso);

        googleSignInButton = findViewById(R.id.google_sign_in_button);
        googleSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGoogleSignIn();
            }
        });

        privacyPolicyText = findViewById(R.id.txt_privacy_policy);
        privacyPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the privacy policy page in whatever app handles browsable links.
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setData(Uri.parse("https://privacy-policy.example/"));
                startActivity(i);
            }
        });

        // an opened invite link stores its inviter for sign-in; not bound to this screen, which
        // finishes at once on a first run
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData data) {
                        if (data != null) {
                            // The inviter is read from the link's "invitedby" query parameter and
                            // used later by onUserSignedIn.
                            Prefs.putString(Prefs.KEY_REFERRED_BY, data.getLink().getQueryParameter("invitedby"));
                        }
                    }
                });

        // a first run shows the walkthrough, which opens this screen again at its end
        if (Prefs.getBoolean(Prefs.KEY_SHOW_FTU, true)) {
            startActivity(new Intent(this, ManHinhFTUActivity.class));
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        FirebaseUser user = auth.getCurrentUser();
        onUserSignedIn(user);
    }
}
