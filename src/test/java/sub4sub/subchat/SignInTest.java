/*
 * Drives the sign-in screen under Robolectric by feeding it a Google sign-in result as Play
 * services would return one, then checks the Firebase user, the data written under users/<uid> and
 * which screen opens next. signInWith builds the screen, clicks its Google button, checks the
 * request and hands back the result, and googleAccount builds that result from a JSON account
 * carrying an ID token from the inherited idToken helper. The stored referrer preference is shared
 * state: a sign-in records it for a new user and clears it, so each test sets it before signing
 * in.
 */
package sub4sub.subchat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import sub4sub.subchat.util.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppSupport {

    /**
     * Clicks the Google button and delivers the sign-in result as Play services would.
     */
    private ManHinhDangNhapActivity signInWith(Intent result) {
        // A fresh screen each call, so the started-activity queues read below hold only what this
        // sign-in starts.
        ManHinhDangNhapActivity activity = Robolectric.buildActivity(ManHinhDangNhapActivity.class).setup().get();
        // the Google button passes clicks on from the button it holds
        ((ViewGroup) activity.findViewById(R.id.google_sign_in_button)).getChildAt(0).performClick();
        // The click has to start the sign-in activity for a result with request code 9001; the
        // request's own intent is reused when the result is delivered.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, request.requestCode);
        // Robolectric also lists a for-result start among plain starts, so it is drained here;
        // otherwise the caller's next check for a started screen would see the sign-in activity
        // instead of the main screen or nothing.
        shadowOf(activity).getNextStartedActivity();
        // A null result stands for the user backing out: RESULT_CANCELED with no data, else
        // RESULT_OK with the account.
        shadowOf(activity).receiveResult(request.intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        // Lets the queued sign-in and database work finish before the caller asserts.
        idle();
        return activity;
    }

    private static Intent googleAccount(String uid, String name) throws Exception {
        // The email is the uid plus a fixed domain, which is what the tests expect under
        // profile/email.
        return googleAccount(uid, name, idToken(uid, name, uid + "@mail.example"));
    }

    // the library's own reader of a stored account builds one with the given ID token
    private static Intent googleAccount(String uid, String name, String token) throws Exception {
        // expirationTime is Long.MAX_VALUE / 1000, the largest value that still fits in a long
        // once multiplied by 1000.
        GoogleSignInAccount account = GoogleSignInAccount.zab(new JSONObject().put("id", uid)
                .put("tokenId", token).put("email", uid + "@mail.example")
                .put("displayName", name).put("expirationTime", Long.MAX_VALUE / 1000).put("obfuscatedIdentifier", uid)
                .put("grantedScopes", new org.json.JSONArray()).toString());
        // A RESULT_SUCCESS status next to the account makes the result read as a successful
        // sign-in.
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    @Test
    public void newUserIsWrittenWithProfileAndReferralThenMainScreenOpens() throws Exception {
        Prefs.putString(Prefs.KEY_REFERRED_BY, "friend-9");
        ManHinhDangNhapActivity activity = signInWith(googleAccount(UID, "Ann Lee"));

        // A new user lands on MainActivity and the sign-in screen finishes, so Back does not
        // return to it.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(UID, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals("Ann Lee", read("users/" + UID + "/profile/name").getValue());
        assertEquals(UID + "@mail.example", read("users/" + UID + "/profile/email").getValue());
        assertEquals("https://photos.example/" + UID + ".png", read("users/" + UID + "/profile/photo").getValue());
        assertEquals("friend-9", read("users/" + UID + "/referredBy").getValue());
        assertTrue(read("users/" + UID + "/lastLogin").getValue() instanceof Long);
        // The preference is emptied once recorded, so a later sign-in on this device cannot reuse
        // it.
        assertEquals("", Prefs.getString(Prefs.KEY_REFERRED_BY, ""));

        // reopening the app keeps the recorded referrer
        Robolectric.buildActivity(ManHinhDangNhapActivity.class).setup();
        idle();
        // The second launch finds the user already signed in; the referrer written the first time
        // is left unchanged.
        assertEquals("friend-9", read("users/" + UID + "/referredBy").getValue());
    }

    @Test
    public void referralIsStoredOnceAndNeverForTheUserThemself() throws Exception {
        // A referrer equal to the user's own uid is stored as "no" instead of the uid.
        Prefs.putString(Prefs.KEY_REFERRED_BY, UID);
        signInWith(googleAccount(UID, "Ann Lee"));
        assertEquals("no", read("users/" + UID + "/referredBy").getValue());

        // Once referredBy holds any value, even "no", a later referrer does not overwrite it.
        Prefs.putString(Prefs.KEY_REFERRED_BY, "friend-9");
        signInWith(googleAccount(UID, "Ann Lee"));
        assertEquals("no", read("users/" + UID + "/referredBy").getValue());
    }

    /**
     * Empties the preferences file named subchat; commit() writes synchronously, so the next
     * launch sees the cleared state.
     */
    private static void freshInstall() {
        RuntimeEnvironment.getApplication().getSharedPreferences("subchat", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test
    public void friendWhoOpensAnInviteLinkIsReferredByTheInviter() throws Exception {
        signIn("lan", "Lan Vo");
        MoiBanBeActivity invite = Robolectric.buildActivity(MoiBanBeActivity.class).setup().get();
        idle();
        // The invite link is read from the invite screen the inviter sees, then opened as a
        // browser would, with ACTION_VIEW and the BROWSABLE category.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(((TextView) invite.findViewById(R.id.txt_invite_link)).getText().toString()))
                .addCategory(Intent.CATEGORY_BROWSABLE);

        // Minh's phone: the system hands the link to the app, which starts with the walkthrough
        FirebaseAuth.getInstance().signOut();
        freshInstall();
        // Resolving through the package manager checks that the manifest really routes this link
        // to an activity of the app, and that activity is then launched with the link.
        ActivityInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0).activityInfo;
        ManHinhDangNhapActivity launcher = Robolectric.buildActivity(ManHinhDangNhapActivity.class,
                open.setClassName(handler.packageName, handler.name)).setup().get();
        idle();
        // On a fresh install the launcher opens the walkthrough first; the walkthrough is built
        // from the intent the launcher started and then skipped, so the link must survive that
        // detour.
        ManHinhFTUActivity ftu = Robolectric.buildActivity(ManHinhFTUActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        ftu.findViewById(R.id.txt_ftu_skip).performClick();
        signInWith(googleAccount("minh", "Minh Do"));
        assertEquals("lan", read("users/minh/referredBy").getValue());

        // a sign-in that no link started records no referrer
        FirebaseAuth.getInstance().signOut();
        freshInstall();
        // With the walkthrough turned off and no link stored, the sign-in has no referrer, so
        // referredBy is "no".
        Prefs.putBoolean(Prefs.KEY_SHOW_FTU, false);
        signInWith(googleAccount("hoa", "Hoa Le"));
        assertEquals("no", read("users/hoa/referredBy").getValue());
    }

    @Test
    public void returningUserGoesStraightToTheMainScreenWithOrWithoutAPhoto() throws Exception {
        signIn(UID, "Ann Lee");
        ManHinhDangNhapActivity activity = Robolectric.buildActivity(ManHinhDangNhapActivity.class).setup().get();
        // With a Firebase user already present, the screen skips the Google button and opens
        // MainActivity at once.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        FirebaseAuth.getInstance().signInWithCredential(
                GoogleAuthProvider.getCredential(idToken("bo", "Bo Tran", "bo@mail.example", null), null));
        idle();
        activity = Robolectric.buildActivity(ManHinhDangNhapActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        idle();
        assertEquals("bo@mail.example", read("users/bo/profile/email").getValue());
        assertNull(read("users/bo/profile/photo").getValue());
    }

    @Test
    public void failedGoogleSignInOrUnreadableTokenStaysOnTheScreen() throws Exception {
        ManHinhDangNhapActivity cancelled = signInWith(null);
        // A cancelled sign-in starts nothing and keeps the screen open.
        assertNull(shadowOf(cancelled).getNextStartedActivity());
        assertFalse(cancelled.isFinishing());

        // A malformed ID token passes the Google step but Firebase rejects it, so no user is
        // signed in and no screen opens.
        ManHinhDangNhapActivity rejected = signInWith(googleAccount(UID, "Ann Lee", "not-a-token"));
        assertNull(shadowOf(rejected).getNextStartedActivity());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
