/*
 * Stand-in for the Google Mobile Ads SDK, which no package registry serves: the members the app
 * calls, with no network and no real ads.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
