// Stand-in for Google Mobile Ads (no registry serves play-services-ads): what InterstitialAd reports.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
