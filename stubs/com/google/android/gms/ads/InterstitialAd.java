// Stand-in for Google Mobile Ads (no registry serves play-services-ads, and no ad server is
// reached): loadAd makes the ad loaded at once; show opens the host's full-screen ad screen and
// reports it closed, after which the app loads a new one.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;

public final class InterstitialAd {
    /** The action of the full-screen ad screen that show() opens. */
    public static final String ACTION_SHOW = "com.google.android.gms.ads.SHOW_INTERSTITIAL";

    private final Context context;
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        context.startActivity(new Intent(ACTION_SHOW).putExtra("ad_unit_id", adUnitId));
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
