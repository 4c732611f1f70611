/*
 * Runs a purchase screen for coin packages and VIP subscriptions through the Google Play Billing
 * library, taking coin amounts and a promotion switch from Firebase Remote Config. onCreate binds
 * the views, builds the BillingClient around purchasesListener, may pick a promotion package from
 * the server date and start a countdown to midnight, and then connects. Once setup finishes, two
 * asynchronous queries append SkuDetails to productDetails and fill the price labels, and
 * purchases the user already owns are replayed through handlePurchase. Clicks look up a SkuDetails
 * with findProduct and launch the billing flow, whose results return to purchasesListener and then
 * handlePurchase. Coin packages are consumed and then credited with a PurchaseRecord, while
 * subscriptions are acknowledged and set the user's VIP flag.
 */
package sub4sub.subchat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sub4sub.subchat.model.PurchaseRecord;
import sub4sub.subchat.util.DatabaseHelper;
import sub4sub.subchat.util.IntentExtras;
import sub4sub.subchat.util.Prefs;
import sub4sub.subchat.util.ServerClock;

/**
 * One onClick serves every package card and the promotion layout, telling them apart by view id.
 */
public class MuaHangActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Read once in onCreate; grantCoins uses its uid as the key under which coin purchases are
     * stored.
     */
    FirebaseUser currentUser;
    private ProgressDialog progressDialog;
    private ImageView backButton;
    private TextView titleText;
    LinearLayout buyCoinLayout, vipAccountLayout;
    CardView buyMiniCard, buySmallCard, buyLargeCard, buyHugeCard, buyMaxCard;
    CardView vipMonthCard, vipThreeMonthsCard, vipYearCard;
    TextView coinMiniText, coinSmallText, coinLargeText, coinHugeText, coinMaxText;
    TextView priceMiniPackage, priceSmallPackage, priceLargePackage, priceHugePackage, priceMaxPackage;
    TextView priceMonth, priceThreeMonths, priceYear;
    TextView monthlyDescription, threeMonthlyDescription, yearlyDescription;
    /**
     * Values of promoType; PROMO_NONE means no promotion package was chosen for today.
     */
    private static int PROMO_NONE = 0;
    private static int PROMO_MINI = 1;
    private static int PROMO_LARGE = 2;
    private static int PROMO_MAX = 3;
    /**
     * Set at most once, in onCreate, from the server date. The in-app price callback uses it to
     * choose which promotion price to show, and onClick uses it to choose which promotion SKU to
     * buy.
     */
    int promoType = PROMO_NONE;
    /**
     * Comes from the launching intent and decides whether the VIP section or the coin section is
     * visible.
     */
    boolean openedFromVip = false;
    CardView promotionLayout;
    TextView promotionPriceText, promotionCoinText;
    TextView promotionCountdownText;
    TextView basePackageCoinText;
    private CountDownTimer countdownTimer;
    /**
     * Remote Config switch; when false, no promotion is chosen and no countdown starts.
     */
    boolean promoEnabled = false;

    private BillingClient billingClient;
    /**
     * Filled by both SkuDetails query callbacks, in whatever order they arrive. It stays empty
     * until they return, so findProduct returns null for clicks made before then. If setup ran
     * again, entries would be appended again, and findProduct returns the first match.
     */
    private List<SkuDetails> productDetails;

    /**
     * Receives the results of flows started from onClick. Only an OK result with a non-null list
     * is processed; any other response code, such as a user cancellation, is ignored here.
     */
    private PurchasesUpdatedListener purchasesListener =
            new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(
                        BillingResult billingResult,
                        List<Purchase> purchases) {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK
                            && purchases != null) {
                        for (Purchase purchase : purchases) {
                            handlePurchase(purchase);
                        }
                    }
                }
            };

    /**
     * Called both from purchasesListener and from the replay of owned purchases in
     * onBillingSetupFinished, so it may see the same purchase more than once. Only PURCHASED
     * purchases are handled; a pending one falls through and is handled only when it arrives again
     * as PURCHASED. Coin SKUs take the consume branch, and every other SKU is treated as a
     * subscription.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Coin packages are listed in isPackageProduct, and any SKU not listed there takes the
            // subscription branch.
            if (isPackageProduct(purchase)) {
                // Coin packages are consumed so they can be bought again
                ConsumeParams.Builder builder = ConsumeParams.newBuilder();
                builder.setPurchaseToken(purchase.getPurchaseToken());
                ConsumeParams consumeParams = builder.build();
                // Coins are credited only after the consume returns OK. If consumption fails,
                // nothing is recorded and the purchase stays owned, so the replay at the next
                // setup tries it again.
                ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Closes the dialog opened by onClick only after a successful consume.
                            dismissProgress();
                            Log.d("Dana", "consume: " + purchase.getSku() + ": " + purchase.getOrderId());
                            // The coin amount is read from Remote Config when the consume
                            // finishes, not when the purchase was made. These amounts must match
                            // the labels set in onCreate, including the promotion multipliers.
                            if (purchase.getSku().equals("subchat.minipackage")) {
                                grantCoins(purchase, FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_mini_new"));
                            } else if (purchase.getSku().equals("subchat.smallpackage")) {
                                grantCoins(purchase, FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_small_new"));
                            } else if (purchase.getSku().equals("subchat.largepackage")) {
                                grantCoins(purchase, FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_lager_new"));
                            } else if (purchase.getSku().equals("subchat.hugepackage")) {
                                grantCoins(purchase, FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_huge_new"));
                            } else if (purchase.getSku().equals("subchat.maxpackage")) {
                                grantCoins(purchase, FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_max_new"));
                            } else if (purchase.getSku().equals("subchat.maxpromopackage")) {
                                // Multiplies before dividing so the integer result keeps
                                // precision. For example, 1001 gives 1001 * 150 = 150150, and
                                // 150150 / 100 = 1501.
                                grantCoins(purchase, FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_max_new") * 150L / 100L);
                            } else if (purchase.getSku().equals("subchat.largepromopackage")) {
                                // Large and mini promotions double the base amount, so 200 becomes
                                // 400, matching the promotion label shown in onCreate.
                                grantCoins(purchase, FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_lager_new") * 2L);
                            } else if (purchase.getSku().equals("subchat.minipromopackage")) {
                                grantCoins(purchase, FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_mini_new") * 2L);
                            }

                            // Written after every successful consume, whatever the package. It
                            // uses the device clock rather than ServerClock.
                            Prefs.putLong("last_close_promote_time", System.currentTimeMillis());
                        }
                    }
                };
                billingClient.consumeAsync(consumeParams, consumeListener);
            } else {
                // Subscriptions close the dialog at once, without waiting for the acknowledgement
                // result.
                dismissProgress();
                // Only acknowledges purchases not yet acknowledged, so replays at startup do not
                // acknowledge again.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                    builder.setPurchaseToken(purchase.getPurchaseToken());
                    AcknowledgePurchaseParams acknowledgeParams = builder.build();
                    billingClient.acknowledgePurchase(acknowledgeParams, acknowledgeListener);
                }
                // This branch runs for every replayed subscription too, so the success toast and
                // both database writes repeat each time the screen connects while a subscription
                // is owned.
                Toast.makeText(getApplicationContext(), getString(R.string.update_vip_account_success), Toast.LENGTH_SHORT).show();
                FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                // Set before the null check, so the VIP flag is written to the VIP reference even
                // when no user is signed in.
                MyChannelApplication.isVip = true;
                if (firebaseUser != null) {
                    // Stores a record with 0 coins through setValue, replacing the single value at
                    // the subscription reference instead of pushing a new child.
                    DatabaseHelper.getSubscriptionRef().setValue(new PurchaseRecord(firebaseUser.getUid(), purchase.getOrderId(), "sub4sub.subchat", purchase.getSku(), purchase.getPurchaseTime(), purchase.getPurchaseToken(), 0L));
                }
                Log.d("Dana", "subscription:" + purchase.getSku());
                DatabaseHelper.getVipRef().setValue(MyChannelApplication.isVip);
            }
        }
    }

    /**
     * Passed to acknowledgePurchase; it ignores the result.
     */
    private AcknowledgePurchaseResponseListener acknowledgeListener =
            new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                }
            };

    /**
     * push() creates a new child under the user's uid, so each coin purchase, replays included,
     * gets its own entry. currentUser is read once in onCreate and must be non-null here.
     */
    private void grantCoins(Purchase purchase, long extraCoins) {
        DatabaseHelper.getPurchaseRef().child(currentUser.getUid()).push()
                .setValue(new PurchaseRecord(currentUser.getUid(), purchase.getOrderId(), "sub4sub.subchat", purchase.getSku(), purchase.getPurchaseTime(), purchase.getPurchaseToken(), extraCoins));
        if (getApplicationContext() != null) {
            // The format receives extraCoins as a long, the same value that was stored in the
            // record.
            Toast.makeText(getApplicationContext(), String.format(getString(R.string.mua_thanh_cong), extraCoins), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null when the query results have not arrived yet or the SKU was not returned.
     * Callers then launch nothing. The scan is linear and returns the first match.
     */
    private SkuDetails findProduct(String productId) {
        if (productDetails == null || productDetails.size() == 0) {
            return null;
        }

        for (int i = 0; i < productDetails.size(); i++) {
            SkuDetails skuDetails = productDetails.get(i);
            if (skuDetails.getSku().equals(productId)) {
                return skuDetails;
            }
        }

        return null;
    }

    /**
     * The eight coin SKUs. They must stay in step with the amount chain in handlePurchase and with
     * the in-app query list, or a coin SKU would be treated as a subscription.
     */
    private boolean isPackageProduct(Purchase purchase) {
        String coinPackage = purchase.getSku();
        return coinPackage.equals("subchat.hugepackage") || coinPackage.equals("subchat.largepackage") || coinPackage.equals("subchat.maxpackage") || coinPackage.equals("subchat.minipackage") || coinPackage.equals("subchat.smallpackage") || coinPackage.equals("subchat.minipromopackage") || coinPackage.equals("subchat.largepromopackage") || coinPackage.equals("subchat.maxpromopackage");
    }

    /**
     * The isShowing guard keeps repeated clicks from showing the dialog twice.
     */
    private void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Tolerates a null dialog, since onDestroy can set it to null while billing callbacks are
     * still pending.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_credit);

        Toolbar toolbar = findViewById(R.id.toolbar);
        backButton = findViewById(R.id.toolbar_back);
        titleText = findViewById(R.id.text_title);
        setSupportActionBar(toolbar);

        // The library needs enablePendingPurchases before build(). The listener attached here is
        // what receives the outcome of launchBillingFlow.
        BillingClient.Builder builder = BillingClient.newBuilder(getApplicationContext())
                .setListener(purchasesListener)
                .enablePendingPurchases();
        billingClient = builder.build();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Looks up the views for the two sections and their cards, price labels and descriptions;
        // the click listeners and coin labels are attached further down.
        buyCoinLayout = findViewById(R.id.buy_coin_layout);
        vipAccountLayout = findViewById(R.id.vip_account_layout);
        buyMiniCard = findViewById(R.id.buy_mini);
        buySmallCard = findViewById(R.id.buy_small);
        buyLargeCard = findViewById(R.id.buy_lager);
        buyHugeCard = findViewById(R.id.buy_huge);
        buyMaxCard = findViewById(R.id.buy_max);
        vipMonthCard = findViewById(R.id.vip_account_month);
        vipThreeMonthsCard = findViewById(R.id.vip_account_three_months);
        vipYearCard = findViewById(R.id.vip_account_year);
        priceMiniPackage = findViewById(R.id.price_mini_package);
        priceSmallPackage = findViewById(R.id.price_small_package);
        priceLargePackage = findViewById(R.id.price_large_package);
        priceHugePackage = findViewById(R.id.price_huge_package);
        priceMaxPackage = findViewById(R.id.price_max_package);
        priceMonth = findViewById(R.id.price_month);
        priceThreeMonths = findViewById(R.id.price_three_months);
        priceYear = findViewById(R.id.price_year);
        monthlyDescription = findViewById(R.id.weekly_description);
        threeMonthlyDescription = findViewById(R.id.three_monthly_description);
        yearlyDescription = findViewById(R.id.yearly_description);

        // productDetails is created here, before startConnection, so the query callbacks have a
        // list to append to.
        progressDialog = new ProgressDialog(this);
        productDetails = new ArrayList<>();
        openedFromVip = getIntent().getBooleanExtra(IntentExtras.EXTRA_OPEN_VIP, false);
        currentUser = FirebaseAuth.getInstance().getCurrentUser();


        promotionLayout = findViewById(R.id.promotion_package_layout);
        promotionPriceText = findViewById(R.id.price_promotion_package);
        promotionCoinText = findViewById(R.id.txtCoinPromotionPackage);
        basePackageCoinText = findViewById(R.id.txtCoinBasePackage);
        promotionCountdownText = findViewById(R.id.txt_promotion_package_countdown);
        // Clicks on the promotion layout reach onClick, which does nothing while promoType is
        // still PROMO_NONE.
        promoEnabled = FirebaseRemoteConfig.getInstance().getBoolean("subchat_enable_promote_package");
        promotionLayout.setOnClickListener(this);


        if (promoEnabled) {
            // Uses ServerClock rather than the device clock. The java.util.Date getters give
            // local-time fields, with a month from 0 for January and a day of the month from 1.
            Date serverTime = ServerClock.getInstance().getServerTime();
            int month = serverTime.getMonth();
            int date = serverTime.getDate();
            int hours = serverTime.getHours();
            int minutes = serverTime.getMinutes();
            int seconds = serverTime.getSeconds();
            Log.d("dana", date + " / " + month + " : " + hours + ":" + minutes + ":" + seconds);

            // The offered promotion package rotates with the day and month
            int combineDateMonth = (date + month) % 15;

            // Only the remainders 1, 6, 3, 11, 8 and 14 show a promotion; on other days the
            // layout's visibility is left untouched. For example, 4 March gives 4 + 2 = 6, so mini
            // is chosen, and 20 July gives 20 + 6 = 26, 26 % 15 = 11, so large is chosen.
            if (combineDateMonth == 1 || combineDateMonth == 6) {
                promotionLayout.setVisibility(View.VISIBLE);
                promoType = PROMO_MINI;
                // Shows the promotion amount next to the base amount; the doubling must match the
                // grant for subchat.minipromopackage.
                promotionCoinText.setText(String.format(getString(R.string.mua_coin), FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_mini_new") * 2));
                basePackageCoinText.setText(String.format(getString(R.string.mua_coin), FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_mini_new")));
            }

            if (combineDateMonth == 3 || combineDateMonth == 11) {
                promotionLayout.setVisibility(View.VISIBLE);
                promoType = PROMO_LARGE;
                promotionCoinText.setText(String.format(getString(R.string.mua_coin), FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_lager_new") * 2));
                basePackageCoinText.setText(String.format(getString(R.string.mua_coin), FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_lager_new")));
            }

            if (combineDateMonth == 8 || combineDateMonth == 14) {
                promotionLayout.setVisibility(View.VISIBLE);
                promoType = PROMO_MAX;
                // Same integer math as the grant for subchat.maxpromopackage: multiply by 150,
                // then divide by 100.
                promotionCoinText.setText(String.format(getString(R.string.mua_coin), FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_max_new") * 150 / 100));
                basePackageCoinText.setText(String.format(getString(R.string.mua_coin), FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_max_new")));
            }

            // Seconds left until the end of the day
            int countDown = 86400 - (hours * 60 * 60 + minutes * 60 + seconds);
            // At 22:30:15, for example, 81015 seconds have passed, so the timer runs 86400 - 81015
            // = 5385 seconds. It starts whenever promotions are enabled, even if no package was
            // chosen today.
            startCountdown(countDown);
        }

        // Connection is asynchronous. Once setup finishes, the two SkuDetails queries run in
        // parallel, while the two queryPurchases calls read owned purchases directly and replay
        // them through handlePurchase.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                //Get all subscription
                List<String> skuSubList = new ArrayList<>();
                // These subscription SKUs must match the ones onClick looks up for the three VIP
                // cards.
                skuSubList.add("subchat.monthly");
                skuSubList.add("subchat.threemonths");
                skuSubList.add("subchat.yearly");

                SkuDetailsParams.Builder subsParams = SkuDetailsParams.newBuilder();
                subsParams.setSkusList(skuSubList);
                subsParams.setType(BillingClient.SkuType.SUBS);

                billingClient.querySkuDetailsAsync(subsParams.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                        // If list is null, the size call throws and the catch logs it, so no
                        // subscription prices are filled and findProduct cannot find these SKUs.
                        try {
                            for (int i = 0; i < list.size(); i++) {
                                SkuDetails productDetail = list.get(i);
                                productDetails.add(productDetail);
                                String price = productDetail.getPrice();
                                if (productDetail.getSku().equals("subchat.monthly")) {
                                    priceMonth.setText(price);
                                    // The description strings embed the localized price returned
                                    // by the store.
                                    monthlyDescription.setText(String.format(getString(R.string.monthly_description), price));
                                } else if (productDetail.getSku().equals("subchat.threemonths")) {
                                    priceThreeMonths.setText(price);
                                    threeMonthlyDescription.setText(String.format(getString(R.string.three_monthly_description), price));
                                } else if (productDetail.getSku().equals("subchat.yearly")) {
                                    priceYear.setText(price);
                                    yearlyDescription.setText(String.format(getString(R.string.yearly_description), price));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                //Get all in app product
                List<String> skuNonSubList = new ArrayList<>();
                // All three promotion SKUs are queried regardless of promoType, so any of them can
                // be found later, though only today's price is displayed.
                skuNonSubList.add("subchat.minipackage");
                skuNonSubList.add("subchat.smallpackage");
                skuNonSubList.add("subchat.largepackage");
                skuNonSubList.add("subchat.hugepackage");
                skuNonSubList.add("subchat.maxpackage");
                skuNonSubList.add("subchat.minipromopackage");
                skuNonSubList.add("subchat.largepromopackage");
                skuNonSubList.add("subchat.maxpromopackage");

                SkuDetailsParams.Builder inAppParams = SkuDetailsParams.newBuilder();
                inAppParams.setSkusList(skuNonSubList);
                inAppParams.setType(BillingClient.SkuType.INAPP);

                billingClient.querySkuDetailsAsync(inAppParams.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                        try {
                            for (int i = 0; i < list.size(); i++) {
                                SkuDetails productDetail = list.get(i);
                                productDetails.add(productDetail);
                                String price = productDetail.getPrice();
                                if (productDetail.getSku().equals("subchat.minipackage")) {
                                    priceMiniPackage.setText(price);
                                } else if (productDetail.getSku().equals("subchat.smallpackage")) {
                                    priceSmallPackage.setText(price);
                                } else if (productDetail.getSku().equals("subchat.largepackage")) {
                                    priceLargePackage.setText(price);
                                } else if (productDetail.getSku().equals("subchat.hugepackage")) {
                                    priceHugePackage.setText(price);
                                } else if (productDetail.getSku().equals("subchat.maxpackage")) {
                                    priceMaxPackage.setText(price);
                                } else {
                                    // Promotion SKUs that are not today's promoType are still
                                    // stored in productDetails but leave promotionPriceText alone.
                                    if (productDetail.getSku().equals("subchat.minipromopackage") && promoType == PROMO_MINI) {
                                        promotionPriceText.setText(price);
                                    }
                                    if (productDetail.getSku().equals("subchat.largepromopackage") && promoType == PROMO_LARGE) {
                                        promotionPriceText.setText(price);
                                    }
                                    if (productDetail.getSku().equals("subchat.maxpromopackage") && promoType == PROMO_MAX) {
                                        promotionPriceText.setText(price);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                //Query all purchased items
                Purchase.PurchasesResult resultProduct = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                // Owned in-app purchases are coin packages bought but not yet consumed, for
                // example when the app closed before consumption finished. Replaying them consumes
                // them and credits the coins now.
                List<Purchase> purchaseList = resultProduct.getPurchasesList();
                if (purchaseList != null) {
                    for (Purchase purchase : purchaseList) {
                        handlePurchase(purchase);
                    }
                }

                // Each active subscription re-runs the VIP branch of handlePurchase, rewriting the
                // subscription record and VIP flag on every connection.
                Purchase.PurchasesResult resultSub = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                List<Purchase> listSub = resultSub.getPurchasesList();
                if (listSub != null) {
                    for (Purchase purchase : listSub) {
                        handlePurchase(purchase);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // Shows one section and hides the other, and sets the title to match.
        if (openedFromVip) {
            titleText.setText(getString(R.string.vip_account));
            buyCoinLayout.setVisibility(View.GONE);
            vipAccountLayout.setVisibility(View.VISIBLE);
        } else {
            titleText.setText(getString(R.string.buy_coin));
            buyCoinLayout.setVisibility(View.VISIBLE);
            vipAccountLayout.setVisibility(View.GONE);
        }

        // All cards route to this activity's onClick, which picks the SKU from the view id.
        buyMiniCard.setOnClickListener(this);
        buySmallCard.setOnClickListener(this);
        buyLargeCard.setOnClickListener(this);
        buyHugeCard.setOnClickListener(this);
        buyMaxCard.setOnClickListener(this);
        vipMonthCard.setOnClickListener(this);
        vipThreeMonthsCard.setOnClickListener(this);
        vipYearCard.setOnClickListener(this);

        coinMiniText = findViewById(R.id.txtCoinMiniPackage);
        coinSmallText = findViewById(R.id.txtCoinBuySmallPackage);
        coinLargeText = findViewById(R.id.txtCoinBuyLagerPackage);
        coinHugeText = findViewById(R.id.txtCoinBuyHugePackage);
        coinMaxText = findViewById(R.id.txtCoinBuyMaxPackage);

        // Labels use the same Remote Config keys as the grants in handlePurchase, so the displayed
        // and credited amounts agree.
        coinMiniText.setText(String.format(getString(R.string.mua_coin), FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_mini_new")));
        coinSmallText.setText(String.format(getString(R.string.mua_coin), FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_small_new")));
        coinLargeText.setText(String.format(getString(R.string.mua_coin), FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_lager_new")));
        coinHugeText.setText(String.format(getString(R.string.mua_coin), FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_huge_new")));
        coinMaxText.setText(String.format(getString(R.string.mua_coin), FirebaseRemoteConfig.getInstance().getLong("subchat_purchase_max_new")));
    }

    /**
     * The dialog is shown before the SKU is looked up. A launch that does not return OK shows a
     * failure toast. When the flow does start, the purchase result arrives later at
     * purchasesListener, which dismisses the dialog through handlePurchase.
     */
    @Override
    public void onClick(View view) {
        BillingFlowParams.Builder builder;
        BillingFlowParams billingFlowParams;
        SkuDetails productDetails;
        showProgress();
        switch (view.getId()) {
            // The package and VIP cases differ only in the SKU passed to findProduct. A null
            // result, meaning the product was not loaded, launches nothing.
            case R.id.buy_mini:
                try {
                    productDetails = findProduct("subchat.minipackage");
                    if (productDetails != null) {
                        builder = BillingFlowParams.newBuilder();
                        builder.setSkuDetails(productDetails);
                        billingFlowParams = builder.build();
                        int responseCode = billingClient.launchBillingFlow(this, billingFlowParams).getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            Toast.makeText(getApplicationContext(), getString(R.string.mua_that_bai), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.buy_small:
                try {
                    productDetails = findProduct("subchat.smallpackage");
                    if (productDetails != null) {
                        builder = BillingFlowParams.newBuilder();
                        builder.setSkuDetails(productDetails);
                        billingFlowParams = builder.build();
                        int responseCode = billingClient.launchBillingFlow(this, billingFlowParams).getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            Toast.makeText(getApplicationContext(), getString(R.string.mua_that_bai), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // R.id.buy_lager maps to the SKU subchat.largepackage.
            case R.id.buy_lager:
                try {
                    productDetails = findProduct("subchat.largepackage");
                    if (productDetails != null) {
                        builder = BillingFlowParams.newBuilder();
                        builder.setSkuDetails(productDetails);
                        billingFlowParams = builder.build();
                        int responseCode = billingClient.launchBillingFlow(this, billingFlowParams).getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            Toast.makeText(getApplicationContext(), getString(R.string.mua_that_bai), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.buy_huge:
                try {
                    productDetails = findProduct("subchat.hugepackage");
                    if (productDetails != null) {
                        builder = BillingFlowParams.newBuilder();
                        builder.setSkuDetails(productDetails);
                        billingFlowParams = builder.build();
                        int responseCode = billingClient.launchBillingFlow(this, billingFlowParams).getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            Toast.makeText(getApplicationContext(), getString(R.string.mua_that_bai), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.buy_max:
                try {
                    productDetails = findProduct("subchat.maxpackage");
                    if (productDetails != null) {
                        builder = BillingFlowParams.newBuilder();
                        builder.setSkuDetails(productDetails);
                        billingFlowParams = builder.build();
                        int responseCode = billingClient.launchBillingFlow(this, billingFlowParams).getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            Toast.makeText(getApplicationContext(), getString(R.string.mua_that_bai), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // The three VIP cards use the subscription SKUs loaded by the SUBS query.
            case R.id.vip_account_month:
                try {
                    productDetails = findProduct("subchat.monthly");
                    if (productDetails != null) {
                        builder = BillingFlowParams.newBuilder();
                        builder.setSkuDetails(productDetails);
                        billingFlowParams = builder.build();
                        int responseCode = billingClient.launchBillingFlow(this, billingFlowParams).getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            Toast.makeText(getApplicationContext(), getString(R.string.mua_that_bai), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.vip_account_three_months:
                try {
                    productDetails = findProduct("subchat.threemonths");
                    if (productDetails != null) {
                        builder = BillingFlowParams.newBuilder();
                        builder.setSkuDetails(productDetails);
                        billingFlowParams = builder.build();
                        int responseCode = billingClient.launchBillingFlow(this, billingFlowParams).getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            Toast.makeText(getApplicationContext(), getString(R.string.mua_that_bai), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.vip_account_year:
                try {
                    productDetails = findProduct("subchat.yearly");
                    if (productDetails != null) {
                        builder = BillingFlowParams.newBuilder();
                        builder.setSkuDetails(productDetails);
                        billingFlowParams = builder.build();
                        int responseCode = billingClient.launchBillingFlow(this, billingFlowParams).getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            Toast.makeText(getApplicationContext(), getString(R.string.mua_that_bai), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // The SKU is chosen by chained ternaries. For PROMO_LARGE, the first gives an empty
            // value, the second replaces it with the large promotion SKU, and the third keeps it.
            // PROMO_NONE skips the case entirely.
            case R.id.promotion_package_layout:
                if (promoType != PROMO_NONE) {
                    String sku = promoType == PROMO_MINI ? "subchat.minipromopackage" : "";
                    sku = promoType == PROMO_LARGE ? "subchat.largepromopackage" : sku;
                    sku = promoType == PROMO_MAX ? "subchat.maxpromopackage" : sku;

                    try {
                        productDetails = findProduct(sku);
                        if (productDetails != null) {
                            builder = BillingFlowParams.newBuilder();
                            builder.setSkuDetails(productDetails);
                            billingFlowParams = builder.build();
                            int responseCode = billingClient.launchBillingFlow(this, billingFlowParams).getResponseCode();
                            if (responseCode != BillingClient.BillingResponseCode.OK) {
                                Toast.makeText(getApplicationContext(), getString(R.string.mua_that_bai), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }


    /**
     * Converts seconds to milliseconds and ticks once a second. The field keeps the timer so
     * onDestroy can cancel it.
     */
    private void startCountdown(long seconds) {
        countdownTimer = new CountDownTimer(seconds * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                promotionCountdownText.setText(String.valueOf((int) (millisUntilFinished / 1000)));

                // Splits the remaining seconds into hours, minutes and seconds. For example, 5385
                // gives 1 hour, 5385 % 3600 = 1785 and 1785 / 60 = 29 minutes, and 5385 % 60 = 45
                // seconds.
                int secondsLeft = (int) (millisUntilFinished / 1000);
                int hours = secondsLeft / 3600;
                int minutes = (secondsLeft % 3600) / 60;
                int remainingSeconds = secondsLeft % 60;

                //noinspection ResourceType
                promotionCountdownText.setText(String.format(getString(R.string.end_in), hours, minutes, remainingSeconds));
            }

            @Override
            public void onFinish() {
                // At midnight the promotion layout is hidden; promoType keeps its value for the
                // rest of the activity's life.
                promotionLayout.setVisibility(View.GONE);
            }
        }.start();
    }

    /**
     * Cancelling the timer stops ticks from touching this activity's views after it is destroyed.
     * Dismissing a showing dialog keeps its window from outliving the activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
