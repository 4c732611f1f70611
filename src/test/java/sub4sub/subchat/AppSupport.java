/*
 * Gives every Robolectric test the same starting point and the helpers the tests share. Before
 * each test, freshApp resets the clock, sign-in, database, billing offer, the app's static fields
 * and preferences, then drains the main looper so nothing queued by the reset spills into the
 * test. Each helper does one step and then runs the main looper. That way database listeners,
 * sign-in callbacks and posted UI work have finished before the caller's next assertion.
 */
package sub4sub.subchat;

import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

import sub4sub.subchat.util.Prefs;
import sub4sub.subchat.util.ServerClock;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared start of every test: the app as after a fresh install (walkthrough seen, nobody signed
 * in, an empty database), and small helpers to drive the main looper and the database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppSupport {
    /**
     * Account id the tests sign in with; the campaign helpers write their index entries under
     * users/<UID>/campaigns.
     */
    public static final String UID = "user-1";

    @Before
    public void freshApp() {
        // app code reads the looper's clock (robolectric.properties); it starts at the wall clock
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // the system creates the app's content providers; Picasso takes its context from its own
        Robolectric.setupContentProvider(PicassoProvider.class);
        FirebaseAuth.getInstance().signOut();
        // Removing the root clears every path, so data written by an earlier test cannot show up
        // in this one.
        FirebaseDatabase.getInstance().getReference().removeValue();
        // Called with two empty lists, one of SkuDetails and one of Purchase.
        BillingClient.offerForTest(new ArrayList<SkuDetails>(), new ArrayList<Purchase>());
        // App-wide static fields the screens read are set back by hand; isVip, for one, decides
        // whether the campaign limit dialog appears.
        MyChannelApplication.isVip = false;
        MyChannelApplication.todayStats = null;
        MyChannelApplication.inviteLink = null;
        MyChannelApplication.channelId = "no";
        ServerClock.getInstance().setServerTime(null);
        Prefs.putBoolean(Prefs.KEY_SHOW_FTU, false);
        // keeps the main screen's random rate dialog away
        Prefs.putBoolean(Prefs.APP_RATED, true);
        // Runs whatever the sign-out, the wipe and the preference writes posted before the test
        // body starts.
        idle();
    }

    public static void idle() {
        // Runs every task that is due now on the main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        // Moves the main looper's clock forward by millis and runs the tasks that fall due on the
        // way. Because app code reads this clock, this is how tests get past time guards, e.g.
        // idleFor(600) clears a 500 ms one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A Google ID token (a JWT) with the given claims, as Google sign-in hands it over.
     */
    public static String idToken(String uid, String name, String email) throws Exception {
        // A picture URL built from the uid is supplied, so the account has a photo.
        return idToken(uid, name, email, "https://photos.example/" + uid + ".png");
    }

    // a null picture is left out, as for an account without a photo
    public static String idToken(String uid, String name, String email, String picture) throws Exception {
        JSONObject claims = new JSONObject().put("sub", uid).put("name", name).put("email", email)
                .put("picture", picture);
        // Header and claims are both encoded URL-safe, with no padding and no line breaks, and
        // joined by dots as header.payload.signature; the sub claim carries the uid.
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString("{\"alg\":\"RS256\"}".getBytes("UTF-8"), flags) + "."
                + Base64.encodeToString(claims.toString().getBytes("UTF-8"), flags) + ".c2ln";
    }

    public static void signIn(String uid, String name) throws Exception {
        FirebaseAuth.getInstance().signInWithCredential(
                GoogleAuthProvider.getCredential(idToken(uid, name, uid + "@mail.example"), null));
        idle();
    }

    public static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    public static void write(String path, Object value) {
        // The idle that follows lets the write and any listeners it fires run before the caller
        // goes on.
        db(path).setValue(value);
        idle();
    }

    public static DataSnapshot read(String path) {
        // A one-element array serves as the holder, because the anonymous listener can only assign
        // through a final reference.
        final DataSnapshot[] result = new DataSnapshot[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        // Null if the listener did not fire while the looper ran, for instance on a cancelled
        // read, since onCancelled leaves the holder empty.
        return result[0];
    }
}
