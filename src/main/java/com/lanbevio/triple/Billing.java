/*
 * Wraps the Play Billing client for one in-app item and one subscription. The constructor connects
 * to the billing service. On a successful setup it asynchronously fills a SKU details map and
 * replays purchases the user already owns through payComplete. The two purchase launchers build
 * their flow from details stored in that map. Completed purchases and failures are pushed as SKU
 * strings onto a PublishSubject that callers observe through getBillingSubject, while payActive
 * marks a flow as running until onPurchasesUpdated clears it.
 */
package com.lanbevio.triple;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Billing implements PurchasesUpdatedListener {

    public static final String ITEM_SKU = "com.lanbevio.triple.unblock_account1";
    public static final String SUB_SKU = "com.lanbevio.triple.disable_ads";
    /**
     * Emitted on the subject in place of a SKU when a purchase update reports a response code
     * other than OK.
     */
    public static final String SKU_ERROR = "ERROR";

    /**
     * Keyed by product ID and filled only from OK details responses, so a SKU has no entry until
     * its query has succeeded.
     */
    private Map<String, SkuDetails> mSkuDetailsMap = new HashMap<>();
    private BillingClient mBillingClient;
    /**
     * Set when a billing flow is launched and cleared by the next purchase update, whatever its
     * response code.
     */
    private boolean payActive = false;

    /**
     * A PublishSubject delivers only to current subscribers, so emissions made before anyone
     * subscribes are not seen by later subscribers. This includes purchases replayed during setup.
     */
    private PublishSubject<String> billingResponse = PublishSubject.create();

    public Billing(Context context) {

        mBillingClient = BillingClient
                .newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        /*
         * Start the connection to the billing service. Once setup succeeds, SKU details for the
         * in-app item and the subscription are queried and existing purchases are processed.
         */
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Get in-app SKU details.
                    querySkuDetails(BillingClient.SkuType.INAPP, ITEM_SKU);
                    //get subscription details
                    querySkuDetails(BillingClient.SkuType.SUBS, SUB_SKU);
                    //get active purchases
                    List<Purchase> purchaseList = queryPurchases();
                    if (purchaseList != null) {
                        for (int i = 0; i < purchaseList.size(); i++) {
                            payComplete(purchaseList.get(i));
                        }
                    }
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Sets the global flag to true first, then clears it if any owned purchase is the subscription
     * SKU in PURCHASED state. A pending subscription, or no subscription at all, leaves ads
     * enabled.
     */
    public void checkAdsEnabled() {
        Triple.adsEnabled = true;
        List<Purchase> purchaseList = queryPurchases();
        if (purchaseList != null) {
            for (int i = 0; i < purchaseList.size(); i++) {
                if (TextUtils.equals(SUB_SKU, purchaseList.get(i).getSku())
                        && purchaseList.get(i).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    Triple.adsEnabled = false;
                }
            }
        }
    }

    /**
     * Purchases that are not PURCHASED, such as pending ones, produce no emission. For the unblock
     * item, the SKU, token and signature go to the sync manager before ITEM_SKU is emitted. Any
     * other SKU is reported as SUB_SKU.
     */
    private void payComplete(Purchase item) {
        Log.d("DEBUG", "*** payComplete: " + item.getSku());
        if (item.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        if (item.getSku().equals(ITEM_SKU)) {
            Triple.syncManager.sendUnblockPurchase(item.getSku(), item.getPurchaseToken(), item.getSignature());
            billingResponse.onNext(ITEM_SKU);
        } else {
            billingResponse.onNext(SUB_SKU);
        }
    }

    /**
     * Consuming a one-time item lets it be bought again. The callback only logs and does not look
     * at the result code.
     */
    public void consumePurchase(String purchaseToken) {
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        mBillingClient.consumeAsync(params, (billingResult, consumedToken) -> Log.d("DEBUG", "purchase  consumed"));
    }

    /**
     * Collects the current in-app purchases and subscriptions.
     */
    private List<Purchase> queryPurchases() {
        // In-app purchases are added first, then subscriptions. A null list from either query adds
        // nothing, so callers get an empty list, never null.
        List<Purchase> purchaseList = new ArrayList<>();
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (purchasesResult.getPurchasesList() != null) {
            purchaseList.addAll(purchasesResult.getPurchasesList());
        }
        purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (purchasesResult.getPurchasesList() != null) {
            purchaseList.addAll(purchasesResult.getPurchasesList());
        }
        return purchaseList;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Cleared before the result check so that a cancelled or failed flow also ends the active
        // state.
        payActive = false;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Only the first purchase in the update is passed on. With OK the list is expected to
            // hold the purchase just made.
            payComplete(purchases.get(0));
        } else {
            billingResponse.onNext(SKU_ERROR);
            Log.d("DEBUG", "onPurchasesUpdated error ");
        }
    }

    /**
     * In order to make purchases, you need the {@link SkuDetails} for the item or subscription.
     * This is an asynchronous call; the received details are stored in the SKU details map.
     *
     * @param skuType BillingClient.SkuType.INAPP for in-app items and
     *                BillingClient.SkuType.SUBS for subscriptions.
     * @param skus    One or more product IDs of the SKUs for the items to get the SKU
     *                details for.
     */
    private void querySkuDetails(@BillingClient.SkuType String skuType, String... skus) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // The varargs array is copied into a mutable ArrayList for the params builder.
        List<String> skuList = new ArrayList<>(Arrays.asList(skus));
        params.setSkusList(skuList).setType(skuType);
        mBillingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    // Process the result.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (SkuDetails skuDetails : skuDetailsList) {
                            // A later OK response for the same SKU replaces the earlier entry.
                            mSkuDetailsMap.put(skuDetails.getSku(), skuDetails);
                        }
                    }
                });
    }

    /**
     * To initiate the billing flow for an in-app purchase or subscription, construct a
     * {@link BillingFlowParams} to pass to launchBillingFlow.
     */
    public void unblockAccount(Activity activity) {
        // The flow uses whatever the map holds for ITEM_SKU, which is present only after the
        // in-app details query returned OK.
        payActive = true;
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(mSkuDetailsMap.get(ITEM_SKU))
                .build();
        mBillingClient.launchBillingFlow(activity, flowParams);
    }

    /**
     * Same flow as unblockAccount, but it uses the subscription's stored details.
     */
    public void disableAds(Activity activity) {
        payActive = true;
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(mSkuDetailsMap.get(SUB_SKU))
                .build();
        mBillingClient.launchBillingFlow(activity, flowParams);
    }

    public boolean isPayActive() {
        return payActive;
    }

    /**
     * Returned as an Observable so callers can subscribe but cannot push values onto the subject.
     */
    public Observable<String> getBillingSubject() {
        return billingResponse;
    }

}
