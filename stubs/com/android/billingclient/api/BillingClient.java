// Stand-in for Play Billing 3.x (not served here): answers unpaid unless a test offers products
// and purchases through offerForTest. Results arrive later on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    // Process-wide; empty unless a test offers something.
    private static final List<SkuDetails> products = new ArrayList<SkuDetails>();
    private static final List<Purchase> purchases = new ArrayList<Purchase>();
    private static final List<Purchase> owned = new ArrayList<Purchase>();

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored in this stub, while Play Billing uses it to bind to the Google Play
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    // Called only by tests: replaces what is offered; all offered purchases start owned.
    // Empty lists take it all back.
    public static synchronized void offerForTest(List<SkuDetails> offeredProducts, List<Purchase> offeredPurchases) {
        products.clear();
        products.addAll(offeredProducts);
        purchases.clear();
        purchases.addAll(offeredPurchases);
        owned.clear();
        owned.addAll(offeredPurchases);
    }

    /**
     * This stub always reports OK and never calls onBillingServiceDisconnected. Play Billing
     * reports the real setup result and calls it when the service connection drops.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        post(new Runnable() {
            @Override
            public void run() {
                List<SkuDetails> found = new ArrayList<SkuDetails>();
                synchronized (BillingClient.class) {
                    for (SkuDetails product : products) {
                        if (params.skusList.contains(product.getSku()) && product.getType().equals(params.skuType)) {
                            found.add(product);
                        }
                    }
                }
                responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> found = new ArrayList<Purchase>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned) {
                if (typeOf(purchase.getSku()).equals(skuType)) {
                    found.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), found);
    }

    // Succeeds only for a sku with an offered purchase; that purchase is then reported (and owned).
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown here and the activity is ignored, while Play Billing opens
        // Google Play's purchase flow over it.
        final Purchase purchase = find(purchases, params.skuDetails.getSku(), null);
        if (purchase == null) {
            return result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not served here");
        }
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (BillingClient.class) {
                    if (!owned.contains(purchase)) {
                        owned.add(purchase);
                    }
                }
                if (listener != null) {
                    listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""),
                            Collections.singletonList(purchase));
                }
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        post(new Runnable() {
            @Override
            public void run() {
                Purchase purchase = find(owned, null, params.purchaseToken);
                if (purchase != null) {
                    synchronized (BillingClient.class) {
                        owned.remove(purchase);
                    }
                }
                responseListener.onConsumeResponse(ownedResult(purchase), params.purchaseToken);
            }
        });
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener responseListener) {
        post(new Runnable() {
            @Override
            public void run() {
                Purchase purchase = find(owned, null, params.purchaseToken);
                if (purchase != null) {
                    purchase.acknowledged = true;
                }
                responseListener.onAcknowledgePurchaseResponse(ownedResult(purchase));
            }
        });
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing in this stub, while Play Billing's build throws unless pending purchases
         * were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Accepts a null listener here, while Play Billing's build throws without one.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    // The type of an offered product with this sku; in-app if none is offered.
    private static synchronized String typeOf(String sku) {
        for (SkuDetails product : products) {
            if (product.getSku().equals(sku)) {
                return product.getType();
            }
        }
        return SkuType.INAPP;
    }

    // First purchase in the list with the given sku or token (whichever is not null).
    private static synchronized Purchase find(List<Purchase> list, String sku, String token) {
        for (Purchase purchase : list) {
            if (sku != null ? purchase.getSku().equals(sku) : purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    private static BillingResult ownedResult(Purchase purchase) {
        return purchase != null ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase has this token");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
