// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing), which is not served by Maven Central here; it answers unpaid.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
