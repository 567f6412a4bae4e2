/*
 * Stand-in for the ad service's listener (com.google.android.gms.ads). The stand-in never loads
 * an ad, so onAdLoaded is never called.
 */
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }
}
