/*
 * Hosts the VPN on/off switch and the app's startup work. Switching on asks for VPN consent
 * through VpnService.prepare; once it is granted, at once or via request 1985,
 * loadSavedConfigAndStart reads the saved URL, puts it in CoolVpnService.configUrl and starts that
 * service. A QR scan result that passes isValidConfigUrl is stored under the key that this start
 * path reads. onCreate also loads persisted counters into the AppConfig singleton, connects
 * AdController to Firebase and opens the loading panel; onDestroy saves AppConfig and removes this
 * activity from CoolVpnService.contexts.
 */
package com.evnezo.rollicvpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import app.vpn.core.ActivityStack;
import app.ads.AdInitCallback;
import app.ads2.AdController;
import app.ads2.ConfigFetchListener;
import app.vpn.core.proxy.AppProxyManager;
import app.vpn.core.proxy.ProxyEntry;
import app.state.AppConfig;
import app.state.TimeUtils;

import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.BuildConfig;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.evnezo.rollicvpn.ui.EvnezoLoadingPanelActivity;

public class MainActivity extends AppCompatActivity implements
        CompoundButton.OnCheckedChangeListener, CoolVpnService.StatusListener {

    public static MainActivity instance;

    /**
     * 断开vpn连接
     */
    public void disconnectVpn() {
        System.out.print("断开连接vpn");

        // Does nothing unless a service object exists and is marked running.
        if (CoolVpnService.service != null && CoolVpnService.running) {
            CoolVpnService.service.stop();
            CoolVpnService.running = false;
        }
    }

    /**
     * 判断配置地址是否有效
     */
    public boolean isValidConfigUrl(String cfg) {
        try {
            if (cfg == null || cfg.isEmpty()) return false;
            if (cfg.startsWith("ss://")) return true; // raw ss link
            Uri uri = Uri.parse(cfg);
            if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) return false;
            return uri.getHost() != null; // must have a host
        } catch (Exception e) {
            return false;
        }
    }

    public final void loadSavedConfigAndStart() {
        // This is the same preference file and key that a valid scan is written to. A missing key
        // reads as "" and fails validation, so the method returns without starting anything.
        SharedPreferences preferences = getSharedPreferences("shadowsocksProxyUrl", MODE_PRIVATE);
        String configUrl = preferences.getString("CONFIG_URL_KEY", "");
        if (!isValidConfigUrl(configUrl)) {
            return;
        }
        // The URL reaches the service through this static field, not through the intent, so it is
        // set before startService.
        CoolVpnService.configUrl = configUrl;
        Intent intent = new Intent(this, CoolVpnService.class);
        startService(intent);
    }

    @Override
    public void onStatusChanged(String status, Boolean isRunning) {
    }

    @Override
    public void onError(String error) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 处理VPN权限
        if (requestCode == 1985) {
            // 1985 matches the request code onCheckedChanged uses for the consent screen; only
            // RESULT_OK goes on to start, and a refusal just returns.
            if (resultCode == RESULT_OK) loadSavedConfigAndStart();
            return;
        }

        // 处理扫码
        final IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // A non-null parse result means this was a scan, and it is consumed without calling super.
        // A valid code is only saved for the next start and does not start the VPN; an invalid one
        // is only printed.
        if (scanResult != null) {
            SharedPreferences preferences = getSharedPreferences("shadowsocksProxyUrl", MODE_PRIVATE);
            String resultURL = scanResult.getContents();

            if(isValidConfigUrl(resultURL)){
                System.out.print("onActivityResult连接vpn ss"+resultURL);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("CONFIG_URL_KEY", resultURL);
                editor.apply();
            }
            else{
                System.out.print("onActivityResult连接vpn https"+resultURL);
            }
            return;
        }


        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
        // Nothing happens when the switch already matches CoolVpnService.running.
        if (CoolVpnService.running != isOn) {
            if (isOn) {
                // prepare returns null when this app already holds VPN consent, so the service
                // starts at once; otherwise the answer comes back in onActivityResult.
                Intent intent = VpnService.prepare(this);
                if (intent != null) {
                    startActivityForResult(intent, 1985);
                } else {
                    loadSavedConfigAndStart();
                }
            } else {
                // Switching off clears the shared flag only; disconnectVpn is where stop is also
                // called.
                CoolVpnService.running = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((CompoundButton) findViewById(R.id.vpn_switch)).setOnCheckedChangeListener(this);

        ActivityStack.getInstance().addActivity(this);

        instance = this;

        // Audience Network is initialised only while isInitialized reports false. The debugger
        // check reads the Audience Network SDK's own BuildConfig, not the app's.
        if (!AudienceNetworkAds.isInitialized(this)) {
            if (BuildConfig.DEBUG) {
                AdSettings.turnOnSDKDebugger(this);
            }
            AudienceNetworkAds.buildInitSettings(this)
                    .withInitListener(new AdInitCallback(this))
                    .initialize();
        }


        // Add the current activity to this set
        if(!CoolVpnService.contexts.containsKey(this)){
            // The value 1 only marks presence; onDestroy removes the entry.
            CoolVpnService.contexts.put(this, 1);
        }

        System.out.print("AppProxyManager.isLollipopOrAbove true.............................");
        new AppProxyManager(this);

        // Initialize the AppConfig singleton
        AppConfig config = AppConfig.getInstance();
        // When nothing is stored, the defaults are curVpnIndex 1, connectState -1, click counts 0
        // and updateTime the current time.
        config.context = this;
        config.prefs = getSharedPreferences("data", Context.MODE_PRIVATE);
        config.editor = config.prefs.edit();
        config.curVpnIndex = config.prefs.getInt("curVpnIndex", 1);
        config.isFirstOpen = config.prefs.getBoolean("isFirstOpen", true);
        config.connectState = config.prefs.getInt("connectState", -1);
        config.amInterstitialClickTime = config.prefs.getInt("amIerstitialClickTime", 0);
        config.amUnifiedNativeClickTime = config.prefs.getInt("amUnifiedNativeClickTime", 0);
        config.fbInterstitialClickTime = config.prefs.getInt("fbIerstitialClickTime", 0);
        config.fbNativeClickTime = config.prefs.getInt("fbNativeClickTime", 0);
        config.fbNativeBannerClickTime = config.prefs.getInt("fbNativeBannerClickTime", 0);
        config.updateTime = config.prefs.getInt("updateTime", TimeUtils.currentTimeSeconds());
        // Reset the admob click counters when the saved day differs from today.
        if ((config.updateTime / 24 / 3600) != (TimeUtils.currentTimeSeconds() / 24 / 3600)) {
            // The check above splits seconds into whole days. A stored 90000 and a current 170000
            // both give day 1 and keep the counts, while a current 180000 gives day 2 and reaches
            // this reset. The Facebook counters keep their loaded values.
            config.amInterstitialClickTime = 0;
            config.amUnifiedNativeClickTime = 0;
        }

        AdController adController = AdController.getInstance();
        adController.activity = this;
        // Obtain the FirebaseAnalytics instance.
        adController.analytics = FirebaseAnalytics.getInstance(adController.activity);
        adController.remoteConfig = FirebaseRemoteConfig.getInstance();
        // A fetch may take up to 3600 seconds. The completion listener is registered with this
        // activity, so it is removed if the activity stops before the fetch ends.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setFetchTimeoutInSeconds(3600)
                .build();
        adController.remoteConfig.setConfigSettingsAsync(configSettings);
        adController.remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        adController.remoteConfig.fetchAndActivate()
                .addOnCompleteListener(adController.activity, new ConfigFetchListener(adController));

        // Start to run EvnezoLoadingPanelActivity.
        Intent intent = new Intent(this, EvnezoLoadingPanelActivity.class);
        startActivity(intent);

        // Make sure the security provider is up to date.
        try {
            // Either Play services failure only prints a stack trace, and startup continues.
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // State is saved before this activity leaves the shared map and before the base class
        // tears down.
        AppConfig.getInstance().saveState();
        if(CoolVpnService.contexts.containsKey(this)){
            // Remove the current activity from set
            CoolVpnService.contexts.remove(this);
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (AppProxyManager.instance.mlistApp.size() != 0) {
            String summary = "";
            // Collect the labels of the proxy apps
            for (ProxyEntry app : AppProxyManager.instance.mlistApp) {
                summary = summary + app.label + ", ";
            }
        }
    }

}
