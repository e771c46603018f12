/*
 * Stand-in for Google's ad SDK (com.google.android.gms.ads), which is not rebuilt here: a blank
 * banner view that the layout inflates. loadAd only logs the request; no ad is fetched or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        Log.d("AdView", "banner requested, test devices " + adRequest.getTestDevices());
    }
}
