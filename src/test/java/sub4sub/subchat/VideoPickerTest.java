/*
 * Drives ChonVideoActivity under Robolectric the way a user does. Each test builds the picker from
 * an intent that holds a mode and, optionally, the videos that already have a campaign. It then
 * types a link into the URL field, clicks Add and checks which creation screen was started for
 * result and with which video id. The helpers are used in that order: picker, then paste, then
 * assertOpens. The recent-videos history is read back from Prefs as one string of ids joined by
 * "~". A watch or youtu.be id carries "@" and a shorts id carries "!".
 */
package sub4sub.subchat;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import sub4sub.subchat.subviewlike.LikeTaoChienDichActivity;
import sub4sub.subchat.subviewlike.SubTaoChienDichActivity;
import sub4sub.subchat.subviewlike.ViewTaoChienDichActivity;
import sub4sub.subchat.util.IntentExtras;
import sub4sub.subchat.util.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoPickerTest extends AppSupport {

    // The picker as the Campaigns tab opens it: a mode and, for sub and like, the videos that already
    // have a campaign.
    private static ChonVideoActivity picker(int mode, String... existing) {
        Intent intent = new Intent().putExtra(IntentExtras.EXTRA_MODE, mode);
        // The list extra is put only when videos are given, so picker(MODE_VIEW) starts with no
        // EXTRA_SELECTED_VIDEOS extra at all.
        if (existing.length > 0) {
            intent.putStringArrayListExtra(IntentExtras.EXTRA_SELECTED_VIDEOS, new ArrayList<>(Arrays.asList(existing)));
        }
        // setup() takes the activity through create, start and resume, so its views exist before a
        // test clicks them.
        return Robolectric.buildActivity(ChonVideoActivity.class, intent).setup().get();
    }

    // Pastes a link, presses Add and returns the screen it started, or null.
    private static ShadowActivity.IntentForResult paste(ChonVideoActivity picker, String link) {
        ((EditText) picker.findViewById(R.id.edittext_yt_url)).setText(link);
        picker.findViewById(R.id.btn_add).performClick();
        idle();
        // Robolectric gives null when nothing was started and removes the intent it returns, so
        // each paste sees only what its own click started.
        return shadowOf(picker).getNextStartedActivityForResult();
    }

    /**
     * Matches the started screen by class name and by the video id extra, which keeps its prefix:
     * "@" for a watch or youtu.be link, "!" for a shorts link.
     */
    private static void assertOpens(ShadowActivity.IntentForResult started, Class<?> screen, String videoId) {
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(videoId, started.intent.getStringExtra(IntentExtras.EXTRA_VIDEO_ID));
    }

    @Test
    public void pastedLinkOpensTheCreateScreenAndACreatedCampaignClosesThePicker() throws Exception {
        signIn(UID, "Ann Lee");
        ChonVideoActivity picker = picker(IntentExtras.MODE_SUB, "old1");

        ShadowActivity.IntentForResult started = paste(picker, "https://www.youtube.com/watch?v=abc123");

        assertOpens(started, SubTaoChienDichActivity.class, "@abc123");
        // The videos handed to the picker reach the creation screen unchanged.
        assertEquals(Arrays.asList("old1"), started.intent.getStringArrayListExtra(IntentExtras.EXTRA_SELECTED_VIDEOS));
        // Signed in, the pasted video becomes the only history entry.
        assertEquals("@abc123", Prefs.getString(Prefs.KEY_RECENT_VIDEOS, ""));
        // A RESULT_OK from the creation screen makes the picker finish with RESULT_OK as well.
        shadowOf(picker).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    }

    @Test
    public void eachModeOpensItsScreenWithTheShortOrVideoPrefix() throws Exception {
        signIn(UID, "Ann Lee");
        ChonVideoActivity like = picker(IntentExtras.MODE_LIKE, "old1");
        ShadowActivity.IntentForResult started = paste(like, "https://www.youtube.com/shorts/s1");
        assertOpens(started, LikeTaoChienDichActivity.class, "!s1");
        assertEquals(Arrays.asList("old1"), started.intent.getStringArrayListExtra(IntentExtras.EXTRA_SELECTED_VIDEOS));

        // a pasted link may hold a line break
        assertOpens(paste(picker(IntentExtras.MODE_VIEW), "https://youtu.be/\ny1"), ViewTaoChienDichActivity.class, "@y1");
        // The id is read from the v parameter wherever it sits in the query, and the m. host is
        // accepted.
        assertOpens(paste(picker(IntentExtras.MODE_SUB), "https://m.youtube.com/watch?feature=share&v=w1"),
                SubTaoChienDichActivity.class, "@w1");

        // newest first, each once
        paste(picker(IntentExtras.MODE_SUB), "https://youtu.be/y1");
        // History is one key shared by all modes. s1, y1 and w1 were pasted in that order, giving
        // "@w1~@y1~!s1". Pasting y1 again leaves the string unchanged, so a known video keeps its
        // place and is not added twice.
        assertEquals("@w1~@y1~!s1", Prefs.getString(Prefs.KEY_RECENT_VIDEOS, ""));
    }

    @Test
    public void historyThumbnailOpensItsVideoAgainAndClearEmptiesTheHistory() throws Exception {
        signIn(UID, "Ann Lee");
        ChonVideoActivity first = picker(IntentExtras.MODE_LIKE);
        paste(first, "https://youtu.be/a1");
        paste(first, "https://www.youtube.com/shorts/b2");

        ChonVideoActivity picker = picker(IntentExtras.MODE_LIKE);
        GridView grid = picker.findViewById(R.id.gridview_recent_video);
        // The two pastes in the first picker leave the history "!b2~@a1", and a new picker reads
        // it back into the grid.
        assertEquals(2, grid.getAdapter().getCount());
        // Position 1 holds the older entry, "@a1", so the click must open it on this picker's like
        // screen.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        assertOpens(shadowOf(picker).getNextStartedActivityForResult(), LikeTaoChienDichActivity.class, "@a1");

        View clear = picker.findViewById(R.id.btn_clear_history);
        clear.performClick();
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(View.GONE, clear.getVisibility());
        // The default "x" makes this pass only when an empty string is read back, not the default.
        assertEquals("", Prefs.getString(Prefs.KEY_RECENT_VIDEOS, "x"));
        // A fresh picker also shows nothing, so the clear was stored and not only shown.
        assertEquals(0, ((GridView) picker(IntentExtras.MODE_LIKE).findViewById(R.id.gridview_recent_video)).getAdapter().getCount());
    }

    @Test
    public void wrongLinkIsRefusedAndWithoutSignInNothingIsKept() {
        ChonVideoActivity picker = picker(IntentExtras.MODE_SUB);
        assertNull(paste(picker, "https://vimeo.com/123"));
        assertEquals("Wrong link", ShadowToast.getTextOfLatestToast());
        // Reset so the next check reads a new toast and not the one left by the vimeo link.
        ShadowToast.reset();
        // A bare id is refused as well; only a full link is read.
        assertNull(paste(picker, "abc123"));
        assertEquals("Wrong link", ShadowToast.getTextOfLatestToast());

        // signed out: the video opens but stays out of the history
        ShadowActivity.IntentForResult started = paste(picker, "https://youtu.be/z9");
        assertOpens(started, SubTaoChienDichActivity.class, "@z9");
        assertEquals("", Prefs.getString(Prefs.KEY_RECENT_VIDEOS, ""));
        // a creation screen closed without a campaign leaves the picker open
        shadowOf(picker).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(picker.isFinishing());
    }
}
