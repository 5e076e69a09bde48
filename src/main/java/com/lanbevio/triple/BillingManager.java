/*
 * Connects to the Play billing service when constructed, caches product details for one one-time
 * product and one subscription, and reports purchase results as strings through a subject that
 * callers reach via getPaymentObservable. Once setup succeeds, purchases the user already owns for
 * the unlock product are run through handlePurchase again. That method sends the token and
 * signature to the sync manager and emits the product id. launchPurchaseFlow depends on
 * querySkuDetails having finished, because it reads the cached unlock details. onPurchasesUpdated
 * clears the in-progress flag and emits a product id or "ERROR".
 */
package com.lanbevio.triple;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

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

import unnamed.DebugLog;

public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Filled asynchronously by querySkuDetails and keyed by product id; it stays empty until the
     * first query callback returns, so a lookup before then yields null.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    private BillingClient billingClient;

    /**
     * Set by launchPurchaseFlow and cleared when the library reports any purchase update, whether
     * it succeeded or failed.
     */
    private boolean purchaseInProgress = false;
    /**
     * A PublishSubject delivers only to current subscribers, so results emitted before a screen
     * subscribes are not replayed to it.
     */
    private PublishSubject<String> paymentSubject;

    public BillingManager(Context context) {
        paymentSubject = PublishSubject.create();
        BillingClient.Builder builder = BillingClient.newBuilder(context);
        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Response code 0 is the billing library's OK code; detail and purchase queries
                // are issued only after the connection setup succeeds.
                if (billingResult.getResponseCode() == 0) {
                    querySkuDetails("inapp", "com.lanbevio.triple.unblock_account1");
                    querySkuDetails("subs", "com.lanbevio.triple.disable_ads");

                    // Owned purchases are checked again on each successful setup, so an unlock
                    // bought earlier is reported to the server and emitted again.
                    List<Purchase> purchases = queryPurchases();
                    if (purchases != null) {
                        for (int i = 0; i < purchases.size(); i++) {
                            String sku = purchases.get(i).getSku();
                            if(TextUtils.equals ("com.lanbevio.triple.unblock_account1", sku)) {
                                handlePurchase(purchases.get(i));
                            } else if (TextUtils.equals ("com.lanbevio.triple.disable_ads", sku)) {
                            }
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
     * An unlock purchase is reported to the server with its token and signature before subscribers
     * are told; any other product id makes it emit the ads product id.
     */
    private void handlePurchase(Purchase purchase) {
        DebugLog.log();
        if(purchase.getSku().equals("com.lanbevio.triple.unblock_account1")) {
            Triple.syncManager.sendUnblockPurchase(purchase.getSku(), purchase.getPurchaseToken(), purchase.getSignature());
            paymentSubject.onNext("com.lanbevio.triple.unblock_account1");
        } else {
            paymentSubject.onNext("com.lanbevio.triple.disable_ads");
        }
    }

    /**
     * Merges owned one-time purchases and subscriptions into one new list; a null list for either
     * type adds nothing, so the result is never null.
     */
    private List<Purchase> queryPurchases() {
        List<Purchase> purchasesList = new ArrayList<>();
        Purchase.PurchasesResult purchasesResult = this.billingClient.queryPurchases("inapp");
        if (purchasesResult.getPurchasesList() != null) {
            purchasesList.addAll(purchasesResult.getPurchasesList());
        }
        purchasesResult = billingClient.queryPurchases("subs");
        if (purchasesResult.getPurchasesList() != null) {
            purchasesList.addAll(purchasesResult.getPurchasesList());
        }
        return purchasesList;
    }

    /**
     * Asks for details of the given ids for one product type; on success each result is stored
     * under its id, and on failure the map is left unchanged.
     */
    private void querySkuDetails(String purchaseType, String... skuList) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        List<String> arr = new ArrayList<>(Arrays.asList(skuList));
        params.setSkusList(arr);
        params.setType(purchaseType);
        this.billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == 0) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        purchaseInProgress = false;
        if (billingResult.getResponseCode() == 0)
        {
            // Only the first purchase in the list is handled; any non-OK code, such as a user
            // cancel, emits "ERROR" instead.
            handlePurchase(purchases.get(0));
        } else {
            paymentSubject.onNext("ERROR");
            DebugLog.log();
        }
    }

    public void checkAdsDisabled() {
      List<Purchase> purchases = queryPurchases();
      if (purchases != null) {
        for (int i = 0; i < purchases.size(); i++) {
          if (TextUtils.equals ("com.lanbevio.triple.disable_ads", purchases.get(i).getSku())) {
          }
        }
      }
    }

    /**
     * Consumes the purchase with this token asynchronously; the outcome is only logged.
     */
    public void consumePurchase(String purchaseToken) {
		ConsumeParams.Builder params = ConsumeParams.newBuilder();
		params.setPurchaseToken(purchaseToken);
		ConsumeParams consumeParams = params.build();
		billingClient.consumeAsync(consumeParams, (billingResult, consumeToken) -> DebugLog.log());
	}
	public Observable<String> getPaymentObservable() {
		return paymentSubject;
	}
	public boolean isPurchaseInProgress() {
		return purchaseInProgress;
	}
	public void launchPurchaseFlow(Activity activity) {
		// Set before launching, so isPurchaseInProgress stays true until onPurchasesUpdated runs.
		purchaseInProgress = true;
		BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
		billingFlowParamsBuilder.setSkuDetails(skuDetailsMap.get("com.lanbevio.triple.unblock_account1"));
		BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();
		billingClient.launchBillingFlow(activity, billingFlowParams);
	}
}
