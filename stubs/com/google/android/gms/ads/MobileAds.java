/*
 * Stand-in for Google Mobile Ads (AdMob), an ad service that cannot be had here.
 * Only the members the app calls; no ad is ever fetched.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Initialises the ads SDK for the given application id. The stand-in has no SDK to set up.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
