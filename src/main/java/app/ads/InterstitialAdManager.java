/*
 * Holds one lazily created, shared pool of interstitial ads. loadAd builds an ad for a placement
 * in the activity field and names this object as its listener, so each ad the SDK reports as
 * loaded is appended to ads. The activity field must be set before loadAd is called, because the
 * ad is built with it.
 */
package app.ads;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The pool of loaded interstitials; AdUtils shows and removes them.
 */
public class InterstitialAdManager implements InterstitialAdListener {
    public static InterstitialAdManager instance;
    public final List<InterstitialAd> ads = new ArrayList<>();
    public Activity activity;

    public static InterstitialAdManager getInstance() {
        if (instance == null)
            instance = new InterstitialAdManager();
        return instance;
    }

    public void loadAd(String placementId) {
        InterstitialAd ad = new InterstitialAd(activity, placementId);
        ad.loadAd(ad.buildLoadAdConfig().withAdListener(this).build());
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Only loads started by loadAd name this listener, so the cast to InterstitialAd holds.
        ads.add((InterstitialAd) ad);
    }
}
