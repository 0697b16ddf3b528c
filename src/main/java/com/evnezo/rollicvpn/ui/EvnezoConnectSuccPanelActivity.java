/*
 * Runs a status panel that shows the selected server country, two speed readings pushed over
 * EventBus, and a native banner ad. onCreate builds the views and shows a launch interstitial.
 * onStart registers for events, loads a banner and starts a one-second Timer, and onStop undoes
 * all three. The Timer and loadNativeAd share counter and nativeAd: while no banner is held each
 * tick retries the load, and once one is held every eleventh tick posts a ConnectSuccessTask to
 * the UI thread.
 */
package com.evnezo.rollicvpn.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.vpn.core.ActivityStack;
import app.ads.NativeBannerHolder;
import app.ads.NativeBannerManager;
import app.ads2.AdController;
import app.config.ConfigEntry;
import app.state.AdUtils;
import app.state.AppConfig;
import app.ui.ConnectSuccessTask;

import com.facebook.ads.NativeAdLayout;
import com.evnezo.rollicvpn.R;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EvnezoConnectSuccPanelActivity extends Activity {
    public final String tag = EvnezoConnectSuccPanelActivity.class.getSimpleName();
    /**
     * Ticks counted since the banner was last loaded or refreshed; the Timer thread increments it
     * and loadNativeAd resets it on the UI thread.
     */
    public int counter = 0;
    public TextView firstSpeedText;
    public TextView secondSpeedText;
    /**
     * Null means no banner is on screen; each Timer tick reads this to choose between retrying a
     * load and counting toward a refresh.
     */
    public NativeBannerHolder nativeAd;
    public Timer refreshTimer;
    /**
     * Lets onResume skip the resume that directly follows onCreate, which has already shown the
     * launch interstitial.
     */
    public boolean firstResume = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_break_loading);
        // Registering here lets ActivityStack.finishActivity close this panel later, as the back
        // button does.
        ActivityStack.getInstance().addActivity(this);
        counter = 0;

        //返回
        ImageButton moreBt = findViewById(R.id.cloud_more_bt);
        moreBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button opens the main panel with isShow set to true, then closes this
                // panel through ActivityStack rather than leaving it underneath.
                Intent intent = new Intent(EvnezoConnectSuccPanelActivity.this, EvnezoMainPanelActivity.class);
                intent.putExtra("isShow", true);
                startActivity(intent);
                ActivityStack.getInstance().finishActivity(EvnezoConnectSuccPanelActivity.this);
            }
        });

        ImageView countryLogo = findViewById(R.id.country_logo);
        TextView countryName = findViewById(R.id.country_name);
        firstSpeedText = findViewById(R.id.cloud_first_text);
        secondSpeedText = findViewById(R.id.cloud_second_text);

        //Country logo
        switch (AppConfig.getInstance().curVpnIndex) {
            case 1:
                countryLogo.setBackgroundResource(R.drawable.country_com);
                countryName.setText("US");
                break;
            case 2:
                countryLogo.setBackgroundResource(R.drawable.country_jp);
                countryName.setText("JP");
                break;
            case 3:
                countryLogo.setBackgroundResource(R.drawable.country_uk);
                countryName.setText("UK");
                break;
            case 4:
                countryLogo.setBackgroundResource(R.drawable.country_fr);
                countryName.setText("FR");
                break;
            case 5:
                countryLogo.setBackgroundResource(R.drawable.country_de);
                countryName.setText("DE");
                break;
            case 6:
                countryLogo.setBackgroundResource(R.drawable.country_ca);
                countryName.setText("CA");
                break;
        }

        //显示插屏加载广告
        AdUtils.showInterstitialOnLaunch(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Undone in onStop, so a panel that comes back gets the speeds and shows its ad again.
        EventBus.getDefault().register(this);
        //load ad
        loadNativeAd();
        //time task
        refreshTimer = new Timer();
        TimerTask refreshTask = new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own thread, not the UI thread. While no ad is held,
                // every tick posts a retry of loadNativeAd to the UI thread, which owns the views.
                if (nativeAd == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because a load posted by an earlier tick may already
                            // have filled nativeAd before this Runnable runs.
                            if (nativeAd == null) loadNativeAd();
                        }
                    });
                } else {
                    if (counter >= 10) {
                        // With counter reset to 0 by a load, ticks raise it from 0 to 10 over ten
                        // seconds, and the eleventh tick posts the refresh and resets it, so a
                        // held banner is refreshed about every 11 s.
                        runOnUiThread(new ConnectSuccessTask(EvnezoConnectSuccPanelActivity.this));
                        counter = 0;
                    } else {
                        counter++;
                    }
                }

            }
        };
        // A delay of 0 runs the first tick at once, then one every 1000 ms; a cancelled Timer
        // cannot be rescheduled, so each onStart builds a new one.
        refreshTimer.schedule(refreshTask, 0, 1000);
    }


    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        //取消定时器
        refreshTimer.cancel();
        // Teardown is posted to the UI thread, where loadNativeAd also runs; clearing nativeAd
        // makes the next onStart load a fresh banner.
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
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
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

   /**
    * Delivered on the main thread because it writes TextViews. Code 0 fills the first reading from
    * label and code 1 the second from detail; other codes are ignored. For example, code 0 with
    * label "1200" shows "1200 bit/s".
    */
   @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConfigEntry entry){
        if (entry.code == 0){
            firstSpeedText.setText(entry.label + " " + "bit/s");
        }else if(entry.code == 1){
            secondSpeedText.setText(entry.detail+ " " + "bit/s");
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(firstResume){
            firstResume = false;
            return;
        }

        // AppConfig.enabled is shared by all panels: a resume that finds it set clears it and
        // shows nothing, and a resume that finds it clear shows the interstitial and sets it, so
        // interstitials appear on alternate resumes.
        if(AppConfig.getInstance().enabled){
            AppConfig.getInstance().enabled = false;
            return;
        }
        AdUtils.showInterstitialOnResume(this);
        AppConfig.getInstance().enabled = true;
    }

    //能够展示到Native广告时候，调用此方法加载
    public final void loadNativeAd(){
        AdController.getInstance().logItemSelect("Native_Connect_Need_Show","链接成功展示原生高级广告");
        // pollAvailable is called once as a test and again to take the holder, so the inner null
        // check guards the value actually used.
        if(NativeBannerManager.getInstance().pollAvailable() != null){
            AdController.getInstance().logItemSelect("FB_Native_Connect_Need_Show","facebook链接成功展示原生高级广告");
            NativeBannerHolder nativeHolder = NativeBannerManager.getInstance().pollAvailable();
            if(nativeHolder != null){
                // The holder receives the container and a freshly inflated banner view, left
                // unattached because attachToRoot is false, and showAd reads both from the holder.
                NativeAdLayout adLayout = findViewById(R.id.native_banner_ad_container);
                nativeHolder.adLayout = adLayout;
                LinearLayout adView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.native_banner_ad_layout, adLayout, false);
                nativeHolder.adView = adView;

                NativeBannerManager.getInstance().showAd(this, nativeHolder);

                //展示成功
                nativeAd = nativeHolder;
                AdController.getInstance().logItemSelect("FB_Native_Connect_Show_Succ","facebook链接成功展示原生高级广告成功");
                counter = 0;
            }
        }else {
            AdController.getInstance().logItemSelect("Native_Connect_Show_Fail","链接成功展示原生高级广告失败");
        }
        // Reset on success and on failure alike, so the refresh countdown starts over after every
        // load attempt.
        counter = 0;
    }

}
