// Stand-in for Meta Audience Network (an ad service, not rebuilt here): a native banner that loads
// at once, offline, with placeholder text; its clickable views log the click.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class NativeBannerAd implements Ad {
    private final String placementId;
    private boolean destroyed;

    public NativeBannerAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder();
    }

    /**
     * Calls onAdLoaded at once with no network request; the real SDK loads asynchronously.
     */
    public void loadAd(NativeAdLoadConfigBuilder config) {
        if (config.listener != null) config.listener.onAdLoaded(this);
    }

    public String getAdvertiserName() {
        return "Sponsored";
    }

    public String getAdCallToAction() {
        return "Open";
    }

    /**
     * Clicks only log here and iconView is left untouched, unlike the real SDK.
     */
    public void registerViewForInteraction(View view, ImageView iconView, List<View> clickableViews) {
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(v -> Log.i("AudienceNetwork", "clicked " + placementId));
        }
    }

    @Override
    public boolean isAdInvalidated() {
        return destroyed;
    }

    @Override
    public void destroy() {
        destroyed = true;
    }

    public static class NativeAdLoadConfigBuilder {
        NativeAdListener listener;

        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public NativeAdLoadConfigBuilder build() {
            return this;
        }
    }
}
