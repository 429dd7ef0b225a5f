/*
 * Stand-in for Google Mobile Ads (AdMob), an ad service that cannot be had here.
 * A view that can stand in a layout; loadAd answers through the listener that no ad was filled.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Starts loading an ad. No ad service is reached, so the listener hears on the main thread
     * that no ad was filled, a second later, as after an ad request's round trip.
     */
    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        }, 1000);
    }
}
