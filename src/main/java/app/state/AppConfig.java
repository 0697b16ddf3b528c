package app.state;

import android.content.Context;
import android.content.SharedPreferences;

public class AppConfig {
    public static AppConfig instance;
    public final String tag = AppConfig.class.getSimpleName();
    public boolean enabled = true;
    public int curVpnIndex = 1;
    public int connectTime = 0;
    public int disconnectTime = 0;
    /**
     * -1 is the value MainConnectClick sets on disconnect.
     */
    public int connectState = -1;

    public boolean isFirstOpen = true;

    public int amInterstitialClickTime = 0;
    public int amUnifiedNativeClickTime = 0;

    public int fbNativeClickTime = 0;
    public long lastClickTime = 0L;
    public int fbInterstitialClickTime = 0;
    public long adDelayMs = 100L;
    public int fbNativeBannerClickTime = 0;
    public int updateTime;

    public boolean autoReconnect = true;
    public Context context;

    public String serverUrl1 =
            "ss://aes-256-cfb:SERVER_PASSWORD@203.0.113.1:25";
    public String serverUrl2 =
            "ss://aes-256-cfb:SERVER_PASSWORD@203.0.113.1:25";

    public String serverUrl3 =
            "ss://aes-256-cfb:SERVER_PASSWORD@203.0.113.2:25";

    public String serverUrl4 =
            "ss://aes-256-cfb:SERVER_PASSWORD@203.0.113.3:25";

    public String serverUrl5 =
            "ss://aes-256-cfb:SERVER_PASSWORD@203.0.113.4:25";

    public String serverUrl6 =
            "ss://aes-256-cfb:SERVER_PASSWORD@203.0.113.4:25";

    public String fbBannerPlacementId = "FB_BANNER_PLACEMENT_ID";
    public String fbInterstitialPlacementId = "FB_INTERSTITIAL_PLACEMENT_ID";
    public String fbNativePlacementId = "FB_NATIVE_PLACEMENT_ID";
    public String fbNativeBannerPlacementId = "FB_NATIVE_BANNER_PLACEMENT_ID";
    /**
     * These four are copied at construction, so later changes to the placement id fields do not
     * reach them.
     */
    public String fbNativeBannerId1 = fbNativeBannerPlacementId;
    public String fbNativeBannerId2 = fbNativeBannerPlacementId;
    public String fbInterstitialId1 = fbInterstitialPlacementId;
    public String fbInterstitialId2 = fbInterstitialPlacementId;
    public long fbInerstitialClickLimitTime = 0L;
    public long fbNativeBannerClickLimitTime = 0L;
    /**
     * Other code must set both; nothing here assigns them, and saveState writes through editor.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    public boolean interstitialEnabled = true;
    /**
     * The first call creates the instance and later calls return it; there is no synchronisation.
     */
    public static AppConfig getInstance(){
        if(instance == null)
            instance = new AppConfig();

        return instance;
    }

    /**
     * Only these fields are saved; connectTime, disconnectTime, lastClickTime and
     * interstitialEnabled are not. commit writes synchronously.
     */
    public void saveState(){
        // Preference keys are these literal strings, which do not all match the field names, so
        // code reading them back must use the same strings.
        editor.putInt("curVpnIndex",curVpnIndex);
        editor.putBoolean("isFirstOpen",isFirstOpen);
        editor.putInt("connectState", connectState);
        editor.putInt("amIerstitialClickTime",amInterstitialClickTime);
        editor.putInt("amUnifiedNativeClickTime",amUnifiedNativeClickTime);
        editor.putInt("fbIerstitialClickTime",fbInterstitialClickTime);
        editor.putInt("fbNativeBannerClickTime",fbNativeBannerClickTime);
        editor.putInt("fbNativeClickTime",fbNativeClickTime);
        editor.putInt("updateTime",updateTime);

        editor.commit();
    }



}
