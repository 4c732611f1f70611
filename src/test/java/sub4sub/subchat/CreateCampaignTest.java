/*
 * Covers the three screens that create subscriber, like and view campaigns. `open` signs in, sets
 * the coin balance and starts a screen with the chosen video and the videos that already have
 * campaigns; `pick`, `language` and `order` then drive it as a user would. `created` reads back
 * the single campaign written under a language and checks that the key stored in it matches the
 * entry in the user's campaign index. Further tests pin each screen's price formula, the coin
 * check against the shop, refusal of duplicates or a missing video, and what happens when a screen
 * closes or nobody is signed in.
 */
package sub4sub.subchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import sub4sub.subchat.subviewlike.LikeTaoChienDichActivity;
import sub4sub.subchat.subviewlike.SubTaoChienDichActivity;
import sub4sub.subchat.subviewlike.ViewTaoChienDichActivity;
import sub4sub.subchat.util.DatabaseHelper;
import sub4sub.subchat.util.IntentExtras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CreateCampaignTest extends AppSupport {

    // Signs in with the given coins and opens a create screen as the video picker does.
    private static <T extends Activity> T open(Class<T> screen, long coin, String video, String... existing) throws Exception {
        signIn(UID, "Ann Lee");
        // The balance is written before the screen starts, so the coin check made at order time
        // sees this amount.
        write("users/" + UID + "/coin", coin);
        // The existing list is always sent, empty when no strings are given; a null video puts a
        // null id extra, which subScreenOpenedWithoutAVideoRefusesToOrder relies on.
        Intent intent = new Intent().putExtra(IntentExtras.EXTRA_VIDEO_ID, video)
                .putStringArrayListExtra(IntentExtras.EXTRA_SELECTED_VIDEOS, new ArrayList<>(Arrays.asList(existing)));
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Runs work queued while the screen started, such as the balance read, before the test
        // acts on it.
        idle();
        return activity;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    // Opens a picker dialog with its button, turns the wheel to the index and presses Select.
    private static void pick(Activity screen, int button, int index) {
        screen.findViewById(button).performClick();
        // The number wheel lives in the dialog the button just opened, found as the latest dialog
        // shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.number_picker)).setValue(index);
        dialog.findViewById(R.id.btnSelect).performClick();
    }

    @SuppressWarnings("unchecked")
    private static void language(Activity screen, String name) {
        Spinner spinner = screen.findViewById(R.id.spiner);
        // The spinner is addressed by its shown name; the adapter turns that name into the
        // position to select.
        spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(name));
        idle();
    }

    // Presses Order and, where a confirm dialog comes up, its positive button.
    private static void order(Activity screen) {
        // Recorded dialogs are cleared first, so a dialog from an earlier order is never clicked
        // again and a null result means this press opened none.
        ShadowAlertDialog.reset();
        screen.findViewById(R.id.btn_order_done).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Not every press brings up a confirm, for example when the coins fall short, so the click
        // happens only when a dialog appeared.
        if (confirm != null) {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    // The one campaign under root/language, checked against its key and its index entry.
    private static Map<?, ?> created(String root, String language, int type) {
        // Campaigns are stored as root/language/pushKey, and exactly one must exist under the
        // language.
        DataSnapshot campaigns = read(root + "/" + language);
        assertEquals(1, campaigns.getChildrenCount());
        DataSnapshot campaign = campaigns.getChildren().iterator().next();
        Map<?, ?> fields = (Map<?, ?>) campaign.getValue();
        // The stored key is the language and push key joined by a slash, the same form
        // LikeViewTabsTest writes by hand for its seeds.
        String key = language + "/" + campaign.getKey();
        assertEquals(key, fields.get("key"));
        assertEquals(UID, fields.get("ownId"));
        DataSnapshot index = read("users/" + UID + "/campaigns");
        assertEquals(1, index.getChildrenCount());
        Map<?, ?> entry = (Map<?, ?>) index.getChildren().iterator().next().getValue();
        assertEquals(key, entry.get("key"));
        // The index holds the type as a number, and the database hands whole numbers back as Long,
        // hence the longValue comparison.
        assertEquals((long) type, ((Number) entry.get("type")).longValue());
        return fields;
    }

    private static void assertClosesOk(Activity screen, long delay) {
        // RESULT_OK is set at once, but the screen finishes only after the given delay: 500 ms for
        // sub and like, none for view.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        idleFor(delay);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void subCampaignIsWrittenWithItsIndexAndTheScreenClosesOk() throws Exception {
        SubTaoChienDichActivity screen = open(SubTaoChienDichActivity.class, 5000, "@vid1");
        pick(screen, R.id.btn_number_sub, 3);
        // Index 3 picks 30 subscribers at 40 coins (100% for all) plus 60 s each: 30 × (40 + 60) =
        // 3000.
        assertEquals("3000", text(screen, R.id.btn_total_cost));
        order(screen);

        Map<?, ?> campaign = created(DatabaseHelper.SUB_CAMPAIGNS_PATH, "all", DatabaseHelper.subCampaignType);
        assertEquals("vid1", campaign.get("videoId"));
        // The written order, rate and time match that pick: 30 subscribers, 40 coins, 60 s.
        assertEquals(30L, campaign.get("order"));
        assertEquals(40L, campaign.get("rate"));
        assertEquals(60L, campaign.get("timeR"));
        assertEquals(screen.getString(R.string.create_campaign_success), ShadowToast.getTextOfLatestToast());
        assertClosesOk(screen, 500);
    }

    @Test
    public void likeCampaignOfAShortIsWrittenUnderTheChosenLanguage() throws Exception {
        LikeTaoChienDichActivity screen = open(LikeTaoChienDichActivity.class, 5000, "!sh1");
        // Choosing English files the campaign under en instead of all.
        language(screen, "English");
        order(screen);

        Map<?, ?> campaign = created(DatabaseHelper.LIKE_CAMPAIGNS_PATH, "en", DatabaseHelper.likeCampaignType);
        // The leading ! or @ of the video extra is dropped from the stored id.
        assertEquals("sh1", campaign.get("videoId"));
        assertEquals(10L, campaign.get("order"));
        // For this short in English the rate is 52, which is 40 raised by 30%, and the time is 15
        // s.
        assertEquals(52L, campaign.get("rate"));
        assertEquals(15L, campaign.get("timeR"));
        assertClosesOk(screen, 500);
    }

    @Test
    public void viewCampaignCanBeOrderedOnceThePlayerHasLoadedTheVideo() throws Exception {
        signIn(UID, "Ann Lee");
        write("users/" + UID + "/coin", 10000L);
        ActivityController<ViewTaoChienDichActivity> controller = Robolectric.buildActivity(
                ViewTaoChienDichActivity.class, new Intent().putExtra(IntentExtras.EXTRA_VIDEO_ID, "@vid3"));
        // The chain stops short of visible(), so the player has not loaded and reported the video
        // yet.
        ViewTaoChienDichActivity screen = controller.create().start().postCreate(null).resume().get();
        // the player has not reported the video yet
        screen.findViewById(R.id.btn_order_done).performClick();
        // Ordering at this point only toasts, and nothing is written under the view root.
        assertEquals(screen.getString(R.string.video_not_playable), ShadowToast.getTextOfLatestToast());
        assertNull(read(DatabaseHelper.VIEW_CAMPAIGNS_PATH).getValue());

        // Making the screen visible lets the player load, after which ordering goes through.
        controller.visible();
        idle();
        pick(screen, R.id.btn_number_view, 3);
        // Index 3 picks 100 views at 60 s each and 100% for all: 100 × 60 = 6000.
        assertEquals("6000", text(screen, R.id.btn_total_cost));
        order(screen);

        Map<?, ?> campaign = created(DatabaseHelper.VIEW_CAMPAIGNS_PATH, "all", DatabaseHelper.viewCampaignType);
        assertEquals("vid3", campaign.get("videoId"));
        assertEquals(100L, campaign.get("order"));
        assertEquals(60L, campaign.get("timeR"));
        // The view screen finishes with no delay.
        assertClosesOk(screen, 0);
    }

    // Totals after each step: as opened, after the count and time pickers, with the device language and
    // with another one; then a short's total, and a VIP's total and saving.
    private static void assertPrices(Class<? extends Activity> type, int countButton, int countIndex, int timeIndex,
                                     String... totals) throws Exception {
        // Zero coins is enough, since only the shown totals are checked and nothing is ordered.
        Activity screen = open(type, 0, "@v1");
        assertEquals(totals[0], text(screen, R.id.btn_total_cost));
        // Without VIP the button offers the upgrade; for a VIP it shows the saving instead.
        assertEquals(screen.getString(R.string.upgrade), text(screen, R.id.btn_vip_account));
        pick(screen, countButton, countIndex);
        assertEquals(totals[1], text(screen, R.id.btn_total_cost));
        pick(screen, R.id.btn_time_required, timeIndex);
        assertEquals(totals[2], text(screen, R.id.btn_total_cost));
        language(screen, "English");
        assertEquals(totals[3], text(screen, R.id.btn_total_cost));
        language(screen, "French");
        // French is priced above English, which is priced above all, as the traced totals below
        // show.
        assertEquals(totals[4], text(screen, R.id.btn_total_cost));
        // Upgrade opens the shop on its VIP page
        screen.findViewById(R.id.btn_vip_account).performClick();
        Intent shop = shadowOf(screen).getNextStartedActivity();
        assertEquals(MuaHangActivity.class.getName(), shop.getComponent().getClassName());
        assertTrue(shop.getBooleanExtra(IntentExtras.EXTRA_OPEN_VIP, false));

        // A ! prefix opens a short, priced from a fresh screen's default count and time.
        assertEquals(totals[5], text(open(type, 0, "!v1"), R.id.btn_total_cost));
        // The flag is static and set before the next open, so that screen prices as VIP.
        MyChannelApplication.isVip = true;
        Activity vip = open(type, 0, "@v1");
        assertEquals(totals[6], text(vip, R.id.btn_total_cost));
        assertEquals(totals[7], text(vip, R.id.btn_vip_account));
    }

    /**
     * Traced: 10 × (40 + 60) = 1000; 300 at index 12 = 30000; 45 s at time index 1 gives 300 × 85
     * = 25500; English 300 × (44 + 45) = 26700; French 300 × (48 + 45) = 27900; short 10 × (40 ×
     * 120% + 15) = 630; VIP 900, 100 below 1000.
     */
    @Test
    public void subPriceFollowsCountTimeLanguageShortAndVip() throws Exception {
        // (40 coins * language % + seconds) * subscribers
        assertPrices(SubTaoChienDichActivity.class, R.id.btn_number_sub, 12, 1,
                "1000", "30000", "25500", "26700", "27900", "630", "900", "-100");
    }

    /**
     * Traced: 100 likes at index 10 = 10000; 120 s at time index 4 gives 100 × 160 = 16000;
     * English 100 × (44 + 120) = 16400; French 100 × (48 + 120) = 16800.
     */
    @Test
    public void likePriceFollowsCountTimeLanguageShortAndVip() throws Exception {
        // (40 coins * language % + seconds) * likes
        assertPrices(LikeTaoChienDichActivity.class, R.id.btn_number_like, 10, 4,
                "1000", "10000", "16000", "16400", "16800", "630", "900", "-100");
    }

    /**
     * Traced: 50 views × 60 s = 3000; 100 views = 6000; 45 s gives 4500; English × 110% = 4950;
     * French × 120% = 5400; short 50 × 15 × 120% = 900; VIP 2700, 300 below 3000.
     */
    @Test
    public void viewPriceFollowsCountTimeLanguageShortAndVip() throws Exception {
        // views * seconds * language %
        assertPrices(ViewTaoChienDichActivity.class, R.id.btn_number_view, 3, 1,
                "3000", "6000", "4500", "4950", "5400", "900", "2700", "-300");
    }

    @Test
    public void tooFewCoinsOpenTheShopAndExactlyEnoughCreates() throws Exception {
        // Each row holds a screen, its campaign root and the cost of that screen's default order.
        Object[][] screens = {
                {SubTaoChienDichActivity.class, DatabaseHelper.SUB_CAMPAIGNS_PATH, 1000L},
                {LikeTaoChienDichActivity.class, DatabaseHelper.LIKE_CAMPAIGNS_PATH, 1000L},
                {ViewTaoChienDichActivity.class, DatabaseHelper.VIEW_CAMPAIGNS_PATH, 3000L}};
        for (Object[] s : screens) {
            long cost = (Long) s[2];
            Activity screen = open((Class<? extends Activity>) s[0], 0, "@v1");
            order(screen);
            // With no coins at all, ordering ends in the not-enough-coins toast.
            assertEquals(screen.getString(R.string.not_enough_coin), ShadowToast.getTextOfLatestToast());

            // One coin under the cost sends the user to the shop's coin page rather than its VIP
            // page, and nothing is written.
            write("users/" + UID + "/coin", cost - 1);
            order(screen);
            Intent shop = shadowOf(screen).getNextStartedActivity();
            assertEquals(MuaHangActivity.class.getName(), shop.getComponent().getClassName());
            assertFalse(shop.getBooleanExtra(IntentExtras.EXTRA_OPEN_VIP, true));
            assertNull(read((String) s[1]).getValue());

            // The exact cost is accepted, so the check is balance at least cost, not more than
            // cost.
            write("users/" + UID + "/coin", cost);
            order(screen);
            // No language was chosen, so the campaign lands under all.
            assertEquals(1, read(s[1] + "/all").getChildrenCount());
        }
    }

    @Test
    public void videoThatAlreadyHasACampaignIsRefused() throws Exception {
        Class<?>[] screens = {SubTaoChienDichActivity.class, LikeTaoChienDichActivity.class};
        for (Class<?> type : screens) {
            // The id after @ is dup, which is already in the existing list, so the screen refuses
            // it.
            Activity screen = open((Class<? extends Activity>) type, 5000, "@dup", "other", "dup");
            order(screen);
            AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(screen.getString(R.string.create_campaign_dupplicated), shadowOf(refusal).getMessage());
            // Confirming the refusal closes the screen without creating anything.
            refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(screen.isFinishing());
        }
        assertNull(read(DatabaseHelper.SUB_CAMPAIGNS_PATH).getValue());
        assertNull(read(DatabaseHelper.LIKE_CAMPAIGNS_PATH).getValue());
        // Neither screen wrote a campaign or an index entry.
        assertNull(read("users/" + UID + "/campaigns").getValue());
    }

    @Test
    public void subScreenOpenedWithoutAVideoRefusesToOrder() throws Exception {
        // With a null video id, ordering ends in a toast and no write.
        SubTaoChienDichActivity screen = open(SubTaoChienDichActivity.class, 5000, null);
        order(screen);
        assertEquals(screen.getString(R.string.kenh_khong_tim_thay), ShadowToast.getTextOfLatestToast());
        assertNull(read(DatabaseHelper.SUB_CAMPAIGNS_PATH).getValue());
    }

    @Test
    public void aClosedViewCreateScreenStopsFollowingTheCoinBalance() throws Exception {
        signIn(UID, "Ann Lee");
        write("users/" + UID + "/coin", 100L);
        ActivityController<ViewTaoChienDichActivity> controller = Robolectric.buildActivity(
                ViewTaoChienDichActivity.class, new Intent().putExtra(IntentExtras.EXTRA_VIDEO_ID, "@v1")).setup();
        idle();
        TextView coin = controller.get().findViewById(R.id.coin);
        assertEquals("100", coin.getText().toString());
        // After destroy the label keeps 100 even though the balance moves to 200.
        controller.pause().stop().destroy();
        write("users/" + UID + "/coin", 200L);
        assertEquals("100", coin.getText().toString());
    }

    @Test
    public void createScreensCloseWhenNobodyIsSignedIn() {
        Intent intent = new Intent().putExtra(IntentExtras.EXTRA_VIDEO_ID, "@vid1");
        // With nobody signed in, each screen finishes during setup.
        assertTrue(Robolectric.buildActivity(SubTaoChienDichActivity.class, intent).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(LikeTaoChienDichActivity.class, intent).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(ViewTaoChienDichActivity.class, intent).setup().get().isFinishing());
    }
}
