/*
 * Stand-in for Google Mobile Ads (AdMob), an ad service that cannot be had here.
 * Only the members the app calls.
 */
package com.google.android.gms.ads;

public class AdRequest {

    /** The ad request succeeded, but no ad was returned due to lack of ad inventory. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /**
     * Builds an ad request.
     */
    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
