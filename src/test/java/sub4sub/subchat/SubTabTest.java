/*
 * Tests the Subscribe tab of the main screen under Robolectric: campaigns written to the database
 * are offered one by one, Subscribe opens the YouTube checker for a result, and the result decides
 * between a coin reward, a failure dialog or the next campaign. campaign seeds
 * sub_campaigns/<lang>/<pushKey>, openSubTab builds MainActivity and switches to the tab whose
 * fragment is tagged "two", and subscribe or checkerRequest read the checker request that follows
 * a click. The main and tab fields are set by openSubTab and used by the helpers, so every test
 * calls it before clicking.
 */
package sub4sub.subchat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import sub4sub.subchat.model.SubCampaign;
import sub4sub.subchat.util.IntentExtras;
import sub4sub.subchat.util.Prefs;
import sub4sub.subchat.webview.YoutubeCheckerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SubTabTest extends AppSupport {
    private MainActivity main;
    private View tab;

    // a sub campaign with its key field as the create screen sets it
    private static void campaign(String lang, String pushKey, String videoId, long lasTime, boolean inProgress) {
        // lasTime orders the queue, the lowest first, and inProgress false marks a stopped
        // campaign; the 30 in the constructor is the waiting time the checker request later
        // carries.
        SubCampaign c = new SubCampaign("owner", videoId, "Title", 5, 1, 30, 1L, lasTime, null);
        // The key is "lang/pushKey", the same path segment the campaign is written under.
        c.setKey(lang + "/" + pushKey);
        c.setIp(inProgress);
        write("sub_campaigns/" + lang + "/" + pushKey, c);
    }

    private void openSubTab() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the first tab load before the wait below starts.
        idle();
        // a tab switch within 500 ms of the first tab is ignored
        idleFor(600);
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_sub);
        idle();
        // The tag "two" is how the main screen adds the Subscribe fragment.
        tab = main.getSupportFragmentManager().findFragmentByTag("two").getView();
    }

    private View view(int id) {
        return tab.findViewById(id);
    }

    // clicks Subscribe (instruction skipped) and returns the checker request
    private ShadowActivity.IntentForResult subscribe() {
        // Skipping the instruction needs Prefs.KEY_SKIP_INSTRUCTION set, which the tests that call
        // this do first.
        view(R.id.btnLike).performClick();
        return checkerRequest();
    }

    private ShadowActivity.IntentForResult checkerRequest() {
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(YoutubeCheckerActivity.class.getName(), request.intent.getComponent().getClassName());
        // A request started from a fragment reaches the activity with the fragment's index in the
        // upper 16 bits, so only the lower 16 bits are compared.
        assertEquals(1004, request.requestCode & 0xffff);
        return request;
    }

    private String subscribedVideo() {
        return subscribe().intent.getStringExtra(IntentExtras.EXTRA_VIDEO_ID);
    }

    @Test
    public void subscribingInTheCheckerEarnsCoinsThenTheNextCampaignIsShown() throws Exception {
        signIn(UID, "Ann Lee");
        // 100 coins to start with, so the reward of 45 shows as 145.
        write("users/" + UID + "/coin", 100);
        campaign("en", "k1", "vid1", 1L, true);
        campaign("en", "k2", "vid2", 2L, true);
        openSubTab();
        assertEquals(View.VISIBLE, view(R.id.page_like_content_layout).getVisibility());

        // the first time, three instruction steps come before the checker
        view(R.id.btnLike).performClick();
        Dialog instruction = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 3; i++) {
            // Each instruction step's button moves to the next step; the third press starts the
            // checker.
            instruction.findViewById(R.id.btnSend).performClick();
        }
        ShadowActivity.IntentForResult request = checkerRequest();
        assertEquals(IntentExtras.CAMPAIGN_TYPE_SUB, request.intent.getIntExtra("youtube_checker_campaign_type_extra", 0));
        assertEquals("vid1", request.intent.getStringExtra(IntentExtras.EXTRA_VIDEO_ID));
        assertEquals(30, request.intent.getIntExtra("youtube_checker_timer_extra", 0));

        // the user subscribes and likes on the page, waits the 30 s, goes back
        YoutubeCheckerActivity checker = Robolectric.buildActivity(YoutubeCheckerActivity.class, request.intent).setup().get();
        WebView page = checker.findViewById(R.id.checker_webview);
        ((YoutubeCheckerActivity.PageState) shadowOf(page).getJavascriptInterface(YoutubeCheckerActivity.PAGE_INTERFACE)).onState(true, true);
        idleFor(30000);
        // An extra second past the 30 s timer so it has surely run out before Back is pressed.
        idleFor(1000);
        checker.onBackPressed();
        // The checker's result code is handed to the main screen the way the system would return
        // it.
        shadowOf(main).receiveResult(request.intent, shadowOf(checker).getResultCode(), null);
        idle();

        // The campaign's curSub counter goes from 0 to 1 on a successful subscription.
        assertEquals(1L, read("sub_campaigns/en/k1/curSub").getValue());
        Map<?, ?> rewards = (Map<?, ?>) read("sub_rewards/en/k1").getValue();
        // Each reward is one child under the campaign's key, stored with a generated key, so only
        // the single value is read.
        assertEquals(1, rewards.size());
        Map<?, ?> reward = (Map<?, ?>) rewards.values().iterator().next();
        // the campaign's 30 s plus subchat_sub_coin_rate 15
        assertEquals(45L, reward.get("coin"));
        assertEquals(UID, reward.get("subId"));
        assertEquals("145", ((TextView) main.findViewById(R.id.coin)).getText().toString());
        assertEquals("You received 45 coins", ShadowToast.getTextOfLatestToast());
        // After a reward, the next campaign in the queue, vid2, is offered.
        assertEquals("vid2", subscribedVideo());

        // a cool-down of 10 s follows, with the ad button in place of Subscribe
        idleFor(500);
        assertEquals(View.VISIBLE, view(R.id.countdown_layout).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.like_page_button_layout).getVisibility());
        idleFor(10000);
        assertEquals(View.VISIBLE, view(R.id.like_page_button_layout).getVisibility());
    }

    @Test
    public void eachFailureShowsItsDialogWhoseButtonsRetryOrSkip() throws Exception {
        signIn(UID, "Ann Lee");
        // With the instruction skipped, every Subscribe click opens the checker at once.
        Prefs.putBoolean(Prefs.KEY_SKIP_INSTRUCTION, true);
        campaign("en", "k1", "vid1", 1L, true);
        campaign("en", "k2", "vid2", 2L, true);
        openSubTab();
        int[] codes = {IntentExtras.RESULT_NOT_SUBSCRIBED, IntentExtras.RESULT_UNSUBSCRIBED, IntentExtras.RESULT_NOT_LIKED};
        String[] titles = {"Not subscribed yet", "Not subscribed yet", "Not liked yet"};
        // Each failure code gets its own dialog title; not subscribed and unsubscribed share one.
        for (int i = 0; i < codes.length; i++) {
            ShadowActivity.IntentForResult request = subscribe();
            shadowOf(main).receiveResult(request.intent, codes[i], null);
            idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(titles[i], ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
            // retry opens the same video again, with no waiting time
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            Intent retry = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals("vid1", retry.getStringExtra(IntentExtras.EXTRA_VIDEO_ID));
            assertEquals(0, retry.getIntExtra("youtube_checker_timer_extra", -1));
        }
        assertEquals(main.getString(R.string.sub_but_not_like),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Failures never write a reward.
        assertNull(read("sub_rewards").getValue());

        // "see another" moves on
        idleFor(1000);
        shadowOf(main).receiveResult(subscribe().intent, IntentExtras.RESULT_NOT_SUBSCRIBED, null);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(1000);
        assertEquals("vid2", subscribedVideo());
    }

    @Test
    public void campaignsComeInQueueOrderStoppedOnesAreSkippedAndSeeOtherFallsBackToAll() throws Exception {
        signIn(UID, "Ann Lee");
        Prefs.putBoolean(Prefs.KEY_SKIP_INSTRUCTION, true);
        // k2 has the lowest lasTime in "en" but is stopped, k1 follows, k3 is in "all", and k4 in
        // "fr" has the lowest lasTime overall.
        campaign("en", "k1", "vid1", 2L, true);
        campaign("en", "k2", "vid2", 1L, false);
        campaign("all", "k3", "vid3", 1L, true);
        campaign("fr", "k4", "vid4", 0L, true);
        openSubTab();
        idleFor(1000);

        // k2 is first in the queue but stopped: it moves to the back, and "all" is asked next
        assertEquals(Long.MAX_VALUE, read("sub_campaigns/en/k2/lasTime").getValue());
        assertEquals("vid3", subscribedVideo());
        // queries less than a second apart are ignored
        idleFor(1000);
        view(R.id.btnSeeOther).performClick();
        idleFor(1000);
        assertEquals("vid1", subscribedVideo());
        // The "fr" campaign is never offered and its lasTime stays 0, so other languages are not
        // queried.
        assertEquals(0L, read("sub_campaigns/fr/k4/lasTime").getValue());
    }

    @Test
    public void videosSubscribedOnTheServerAreNotOfferedAgain() throws Exception {
        signIn(UID, "Ann Lee");
        Prefs.putBoolean(Prefs.KEY_SKIP_INSTRUCTION, true);
        // vid1 is already recorded as subscribed for this user, so the queue skips it and offers
        // vid2.
        write("users/" + UID + "/subscribed/s1", "vid1");
        write("users/" + UID + "/subCount", 1);
        campaign("en", "k1", "vid1", 1L, true);
        campaign("en", "k2", "vid2", 2L, true);
        openSubTab();
        idleFor(1000);
        assertEquals("vid2", subscribedVideo());
    }

    // 30 (subchat_limit_sub) subscriptions counted since the given time ago, then the tab opens
    private void openAtTheLimitCountedSince(long millisAgo) throws Exception {
        signIn(UID, "Ann Lee");
        Prefs.putBoolean(Prefs.KEY_SKIP_INSTRUCTION, true);
        campaign("en", "k1", "vid1", 1L, true);
        Map<String, Object> stats = new HashMap<String, Object>();
        stats.put("sub", 30);
        // time marks when the day's count started; the countdown runs from it.
        stats.put("time", System.currentTimeMillis() - millisAgo);
        write("users/" + UID + "/todayStats", stats);
        openSubTab();
        idleFor(1000);
    }

    @Test
    public void dailyLimitShowsItsCountdownAndUpgradeWhileVipGetsTenMore() throws Exception {
        openAtTheLimitCountedSince(3600 * 1000);
        // 30 subscriptions hit the limit, so the tab shows the no-campaign layout instead of a
        // video.
        assertEquals(View.VISIBLE, view(R.id.no_campaign_layout).getVisibility());
        assertEquals("Limit reached", ((TextView) view(R.id.txtNoPage)).getText().toString());
        String countdown = ((TextView) view(R.id.txt_no_channel_extra)).getText().toString();
        // Counting started one hour ago in a 20-hour window, so 19:00:00 remains, shown as 18:59
        // once a second or more has passed.
        assertTrue(countdown, countdown.matches("You subscribed 30 channels today\\. Come back in 18:59:\\d\\d"));
        TextView upgrade = (TextView) view(R.id.btn_reload);
        assertEquals("Upgrade", upgrade.getText().toString());
        upgrade.performClick();
        Intent shop = shadowOf(main).getNextStartedActivity();
        assertEquals(MuaHangActivity.class.getName(), shop.getComponent().getClassName());
        // Upgrade opens the shop with EXTRA_OPEN_VIP set.
        assertTrue(shop.getBooleanExtra(IntentExtras.EXTRA_OPEN_VIP, false));

        // a restored VIP subscription raises the limit by 10
        Purchase vip = new Purchase("{\"orderId\":\"GPA.3300-0001\",\"productId\":\"subchat.monthly\","
                + "\"purchaseState\":0,\"acknowledged\":true,\"purchaseToken\":\"t1\"}", "");
        // The billing client is made to report this purchase as owned, so the next opening of the
        // tab finds VIP active.
        BillingClient.offerForTest(new ArrayList<SkuDetails>(), Collections.singletonList(vip));
        openSubTab();
        idleFor(1000);
        // With VIP the limit becomes 40, so a count of 30 no longer blocks and vid1 is offered.
        assertEquals("vid1", subscribedVideo());
    }

    @Test
    public void theDailyLimitLiftsWhenItsCountdownEnds() throws Exception {
        // 5 s short of the 20 hours
        openAtTheLimitCountedSince(20 * 3600 * 1000 - 5000);
        assertEquals("Limit reached", ((TextView) view(R.id.txtNoPage)).getText().toString());

        idleFor(5000);
        // Once the countdown reaches zero, the tab shows a campaign again without being reopened.
        assertEquals(View.VISIBLE, view(R.id.page_like_content_layout).getVisibility());
        assertEquals("vid1", subscribedVideo());
    }
}
