/*
 * Stand-in for Google Mobile Ads' AdListener (see AdView): the callbacks that the app overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
