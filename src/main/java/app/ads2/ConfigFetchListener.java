/*
 * Handles completion of a Boolean remote config task. On success it copies selected remote values
 * into the shared AppConfig, then starts ads: the auto-reconnect flag, six server URLs, two
 * click-limit times, the banner and interstitial ids and the interstitial switch. On failure it
 * starts ads with whatever AppConfig already holds. Both branches end in initAds, so ads load
 * whether or not the fetch worked.
 */
package app.ads2;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.state.AppConfig;

import com.evnezo.rollicvpn.MainActivity;

/**
 * Copies the fetched remote config values into AppConfig and starts loading ads.
 */
public class ConfigFetchListener implements OnCompleteListener<Boolean> {
    /**
     * Supplies remoteConfig and receives the initAds call, so its remoteConfig must be set before
     * the task completes.
     */
    public final AdController adController;

    public ConfigFetchListener(AdController adController){
        this.adController = adController;
    }

    @Override
    public void onComplete(Task<Boolean> task) {
        if (task.isSuccessful()) {
            boolean updated = task.getResult();
            // Requires MainActivity.instance to be set when the task completes; the returned
            // context is not kept.
            MainActivity.instance.getApplicationContext();
            AppConfig config = AppConfig.getInstance();
            // Key names differ from field names: "isCheckGP" feeds autoReconnect. The country keys
            // map to numbered URLs as us→1, jp→2, uk→3, fr→4, de→5, ca→6.
            config.autoReconnect = adController.remoteConfig.getBoolean("isCheckGP");
            config.serverUrl3 = adController.remoteConfig.getString("ukVpn");
            config.serverUrl2 = adController.remoteConfig.getString("jpVpn");
            config.serverUrl1 = adController.remoteConfig.getString("usVpn");
            config.serverUrl4 = adController.remoteConfig.getString("frVpn");
            config.serverUrl5 = adController.remoteConfig.getString("deVpn");
            config.serverUrl6 = adController.remoteConfig.getString("caVpn");
            adController.remoteConfig.getLong("amUnifiedNativeClickLimitTime");
            adController.remoteConfig.getLong("amInerstitialClickLimitTime");
            config.fbInerstitialClickLimitTime = adController.remoteConfig.getLong("fbInerstitialClickLimitTime");
            config.fbNativeBannerClickLimitTime = adController.remoteConfig.getLong("fbNativeBannerClickLimitTime");
            adController.remoteConfig.getLong("fbNativeClickLimitTime");
            adController.remoteConfig.getString("amUnifiedNativeId1");
            adController.remoteConfig.getString("amUnifiedNativeId2");
            adController.remoteConfig.getString("amInterstitialId1");
            adController.remoteConfig.getString("amInterstitialId2");
            // These are the ids initAds reads, so they must be copied before the initAds call
            // below.
            config.fbNativeBannerId1 = adController.remoteConfig.getString("fbNativeBannerId1");
            config.fbNativeBannerId2 = adController.remoteConfig.getString("fbNativeBannerId2");
            config.fbInterstitialId1 = adController.remoteConfig.getString("fbInterstitialId1");
            config.fbInterstitialId2 = adController.remoteConfig.getString("fbInterstitialId2");
            adController.remoteConfig.getString("fbNativeId1");
            adController.remoteConfig.getString("fbNativeId2");
            config.interstitialEnabled = adController.remoteConfig.getBoolean("isOpenInterstitial");
            adController.initAds();
        } else {
            // A failed fetch still starts ads, using the ids AppConfig held before this task.
            adController.initAds();
        }
    }
}
