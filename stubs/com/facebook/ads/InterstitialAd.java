// Stand-in for Meta Audience Network (an ad service, not rebuilt here): an interstitial that loads
// at once, offline; once shown it is used up.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd implements Ad {
    private final String placementId;
    private boolean used;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    /**
     * Reports onAdLoaded at once on the calling thread with no request; the real SDK loads over
     * the network and calls back later.
     */
    public void loadAd(InterstitialAdLoadConfigBuilder config) {
        if (config.listener != null) config.listener.onAdLoaded(this);
    }

    public boolean show() {
        if (used) return false;
        used = true;
        Log.i("AudienceNetwork", "interstitial shown " + placementId);
        return true;
    }

    @Override
    public boolean isAdInvalidated() {
        return used;
    }

    @Override
    public void destroy() {
        used = true;
    }

    public static class InterstitialAdLoadConfigBuilder {
        InterstitialAdListener listener;

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialAdLoadConfigBuilder build() {
            return this;
        }
    }
}
