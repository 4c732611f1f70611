/*
 * A thin static wrapper over one private SharedPreferences file shared by the whole app. init must
 * run before any getter or setter, because they all use the static field it sets. Writes go
 * through apply, so they return at once and are saved to disk in the background.
 */
package sub4sub.subchat.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences. MyChannelApplication calls init before any screen reads them.
 */
public class Prefs {
    public static final String KEY_SHOW_FTU = "show_ftu";
    public static final String KEY_REFERRED_BY = "referred_by";
    public static final String KEY_REFERRAL_RECORDED = "referral_recorded";
    public static final String KEY_INVITE_LINK = "invite_link";
    public static final String KEY_RECENT_VIDEOS = "recent_videos";
    public static final String KEY_CHANNEL_ID = "channel_id";
    public static final String KEY_SUB_LIST = "sub_list_";
    public static final String KEY_SUB_HISTORY = "sub_history_";
    public static final String KEY_LIKE_HISTORY = "like_history_";
    public static final String KEY_VIEW_HISTORY = "view_history_";
    public static final String KEY_SUB_FAILED = "sub_failed";
    public static final String KEY_SKIP_INSTRUCTION = "skip_instruction";
    public static final String KEY_LAST_UNSUB_CHECK = "last_unsub_check";
    public static final String APP_RATED = "app_rated";
    public static final String SUBCHAT_AUTO_LOGIN_LAST_TIME = "subchat_auto_login_last_time";
    public static final String SUBCHAT_NO_ADS_ACCOUNT = "subchat_no_ads_account";

    /**
     * Null until init is called.
     */
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("subchat", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // apply updates the in-memory values at once, so a read made straight afterwards already
        // sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
