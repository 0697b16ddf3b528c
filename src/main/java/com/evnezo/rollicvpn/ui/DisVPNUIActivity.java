/*
 * Shows how long the VPN session lasted after a disconnect, together with a Facebook native banner
 * ad. The duration is AppConfig.disconnectTime minus connectTime, formatted as hh:mm:ss. onStart
 * shows an ad from NativeBannerManager and starts a one-second Timer. The Timer retries the load
 * while no ad is shown and, once one is, periodically posts DisVpnAdTask. onStop and onDestroy
 * cancel the timer and destroy the ad, and onResume alternates a shared AppConfig flag to decide
 * when to show a resume interstitial.
 */
package com.evnezo.rollicvpn.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.vpn.core.ActivityStack;
import app.ads.NativeBannerHolder;
import app.ads.NativeBannerManager;
import app.ads2.AdController;
import app.state.AdUtils;
import app.state.AppConfig;
import app.ui.DisVpnAdTask;

import com.evnezo.rollicvpn.R;

import java.util.Timer;
import java.util.TimerTask;

public class DisVPNUIActivity extends Activity {

    public final String className = DisVPNUIActivity.class.getSimpleName();

    public Timer refreshTimer;
    public int refreshCounter = 0;
    public boolean firstResume = true;

    public NativeBannerHolder nativeAd;

    public final void loadNativeAd() {
        // pollAvailable is called twice. The first call only decides whether to try, and the
        // holder used comes from the second call, which is checked for null again.
        if (NativeBannerManager.getInstance().pollAvailable() != null) {
            AdController.getInstance().logItemSelect("FB_Native_DisVPN_Need_Show", "facebook断开链接vpn展示原生高级广告");
            NativeBannerHolder holder = NativeBannerManager.getInstance().pollAvailable();
            if (holder != null) {
                holder.adLayout = this.findViewById(R.id.dis_vpn_ui_panel_native_ad_container);
                // Inflated against the container with attachToRoot false, so the container only
                // supplies layout parameters and the view is not added to it here.
                holder.adView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.native_banner_ad_for_fb, holder.adLayout, false);
                NativeBannerManager.getInstance().showAd(this, holder);
                nativeAd = holder;
                AdController.getInstance().logItemSelect("FB_Native_DisVPN_Show_Succ", "facebook断开链接vpn展示原生高级广告成功");
                refreshCounter = 0;
            }
        }
        // The refresh counter restarts at 0 whether or not an ad was found.
        refreshCounter = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evnezo_dis_vpn_panel);

        ActivityStack.getInstance().addActivity(this);

        refreshCounter = 0;


        ImageButton backButton = findViewById(R.id.dis_vpn_ui_panel_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = DisVPNUIActivity.this;
                Intent intent = new Intent(DisVPNUIActivity.this, EvnezoMainPanelActivity.class);
                intent.putExtra("isShow", true);
                startActivity(intent);

                ActivityStack.getInstance().finishActivity(activity);


            }
        });

        //显示已连接的时长
        TextView vpnTitleTextView = findViewById(R.id.dis_vpn_ui_title);

        String time = "";
        // Elapsed time in seconds.
        int value = 0;
        // A zero or negative difference skips the formatting and shows 00:00:00.
        value = AppConfig.getInstance().disconnectTime - AppConfig.getInstance().connectTime;
        if (value > 0) {
            // hour
            int h = 0;
            int timeCount = value;
            // For example, 3725 s gives h = 1 with 125 left, then m = 2 with 5 left, so s = 5 and
            // the text reads 01:02:05. Hours are not capped, so 360000 s shows 100:00:00.
            h = timeCount / 3600;
            if (h > 0) {
                timeCount = value - h * 3600;
            }
            // minute
            int m = 0;
            m = timeCount / 60;
            if (m > 0) {
                timeCount = timeCount - m * 60;
            }
            // second
            int s = 0;
            s = timeCount;
            // Each part below 10 gets a leading zero, giving two digits.
            if (h >= 10) {
                time = h + ":";
            } else {
                time = "0" + h + ":";
            }
            if (m >= 10) {
                time += m + "";
            } else {
                time += "0" + m;
            }
            time += ":";
            if (s >= 10) {
                time += s + "";
            } else {
                time += "0" + s;
            }
        } else {
            time = "00:00:00";
        }
        vpnTitleTextView.setText("Duration:  " + time);

       // The interstitial is requested once at creation, which is why onResume ignores the first
       // resume that follows.
       AdUtils.showInterstitialOnLaunch(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Undone in onStop, so a panel that comes back shows and refreshes its ad again.
        AdController.getInstance().logItemSelect("AM_Native_DisVPN_Need_Show", "admob断开链接vpn展示原生高级广告");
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
                    if (refreshCounter >= 10) {
                        DisVPNUIActivity activity = DisVPNUIActivity.this;

                        activity.runOnUiThread(new DisVpnAdTask(activity));
                        refreshCounter = 0;
                    } else {
                        refreshCounter++;
                    }
                }
            }
        };
        // Runs on the Timer's own thread, which posts loads to the UI thread: no delay, then every
        // second. With an ad shown, the counter climbs 0 to 10 and the eleventh tick posts the
        // refresh, about every 11 s.
        refreshTimer.schedule(timerTask, 0, 1 * 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        refreshTimer.cancel();
        // onStop runs on the UI thread, so runOnUiThread executes this destroy immediately instead
        // of queuing it.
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
        // A second cancel after onStop has no effect, and the destroy block is skipped when onStop
        // already set nativeAd to null.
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
        // The first resume follows onCreate, where an interstitial was already requested, and is
        // skipped. Later resumes toggle AppConfig.enabled, a flag shared with the other panels.
        // When it is false the resume interstitial is shown and the flag set true; when it is true
        // it is only reset to false, so an ad appears on every other return.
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
