/*
 * Shows a protocol picker and a native banner ad. The radio group reads its checked button from
 * the shared AppConfig.curVpnIndex and writes each change back to it. onCreate restores the
 * checked button before it attaches the change listener. onStart loads the ad and starts a
 * one-second Timer; onStop and onDestroy cancel the timer and release the ad on the UI thread.
 * While no ad is held, each tick tries to load one; once an ad is held, the ticks count up
 * adRetryCounter and periodically post SelectVpnTask.
 */
package com.evnezo.rollicvpn.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.evnezo.rollicvpn.R;

import app.vpn.core.ActivityStack;
import app.ads.NativeBannerManager;
import app.ads.NativeBannerHolder;
import app.ads2.AdController;
import app.ui.SelectVpnTask;
import app.state.AdUtils;
import app.state.AppConfig;


import java.util.Timer;
import java.util.TimerTask;

public class EvnezoSelectVpnPanelActivity extends Activity{

    public final String tag = EvnezoSelectVpnPanelActivity.class.getSimpleName();

    /**
     * Counts ticks since the last SelectVpnTask post. It only advances while nativeAd is set, and
     * onCreate and loadNativeAd reset it to 0.
     */
    public int adRetryCounter = 0;

    /**
     * The ad shown in the panel, or null. The timer keeps retrying the load while this is null,
     * and onStop and onDestroy release it and set it back to null.
     */
    public NativeBannerHolder nativeAd;

    /**
     * Maps a radio button id to the index stored in AppConfig.curVpnIndex, the reverse of the
     * switch in onCreate. For example, checking wireguard stores 2 and checking openvpn_tcp stores
     * 3. An id outside the six cases leaves the stored index unchanged.
     */
    public void saveSelectedMode(int id){
        switch (id){
            case R.id.shadowsocks:
                AppConfig.getInstance().curVpnIndex = 6;
                break;
            case R.id.ikev2:
                AppConfig.getInstance().curVpnIndex = 5;
                break;
            case R.id.v2ray:
                AppConfig.getInstance().curVpnIndex = 4;
                break;
            case R.id.wireguard:
                AppConfig.getInstance().curVpnIndex = 2;
                break;
            case R.id.openvpn_tcp:
                AppConfig.getInstance().curVpnIndex = 3;
                break;
            case R.id.openvpn_udp:
                AppConfig.getInstance().curVpnIndex = 1;
                break;
        }
    }

    /**
     * Created anew in each onStart and cancelled in onStop and onDestroy. A cancelled
     * java.util.Timer cannot schedule tasks again, so every start needs a fresh one.
     */
    public Timer timer;
    /**
     * Shows the next pooled native ad inside fb_native_ad_container and records it in nativeAd.
     * When the pool is empty it only logs a failure, so nativeAd stays null and the next timer
     * tick tries again. Runs on the UI thread because it inflates views and attaches them.
     */
    public final void loadNativeAd(){
        /**
         * Fb native ad
         * */
        AdController.getInstance().logItemSelect("Native_Select_Need_Show", "选择vpn展示原生高级广告");
        /**
         * 请求facebook原生广告信息
         */
        if(NativeBannerManager.getInstance().pollAvailable() != null) {
            AdController.getInstance().logItemSelect("FB_Native_Select_Need_Show", "facebook选择vpn展示原生高级广告");
            // The holder comes from a second pollAvailable call, so the null check below is still
            // needed before the holder is used.
            NativeBannerHolder holder = NativeBannerManager.getInstance().pollAvailable();
            if(holder != null){
                holder.adLayout = findViewById(R.id.fb_native_ad_container);
                // Inflated against adLayout but not attached to it; the holder carries both the
                // container and the view into showAd.
                holder.adView = (LinearLayout) LayoutInflater.from(EvnezoSelectVpnPanelActivity.this)
                        .inflate(R.layout.ad_select_unified, holder.adLayout, false);
                NativeBannerManager.getInstance().showAd(EvnezoSelectVpnPanelActivity.this, holder);
                nativeAd = holder;
                AdController.getInstance().logItemSelect("FB_Native_Select_Show_Succ", "facebook选择vpn展示原生高级广告成功");
                adRetryCounter=0;
            }
        }else{
            AdController.getInstance().logItemSelect("Native_Select_Show_Fail", "选择vpn展示原生高级广告失败");
        }
        // Reset on both paths, so a newly shown ad starts its tick count from zero.
        adRetryCounter=0;
    }

