/*
 * Checks the main screen and the screens its drawer reaches. `openMain` signs in and starts the
 * main screen. `drawer` fires a drawer item and returns the intent it started. `purchase` and
 * `product` build billing objects for BillingClient.offerForTest, which sets what the billing flow
 * reports. The tests follow the coin balance in the database, tab switching, the drawer's targets,
 * the rating dialog, sign-out, ad rewards, the daily promotion chosen from the server date,
 * purchase restore and buying, and the invite screen. Several also check that a destroyed screen
 * no longer reacts to later database or ad events.
 */
package sub4sub.subchat;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import sub4sub.subchat.util.IntentExtras;
import sub4sub.subchat.util.ServerClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppSupport {

    private static long remote(String key) {
        // Expected coin amounts are read from remote config, so the tests follow whatever the
        // config holds rather than fixed numbers.
        return FirebaseRemoteConfig.getInstance().getLong(key);
    }

    private MainActivity openMain() throws Exception {
        signIn(UID, "Ann Lee");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work queued during start-up before the test looks at the screen.
        idle();
        return main;
    }

    private static Intent drawer(MainActivity main, int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
        // Returns null when the item started nothing, as the rate item does when it only opens its
        // dialog.
        return shadowOf(main).getNextStartedActivity();
    }

    private static Purchase purchase(String sku, String orderId) throws Exception {
        // The purchase token is token- plus the sku, and that token is the key the purchase is
        // filed under in the database.
        return new Purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":1700000000000,"
                + "\"purchaseToken\":\"token-" + sku + "\",\"purchaseState\":0}", "signature");
    }

    private static SkuDetails product(String sku, String type) throws Exception {
        // type is inapp or subs, the billing library's values for one-time products and
        // subscriptions.
        return new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"$1.99\"}");
    }

    @Test
    public void coinBalanceComesFromTheDatabaseAndFollowsIt() throws Exception {
        write("users/" + UID + "/coin", 1200);
        MainActivity main = openMain();
        TextView coin = main.findViewById(R.id.coin);
        assertEquals("1200", coin.getText().toString());
        // A later write updates the label without building a new screen.
        write("users/" + UID + "/coin", 1500);
        assertEquals("1500", coin.getText().toString());
    }

    @Test
    public void aNewUserStartsAtZeroCoinsAndNobodySignedInGoesToSignIn() throws Exception {
        openMain();
        // Opening the main screen writes 0 coins for a user who had none.
        assertEquals(0L, read("users/" + UID + "/coin").getValue());

        FirebaseAuth.getInstance().signOut();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nobody signed in, the main screen sends the user to sign-in and finishes.
        assertEquals(ManHinhDangNhapActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void theViewTabShowsFirstAndEachTabReplacesTheShownOne() throws Exception {
        MainActivity main = openMain();
        FragmentManager fragments = main.getSupportFragmentManager();
        // Tags map to tabs as one campaigns, two sub, three view, four like and five chat.
        assertTrue(fragments.findFragmentByTag("three").isVisible());

        BottomNavigationView tabs = main.findViewById(R.id.navigation);
        // items and tags pair by index; View comes last, so the loop ends on the tab it started
        // from.
        int[] items = {R.id.navigation_campaign, R.id.navigation_sub, R.id.navigation_like, R.id.navigation_chat, R.id.navigation_view};
        String[] tags = {"one", "two", "four", "five", "three"};
        for (int i = 0; i < items.length; i++) {
            // a switch within 500 ms of the last one is ignored (by the wall clock)
            idleFor(510);
            tabs.setSelectedItemId(items[i]);
            idle();
            for (String tag : tags) {
                // Tabs never opened have no fragment yet, hence the null check; exactly the
                // selected tab must be visible.
                boolean shown = fragments.findFragmentByTag(tag) != null && fragments.findFragmentByTag(tag).isVisible();
                assertEquals(tags[i] + " selected, " + tag, tag.equals(tags[i]), shown);
            }
        }
    }

    @Test
    public void drawerItemsOpenTheirScreensAndIntents() throws Exception {
        MainActivity main = openMain();
        Intent vip = drawer(main, R.id.nav_vip_account);
        assertEquals(MuaHangActivity.class.getName(), vip.getComponent().getClassName());
        // The VIP item opens the shop on its VIP page, and the coin item opens it on the coin
        // page.
        assertTrue(vip.getBooleanExtra(IntentExtras.EXTRA_OPEN_VIP, false));
        Intent coins = drawer(main, R.id.nav_buy_coin);
        assertEquals(MuaHangActivity.class.getName(), coins.getComponent().getClassName());
        assertFalse(coins.getBooleanExtra(IntentExtras.EXTRA_OPEN_VIP, true));
        assertEquals(CauHoiThuongGapActivity.class.getName(), drawer(main, R.id.nav_faq).getComponent().getClassName());
        assertEquals(MoiBanBeActivity.class.getName(), drawer(main, R.id.nav_share).getComponent().getClassName());
        // Feedback goes through a chooser, and the wrapped intent is a SENDTO mail whose text
        // carries the user's id.
        Intent mail = drawer(main, R.id.nav_send).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(UID));
        // The privacy item opens a view intent.
        assertEquals(Intent.ACTION_VIEW, drawer(main, R.id.private_policy).getAction());
    }

    @Test
    public void rateDialogSendsTopRatingsToTheStoreAndThanksTheOthers() throws Exception {
        MainActivity main = openMain();
        drawer(main, R.id.nav_rate);
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rating_bar)).setRating(5);
        // Five stars opens this app's details page in the store.
        assertTrue(shadowOf(main).getNextStartedActivity().getData().toString().startsWith("market://details?id=sub4sub.subchat"));

        drawer(main, R.id.nav_rate);
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rating_bar)).setRating(3);
        // Three stars starts nothing and only thanks the user.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.thank_for_rating), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logOutReturnsToSignIn() throws Exception {
        MainActivity main = openMain();
        assertEquals(ManHinhDangNhapActivity.class.getName(), drawer(main, R.id.nav_logout).getComponent().getClassName());
        // Logging out also clears the Firebase user and closes the main screen.
        assertTrue(main.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void watchingAnAdWritesTheRewardToTheCoinLog() throws Exception {
        MainActivity main = openMain();
        drawer(main, R.id.nav_xem_quang_cao);
        // The ad reward is logged as coinLog/coin with the configured amount, and the toast names
        // the same number.
        assertEquals(remote("subchat_video_reward"), read("users/" + UID + "/coinLog/coin").getValue());
        assertEquals(String.format(main.getString(R.string.nhan_duoc_coin), remote("subchat_video_reward")), ShadowToast.getTextOfLatestToast());
    }

    // a server date whose promotion seed (day of month + month) is the given one
    private static void serverDateWithSeed(int seed) {
        // Walks day by day from a fixed start until the day of month plus the zero-based
        // Calendar.MONTH equals the seed, so seed 1 is met on day 1 of month index 0.
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.JANUARY, 1, 10, 0, 0);
        while (day.get(Calendar.DAY_OF_MONTH) + day.get(Calendar.MONTH) != seed) {
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        // The clock is set directly, so the screens built next read this date as the server's.
        ServerClock.getInstance().setServerTime(day.getTime());
    }

    @Test
    public void promotionBannerAndBuyScreenOfferTheSamePackageOnTheSameDays() throws Exception {
        serverDateWithSeed(1);
        MainActivity main = openMain();
        // On a promotion day the banner takes the place of the ad.
        assertEquals(View.VISIBLE, main.findViewById(R.id.promotion_package_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        // The promotion offers twice the mini package's coins, and the shop shows the same text.
        String offer = String.format(main.getString(R.string.mua_coin), 2 * remote("subchat_purchase_mini_new"));
        assertEquals(offer, ((TextView) main.findViewById(R.id.txtCoinPromotionPackage)).getText().toString());
        MuaHangActivity buy = Robolectric.buildActivity(MuaHangActivity.class).setup().get();
        assertEquals(View.VISIBLE, buy.findViewById(R.id.promotion_package_layout).getVisibility());
        assertEquals(offer, ((TextView) buy.findViewById(R.id.txtCoinPromotionPackage)).getText().toString());

        // Seed 2 is a day without the promotion on both screens.
        serverDateWithSeed(2);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.promotion_package_layout).getVisibility());
        buy = Robolectric.buildActivity(MuaHangActivity.class).setup().get();
        assertEquals(View.GONE, buy.findViewById(R.id.promotion_package_layout).getVisibility());

        // a server time that a caller keeps does not move on with the clock
        Date kept = ServerClock.getInstance().getServerTime();
        long keptTime = kept.getTime();
        idleFor(1000);
        ServerClock.getInstance().getServerTime();
        // getServerTime hands out a Date that later calls do not move, so a caller may keep it.
        assertEquals(keptTime, kept.getTime());
    }

    @Test
    public void onlyTheOpenMainScreenGrantsAnAdsReward() throws Exception {
        signIn(UID, "Ann Lee");
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        // The first screen is destroyed before the ad is watched.
        closed.pause().stop().destroy();
        MainActivity main = openMain();
        drawer(main, R.id.nav_xem_quang_cao);
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // Toast's mContext field is read by reflection to show that no toast came from the
            // destroyed screen.
            assertNotSame(closed.get(), ReflectionHelpers.getField(toast, "mContext"));
        }
    }

    @Test
    public void ownedPurchasesAreRestoredAtStart() throws Exception {
        // The store reports two owned purchases and no products.
        BillingClient.offerForTest(Collections.<SkuDetails>emptyList(), Arrays.asList(
                purchase("subchat.minipackage", "order-1"), purchase("subchat.monthly", "GPA.3300-1")));
        openMain();
        // The mini package is recorded under its token with the configured coins.
        assertEquals(remote("subchat_purchase_mini_new"), read("purchases/" + UID + "/token-subchat.minipackage/coin").getValue());
        // The monthly subscription makes the user VIP both in the static flag and in the database,
        // and its sku is stored.
        assertTrue(MyChannelApplication.isVip);
        assertEquals(true, read("users/" + UID + "/vip").getValue());
        assertEquals("subchat.monthly", read("users/" + UID + "/subscription/sku").getValue());
    }

    @Test
    public void buyScreenAnswersUnpaidUnlessAPurchaseIsMade() throws Exception {
        signIn(UID, "Ann Lee");
        BillingClient.offerForTest(Arrays.asList(product("subchat.minipackage", "inapp"), product("subchat.monthly", "subs")),
                Collections.<Purchase>emptyList());
        MuaHangActivity buy = Robolectric.buildActivity(MuaHangActivity.class).setup().get();
        idle();
        assertEquals("$1.99", ((TextView) buy.findViewById(R.id.price_mini_package)).getText().toString());
        // With no purchase offered, the buy ends in the failure toast and leaves no record.
        buy.findViewById(R.id.buy_mini).performClick();
        idle();
        assertEquals(buy.getString(R.string.mua_that_bai), ShadowToast.getTextOfLatestToast());
        assertFalse(read("purchases/" + UID).exists());

        BillingClient.offerForTest(Arrays.asList(product("subchat.minipackage", "inapp"), product("subchat.monthly", "subs")),
                Arrays.asList(purchase("subchat.minipackage", "order-2")));
        Intent openVip = new Intent().putExtra(IntentExtras.EXTRA_OPEN_VIP, true);
        // EXTRA_OPEN_VIP opens the shop with its VIP layout shown.
        buy = Robolectric.buildActivity(MuaHangActivity.class, openVip).setup().get();
        idle();
        assertEquals(View.VISIBLE, buy.findViewById(R.id.vip_account_layout).getVisibility());
        buy.findViewById(R.id.buy_mini).performClick();
        idle();
        long coins = remote("subchat_purchase_mini_new");
        assertEquals(String.format(buy.getString(R.string.mua_thanh_cong), coins), ShadowToast.getTextOfLatestToast());
        Map<?, ?> records = (Map<?, ?>) read("purchases/" + UID).getValue();
        // The record is push-keyed, and its single entry holds the configured coins.
        assertEquals(coins, ((Map<?, ?>) records.values().iterator().next()).get("coin"));

        BillingClient.offerForTest(Arrays.asList(product("subchat.monthly", "subs")), Arrays.asList(purchase("subchat.monthly", "GPA.3300-2")));
        buy = Robolectric.buildActivity(MuaHangActivity.class, openVip).setup().get();
        idle();
        // The flag is cleared first, so the assertion below proves the subscription buy set it.
        MyChannelApplication.isVip = false;
        buy.findViewById(R.id.vip_account_month).performClick();
        idle();
        assertTrue(MyChannelApplication.isVip);
        assertEquals(buy.getString(R.string.update_vip_account_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inviteScreenShowsKeepsCopiesAndSharesTheLinkListsReferralsAndClaims() throws Exception {
        signIn(UID, "Ann Lee");
        write("users/friend-2/profile/name", "Bo Tran");
        // The referral's value and the unclaimed reward are both 150, the amount the claim toast
        // names.
        write("users/" + UID + "/referrals/friend-2", 150);
        write("users/" + UID + "/unclaimedReward", 150);
        ActivityController<MoiBanBeActivity> controller = Robolectric.buildActivity(MoiBanBeActivity.class).setup();
        MoiBanBeActivity invite = controller.get();
        idle();
        String link = ((TextView) invite.findViewById(R.id.txt_invite_link)).getText().toString();
        assertTrue(link, link.startsWith("https://links.example/"));
        // The link is saved in Prefs under KEY_INVITE_LINK, which a later visit reads back.
        assertEquals(link, sub4sub.subchat.util.Prefs.getString(sub4sub.subchat.util.Prefs.KEY_INVITE_LINK, ""));

        invite.findViewById(R.id.invite_copy_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the link into the first clip item.
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        invite.findViewById(R.id.invite_share_button).performClick();
        Intent share = shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Share wraps the text in a chooser, and the text ends with a colon, a space and the link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(": " + link));

        androidx.recyclerview.widget.RecyclerView list = invite.findViewById(R.id.invite_friend_recycler_view);
        // The list has no size in a test, so it is measured and laid out by hand so that its rows
        // get bound.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        idle();
        assertEquals("Bo Tran", ((TextView) list.getChildAt(0).findViewById(R.id.txtUserName)).getText().toString());

        Button claim = invite.findViewById(R.id.btn_claim_rewards);
        claim.performClick();
        idle();
        // A claim writes a claimRequest, disables the button and toasts the unclaimed 150.
        assertTrue(read("users/" + UID + "/claimRequest").exists());
        assertFalse(claim.isClickable());
        assertEquals(String.format(invite.getString(R.string.nhan_duoc_coin), 150), ShadowToast.getTextOfLatestToast());

        // a second visit keeps the stored link
        MoiBanBeActivity again = Robolectric.buildActivity(MoiBanBeActivity.class).setup().get();
        // A new screen shows the stored link rather than making another.
        assertEquals(link, ((TextView) again.findViewById(R.id.txt_invite_link)).getText().toString());
        // and shares it even once the user is signed out
        FirebaseAuth.getInstance().signOut();
        again.findViewById(R.id.invite_share_button).performClick();
        share = shadowOf(again).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(": " + link));

        // a closed screen no longer follows its referrals' profiles
        TextView name = list.getChildAt(0).findViewById(R.id.txtUserName);
        // After destroy, a change to the profile leaves the bound row as it was.
        controller.pause().stop().destroy();
        write("users/friend-2/profile/name", "Bo Van");
        assertEquals("Bo Tran", name.getText().toString());
    }

    @Test
    public void faqScreenShowsAndItsBackButtonCloses() {
        CauHoiThuongGapActivity faq = Robolectric.buildActivity(CauHoiThuongGapActivity.class).setup().get();
        // The toolbar's back view finishes the screen.
        faq.findViewById(R.id.toolbar_back).performClick();
        assertTrue(faq.isFinishing());
    }
}
