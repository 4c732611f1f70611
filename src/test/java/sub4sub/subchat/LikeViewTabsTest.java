/*
 * Exercises the Like and View tabs of the main screen against seeded campaigns. `likeCampaign` and
 * `viewCampaign` write campaigns under a language with the key form the app uses. `openVideo`
 * presses the tab's button and captures the checker launch, and `answer` feeds a checker result
 * back to the main screen. Some tests run a real checker to get that result, while others hand one
 * in directly. They pin the reward and counters written on success, how a campaign that reaches
 * its order is closed, which campaigns are offered again, and the dialogs that follow a failed
 * check.
 */
package sub4sub.subchat;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import sub4sub.subchat.model.Campaign;
import sub4sub.subchat.model.VideoOrder;
import sub4sub.subchat.util.IntentExtras;
import sub4sub.subchat.webview.YoutubeCheckerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LikeViewTabsTest extends AppSupport {
    private MainActivity main;
    private View tab;

    private static void likeCampaign(String lang, String pushKey, String videoId, int order) {
        // The key is set to language/pushKey so that it matches the path the object is written to.
        Campaign c = new Campaign("owner", videoId, "Title", order, 1, 20, 1L, 1L, null);
        c.setKey(lang + "/" + pushKey);
        write("like_campaigns/" + lang + "/" + pushKey, c);
    }

    private static void viewCampaign(String pushKey, String videoId, int order) {
        // View campaigns are always seeded under en.
        VideoOrder o = new VideoOrder("owner", videoId, order, 30, 1, 1L, 1L, null);
        o.setKey("en/" + pushKey);
        write("view_campaigns/en/" + pushKey, o);
    }

    // the main screen opens on the View tab
    private void openViewTab() {
        // setup creates, resumes and shows the main screen, which opens on the View tab under
        // fragment tag three.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The View tab's fragment is tag three and the Like tab's is tag four.
        tab = main.getSupportFragmentManager().findFragmentByTag("three").getView();
    }

    private void openLikeTab() throws InterruptedException {
        // The Like tab is reached by switching from the View tab after a pause of more than 500
        // ms.
        openViewTab();
        // a tab switch within 500 ms of the first is ignored
        idleFor(600);
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_like);
        idle();
        tab = main.getSupportFragmentManager().findFragmentByTag("four").getView();
    }

    private int visibility(int id) {
        return tab.findViewById(id).getVisibility();
    }

    private ShadowActivity.IntentForResult openVideo() {
        // The same button id starts the checker on both tabs.
        tab.findViewById(R.id.btnLike).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(YoutubeCheckerActivity.class.getName(), request.intent.getComponent().getClassName());
        // Only the low 16 bits are compared, because a request started from a fragment may carry
        // the fragment's index in the upper bits.
        assertEquals(1004, request.requestCode & 0xffff);
        return request;
    }

    private void answer(Intent request, int resultCode) {
        // Delivers the result with no data, as if the checker had returned; idle then lets the
        // tab's writes and dialogs run.
        shadowOf(main).receiveResult(request, resultCode, null);
        idle();
    }

    private static Map<?, ?> onlyReward(String path) {
        // Rewards are push-keyed under the campaign, so exactly one child means exactly one reward
        // was written.
        Map<?, ?> rewards = (Map<?, ?>) read(path).getValue();
        assertEquals(1, rewards.size());
        return (Map<?, ?>) rewards.values().iterator().next();
    }

    @Test
    public void viewTabShownFirstEarnsCoinsForAVideoWatchedToTheEnd() throws Exception {
        signIn(UID, "Ann Lee");
        // A starting balance of 100 makes the 40-coin reward show as 140.
        write("users/" + UID + "/coin", 100);
        viewCampaign("k1", "vid1", 2);
        openViewTab();
        assertEquals(View.VISIBLE, visibility(R.id.page_like_content_layout));

        ShadowActivity.IntentForResult request = openVideo();
        // A view check is requested, with the campaign's 30 s as its timer.
        assertEquals(IntentExtras.CAMPAIGN_TYPE_VIEW, request.intent.getIntExtra("youtube_checker_campaign_type_extra", 0));
        assertEquals("vid1", request.intent.getStringExtra(IntentExtras.EXTRA_VIDEO_ID));
        assertEquals(30, request.intent.getIntExtra("youtube_checker_timer_extra", 0));
        // the checker closes by itself when its 30 s are over
        YoutubeCheckerActivity checker = Robolectric.buildActivity(YoutubeCheckerActivity.class, request.intent).setup().get();
        idleFor(30000);
        assertTrue(checker.isFinishing());
        // The checker's own result code is passed on, so this path runs a real watch to its end.
        answer(request.intent, shadowOf(checker).getResultCode());

        assertEquals(1L, read("view_campaigns/en/k1/curView").getValue());
        // With order 2 and only one view, the campaign is still in progress.
        assertEquals(true, read("view_campaigns/en/k1/ip").getValue());
        Map<?, ?> reward = onlyReward("view_rewards/en/k1");
        // 30 s plus subchat_view_coin_rate 10
        assertEquals(40L, reward.get("coin"));
        assertEquals(UID, reward.get("viewerId"));
        assertEquals("140", ((TextView) main.findViewById(R.id.coin)).getText().toString());
        assertEquals("You received 40 coins", ShadowToast.getTextOfLatestToast());
        // it was the only campaign
        assertEquals(View.VISIBLE, visibility(R.id.no_campaign_layout));
    }

    @Test
    public void likeTabEarnsCoinsForALikeAndFinishesACampaignAtItsOrder() throws Exception {
        signIn(UID, "Ann Lee");
        write("users/" + UID + "/coin", 100);
        likeCampaign("en", "k1", "vid1", 1);
        openLikeTab();

        ShadowActivity.IntentForResult request = openVideo();
        assertEquals(IntentExtras.CAMPAIGN_TYPE_LIKE, request.intent.getIntExtra("youtube_checker_campaign_type_extra", 0));
        assertEquals("vid1", request.intent.getStringExtra(IntentExtras.EXTRA_VIDEO_ID));
        // The page reports not subscribed but liked, and after the full wait, back returns the
        // like result.
        YoutubeCheckerActivity checker = Robolectric.buildActivity(YoutubeCheckerActivity.class, request.intent).setup().get();
        WebView page = checker.findViewById(R.id.checker_webview);
        ((YoutubeCheckerActivity.PageState) shadowOf(page).getJavascriptInterface(YoutubeCheckerActivity.PAGE_INTERFACE)).onState(false, true);
        idleFor(20000);
        checker.onBackPressed();
        answer(request.intent, shadowOf(checker).getResultCode());

        Map<?, ?> reward = onlyReward("like_rewards/en/k1");
        // 20 s plus subchat_like_coin_rate 10
        assertEquals(30L, reward.get("coin"));
        // Like rewards record the user as likeId, while view rewards use viewerId.
        assertEquals(UID, reward.get("likeId"));
        assertEquals("130", ((TextView) main.findViewById(R.id.coin)).getText().toString());
        // one like was its whole order
        assertEquals(1L, read("like_campaigns/en/k1/curLike").getValue());
        // Finishing writes ip false, a finTime stamp and lasTime set to Long.MAX_VALUE.
        assertEquals(false, read("like_campaigns/en/k1/ip").getValue());
        assertTrue(read("like_campaigns/en/k1/finTime").getValue() instanceof Long);
        assertEquals(Long.MAX_VALUE, read("like_campaigns/en/k1/lasTime").getValue());
        assertEquals(View.VISIBLE, visibility(R.id.no_campaign_layout));
    }

    @Test
    public void viewCampaignReachingItsOrderIsFinishedAndAVideoDoneIsNotOfferedAgain() throws Exception {
        signIn(UID, "Ann Lee");
        viewCampaign("k1", "vid1", 1);
        viewCampaign("k2", "vid2", 9);
        openViewTab();
        // k1 has order 1, so one watch finishes it and the tab moves on to k2.
        answer(openVideo().intent, IntentExtras.RESULT_WATCHED);
        assertEquals(false, read("view_campaigns/en/k1/ip").getValue());
        assertTrue(read("view_campaigns/en/k1/finTime").getValue() instanceof Long);
        assertEquals(Long.MAX_VALUE, read("view_campaigns/en/k1/lasTime").getValue());

        // k2 is still in progress, but watched already: not even a new start offers it
        answer(openVideo().intent, IntentExtras.RESULT_WATCHED);
        // k2 stays in progress with order 9, yet a fresh main screen still skips it, so the videos
        // already done outlive one screen.
        assertEquals(true, read("view_campaigns/en/k2/ip").getValue());
        openViewTab();
        assertEquals(View.VISIBLE, visibility(R.id.no_campaign_layout));
        // INVISIBLE rather than GONE keeps the content's space in the layout.
        assertEquals(View.INVISIBLE, visibility(R.id.page_like_content_layout));
    }

    @Test
    public void failuresShowTheirDialogWhoseButtonsRetryOrMoveOn() throws Exception {
        signIn(UID, "Ann Lee");
        likeCampaign("en", "k1", "vid1", 5);
        likeCampaign("en", "k2", "vid2", 5);
        viewCampaign("k3", "vid3", 5);
        openLikeTab();
        // RESULT_NOT_LIKED opens a dialog titled for the like failure.
        answer(openVideo().intent, IntentExtras.RESULT_NOT_LIKED);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Not liked yet", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(main.getString(R.string.like_not_liked_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button retries, starting the same video vid1 again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("vid1", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra(IntentExtras.EXTRA_VIDEO_ID));
        answer(openVideo().intent, IntentExtras.RESULT_NOT_LIKED);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button moves on, so the next press opens vid2.
        idle();
        assertEquals("vid2", openVideo().intent.getStringExtra(IntentExtras.EXTRA_VIDEO_ID));

        // on the View tab, leaving early is the failure
        openViewTab();
        // On the View tab, RESULT_RETRY is the failure that gets a dialog.
        answer(openVideo().intent, IntentExtras.RESULT_RETRY);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Not watched yet", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // No failure path writes a reward.
        assertNull(read("like_rewards").getValue());
        assertNull(read("view_rewards").getValue());
    }

    @Test
    public void likeTabFallsBackToAllThenShowsNoCampaignWhenNoneIsLeft() throws Exception {
        signIn(UID, "Ann Lee");
        // Seeds exist only under all and fr; the tab offers the all campaign and never the fr one.
        likeCampaign("all", "k1", "vid1", 5);
        likeCampaign("fr", "k2", "vid2", 5);
        openLikeTab();
        assertEquals("vid1", openVideo().intent.getStringExtra(IntentExtras.EXTRA_VIDEO_ID));

        // Skipping the only offered campaign leaves none to show.
        tab.findViewById(R.id.btnSeeOther).performClick();
        idle();
        assertEquals(View.VISIBLE, visibility(R.id.no_campaign_layout));
        // The fr campaign was never touched, so its lasTime is still 1.
        assertEquals(1L, read("like_campaigns/fr/k2/lasTime").getValue());
    }
}
