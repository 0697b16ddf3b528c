/*
 * Runs a panel showing a map with one fixed marker, a back button to the main panel, and a native
 * banner that a one-second Timer retries and refreshes. Its ad lifecycle matches the connection
 * panel's: onCreate shows a launch interstitial, onStart loads a banner and starts the Timer, and
 * onStop cancels the Timer and destroys the banner. The map arrives later through onMapReady,
 * since this class registers itself as the map's callback.
 */
package com.evnezo.rollicvpn.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import app.vpn.core.ActivityStack;
import app.ads.NativeBannerHolder;
import app.ads.NativeBannerManager;
import app.ads2.AdController;
import app.state.AdUtils;
import app.state.AppConfig;
import app.ui.LocationPanelTask;

import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evnezo.rollicvpn.R;

import java.util.Timer;
import java.util.TimerTask;

public class EvnezoLocationPanelActivity extends FragmentActivity implements OnMapReadyCallback {
    public final String tag = EvnezoLocationPanelActivity.class.getSimpleName();

    public NativeBannerHolder nativeAd;
    public Timer refreshTimer;
    /**
     * Ticks counted since the banner was last loaded, shared by the Timer thread and the UI
     * thread.
     */
    public int counter = 0;

    /**
     * Lets onResume skip the resume that directly follows onCreate.
     */
    public boolean firstResume = true;

    /**
     * Null until onMapReady delivers the map.
     */
    public GoogleMap googleMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        counter = 0;
        ActivityStack.getInstance().addActivity(this);

        // maps fragment
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Get notified when the map is ready to be used.
        mapFragment.getMapAsync(this);

        // The back button opens the main panel with isShow set to true and closes this panel
        // through ActivityStack.
        ImageButton moreBt = findViewById(R.id.location_more_bt);
        moreBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EvnezoLocationPanelActivity.this, EvnezoMainPanelActivity.class);
                intent.putExtra("isShow", true);
                startActivity(intent);
                ActivityStack.getInstance().finishActivity(EvnezoLocationPanelActivity.this);
            }
        });

        AdUtils.showInterstitialOnLaunch(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Undone in onStop, so a panel that comes back shows and refreshes its ad again.
        //load ad
        loadNativeAd();
        //time task
        refreshTimer = new Timer();
        TimerTask refreshTask = new TimerTask() {
            @Override
            public void run() {
                //检测如果原生广告为空，则继续加载原生高级广告
                // The load is posted to the UI thread, which owns the views.
                if(nativeAd == null){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because an earlier posted load may already have filled
                            // nativeAd before this runs.
                            if (nativeAd == null) loadNativeAd();
                        }
                    });
                }else {
                    if (counter >= 10) {
                        // After a load resets counter to 0, ten ticks raise it to 10 and the
                        // eleventh posts LocationPanelTask, so a held banner is refreshed about
                        // every 11 s.
                        runOnUiThread(new LocationPanelTask(EvnezoLocationPanelActivity.this));
                        counter = 0;
                    }else {
                        counter++;
                    }
                }
            }
        };
        // The first tick runs at once, then one every second; a new Timer is built on each onStart
        // because a cancelled one cannot be reused.
        refreshTimer.schedule(refreshTask, 0,1000);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // The marker and camera always use these fixed coordinates, whatever server is selected.
        LatLng sydney = new LatLng(-34, 151);
        this.googleMap.addMarker(new MarkerOptions().position(sydney).title("Marker in Sydney"));
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(sydney));
    }



    @Override
    public void onStop() {
        super.onStop();

        //取消定时器
        refreshTimer.cancel();
        // Teardown runs on the UI thread, where loadNativeAd runs, and clearing nativeAd makes the
        // next onStart load anew.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(nativeAd != null){
                    NativeBannerManager.getInstance().destroyAd(nativeAd);
                    nativeAd = null;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if(firstResume){
            firstResume = false;
            return;
        }

        // Shares AppConfig.enabled with the other panels, so interstitials show on alternate
        // resumes.
        if(AppConfig.getInstance().enabled){
            AppConfig.getInstance().enabled = false;
            return;
        }
        AdUtils.showInterstitialOnResume(this);
        AppConfig.getInstance().enabled = true;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //取消定时器
        refreshTimer.cancel();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(nativeAd != null){
                    NativeBannerManager.getInstance().destroyAd(nativeAd);
                    nativeAd = null;
                }
            }
        });

    }

    //能够展示到Native广告时候，调用此方法加载
    public final void loadNativeAd(){
        AdController.getInstance().logItemSelect("Native_Location_Need_Show","admob位置展示原生高级广告");
        // The first pollAvailable call only tests for a banner; the second takes the holder, which
        // the inner null check guards.
        if(NativeBannerManager.getInstance().pollAvailable() != null){
            AdController.getInstance().logItemSelect("FB_Native_Location_Need_Show","facebook位置展示原生高级广告");
            NativeBannerHolder nativeHolder = NativeBannerManager.getInstance().pollAvailable();
            if(nativeHolder != null){
                // This panel uses its own container id but the same banner layout as the
                // connection panel.
                NativeAdLayout adLayout = findViewById(R.id.location_native_banner_ad_container);
                nativeHolder.adLayout = adLayout;
                LinearLayout adView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.native_banner_ad_layout, adLayout, false);
                nativeHolder.adView = adView;

                NativeBannerManager.getInstance().showAd(this, nativeHolder);

                //展示成功
                nativeAd = nativeHolder;
                AdController.getInstance().logItemSelect("FB_Native_Location_Show_Succ","facebook位置展示原生高级广告成功");
                counter = 0;
            }
        }else {
            AdController.getInstance().logItemSelect("Native_Location_Show_Fail","admob位置展示原生高级广告失败");
        }
        // Reset whether or not a banner was found, so the refresh countdown restarts after each
        // attempt.
        counter = 0;
    }

}
