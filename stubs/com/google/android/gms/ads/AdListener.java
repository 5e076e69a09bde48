// Stand-in for Google Mobile Ads 19 (com.google.android.gms:play-services-ads), which is not served by Maven Central here; a plain ad that loads at once and shows nothing.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
