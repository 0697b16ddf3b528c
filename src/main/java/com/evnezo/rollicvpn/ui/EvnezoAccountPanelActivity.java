/*
 * Account screen with a back button to the settings panel and a Facebook native banner ad slot.
 * The ad follows the same life as on the disconnect panel: it is loaded in onStart, retried or
 * refreshed by a one-second Timer that posts AccountPanelAdTask, and destroyed in onStop and
 * onDestroy. Each load attempt logs analytics events through AdController.
 */
package com.evnezo.rollicvpn.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.vpn.core.ActivityStack;
import app.ads.NativeBannerHolder;
import app.ads.NativeBannerManager;
import app.ads2.AdController;
import app.state.AdUtils;
import app.state.AppConfig;
import app.ui.AccountPanelAdTask;

import com.evnezo.rollicvpn.R;

import java.util.Timer;
import java.util.TimerTask;

public class EvnezoAccountPanelActivity extends Activity {

    public final String className = EvnezoAccountPanelActivity.class.getSimpleName();

    public Timer refreshTimer;
    public int refreshCounter = 0;
    public boolean firstResume = true;

    public NativeBannerHolder nativeAd;

    public final void loadNativeAd() {
        // Every call logs the request event. The failure event is logged only when the first
        // pollAvailable returns null, not when the second one does.
        AdController.getInstance().logItemSelect("Native_Account_Need_Show", "admob用户展示原生高级广告");
        if (NativeBannerManager.getInstance().pollAvailable() != null) {
            AdController.getInstance().logItemSelect("FB_Native_Account_Need_Show", "facebook用户展示原生高级广告");
            NativeBannerHolder holder = NativeBannerManager.getInstance().pollAvailable();
            if (holder != null) {
                // The holder is pointed at this panel's container, and its view is inflated
                // without being added to it.
                holder.adLayout = this.findViewById(R.id.account_panel_native_ad_container);
                holder.adView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.native_banner_ad_for_fb, holder.adLayout, false);
                NativeBannerManager.getInstance().showAd(this, holder);
                nativeAd = holder;
                AdController.getInstance().logItemSelect("FB_Native_Account_Show_Succ", "facebook用户展示原生高级广告成功");
                refreshCounter = 0;
            }
        } else {
            AdController.getInstance().logItemSelect("Native_Account_Show_Fail", "admob用户展示原生高级广告失败");
        }
        // The counter is zeroed on every path, so the next refresh waits the full count.
        refreshCounter = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evnezo_account_panel);

        ActivityStack.getInstance().addActivity(this);


        refreshCounter = 0;


        ImageButton backButton = findViewById(R.id.account_panel_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = EvnezoAccountPanelActivity.this;

                // Back leads to the settings panel, not the main one, with isShow set to true, and
                // then asks ActivityStack to finish this panel.
                Intent intent = new Intent(EvnezoAccountPanelActivity.this, EvnezoSettingPanelActivity.class);
                intent.putExtra("isShow", true);
                startActivity(intent);

                ActivityStack.getInstance().finishActivity(activity);

            }
        });


        // The launch interstitial is requested here, so onResume skips the resume that directly
        // follows.
        AdUtils.showInterstitialOnLaunch(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Undone in onStop, so a panel that comes back shows and refreshes its ad again.
        loadNativeAd();


        refreshTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                //没有广告时重新加载，否则每10秒刷新一次
                if (nativeAd == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (nativeAd == null) loadNativeAd();
                        }
                    });
                } else {
                    // Below 10 the tick only counts; at 10 it posts AccountPanelAdTask to the UI
                    // thread and the count starts over.
                    if (refreshCounter >= 10) {
                        EvnezoAccountPanelActivity activity = EvnezoAccountPanelActivity.this;
                        activity.runOnUiThread(new AccountPanelAdTask(activity));
                        refreshCounter = 0;
                    } else {
                        refreshCounter++;
                    }
                }
            }
        };
        // Runs off the UI thread, which it posts loads to, every second from time 0. With an ad
        // shown, the refresh task is posted on the eleventh tick, when the counter reads 10.
        refreshTimer.schedule(timerTask, 0, 1 * 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        refreshTimer.cancel();
        // This is called from the UI thread, so the destroy runs at once rather than being queued.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (nativeAd != null) {
                    NativeBannerManager.getInstance().destroyAd(nativeAd);
                    nativeAd = null;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This repeats onStop's cleanup. A second cancel on the Timer is ignored, and the null
        // check skips an ad that was already destroyed.
        refreshTimer.cancel();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (nativeAd != null) {
                    NativeBannerManager.getInstance().destroyAd(nativeAd);
                    nativeAd = null;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because the flag lives in the AppConfig singleton, returns to different panels share one
        // alternation. After the skipped first resume, an interstitial appears only when the flag
        // reads false.
        if (firstResume) {
            firstResume = false;
        } else {
            if (!AppConfig.getInstance().enabled) {
                AdUtils.showInterstitialOnResume(this);
                AppConfig.getInstance().enabled = true;
            } else {
                AppConfig.getInstance().enabled = false;
            }
        }
    }
}