    /**
     * Skips the interstitial toggle on the resume that follows onCreate directly.
     */
    public boolean isFirstResume = true;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn_select_panel);
        ActivityStack.getInstance().addActivity(this);

        adRetryCounter = 0;

        ImageButton btn_vpn_panel_back = findViewById(R.id.btn_vpn_panel_back);
        btn_vpn_panel_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity act = EvnezoSelectVpnPanelActivity.this;
                // Goes back by starting the main panel with isShow set to true, then closes this
                // panel through ActivityStack.
                Intent intent = new Intent(act, EvnezoMainPanelActivity.class);
                intent.putExtra("isShow", true);
                act.startActivity(intent);
                ActivityStack.getInstance().finishActivity(act);
            }
        });

        ImageButton btn_vpn_panel_finish = findViewById(R.id.btn_vpn_panel_finish);
        btn_vpn_panel_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        RadioGroup vpnType = findViewById(R.id.vpn_type);

        // Runs before the change listener is attached, so checking the saved protocol here does
        // not call saveSelectedMode. An index outside 1 to 6 leaves no button checked.
        switch (AppConfig.getInstance().curVpnIndex){
            case 6:
                vpnType.check(R.id.shadowsocks);
                break;
            case 5:
                vpnType.check(R.id.ikev2);
                break;
            case 4:
                vpnType.check(R.id.v2ray);
                break;
            case 3:
                vpnType.check(R.id.openvpn_tcp);
                break;
            case 2:
                vpnType.check(R.id.wireguard);
                break;
            case 1:
                vpnType.check(R.id.openvpn_udp);
                break;
        }

        vpnType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
               // Each user change goes straight into the shared config; there is no confirm step.
               saveSelectedMode(checkedId);
            }
        });

        AdUtils.showInterstitialOnLaunch(this);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Undone in onStop, so a panel that comes back shows and refreshes its ad again.
        AdController.getInstance().logItemSelect("FB_Native_Select_Need_Show", "admob选择vpn展示原生高级广告");
        loadNativeAd();

        // TimerTask runs on the timer's own thread, which is why loads and SelectVpnTask are posted
        // with runOnUiThread. With an ad shown, the counter climbs from 0 to 10 over ten ticks and
        // the task fires on the eleventh, so it runs roughly every 11 seconds.
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if(nativeAd == null){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because, by the time this posted runnable runs, an
                            // earlier posted load may already have set nativeAd.
                            if (nativeAd == null) loadNativeAd();
                        }
                    });
                }else{
                    // every ten ticks hand over to SelectVpnTask on the UI thread
                    if(adRetryCounter >= 10){
                        runOnUiThread(new SelectVpnTask(EvnezoSelectVpnPanelActivity.this));
                        adRetryCounter=0;
                    }else{
                        adRetryCounter++;
                    }
                }
            }
        };

        // The zero delay makes the first tick run immediately after the load above.
        timer.schedule(task, 0, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onStop has usually cancelled the timer already; calling Timer.cancel a second time does
        // nothing.
        timer.cancel();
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

        // Only later resumes use AppConfig.enabled, which is a flag shared with the other panels.
        // For example, if the flag is false, this resume shows an interstitial and sets it to
        // true; the next later resume anywhere only sets it back to false.
        if(isFirstResume){
            isFirstResume = false;
        }else{
            if(!AppConfig.getInstance().enabled){
                AdUtils.showInterstitialOnResume(this);
                AppConfig.getInstance().enabled = true;
            }else{
                AppConfig.getInstance().enabled = false;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the ticks so no more loads or SelectVpnTask posts are queued while the panel is
        // hidden.
        timer.cancel();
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
}
