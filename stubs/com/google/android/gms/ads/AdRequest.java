/*
 * Stand-in for the Google Mobile Ads SDK, which no package registry serves: the members the app
 * calls, with no network and no real ads.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
