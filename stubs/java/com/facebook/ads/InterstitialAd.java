// Stands in for Audience Network's com.facebook.ads.InterstitialAd (the SDK is not used here): no ad ever loads, so isAdLoaded is false and show
// shows nothing.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd {
    /**
     * Context and placement id are dropped; the SDK's ad keeps both for its request.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public LoadAdConfig buildLoadAdConfig() {
        return new LoadAdConfig();
    }

    public void loadAd(LoadAdConfig config) {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }

    public void destroy() {
    }

    /** Both the builder and the built configuration; the listener is never called. */
    public static class LoadAdConfig {
        public LoadAdConfig withAdListener(InterstitialAdListener listener) { return this; }
        public LoadAdConfig build() { return this; }
    }
}
