// Stand-in for Google Mobile Ads 19 (com.google.android.gms:play-services-ads), which is not served by Maven Central here; a plain ad that loads at once and shows nothing.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
