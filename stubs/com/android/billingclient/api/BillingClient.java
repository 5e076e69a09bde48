// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing), which is not served by Maven Central here; it answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    /** Purchases the stand-in reports as owned: empty, and filled only by tests. */
    public static final List<Purchase> ownedPurchases = new ArrayList<>();
    /** Purchases the next billing flow of their SKU makes (they become owned): empty, and filled only by tests. */
    public static final List<Purchase> purchasesToMake = new ArrayList<>();

    public @interface BillingResponseCode {
        int USER_CANCELED = 1;
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
        int ERROR = 6;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase p : ownedPurchases) if (skuType.equals(p.skuType)) list.add(p);
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), list);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus) list.add(new SkuDetails(sku, params.type, "$0.99"));
        handler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), list));
    }

    /** No payment can be made here: the flow ends unpaid unless a test put its purchase in purchasesToMake. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        for (Purchase p : purchasesToMake) {
            if (params.getSkuDetails() == null || !p.getSku().equals(params.getSkuDetails().getSku())) continue;
            purchasesToMake.remove(p);
            ownedPurchases.add(p);
            BillingResult ok = new BillingResult(BillingResponseCode.OK, "");
            handler.post(() -> listener.onPurchasesUpdated(ok, Collections.singletonList(p)));
            return ok;
        }
        BillingResult result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is unavailable");
        handler.post(() -> listener.onPurchasesUpdated(result, null));
        return result;
    }

    /** A consumed purchase is owned no more. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        handler.post(() -> ownedPurchases.removeIf(p -> p.getPurchaseToken().equals(params.getPurchaseToken())));
        handler.post(() -> responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.getPurchaseToken()));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
