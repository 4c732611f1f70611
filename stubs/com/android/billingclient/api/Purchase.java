// Stand-in for Play Billing 3.x: a purchase, read from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final String purchaseToken;
    private final int purchaseState;
    // Set by BillingClient.acknowledgePurchase.
    boolean acknowledged;

    /**
     * The signature is ignored and no equals is defined, so lists such as BillingClient's owned
     * match purchases by object. Play Billing's Purchase returns the signature from getSignature
     * and compares purchases by JSON and signature.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        originalJson = jsonPurchaseInfo;
        orderId = json.optString("orderId");
        sku = json.optString("productId");
        purchaseTime = json.optLong("purchaseTime");
        purchaseToken = json.optString("purchaseToken");
        purchaseState = json.optInt("purchaseState", -1);
        acknowledged = json.optBoolean("acknowledged");
    }

    public String getOrderId() {
        return orderId;
    }

    // JSON state 0 is purchased and 4 is pending.
    public int getPurchaseState() {
        switch (purchaseState) {
            case 0:
                return PurchaseState.PURCHASED;
            case 4:
                return PurchaseState.PENDING;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }
    }
}
