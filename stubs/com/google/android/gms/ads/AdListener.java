/*
 * Stand-in for Google Mobile Ads (AdMob), an ad service that cannot be had here.
 * Only the callbacks the app overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    /**
     * Called when an ad is received.
     */
    public void onAdLoaded() {
    }

    /**
     * Called when an ad request failed; errorCode is one of the AdRequest.ERROR_CODE_* values.
     */
    public void onAdFailedToLoad(int errorCode) {
    }
}
