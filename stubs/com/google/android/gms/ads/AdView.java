/*
 * Stand-in for the ad service's banner view (com.google.android.gms.ads). It is an empty view
 * that can sit in a layout; loadAd never loads an ad, so the banner stays as the layout set it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * Drops the listener; the real view keeps it and calls it on ad events.
     */
    public void setAdListener(AdListener listener) {
    }
}
