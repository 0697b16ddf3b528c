/*
 * Holds one lazily created shared instance that carries the Firebase analytics and remote config
 * handles and the current Activity, and it uses them to log item selections and start ad loading.
 * initAds builds two native banner loaders from the banner ids in AppConfig and asks each loader
 * to load five times. It then hands the Activity to the interstitial manager and requests five
 * loads for each of two interstitial ids. The activity field and the AppConfig ids are read when
 * initAds runs, so they must already be set.
 */
package app.ads2;

import android.app.Activity;
import android.os.Bundle;

import app.ads.InterstitialAdManager;
import app.ads.NativeBannerLoader;
import app.ads.NativeBannerManager;
import app.state.AppConfig;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Used to interact with various ads
 *
 * Following things it'll take care of:
 *      Pre-load ads
 */
public class AdController {
    public final String TAG = AdController.class.getSimpleName();
    /**
     * Created on the first getInstance call and returned unchanged on every later call.
     */
    public static AdController instance;
    /**
     * Must be assigned before logItemSelect runs, because it is dereferenced there with no null
     * check.
     */
    public FirebaseAnalytics analytics;
    public FirebaseRemoteConfig remoteConfig;
    /**
     * Read by initAds, which passes it to both banner loaders and to the interstitial manager.
     */
    public Activity activity;

    public static AdController getInstance(){
        if (instance == null)
            instance = new AdController();
        return instance;
    }

    public void logItemSelect(String itemId, String itemName) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
        // The event name is the item id itself rather than a fixed event name, and the content
        // type is always "image".
        analytics.logEvent(itemId, params);
    }

    public final void initAds(){
        NativeBannerManager bannerManager = NativeBannerManager.getInstance();
        Activity activity = this.activity;
        AppConfig config = AppConfig.getInstance();
        // Each call replaces the manager's loaders with new ones, so any loaders it held before
        // are no longer referenced by it.
        bannerManager.bannerLoader1 = new NativeBannerLoader(activity, config.fbNativeBannerId1);
        bannerManager.bannerLoader2 = new NativeBannerLoader(activity, config.fbNativeBannerId2);
        bannerManager.bannerLoader1.loadAd();
        bannerManager.bannerLoader1.loadAd();
        bannerManager.bannerLoader1.loadAd();
        bannerManager.bannerLoader1.loadAd();
        bannerManager.bannerLoader1.loadAd();
        bannerManager.bannerLoader2.loadAd();
        bannerManager.bannerLoader2.loadAd();
        bannerManager.bannerLoader2.loadAd();
        bannerManager.bannerLoader2.loadAd();
        bannerManager.bannerLoader2.loadAd();
        InterstitialAdManager interstitialAdManager = InterstitialAdManager.getInstance();
        // The Activity is stored on the manager before any loadAd call, so every load below sees
        // it.
        interstitialAdManager.activity = this.activity;
        // Ids are read from AppConfig at call time, so ids copied in by the remote config listener
        // take effect here.
        interstitialAdManager.loadAd(AppConfig.getInstance().fbInterstitialId1);
        interstitialAdManager.loadAd(AppConfig.getInstance().fbInterstitialId1);
        interstitialAdManager.loadAd(AppConfig.getInstance().fbInterstitialId1);
        interstitialAdManager.loadAd(AppConfig.getInstance().fbInterstitialId1);
        interstitialAdManager.loadAd(AppConfig.getInstance().fbInterstitialId1);
        interstitialAdManager.loadAd(AppConfig.getInstance().fbInterstitialId2);
        interstitialAdManager.loadAd(AppConfig.getInstance().fbInterstitialId2);
        interstitialAdManager.loadAd(AppConfig.getInstance().fbInterstitialId2);
        interstitialAdManager.loadAd(AppConfig.getInstance().fbInterstitialId2);
        interstitialAdManager.loadAd(AppConfig.getInstance().fbInterstitialId2);
    }
}
