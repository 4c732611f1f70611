/*
 * Sets up process-wide static state that the screens read directly, and onCreate runs before any
 * activity. The fields live as long as the process, so every screen sees the same user, VIP flag
 * and channel id.
 */
package sub4sub.subchat;

import android.app.Application;
import android.net.Uri;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTubeScopes;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Collections;

import sub4sub.subchat.model.User;
import sub4sub.subchat.model.VideoStats;
import sub4sub.subchat.util.Prefs;

/**
 * The application: the state the screens share, and the start of Firebase, Prefs and the
 * Remote Config defaults.
 */
public class MyChannelApplication extends Application {
    // YouTube Data API credential; the account is chosen by MainActivity
    public static GoogleAccountCredential credential;
    public static boolean isVip = false;
    // today's sub, view and like counts, loaded once by the Sub tab
    public static VideoStats todayStats;
    public static Uri inviteLink;
    // the user's own channel id, "no" until known
    public static String channelId = "no";
    public static String appValue;
    public static User cachedUser;

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase is initialised only if no app exists yet, which avoids a second initialisation
        // in the same process.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
        // Prefs must be initialised before any screen reads it; LikeFragment, for example, loads
        // its history in onCreateView.
        Prefs.init(this);
        // The defaults make Remote Config getters, such as the coin rate keys, return a value
        // before any fetch has finished.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        // The credential is built only once per process with the YouTube scope, and its
        // exponential back-off spaces out retries.
        if (credential == null) {
            credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(YouTubeScopes.YOUTUBE))
                    .setBackOff(new ExponentialBackOff());
        }
    }
}
