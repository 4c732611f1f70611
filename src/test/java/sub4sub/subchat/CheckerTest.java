/*
 * Drives the video checker screen through Robolectric. `start` builds it from the same three
 * extras the tabs send. `page` hands it subscribe and like states through the JavaScript interface
 * the loaded page would call. `result` lets time pass, presses back and reads the answer. The
 * tests pin the countdown label, the result each sequence of states and waits gives for sub, like
 * and view checks, and that a paused screen holds its countdown.
 */
package sub4sub.subchat;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sub4sub.subchat.util.IntentExtras;
import sub4sub.subchat.webview.YoutubeCheckerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CheckerTest extends AppSupport {
    /**
     * Replaced on every call to start, so page, webView and the assertions always act on the
     * checker built last.
     */
    private YoutubeCheckerActivity checker;

    // opens the checker as the tabs do
    private ActivityController<YoutubeCheckerActivity> start(int type, int seconds) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YoutubeCheckerActivity.class)
                .putExtra("youtube_checker_campaign_type_extra", type)
                .putExtra(IntentExtras.EXTRA_VIDEO_ID, "vid1")
                .putExtra("youtube_checker_timer_extra", seconds);
        // setup runs create, start, resume and visible, so the page load and the countdown have
        // begun by the time start returns.
        ActivityController<YoutubeCheckerActivity> controller = Robolectric.buildActivity(YoutubeCheckerActivity.class, intent).setup();
        checker = controller.get();
        return controller;
    }

    private WebView webView() {
        return checker.findViewById(R.id.checker_webview);
    }

    // the page reports the subscribe and like buttons' state
    private void page(boolean subscribed, boolean liked) {
        ((YoutubeCheckerActivity.PageState) shadowOf(webView()).getJavascriptInterface(YoutubeCheckerActivity.PAGE_INTERFACE))
                .onState(subscribed, liked);
    }

    // the page reports each (subscribed, liked) state in turn, the user waits, then goes back
    private int result(int type, long waitMillis, boolean... states) {
        // Every result case uses a 10 s countdown, so a wait of 10000 lets it run out, while 5000
        // or 9000 means back is pressed before the end.
        start(type, 10);
        // States are read in order as (subscribed, liked) pairs: true, true, false, false is two
        // reports, first both on and then neither.
        for (int i = 0; i < states.length; i += 2) {
            page(states[i], states[i + 1]);
        }
        idleFor(waitMillis);
        checker.onBackPressed();
        // Back always ends the screen, whatever was reported, and the result code read next is the
        // one the screen set as it finished.
        assertTrue(checker.isFinishing());
        return shadowOf(checker).getResultCode();
    }

    @Test
    public void loadsTheVideoPageCountsDownAndReturnsWhatThePageReported() {
        start(IntentExtras.CAMPAIGN_TYPE_SUB, 10);
        // The watch page is built from the video id extra, and JavaScript must be on so the page
        // can report back through the interface.
        assertEquals("https://m.youtube.com/watch?v=vid1", shadowOf(webView()).getLastLoadedUrl());
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        TextView countdown = checker.findViewById(R.id.txt_checker_countdown);
        idleFor(4000);
        // After 4 of the 10 s the label shows the remaining 6.
        assertEquals("Checking… 6 s left", countdown.getText().toString());
        page(false, false);
        // The order of reports matters: not subscribed and then subscribed counts as subscribed,
        // while the reverse order gives RESULT_UNSUBSCRIBED in subCheckResults.
        page(true, true);
        idleFor(6000);
        assertEquals(checker.getString(R.string.checker_done), countdown.getText().toString());
        // a sub check waits for the user to go back
        assertFalse(checker.isFinishing());
        checker.onBackPressed();
        assertEquals(IntentExtras.RESULT_SUBSCRIBED, shadowOf(checker).getResultCode());
    }

    @Test
    public void subCheckResults() {
        int sub = IntentExtras.CAMPAIGN_TYPE_SUB;
        // A sub check also needs the like, so subscribed but not liked answers RESULT_NOT_LIKED
        // rather than a subscribe result.
        assertEquals(IntentExtras.RESULT_NOT_LIKED, result(sub, 10000, true, false));
        assertEquals(IntentExtras.RESULT_NOT_SUBSCRIBED, result(sub, 10000, false, true));
        // subscribed when the page opened, then no longer
        assertEquals(IntentExtras.RESULT_UNSUBSCRIBED, result(sub, 10000, true, true, false, false));
        // no state from the page, or back before the end
        assertEquals(IntentExtras.RESULT_RETRY, result(sub, 10000));
        // Going back at 5 s gives RESULT_RETRY even though the page had reported both buttons on.
        assertEquals(IntentExtras.RESULT_RETRY, result(sub, 5000, true, true));
    }

    @Test
    public void likeAndViewCheckResults() {
        int like = IntentExtras.CAMPAIGN_TYPE_LIKE;
        assertEquals(IntentExtras.RESULT_LIKED, result(like, 10000, false, true));
        assertEquals(IntentExtras.RESULT_NOT_LIKED, result(like, 10000, true, false));
        assertEquals(IntentExtras.RESULT_RETRY, result(like, 10000));
        // A view check left at 9 of its 10 s counts as not watched, so it asks for a retry.
        assertEquals(IntentExtras.RESULT_RETRY, result(IntentExtras.CAMPAIGN_TYPE_VIEW, 9000));
    }

    @Test
    public void countdownStopsWhileTheScreenIsPaused() {
        ActivityController<YoutubeCheckerActivity> controller = start(IntentExtras.CAMPAIGN_TYPE_VIEW, 10);
        idleFor(4000);
        controller.pause();
        // A full minute while paused does not finish the screen, so the countdown does not run in
        // the background.
        idleFor(60000);
        assertFalse(checker.isFinishing());
        controller.resume();
        // 4 s before the pause plus 5 s after it makes 9 s, one short of the 10 s.
        idleFor(5000);
        assertFalse(checker.isFinishing());
        // 6 of the 10 s were left: a view check then closes by itself
        idleFor(1000);
        assertTrue(checker.isFinishing());
        assertEquals(IntentExtras.RESULT_WATCHED, shadowOf(checker).getResultCode());
    }
}
