/*
 * Hosts the app's main screen: a side drawer, a bottom bar that switches among five tagged
 * fragments in one container, a live coin balance, a banner ad or a dated promotion card, and
 * rewarded video ads. onCreate wires everything in a fixed order: ads, fragments, the promotion
 * check, a Play Billing connection that queries products and replays owned purchases, navigation,
 * and then database listeners, which are skipped with a sign-out when no user reference exists.
 * Every purchase goes through handlePurchase: coin packs are consumed and then recorded with a
 * coin amount from remote config, and other purchases whose order id contains a marker are
 * acknowledged and make the user VIP. Rewarded ads alternate between AdMob and Unity, timed by
 * timestamps kept in fields, and both networks credit coins through grantVideoReward. onDestroy
 * detaches the coin listener, the Unity listener and the countdown timer that onCreate registered.
 */
package sub4sub.subchat;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import sub4sub.subchat.model.CoinRecord;
import sub4sub.subchat.model.PurchaseRecord;
import sub4sub.subchat.subviewlike.LikeFragment;
import sub4sub.subchat.subviewlike.SubscribeFragment;
import sub4sub.subchat.subviewlike.ViewVideoFragment;
import sub4sub.subchat.util.CustomTextView;
import sub4sub.subchat.util.DatabaseHelper;
import sub4sub.subchat.util.ImageLoadCallback;
import sub4sub.subchat.util.IntentExtras;
import sub4sub.subchat.util.Prefs;
import sub4sub.subchat.util.ServerClock;

