// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing), which is not served by Maven Central here; it answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    final String skuType;
    private final String sku;
    private final String purchaseToken;
    private final String signature;
    private final String originalJson;
    private final int purchaseState;

    /** For tests only (see BillingClient.ownedPurchases). */
    public Purchase(String skuType, String sku, String purchaseToken, String signature, String originalJson, int purchaseState) {
        // Each value is kept as passed, so originalJson need not match it, unlike the library's
        // Purchase, which reads the SKU, token and state out of that JSON.
        this.skuType = skuType;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.signature = signature;
        this.originalJson = originalJson;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSignature() {
        return signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
