/*
 * Stand-in for Google's ad SDK (com.google.android.gms.ads), which is not rebuilt here: loadAd
 * fetches nothing; it reports onAdLoaded through the main looper, so a listener set right after
 * loadAd still hears of it. show only logs, since there is no ad to show.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

    private static final String TAG = "InterstitialAd";
    private final Context context;
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        Log.d(TAG, "loading " + adUnitId + " for " + context.getPackageName() + ", test devices " + adRequest.getTestDevices());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public void show() {
        Log.d(TAG, "showing " + adUnitId);
    }
}
