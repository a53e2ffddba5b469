/*
 * Stand-in for Google Mobile Ads' AdView, which no registry here serves. There is no ad service:
 * loadAd answers later, on the main thread, through the listener with onAdFailedToLoad, unless a
 * test's own call has set fillForTests, when it answers onAdLoaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    /** Only a test sets this. */
    public static boolean fillForTests = false;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    /**
     * Size and unit ID are ignored here; the real AdView keeps them and needs both set before
     * loadAd.
     */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) return;
                if (fillForTests) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(new LoadAdError());
                }
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
