/*
 * Starts native banner loads for one placement in its activity. On each successful load it wraps
 * the ad together with this loader in a holder and adds it to NativeBannerManager's shared pool.
 * Keeping the loader in the holder lets the manager ask it for a replacement once a shown ad is
 * destroyed.
 */
package app.ads;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;

/**
 * Loads native banners for one placement; each loaded one joins NativeBannerManager's pool.
 */
public class NativeBannerLoader implements NativeAdListener {
    public final Activity activity;
    public final String placementId;

    public NativeBannerLoader(Activity activity, String placementId) {
        this.activity = activity;
        this.placementId = placementId;
    }

    public void loadAd() {
        NativeBannerAd ad = new NativeBannerAd(activity, placementId);
        // This object is the load's listener, so a successful load comes back to onAdLoaded.
        ad.loadAd(ad.buildLoadAdConfig().withAdListener(this).build());
    }

    @Override
    public void onAdLoaded(Ad ad) {
        NativeBannerManager.getInstance().addAvailable(new NativeBannerHolder((NativeBannerAd) ad, this));
    }
}