/**
 * Implements its fragments' listener interfaces so they can call back for ads, coin changes and
 * logout; the activity is also the drawer's item listener.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        CampaignFragment.OnCampaignInteractionListener,
        LikeFragment.LikeFragmentListener,
        SubscribeFragment.SubscribeListener,
        ViewVideoFragment.OnFragmentInteractionListener,
        ChatFragment.OnFragmentInteractionListener {

    /**
     * Assigned in onCreate before the user-reference check, so signOut can use it even on the
     * early-return path.
     */
    private FirebaseAuth firebaseAuth;
    /**
     * The five fragments are created once in onCreate and reused; showFragment adds each one under
     * a fixed tag the first time its tab is chosen.
     */
    private CampaignFragment campaignFragment;
    private SubscribeFragment subscribeFragment;
    private ViewVideoFragment viewVideoFragment;
    private LikeFragment likeFragment;
    private ChatFragment chatFragment;
    /**
     * Set in onCreate, but showFragment also fetches it itself if it is still null.
     */
    private FragmentManager fragmentManager;
    /**
     * Local copy of the coin value in the database: the value listener overwrites it, and
     * onCoinsEarned adds to it between updates.
     */
    private long coinBalance = 0L;
    private CustomTextView coinText;
    /**
     * Created in onCreate; dismissProgressDialog closes it after a coin-pack consume succeeds.
     */
    private ProgressDialog progressDialog;
    private ImageView headerIconView;
    private TextView headerUsernameText;
    private TextView headerEmailText;
    /**
     * Replaced on every showRateDialog call; the rating listener dismisses whichever instance the
     * field holds at that moment.
     */
    private Dialog rateDialog;
    private BottomNavigationView bottomNavigationView;
    /**
     * Null while no AdMob rewarded ad is loaded. adLoadCallback sets it and onAction clears it
     * right after showing, so onAction falls back to Unity while it is null.
     */
    private RewardedAd rewardedAd;
    /**
     * Kept as a field so onAction can reuse the same callback when it reloads an ad.
     */
    private RewardedAdLoadCallback adLoadCallback;
    private IUnityAdsListener unityAdsListener;
    /**
     * The reference and listener are both kept so onDestroy can detach the listener from the same
     * node.
     */
    private DatabaseReference coinRef;
    private ValueEventListener coinListener;
    private AdView adView;

    /**
     * Uses request code 1002, so onActivityResult re-runs verifyAccountAndNetwork when the user
     * resolves the problem and returns OK.
     */
    void showPlayServicesErrorDialog(final int code) {
        GoogleApiAvailability.getInstance().getErrorDialog(
                MainActivity.this, code, 1002).show();
    }

    /**
     * Plays one rewarded ad, throttled to one attempt every 15 seconds across both networks. AdMob
     * is used when an ad is loaded and its own timer allows it: for action ids other than 2, five
     * minutes after the last AdMob ad; for id 2, ten minutes after it, and only once an AdMob ad
     * has already been shown. Otherwise Unity plays if its placement is ready, and if it is not,
     * nothing is shown.
     */
    @Override
    public void onAction(int actionId) {
        long now = System.currentTimeMillis();
        // Example: a call at 10,000 ms followed by one at 20,000 ms gives 10,000 < 15,000, so the
        // second returns without updating the stamp. With lastAdmobAdShownTime still 0, id 3
        // passes the five-minute test at once, but id 2 fails the "> 0" test, so its first ad
        // always comes from Unity.
        if (now - lastUnityAdShownTime < 15000) {
            // 15 secs
            return;
        }
        // Stamped before a network is chosen, so the 15-second window starts even when no ad ends
        // up being shown.
        lastUnityAdShownTime = now;
        // random admob/unity

        if ((rewardedAd != null && actionId != 2 && (System.currentTimeMillis() - lastAdmobAdShownTime) > 300000)
                || (rewardedAd != null && actionId == 2 && lastAdmobAdShownTime > 0 && (System.currentTimeMillis() - lastAdmobAdShownTime) > 600000)
        ) {
            OnUserEarnedRewardListener adCallback = new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem reward) {
                    // Coins are granted only from the earned-reward callback, so closing the ad
                    // before it earns grants nothing.
                    grantVideoReward();
                }
            };
            rewardedAd.show(this, adCallback);
            // Stamping right after show() starts the five- and ten-minute windows that the
            // condition above measures.
            lastAdmobAdShownTime = System.currentTimeMillis();
            // a shown ad is used up: load the next one
            rewardedAd = null;
            // Passes the same callback, so the next loaded ad lands in rewardedAd again; if
            // loading fails the field stays null and later calls use Unity.
            RewardedAd.load(this, getString(R.string.admob_reward_ad_unit_id), new AdRequest.Builder().build(), adLoadCallback);
        } else {
            Log.d("Dev", "show unity ads");
            // When Unity has nothing ready the call shows nothing; its reward comes from
            // UnityAdsListener.onUnityAdsFinish with COMPLETED.
            if (UnityAds.isReady(rewardedPlacementId)) {
                UnityAds.show(this, rewardedPlacementId);
            }
        }
    }

    /**
     * Adds a fragment's coins to the displayed balance at once; the database listener replaces the
     * figure on its next update.
     */
    @Override
    public void onCoinsEarned(long coins) {
        try {
            coinBalance += coins;
        } catch (Exception ex) {
            coinBalance = 0;
        }
        coinText.setText("" + coinBalance);
    }

    /**
     * The campaign URL is ignored; any logout request from a fragment runs the full signOut.
     */
    @Override
    public void onLogoutRequested(Uri campaignUrl) {
        signOut();
    }

    /**
     * Every drawer item closes the drawer afterwards and returns true to mark the item as handled.
     * The VIP and coin items open the same purchase activity and differ only in the EXTRA_OPEN_VIP
     * flag; the ad item goes through onAction with id 3, so the five-minute AdMob rule applies to
     * it.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_vip_account) {
            Intent startIntent = new Intent(this, MuaHangActivity.class);
            startIntent.putExtra(IntentExtras.EXTRA_OPEN_VIP, true);
            startActivity(startIntent);
        } else if (id == R.id.nav_buy_coin) {

            Intent startIntent = new Intent(this, MuaHangActivity.class);
            startIntent.putExtra(IntentExtras.EXTRA_OPEN_VIP, false);
            startActivity(startIntent);

        } else if (id == R.id.nav_xem_quang_cao) {

            onAction(3);

        } else if (id == R.id.nav_faq) {

            Intent startIntent = new Intent(this, CauHoiThuongGapActivity.class);
            startActivity(startIntent);

        } else if (id == R.id.nav_share) {

            shareApp();

        } else if (id == R.id.nav_send) {

            sendFeedbackEmail();

        } else if (id == R.id.nav_rate) {

            showRateDialog();

        } else if (id == R.id.nav_logout) {

            signOut();

        } else if (id == R.id.private_policy) {
            // Wrapped in try so that a device with no activity for ACTION_VIEW only prints the
            // failure instead of crashing.
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://policy.example/privacy"));
                startActivity(browserIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * The request codes belong to this class: 1002 comes from the Play services error dialog, 1000
     * from the account chooser started in pickGoogleAccount, and 1001 is only handled here. Each
     * successful outcome loops back into verifyAccountAndNetwork, which re-checks every
     * prerequisite in order.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1002:
                if (resultCode == RESULT_OK) {
                    verifyAccountAndNetwork();
                } else {
                    Toast.makeText(getApplicationContext(),
                            "This app requires Google Play Services. Please install " +
                                    "Google Play Services on your device and relaunch this app.",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            // Stores the chosen account in this activity's private preferences and on the shared
            // credential, then verifies again. A cancelled or empty result leaves the credential
            // unset and starts no retry until the next verify call.
            case 1000:
                if (resultCode == RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        SharedPreferences.Editor editor =
                                getPreferences(Context.MODE_PRIVATE).edit();
                        editor.putString("accountName", accountName);
                        editor.apply();
                        MyChannelApplication.credential.setSelectedAccountName(accountName);
                        verifyAccountAndNetwork();
                    }
                }
                break;
            case 1001:
                if (resultCode == RESULT_OK) {
                    verifyAccountAndNetwork();
                }
                break;
        }
    }

    /**
     * Back closes an open drawer first; otherwise default handling runs, and an
     * IllegalStateException it throws is printed instead of crashing the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            try {
                super.onBackPressed();
            } catch (IllegalStateException illegalStateException) {
                illegalStateException.printStackTrace();
            }
        }
    }

    /**
     * Debounce stamp shared by every showFragment call; onCreate resets it right after the first
     * tab selection.
     */
    private long lastTabSwitchTime = 0;
    /**
     * Maps each bottom tab to a showFragment code: chat 5, campaign 1, subscribe 2, like 4, view
     * 3. Ids it doesn't know return false.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationItemListener =
            new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    try {
                        switch (item.getItemId()) {
                            case R.id.navigation_chat:

                                showFragment(5);
                                return true;
                            case R.id.navigation_campaign:

                                showFragment(1);
                                return true;
                            case R.id.navigation_sub:

                                showFragment(2);
                                return true;
                            case R.id.navigation_like:

                                showFragment(4);
                                return true;
                            case R.id.navigation_view:

                                showFragment(3);
                                return true;
                        }
                    } catch (IllegalStateException illegalStateException) {
                        Log.d("dev", illegalStateException.getMessage());
                        illegalStateException.printStackTrace();
                    }
                    return false;
                }
            };

    /**
     * Ignores calls within 500 ms of the last switch. For the chosen code it re-shows the tagged
     * fragment if that exists and is hidden, and otherwise adds its instance to fragment_container
     * under that tag; then it hides every other tag that exists. Tags: one is campaign, two
     * subscribe, three video view, four like, five chat. Every show, add and hide is committed as
     * a separate transaction.
     */
    private void showFragment(int action) {
        // Example: taps at 1,000 ms and 1,300 ms; the second sees 300 < 500 and returns, leaving
        // lastTabSwitchTime at 1,000 ms.
        if ((System.currentTimeMillis() - lastTabSwitchTime) < 500) {
            return;
        }
        lastTabSwitchTime = System.currentTimeMillis();
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        switch (action) {
            // Chat tab: tag five holds chatFragment, and tags one to four are hidden.
            case 5:

                if (fragmentManager.findFragmentByTag("five") != null && fragmentManager.findFragmentByTag("five").isHidden()) {

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.show(fragmentManager.findFragmentByTag("five"));
                    fragmentTransaction.commit();
                } else {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.fragment_container, chatFragment, "five");
                    fragmentTransaction.commit();
                }
                if (fragmentManager.findFragmentByTag("one") != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(fragmentManager.findFragmentByTag("one"));
                    fragmentTransaction.commit();
                }
                if (fragmentManager.findFragmentByTag("two") != null) {

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(fragmentManager.findFragmentByTag("two"));
                    fragmentTransaction.commit();
                }
                if (fragmentManager.findFragmentByTag("three") != null) {

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(fragmentManager.findFragmentByTag("three"));
                    fragmentTransaction.commit();
                }
                if (fragmentManager.findFragmentByTag("four") != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(fragmentManager.findFragmentByTag("four"));
                    fragmentTransaction.commit();
                }
                break;
            // Campaign tab: tag one holds campaignFragment, and tags two to five are hidden.
            case 1:
                if (fragmentManager.findFragmentByTag("one") != null && fragmentManager.findFragmentByTag("one").isHidden()) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.show(fragmentManager.findFragmentByTag("one"));
                    fragmentTransaction.commit();
                } else {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.fragment_container, campaignFragment, "one");
                    fragmentTransaction.commit();
                }
                if (fragmentManager.findFragmentByTag("two") != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(fragmentManager.findFragmentByTag("two"));
                    fragmentTransaction.commit();
                }
                if (fragmentManager.findFragmentByTag("three") != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(fragmentManager.findFragmentByTag("three"));
                    fragmentTransaction.commit();
                }
                if (fragmentManager.findFragmentByTag("four") != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(fragmentManager.findFragmentByTag("four"));
                    fragmentTransaction.commit();
                }
                if (fragmentManager.findFragmentByTag("five") != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(fragmentManager.findFragmentByTag("five"));
                    fragmentTransaction.commit();
                }
                break;
            // Subscribe tab: tag two holds subscribeFragment, and all other tags are hidden.
            case 2:
                if (fragmentManager.findFragmentByTag("two") != null && fragmentManager.findFragmentByTag("two").isHidden()) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.show(fragmentManager.findFragmentByTag("two"));
                    fragmentTransaction.commit();
                } else {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.fragment_container, subscribeFragment, "two");
                    fragmentTransaction.commit();
                }
                if (fragmentManager.findFragmentByTag("one") != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(fragmentManager.findFragmentByTag("one"));
                    fragmentTransaction.commit();
                }
                if (fragmentManager.findFragmentByTag("three") != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(fragmentManager.findFragmentByTag("three"));
                    fragmentTransaction.commit();
                }
                if (fragmentManager.findFragmentByTag("four") != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(fragmentManager.findFragmentByTag("four"));
                    fragmentTransaction.commit();
                }
                if (fragmentManager.findFragmentByTag("five") != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(fragmentManager.findFragmentByTag("five"));
                    fragmentTransaction.commit();
                }
                break;
            // Like tab: tag four holds likeFragment, and all other tags are hidden.
            case 4:
                if (fragmentManager.findFragmentByTag("four") != null && fragmentManager.findFragmentByTag("four").isHidden()) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.show(fragmentManager.findFragmentByTag("four"));
                    fragmentTransaction.commit();
                } else {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.fragment_container, likeFragment, "four");
                    fragmentTransaction.commit();
                }
                if (fragmentManager.findFragmentByTag("one") != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(fragmentManager.findFragmentByTag("one"));
                    fragmentTransaction.commit();
                }
                if (fragmentManager.findFragmentByTag("two") != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(fragmentManager.findFragmentByTag("two"));
                    fragmentTransaction.commit();
                }
                if (fragmentManager.findFragmentByTag("three") != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(fragmentManager.findFragmentByTag("three"));
                    fragmentTransaction.commit();
                }
                if (fragmentManager.findFragmentByTag("five") != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(fragmentManager.findFragmentByTag("five"));
                    fragmentTransaction.commit();
                }
                break;
            // Video-view tab: tag three holds viewVideoFragment, and all other tags are hidden;
            // onCreate selects this tab first.
            case 3:
                if (fragmentManager.findFragmentByTag("three") != null && fragmentManager.findFragmentByTag("three").isHidden()) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.show(fragmentManager.findFragmentByTag("three"));
                    fragmentTransaction.commit();
                } else {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.fragment_container, viewVideoFragment, "three");
                    fragmentTransaction.commit();
                }
                if (fragmentManager.findFragmentByTag("one") != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(fragmentManager.findFragmentByTag("one"));
                    fragmentTransaction.commit();
                }
                if (fragmentManager.findFragmentByTag("two") != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(fragmentManager.findFragmentByTag("two"));
                    fragmentTransaction.commit();
                }
                if (fragmentManager.findFragmentByTag("four") != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(fragmentManager.findFragmentByTag("four"));
                    fragmentTransaction.commit();
                }
                if (fragmentManager.findFragmentByTag("five") != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(fragmentManager.findFragmentByTag("five"));
                    fragmentTransaction.commit();
                }
                break;
        }
    }

    /**
     * Passed to UnityAds.initialize in onCreate.
     */
    private String unityGameId = "YOUR_UNITY_GAME_ID";
    /**
     * With false, Unity is initialized outside its test mode.
     */
    private boolean unityTestMode = false;
    /**
     * The one Unity placement that onAction checks and shows.
     */
    private String rewardedPlacementId = "rewardedVideo";

    // used to show interleave rewarded video with admob ads every 5 minutes
    private long lastAdmobAdShownTime = 0;
    /**
     * Stamped on every onAction call that gets past the 15-second check, whichever network then
     * plays.
     */
    private long lastUnityAdShownTime = 0;

    /**
     * Order matters: views and ads are set up first, then billing and navigation, and only then
     * the database work. That work returns early through signOut when there is no user reference,
     * so everything after it, including the drawer header and the account check, runs only for a
     * logged-in user.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("Dev", "MainActivity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        coinText = findViewById(R.id.coin);
        setSupportActionBar(toolbar);

        // The initialization result is ignored; the banner and the rewarded ad are requested right
        // away.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Stores a loaded ad for onAction, or clears the field on failure so that onAction uses
        // Unity.
        adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.d("Dev", loadAdError.getMessage());
                rewardedAd = null;
            }

            @Override
            public void onAdLoaded(@NonNull RewardedAd ad) {
                rewardedAd = ad;
                Log.d("Dev", "Ad was loaded.");
            }
        };
        // Reuses the banner's request object for the first rewarded load.
        RewardedAd.load(this,
                getString(R.string.admob_reward_ad_unit_id),
                adRequest,
                adLoadCallback);

        // unity ads setup
        try {
            // The listener is registered before initialize, and onDestroy removes it; any setup
            // exception is only printed.
            unityAdsListener = new UnityAdsListener();
            UnityAds.addListener(unityAdsListener);

            UnityAds.initialize(this, unityGameId, unityTestMode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Create new fragments
        likeFragment = new LikeFragment();
        // These instances are what showFragment adds; they are never recreated while the activity
        // lives.
        campaignFragment = new CampaignFragment();
        subscribeFragment = new SubscribeFragment();
        viewVideoFragment = new ViewVideoFragment();
        chatFragment = new ChatFragment();
        fragmentManager = getSupportFragmentManager();

        // Promotion card views are bound here, before the promotion logic below reads or changes
        // them.
        closePromotionImage = findViewById(R.id.close_promote_package_image_view);
        promotionLayout = findViewById(R.id.promotion_package_layout);
        promotionPriceText = findViewById(R.id.price_promotion_package);
        promotionCoinText = findViewById(R.id.txtCoinPromotionPackage);
        basePackageCoinText = findViewById(R.id.txtCoinBasePackage);

        promotionCountdownText = findViewById(R.id.txt_promotion_package_countdown);
        // Read from remote config here; when it is false only the banner is made visible.
        promotionEnabled = FirebaseRemoteConfig.getInstance().getBoolean("subchat_enable_promote_package");

        // Tapping the card opens the coin store, not the VIP page.
        promotionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent startIntent = new Intent(MainActivity.this, MuaHangActivity.class);
                startIntent.putExtra(IntentExtras.EXTRA_OPEN_VIP, false);
                startActivity(startIntent);
            }
        });
        // Closing the card swaps it for the banner and stores the time, which holds the card back
        // for the next hour of launches.
        closePromotionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promotionLayout.setVisibility(View.GONE);
                adView.setVisibility(View.VISIBLE);
                Prefs.putLong("last_close_promote_time", System.currentTimeMillis());
            }
        });
        // Never closed reads 0, so the check below passes; after a close the card is reconsidered
        // only once more than 3,600,000 ms (one hour) have passed.
        long lastClosePromoteTime = Prefs.getLong("last_close_promote_time", 0);
        if (promotionEnabled && (System.currentTimeMillis() - lastClosePromoteTime) > 3600000) {
            // The fields come from ServerClock's time; with java.util.Date, getMonth is zero-based
            // and getDate is the day of the month.
            Date serverTime = ServerClock.getInstance().getServerTime();
            int month = serverTime.getMonth();
            int day = serverTime.getDate();
            int hour = serverTime.getHours();
            int minute = serverTime.getMinutes();
            int second = serverTime.getSeconds();
            Log.d("dev", day + " / " + month + " : " + hour + ":" + minute + ":" + second);
            boolean showPromotion = false;
            // Day plus month picks a slot from 0 to 14: slots 2 and 7 offer the mini pack at
            // double coins, 4 and 12 the large pack at double, 9 and 0 the max pack at 150
            // percent, and the other nine slots show nothing. Example: 20 March gives day 20 and
            // month 2, so (22 + 1) % 15 = 8 and there is no offer; 21 March gives 9, the max
            // offer.
            int seedNums = day + month;
            int value = (seedNums + 1) % 15;
            if (value == 2 || value == 7) {
                promotionPackageType = 1;
                // The card shows the doubled mini amount next to the plain configured amount for
                // comparison.
                promotionCoinText.setText(String.format(getString(R.string.mua_coin), 2 * FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_mini_new")));
                basePackageCoinText.setText(String.format(getString(R.string.mua_coin), FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_mini_new")));
                showPromotion = true;
            }

            if (value == 4 || value == 12) {
                promotionPackageType = 2;
                promotionCoinText.setText(String.format(getString(R.string.mua_coin), 2 * FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_lager_new")));
                basePackageCoinText.setText(String.format(getString(R.string.mua_coin), FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_lager_new")));
                showPromotion = true;
            }

            if (value == 9 || value == 0) {
                promotionPackageType = 3;
                // Multiplying before dividing keeps more precision: a configured 1,001 shows 150 *
                // 1,001 / 100 = 1,501, whereas 1,001 / 100 * 150 would give 1,500.
                promotionCoinText.setText(String.format(getString(R.string.mua_coin), 150 * FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_max_new") / 100));
                basePackageCoinText.setText(String.format(getString(R.string.mua_coin), FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_max_new")));
                showPromotion = true;
            }

            // When an offer applies, the card replaces the banner until the end of the server day;
            // the countdown is 86,400 minus the seconds already elapsed, so at 22:30:15 it is
            // 86,400 - 81,015 = 5,385 seconds.
            if (showPromotion) {
                adView.setVisibility(View.GONE);
                promotionLayout.setVisibility(View.VISIBLE);
                // count down to the end of the day
                startPromotionCountdown(86400 - (hour * 3600 + minute * 60 + second));
            } else {
                adView.setVisibility(View.VISIBLE);
                promotionLayout.setVisibility(View.GONE);
            }

        } else {
            // With the flag off, or within an hour of a close, only the banner is made visible.
            adView.setVisibility(View.VISIBLE);
        }

        // Both SKU queries append to this list; it is created before the billing connection starts
        // so that their callbacks can add to it.
        productList = new ArrayList<>();

        // Built on the application context, with purchase results routed to
        // purchasesUpdatedListener.
        BillingClient.Builder billingBuilder = BillingClient
                .newBuilder(this.getApplicationContext());
        billingBuilder.setListener(purchasesUpdatedListener);
        billingBuilder.enablePendingPurchases();
        billingClient = billingBuilder.build();

        // Once connected, queries subscription and in-app product details, then replays the
        // purchases the store already lists, so any that were not yet consumed or acknowledged go
        // through handlePurchase again.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                List<String> skuList;

                // Query to obtain product details
                skuList = new ArrayList<String>();
                skuList.add("subchat.monthly");
                skuList.add("subchat.threemonths");
                skuList.add("subchat.yearly");
                SkuDetailsParams.Builder subscriptionsParams = SkuDetailsParams.newBuilder();
                subscriptionsParams.setSkusList(skuList);
                subscriptionsParams.setType("subs");

                billingClient.querySkuDetailsAsync(subscriptionsParams.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult skuBilling,
                                                             List<SkuDetails> skuDetailsList) {
                                try {
                                    // Subscription details are appended as they come; a null list
                                    // throws, the exception is printed, and productList stays
                                    // without them.
                                    productList.addAll(skuDetailsList);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });

                skuList = new ArrayList<String>();
                skuList.add("subchat.minipackage");
                skuList.add("subchat.smallpackage");
                skuList.add("subchat.largepackage");
                skuList.add("subchat.hugepackage");
                skuList.add("subchat.maxpackage");

                skuList.add("subchat.minipromopackage");
                skuList.add("subchat.largepromopackage");
                skuList.add("subchat.maxpromopackage");

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList);
                params.setType("inapp");

                billingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult skuBilling,
                                                             List<SkuDetails> skuDetailsList) {
                                try {
                                    // Each in-app result is appended, and the promo SKU that
                                    // matches promotionPackageType puts its localized price on the
                                    // card; promotionPackageType was set earlier in onCreate, and
                                    // 0 matches no SKU.
                                    for (int i = 0; i < skuDetailsList.size(); i++) {
                                        SkuDetails product = skuDetailsList.get(i);
                                        productList.add(product);

                                        String price = product.getPrice();
                                        if (product.getSku().equals("subchat.minipromopackage") && promotionPackageType == 1) {
                                            promotionPriceText.setText(price);
                                        }
                                        if (product.getSku().equals("subchat.largepromopackage") && promotionPackageType == 2) {
                                            promotionPriceText.setText(price);
                                        }
                                        if (product.getSku().equals("subchat.maxpromopackage") && promotionPackageType == 3) {
                                            promotionPriceText.setText(price);
                                        }
                                    }

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });

                // queryPurchases returns the cached owned purchases at once; replaying them
                // through handlePurchase credits coin packs that were bought but never consumed.
                List<Purchase> alreadyPurchaseInApp = billingClient.queryPurchases("inapp").getPurchasesList();
                if (alreadyPurchaseInApp != null) {
                    for (Purchase purchase : alreadyPurchaseInApp) {
                        handlePurchase(purchase);
                    }
                }
                List<Purchase> subscriptionPurchase = billingClient.queryPurchases("subs").getPurchasesList();
                if (subscriptionPurchase != null) {
                    for (Purchase purchase : subscriptionPurchase) {
                        handlePurchase(purchase);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

        bottomNavigationView = findViewById(R.id.navigation);
        // Setting the selected item fires navigationItemListener, so the video-view fragment is
        // the first one added.
        bottomNavigationView.setOnNavigationItemSelectedListener(navigationItemListener);

        bottomNavigationView.setSelectedItemId(R.id.navigation_view);
        // Resetting the stamp after that first switch means taps within the next 500 ms are
        // ignored.
        lastTabSwitchTime = System.currentTimeMillis();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        // Brings the toolbar's drawer icon in line with the drawer's current open or closed state.
        toggle.syncState();


        //initializing firebase auth object
        firebaseAuth = FirebaseAuth.getInstance();

        //initializing progress dialog
        progressDialog = new ProgressDialog(this);

        // Tapping the balance opens the coin store.
        coinText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent startIntent = new Intent(MainActivity.this, MuaHangActivity.class);
                startIntent.putExtra(IntentExtras.EXTRA_OPEN_VIP, false);
                startActivity(startIntent);
            }
        });

        // Nothing below can run without a user reference, so the user is sent to the login screen;
        // returning skips every listener registration, and onDestroy allows for that because
        // coinListener stays null.
        if (DatabaseHelper.getUserRef() == null) {
            signOut();
            return;
        }

        // One-time read of a shared app value into MyChannelApplication.appValue; a cancelled read
        // is ignored.
        DatabaseHelper.getAppValueRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                MyChannelApplication.appValue = snapshot.getValue(String.class);
            }
        });

        final DatabaseReference databaseRef = DatabaseHelper.getCoinRef();
        coinRef = databaseRef;
        // Live listener on the user's coin node: an existing value updates the label and
        // coinBalance, and a missing node is created as 0. A cancel with "Permission denied" shows
        // a maintenance dialog that cannot be dismissed and whose OK button finishes the activity.
        coinListener = databaseRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                try {
                    // Compared with the exact text of the database error message; any other error
                    // is ignored.
                    if (databaseError.getMessage().equals("Permission denied")) {
                        // app is under development
                        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                                .setTitle(getString(R.string.app_under_maintain))
                                .setMessage(getString(R.string.app_under_maintain_message))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .create();
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    coinText.setText("" + snapshot.getValue());
                    try {
                        coinBalance = snapshot.getValue(long.class);
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // The transaction sets the node to 0; once it commits, this listener fires
                    // again and takes the exists branch.
                    databaseRef.runTransaction(new Transaction.Handler() {
                        @NonNull
                        @Override
                        public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                            try {
                                currentData.setValue(0);
                            } catch (ClassCastException ex) {
                                Log.d("Dev", getString(R.string.account_error));
                            }
                            return Transaction.success(currentData);
                        }

                        @Override
                        public void onComplete(
                                DatabaseError databaseError, boolean b, DataSnapshot currentData) {
                        }
                    });
                }
            }
        });

        // Clears the coin log at every start; grantVideoReward later writes a single record to
        // this node.
        DatabaseHelper.getCoinLogRef().removeValue();
        // The last-active time is written as the server's timestamp rather than the device clock.
        if (DatabaseHelper.getUserRef() != null) {
            DatabaseHelper.getUserRef()
                    .child(DatabaseHelper.LAST_ACTIVE)
                    .setValue(ServerValue.TIMESTAMP);
        }
        // The drawer header views are filled from the signed-in Firebase user below.
        NavigationView nv = (NavigationView) findViewById(R.id.nav_view);
        nv.setNavigationItemSelectedListener(this);
        View navView = nv.getHeaderView(0);
        headerUsernameText = navView.findViewById(R.id.drawer_header_textview_username);
        headerEmailText = navView.findViewById(R.id.drawer_header_textview_email);
        headerIconView = navView.findViewById(R.id.drawer_header_user_icon);

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            // Seeding the shared credential with the user's email lets verifyAccountAndNetwork
            // skip the account picker.
            MyChannelApplication.credential.setSelectedAccountName(firebaseUser.getEmail());
            headerUsernameText.setText(firebaseUser.getDisplayName());
            headerEmailText.setText(firebaseUser.getEmail());

            RequestCreator requestCreator = Picasso.get().load(
                    firebaseUser.getPhotoUrl());
            requestCreator.transform(new ImageLoadCallback());
            requestCreator.into(headerIconView);
        }

        // Runs last, after every view exists, since its failure paths show dialogs or start other
        // activities.
        verifyAccountAndNetwork();
    }

    /**
     * Checks one prerequisite at a time and stops at the first failure: Play services, then a
     * selected account, then connectivity. The recovery paths call back into it through
     * onActivityResult or pickGoogleAccount, so it runs again until all checks pass or the user
     * gives up; a missing network only shows a toast.
     */
    private void verifyAccountAndNetwork() {
        if (!isPlayServicesAvailable()) {
            checkPlayServices();
        } else if (MyChannelApplication.credential.getSelectedAccountName() == null) {
            pickGoogleAccount();
        } else if (!isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), "No network connection available.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only user-resolvable codes get a dialog; any other failure stops the flow without a message.
     */
    private void checkPlayServices() {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(this);
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showPlayServicesErrorDialog(connectionStatusCode);
        }
    }

    @AfterPermissionGranted(1003)
    private void pickGoogleAccount() {
        if (EasyPermissions.hasPermissions(this, "android.permission.GET_ACCOUNTS")) {
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if (firebaseUser != null) {
                MyChannelApplication.credential.setSelectedAccountName(firebaseUser.getEmail());
                // A user with no email leaves the name null, so the user is signed out instead of
                // the check looping.
                if (MyChannelApplication.credential.getSelectedAccountName() != null) {
                    verifyAccountAndNetwork();
                } else {
                    signOut();
                }
            } else {
                startActivityForResult(
                        MyChannelApplication.credential.newChooseAccountIntent(),
                        1000);
            }
        } else {
            EasyPermissions.requestPermissions(
                    this,
                    "This app needs to access your Google account (via Contacts).",
                    1003,
                    "android.permission.GET_ACCOUNTS");
        }
    }

    private void shareApp() {
        Intent shareIntent = new Intent(this, MoiBanBeActivity.class);
        startActivity(shareIntent);
    }

    /**
     * Clears web cookies, the auto-login flag, the Firebase and Google sign-in sessions and the
     * stored no-ads account, then opens the login screen and finishes this activity.
     */
    private void signOut() {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();

        // logout
        Prefs.putBoolean(Prefs.SUBCHAT_AUTO_LOGIN_LAST_TIME, false);
        firebaseAuth.signOut();
        GoogleSignInOptions.Builder gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        gso.requestIdToken(getString(R.string.default_web_client_id));
        gso.requestEmail();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, gso.build());
        googleSignInClient.signOut();
        Prefs.putString(Prefs.SUBCHAT_NO_ADS_ACCOUNT, "");

        Intent i = new Intent(getApplication(), ManHinhDangNhapActivity.class);
        startActivity(i);
        finish();
        MyChannelApplication.cachedUser = null;
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to mail apps; the user id is formatted
     * into the body through feedback_text.
     */
    private void sendFeedbackEmail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.email_phai_hoi)));
        String subject = getString(R.string.tieu_de_phan_hoi);
        String body = String.format(getString(R.string.feedback_text), DatabaseHelper.getUserId());
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(intent, getString(R.string.email_phai_hoi)));
    }

    /**
     * Any resume may show a random promotion dialog. For VIP users a visible banner becomes
     * INVISIBLE and keeps its space; a banner that is GONE is left alone.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkAppInstallPromotion();

        if (MyChannelApplication.isVip) {
            if (adView != null && adView.getVisibility() == View.VISIBLE) {
                adView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * nextInt(99) gives 0 to 98 and % 8 spreads that over eight cases; only case 3 (promote
     * another app) and case 0 (the rating dialog, if the user has not rated yet) do anything, so
     * each fires on about one resume in eight. Example: a draw of 43 gives 43 % 8 = 3.
     */
    private void checkAppInstallPromotion() {
        int ran = new Random().nextInt(99);
        // want 8 cases
        int i = ran % 8;
        Log.d("Dev", "case: " + i);
        boolean ratedShown = Prefs.getBoolean(Prefs.APP_RATED, false);
        switch (i) {
            case 3:
                // Skipped when this app's own package is the configured one, so the app is never
                // offered to itself.
                if (!getPackageName().equals(FirebaseRemoteConfig.getInstance().getString("subchat_local_package_app"))) {
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.ten_app))
                            .setMessage(getString(R.string.usub_local_app))
                            .setNegativeButton(getString(R.string.huy_bo), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .setPositiveButton(getString(R.string.install), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    // The config is read again at click time to get the package to
                                    // open.
                                    openOrInstallApp(FirebaseRemoteConfig.getInstance().getString("subchat_local_package_app"));
                                }
                            })
                            .create();
                    dialog.show();
                }
                break;
            case 0:
                if (!ratedShown) {
                    showRateDialog();
                }
                break;
        }
    }

    private void openOrInstallApp(String packageName) {
        PackageManager manager = getPackageManager();
        Intent i = manager.getLaunchIntentForPackage(packageName);
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else {
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
            }
        }
    }

    /**
     * Promotion card views, bound in onCreate before any promotion logic touches them.
     */
    CardView promotionLayout;
    ImageView closePromotionImage;
    TextView promotionCoinText;
    TextView promotionPriceText;
    TextView promotionCountdownText;
    TextView basePackageCoinText;
    private CountDownTimer promotionCountdownTimer;
    int promotionPackageType = 0; // 1 for mini, 2 for large, 3 for max
    /**
     * Copied from remote config in onCreate; it gates the whole promotion block.
     */
    boolean promotionEnabled = false;
    /**
     * Ticks every second and renders hours, minutes and seconds through end_in; when it finishes,
     * the card hides and the banner returns. The timer is kept in a field so onDestroy can cancel
     * it.
     */
    private void startPromotionCountdown(long second) {
        promotionCountdownTimer = new CountDownTimer(second * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                promotionCountdownText.setText(((int) (millisUntilFinished / 1000)) + "");
                // Example: 5,385 seconds left gives 1 hour and a remainder of 1,785, so 29 minutes
                // and 45 seconds.
                long countdownInSecond = millisUntilFinished / 1000;
                long hour = countdownInSecond / (3600);
                long reminder = countdownInSecond % 3600;
                long minute = reminder / 60;
                long second = reminder % 60;
                promotionCountdownText.setText(String.format(getString(R.string.end_in), (int) hour, (int) minute, (int) second));
            }

            @Override
            public void onFinish() {
                promotionLayout.setVisibility(View.GONE);
                adView.setVisibility(View.VISIBLE);
            }
        };
        promotionCountdownTimer.start();
    }

    private BillingClient billingClient;
    private List<SkuDetails> productList;
    /**
     * Receives the results of purchases made while the client is connected; only OK results with a
     * list are handled, and cancelled or failed results are dropped.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener =
            new PurchasesUpdatedListener() {

                @Override
                public void onPurchasesUpdated(BillingResult billingResult,
                                               List<Purchase> purchases) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && purchases != null) {
                        for (Purchase purchase : purchases) {
                            handlePurchase(purchase);
                        }
                    }
                }
            };


    /**
     * Acknowledgement results are not inspected; the subscription state is written to the database
     * on its own in handlePurchase.
     */
    private AcknowledgePurchaseResponseListener acknowledgePurchaseListener =
            new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                }
            };

    /**
     * Only the PURCHASED state is handled, so pending purchases wait for a later update. Coin
     * packs are consumed so they can be bought again, and they are credited only after the consume
     * succeeds. Any other purchase whose order id contains the marker string is handled as a
     * subscription: it is acknowledged if needed, VIP is set in memory, and both VIP and a
     * PurchaseRecord are written.
     */
    void handlePurchase(final Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (isSubchatPackage(purchase)) {
                // consume
                // record purchase
                ConsumeParams.Builder consumeBuilder = ConsumeParams.newBuilder();
                consumeBuilder.setPurchaseToken(purchase.getPurchaseToken());

                ConsumeParams consumeParams = consumeBuilder.build();
                ConsumeResponseListener listener
                        = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        // Crediting waits for a successful consume, so after a failed consume the
                        // purchase stays owned and the startup replay tries it again.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            dismissProgressDialog();
                            Log.d("Dev", "consume: " + purchase.getSku()+ ": " + purchase.getOrderId());
                            // The coin amount for each SKU is read from remote config at consume
                            // time.
                            if (purchase.getSku().equals("subchat.minipackage")) {
                                recordPurchase(purchase, FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_mini_new"));
                            } else if (purchase.getSku().equals("subchat.smallpackage")) {
                                recordPurchase(purchase, FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_small_new"));
                            } else if (purchase.getSku().equals("subchat.largepackage")) {
                                recordPurchase(purchase, FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_lager_new"));
                            } else if (purchase.getSku().equals("subchat.hugepackage")) {
                                recordPurchase(purchase, FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_huge_new"));
                            } else if (purchase.getSku().equals("subchat.maxpackage")) {
                                recordPurchase(purchase, FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_max_new"));
                            }
                        }
                    }
                };

                billingClient.consumeAsync(consumeParams, listener);
            } else if (purchase.getOrderId().contains("GPA.33")) { // subscription purchases

                // A subscription that is already acknowledged skips this step but still sets VIP
                // and rewrites its record, which happens on every startup replay.
                if (!purchase.isAcknowledged()) {
                    // Acknowledge purchase and record purchase to server
                    AcknowledgePurchaseParams.Builder acknowledgeBuilder =
                            AcknowledgePurchaseParams.newBuilder();
                    acknowledgeBuilder.setPurchaseToken(purchase.getPurchaseToken());
                    AcknowledgePurchaseParams acknowledgeParams =
                            acknowledgeBuilder.build();

                    billingClient.acknowledgePurchase(acknowledgeParams, acknowledgePurchaseListener);
                }

                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.update_vip_account_success),
                        Toast.LENGTH_SHORT)
                        .show();

                FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                // VIP is set in memory before the user check, so it holds for this session even
                // when no user is signed in.
                MyChannelApplication.isVip = true;
                if (firebaseUser == null) {
                    return;
                }
                // The subscription record carries a coin amount of 0.
                DatabaseHelper.getSubscriptionRef()
                        .setValue(new PurchaseRecord(
                                firebaseUser.getUid(),
                                purchase.getOrderId(),
                                "example.app",
                                purchase.getSku(),
                                purchase.getPurchaseTime(),
                                purchase.getPurchaseToken(), 0));
                Log.d("Dev", "subscription:" + purchase.toString());

                DatabaseHelper.getVipRef()
                        .setValue(MyChannelApplication.isVip);
            }
        }
    }

    /**
     * Only a COMPLETED finish grants the reward; skipped or failed plays grant nothing, and the
     * other callbacks only log.
     */
    private class UnityAdsListener implements IUnityAdsListener {
        @Override
        public void onUnityAdsReady(String placementId) {
            Log.d("Dev", "onUnityAdsReady: "+ placementId);
        }

        @Override
        public void onUnityAdsStart(String placementId) {
            Log.d("Dev", "onUnityAdsStart: "+ placementId);
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            Log.d("Dev", "onUnityAdsFinish : "+ placementId + " / " + finishState);
            if (finishState == UnityAds.FinishState.COMPLETED) {
                grantVideoReward();
            } else if (finishState == UnityAds.FinishState.SKIPPED) {

            } else if (finishState == UnityAds.FinishState.ERROR) {

            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
            Log.d("Dev", "onUnityAdsError: "+ s+ " / "+ unityAdsError.toString());
        }

    }

    /**
     * Writes a CoinRecord with the configured amount and a server timestamp to the coin log;
     * coinBalance and the label are not changed here.
     */
    private void grantVideoReward() {
        DatabaseReference myRef = DatabaseHelper.getUserRef();
        // Without a user reference there is no reward and no toast.
        if (myRef == null) {
            return;
        }
        Toast.makeText(this, String.format(getString(R.string.nhan_duoc_coin),
                FirebaseRemoteConfig.getInstance().getLong("subchat_video_reward")),
                Toast.LENGTH_SHORT).show();
        DatabaseHelper.getCoinLogRef()
                .setValue(new CoinRecord(
                        FirebaseRemoteConfig.getInstance().getLong("subchat_video_reward"),
                        ServerValue.TIMESTAMP));
    }

    /**
     * Exact match against the five regular coin-pack SKUs; any other SKU falls through to the
     * order-id check in handlePurchase.
     */
    private boolean isSubchatPackage(Purchase purchaseNew) {
        String productId = purchaseNew.getSku();
        return productId.equals("subchat.hugepackage")
                || productId.equals("subchat.largepackage")
                || productId.equals("subchat.maxpackage")
                || productId.equals("subchat.minipackage")
                || productId.equals("subchat.smallpackage");
    }

    /**
     * Writes under the user's uid and then the purchase token, so replaying the same purchase
     * overwrites one record instead of adding another. Without a signed-in user nothing is written
     * and no toast appears.
     */
    private void recordPurchase(final Purchase purchaseNew, long coin) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        DatabaseHelper.getPurchaseRef()
                .child(user.getUid())
                .child(purchaseNew.getPurchaseToken())
                .setValue(new PurchaseRecord(
                        user.getUid(),
                        purchaseNew.getOrderId(),
                        "example.app", // my package name
                        purchaseNew.getSku(), // my pro id
                        purchaseNew.getPurchaseTime(),
                        purchaseNew.getPurchaseToken(),
                        coin));
        if (getApplicationContext() != null) {
            Toast.makeText(getApplicationContext(), String.format(getString(R.string.mua_thanh_cong), coin), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null active network counts as no connection.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Any status other than SUCCESS counts as unavailable, and verifyAccountAndNetwork then runs
     * checkPlayServices.
     */
    private boolean isPlayServicesAvailable() {
        final int connectionStatusCode =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private void dismissProgressDialog() {
        progressDialog.dismiss();
    }

    /**
     * Undoes what onCreate registered; each step checks for null, so an early return from onCreate
     * is allowed for.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        UnityAds.removeListener(unityAdsListener);
        if (coinListener != null) {
            coinRef.removeEventListener(coinListener);
        }
        if (promotionCountdownTimer != null) {
            promotionCountdownTimer.cancel();
        }
    }

    /**
     * Builds a full-width dialog with a transparent background. A rating above 4.5 opens this
     * app's store page, so 5.0 opens it and 4.5 does not; lower ratings only thank the user. Any
     * change sets APP_RATED, so checkAppInstallPromotion never offers the dialog again, and
     * exceptions during setup are printed.
     */
    private void showRateDialog() {
        try {
            rateDialog = new Dialog(MainActivity.this);
            rateDialog.setContentView(R.layout.dialog_rate_layout);

            WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
            wmlp.copyFrom(rateDialog.getWindow().getAttributes());
            wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            rateDialog.show();
            rateDialog.getWindow().setAttributes(wmlp);
            rateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            final RatingBar ratingBar = rateDialog.findViewById(R.id.rating_bar);

            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                    if (v > 4.5) {
                        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                        }
                    } else {

                        Toast.makeText(getApplicationContext(), getString(R.string.thank_for_rating), Toast.LENGTH_SHORT).show();
                    }
                    Prefs.putBoolean(Prefs.APP_RATED, true);
                    rateDialog.dismiss();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
