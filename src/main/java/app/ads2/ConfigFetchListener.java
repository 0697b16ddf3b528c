package app.ads2;

import c.d.a.c.l.c_2;
import c.d.a.c.l.h;

import app.state.AppConfig;

import com.evnezo.rollicvpn.MainActivity;

/**
 * Copies the fetched remote config values into AppConfig and starts loading ads.
 */
public class ConfigFetchListener implements c_2<Boolean> {
    public final AdController adController;

    public ConfigFetchListener(AdController adController){
        this.adController = adController;
    }

    /**
     * Both branches end in initAds, so ads load whether or not the fetch succeeded. On failure
     * AppConfig keeps whatever values it already held.
     */
    @Override
    public void a(h<Boolean> task) {
        if (task.j()) {
            boolean updated = task.g();
            MainActivity.instance.getApplicationContext();
            AppConfig config = AppConfig.getInstance();
            // Every AppConfig field must be written before initAds below, because it reads the
            // native banner and interstitial IDs from AppConfig.
            config.isShowAd = adController.remoteConfig.a("isCheckGP");
            config.ukVpnLink = adController.remoteConfig.c("ukVpn");
            config.jpVpnLink = adController.remoteConfig.c("jpVpn");
            config.usVpnLink = adController.remoteConfig.c("usVpn");
            config.frVpnLink = adController.remoteConfig.c("frVpn");
            config.deVpnLink = adController.remoteConfig.c("deVpn");
            config.caVpnLink = adController.remoteConfig.c("caVpn");
            adController.remoteConfig.b("amUnifiedNativeClickLimitTime");
            adController.remoteConfig.b("amInerstitialClickLimitTime");
            config.fbInerstitialClickLimitTime = adController.remoteConfig.b("fbInerstitialClickLimitTime");
            config.fbNativeBannerClickLimitTime = adController.remoteConfig.b("fbNativeBannerClickLimitTime");
            adController.remoteConfig.b("fbNativeClickLimitTime");
            adController.remoteConfig.c("amUnifiedNativeId1");
            adController.remoteConfig.c("amUnifiedNativeId2");
            adController.remoteConfig.c("amInterstitialId1");
            adController.remoteConfig.c("amInterstitialId2");
            config.fbNativeBannerId1 = adController.remoteConfig.c("fbNativeBannerId1");
            config.fbNativeBannerId2 = adController.remoteConfig.c("fbNativeBannerId2");
            config.fbInterstitialId1 = adController.remoteConfig.c("fbInterstitialId1");
            config.fbInterstitialId2 = adController.remoteConfig.c("fbInterstitialId2");
            adController.remoteConfig.c("fbNativeId1");
            adController.remoteConfig.c("fbNativeId2");
            config.isCheckStartAd = adController.remoteConfig.a("isOpenInterstitial");
            // This must stay after the assignments above, or the loaders would get the previous
            // IDs.
            adController.initAds();
        } else {
            adController.initAds();
        }
    }
}
