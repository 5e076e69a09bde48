// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing), which is not served by Maven Central here; it answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
