/*
 * Shared constants for moving between screens: extra names, picker modes, checker campaign types
 * and checker result codes. It also holds two helpers. showDialog shows a one-button dialog.
 * extractVideoId takes watch links with a v parameter, youtu.be links, and shorts paths on
 * youtube.com or any of its subdomains, and keeps only the id up to the first slash.
 */
package sub4sub.subchat.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Intent extras, result codes and campaign types passed between screens.
 */
public class IntentExtras {
    public static final String EXTRA_VIDEO_ID = "extra_video_id";
    public static final String CAMPAIGN_ID = "campaign_id";

    // video picker mode, which CampaignFragment hands to ChonVideoActivity
    public static final String EXTRA_MODE = "extra_mode";
    public static final int MODE_SUB = 1;
    public static final int MODE_VIEW = 2;
    public static final int MODE_LIKE = 3;

    // video ids of existing campaigns, handed on from the campaign list to the create screens
    public static final String EXTRA_SELECTED_VIDEOS = "extra_selected_videos";

    // opens MuaHangActivity on the VIP page when true, on the coin page when false
    public static final String EXTRA_OPEN_VIP = "open_vip";

    // campaign type handed to YoutubeCheckerActivity
    public static final int CAMPAIGN_TYPE_SUB = 1;
    public static final int CAMPAIGN_TYPE_VIEW = 2;
    public static final int CAMPAIGN_TYPE_LIKE = 3;

    // result codes of YoutubeCheckerActivity
    public static final int RESULT_SUBSCRIBED = 101;
    public static final int RESULT_NOT_SUBSCRIBED = 102;
    public static final int RESULT_NOT_LIKED = 103;
    public static final int RESULT_UNSUBSCRIBED = 104;
    public static final int RESULT_RETRY = 105;
    public static final int RESULT_LIKED = 106;
    public static final int RESULT_WATCHED = 107;

    public static final String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";

    public static void showDialog(Context context, String title, String message) {
        // The button only dismisses the dialog, and nothing is reported back to the caller.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * The video id of a YouTube link in the watch?v=, youtu.be/ or shorts/ form, or null for any
     * other link. A text that is no URL at all throws MalformedURLException.
     */
    public static String extractVideoId(String link) throws MalformedURLException {
        URL url = new URL(link.trim());
        // Locale.US keeps the lowercasing the same whatever the device language.
        String host = url.getHost().toLowerCase(Locale.US);
        String path = url.getPath();
        String id = null;
        if (host.equals("youtu.be")) {
            id = path.length() > 1 ? path.substring(1) : null;
        } else if (host.equals("youtube.com") || host.endsWith(".youtube.com")) {
            if (path.startsWith("/shorts/")) {
                id = path.substring("/shorts/".length());
            } else if (path.equals("/watch") && url.getQuery() != null) {
                // If there are several v= parameters, the last one wins; values are not
                // URL-decoded.
                for (String param : url.getQuery().split("&")) {
                    if (param.startsWith("v=")) {
                        id = param.substring(2);
                    }
                }
            }
        }
        // Drops trailing path segments, so /shorts/abc/extra gives abc.
        if (id != null && id.contains("/")) {
            id = id.substring(0, id.indexOf('/'));
        }
        return id == null || id.isEmpty() ? null : id;
    }
}
