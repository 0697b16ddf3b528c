/*
 * Runs the home screen of the VPN app. It mirrors AppConfig.connectState (-1, 0 or 1) in the
 * connect button, status text, pulse image and slider, and moves between those states when the
 * button is tapped. A connect tap saves the chosen server's proxy URL to SharedPreferences and has
 * MainActivity.instance prepare and start the VPN. The outcome arrives as a ConfigFlag on EventBus
 * and is handled in onMessageEvent. Between onStart and onStop the panel is registered on
 * EventBus, and a one-second Timer keeps the main native banner loaded and periodically posts
 * MainPanelAdTask.
 */
package com.evnezo.rollicvpn.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.vpn.core.ActivityStack;
import app.ads.NativeBannerHolder;
import app.ads.NativeBannerManager;
import app.ads2.AdController;
import app.config.ConfigFlag;
import app.state.AdUtils;
import app.state.AppConfig;
import app.ui.MainConnectClick;
import app.ui.MainPanelAdTask;
import app.ui.MainPanelClick;

import com.evnezo.rollicvpn.MainActivity;
import com.evnezo.rollicvpn.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.ThreadMode;

public class EvnezoMainPanelActivity extends Activity {
    /**
     * Banner shown in main_native_ad_container. While it is null, each timer tick tries
     * loadNativeAd again; onStop and onDestroy release it and set it back to null.
     */
    public NativeBannerHolder mainNativeAd;
    /**
     * Built on the first tap made while connected and reused on later taps, together with
     * dialogLayout.
     */
    public AlertDialog disconnectDialog;
    /**
     * Banner currently placed in the disconnect dialog. It is destroyed when a newer banner
     * replaces it, or when the panel stops or is destroyed.
     */
    public NativeBannerHolder disconnectNativeAd;
    public LinearLayout dialogLayout;
    public final String tag = EvnezoMainPanelActivity.class.getSimpleName();
    /**
     * Ticks counted by the timer while mainNativeAd is set. loadNativeAd also resets it, so a
     * refresh cycle restarts after any load attempt.
     */
    public int adCounter = 0;
    /**
     * Lets onResume skip its interstitial check on the resume that directly follows onCreate.
     */
    public boolean firstResume = true;
    public Timer timer;


    /**
     * Slider positions in pixels, fixed in onCreate. The slider is placed at x=200, so initialX is
     * 200 and connectedX is 550.
     */
    public float initialX;
    public float connectedX;
    public Button connectButton;
    public ImageView pulseView;
    public ImageView powerIcon;
    public View slider;
    public TextView statusText;

    /**
     * true shows the connecting look: pulse visible, empty button text, slider at connectedX.
     * false shows the idle look with "ON" and the slider at initialX. The connected look is set
     * only in onStart and onMessageEvent.
     */
    public final void updateConnectionState(boolean isConnected) {
        if (isConnected) {
            statusText.setText("Connectting");
            connectButton.setBackgroundResource(R.drawable.connect_ing_bg);
            connectButton.setText("");
            pulseView.setScaleX(1f);
            powerIcon.setImageResource(R.drawable.img_open);
        } else {
            statusText.setText("NoConnect");
            connectButton.setBackgroundResource(R.drawable.connect_no_bg);
            connectButton.setText("ON");
            pulseView.setScaleX(0f);
            // Both branches use img_open. Only onStart's idle case sets btn_power_icon2.
            powerIcon.setImageResource(R.drawable.img_open);
        }

        // The slider follows the same flag, so true moves it 350 pixels right of initialX.
        float targetX = isConnected ? connectedX : initialX;

       slider.setX(targetX);

    }

    /**
     * Tries to take a banner from NativeBannerManager and place it in the main container, logging
     * the need, success or failure events through AdController.
     */
    public final void loadNativeAd() {
        AdController.getInstance().logItemSelect("Native_Main_Need_Show", "主界面展示原生高级广告");
        if (NativeBannerManager.getInstance().pollAvailable() != null) {
            AdController.getInstance().logItemSelect("FB_Native_Main_Need_Show", "facebook主界面展示原生高级广告");
            // pollAvailable is called a second time here. If this call returns null, nothing is
            // shown and mainNativeAd keeps its value, so the timer retries while it is still null.
            NativeBannerHolder holder = NativeBannerManager.getInstance().pollAvailable();
            if (holder != null) {
                holder.adLayout = findViewById(R.id.main_native_ad_container);

                // Inflated without attaching it to adLayout. The holder carries both the container
                // and the new view to showAd.
                holder.adView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_native_banner_ad_unit, holder.adLayout, false);
                NativeBannerManager.getInstance().showAd(this, holder);
                // Once this field is set, the timer stops retrying and starts counting toward
                // MainPanelAdTask.
                mainNativeAd = holder;
                AdController.getInstance().logItemSelect("FB_Native_Main_Show_Succ", "facebook主界面展示原生高级广告成功");
                adCounter = 0;
            }
        } else {
            AdController.getInstance().logItemSelect("Native_Main_Show_Fail", "主界面展示原生高级广告失败");
        }
        // Runs on every call, whether or not a banner was shown.
        adCounter = 0;
    }
    /**
     * Only calls super. The VPN consent request is started on MainActivity, so its result goes to
     * that activity, not to this one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }
    /**
     * Wires the buttons, fixes the slider positions, starts the pulse animation, shows the
     * selected server's flag and then requests the launch interstitial.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage);




        // Registered once per creation.
        ActivityStack.getInstance().addActivity(this);
        adCounter = 0;
        // Each navigation button below starts its panel and then finishes this one through
        // ActivityStack, so coming back needs a new instance of this panel. The settings button is
        // the only one that passes no isShow extra.
        ImageButton setting = findViewById(R.id.setting_btn);
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EvnezoMainPanelActivity.this.startActivity(new Intent(EvnezoMainPanelActivity.this, EvnezoSettingPanelActivity.class));
                ActivityStack.getInstance().finishActivity(EvnezoMainPanelActivity.this);
            }
        });
        ImageButton main_vip_btn = findViewById(R.id.main_vip_btn);
        main_vip_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(EvnezoMainPanelActivity.this,  EvnezoOpenVipPanelActivity.class);
                intent.putExtra("isShow", true);
    EvnezoMainPanelActivity.this.startActivity(intent);

                ActivityStack.getInstance().finishActivity(EvnezoMainPanelActivity.this);
            }
        });
        ImageButton ib_location = findViewById(R.id.main_location_btn);
        ib_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    Intent intent = new Intent(EvnezoMainPanelActivity.this, EvnezoLocationPanelActivity.class);
                    intent.putExtra("isShow", true);
  EvnezoMainPanelActivity.this.startActivity(intent);

                ActivityStack.getInstance().finishActivity(EvnezoMainPanelActivity.this);
            }
        });

        ImageButton vpnSwitch = findViewById(R.id.main_add_btn);

        vpnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });

        ImageButton openvpn_select_btn = findViewById(R.id.openvpn_select_btn);
        openvpn_select_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A disconnect happens here only in state 1. If the state is 0, it is left
                // unchanged and the selection panel opens anyway.
                if(AppConfig.getInstance().connectState==1)
                {
                    statusText.setText("No Connect");
                    AppConfig.getInstance().connectState=-1;
                    MainActivity mainActivity = MainActivity.instance;
                    mainActivity.disconnectVpn();
                    AdController.getInstance().logItemSelect("Disconnect_SelectVpn", "打开选择vpn界面自动断开vpn链接");
                }
                Intent intent = new Intent(EvnezoMainPanelActivity.this, EvnezoSelectVpnPanelActivity.class);
                intent.putExtra("isShow", true);
                EvnezoMainPanelActivity.this.startActivity(intent);
                ActivityStack.getInstance().finishActivity(EvnezoMainPanelActivity.this);
            }
        });
        powerIcon=findViewById(R.id.btn_power_icon);
        slider=findViewById(R.id.slider);
        // The slider is forced to x=200 before both positions are read, so the positions do not
        // depend on where the layout first placed it.
        slider.setX(200);
        initialX = slider.getX();
        connectedX = slider.getX() + 350;
        connectButton = findViewById(R.id.btn_connect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdController.getInstance().logItemSelect("OnConnectBtn", "点击链接按钮");
           // connect state: -1 not connected, 0 connecting, 1 connected
           switch ( AppConfig.getInstance().connectState){

               // Shows the connecting look and sets state 0 before the VPN is started. A second
               // tap during the wait therefore takes the cancel path in case 0.
               case -1: {
                   AdController.getInstance().logItemSelect("OnConnectVpn", "点击链接vpn");

                   updateConnectionState(true);
                   AppConfig.getInstance().connectState=0;
                   MainActivity mainActivity = MainActivity.instance;
                   int vpnIndex = AppConfig.getInstance().curVpnIndex;
                   AppConfig config = AppConfig.getInstance();
                   String proxyUrl = config.serverUrl6;
                   // Indexes 1 to 5 pick serverUrl1 to serverUrl5. Any other index, including 6,
                   // keeps serverUrl6.
                   switch (vpnIndex) {
                       case 1:
                           proxyUrl = config.serverUrl1;
                           break;
                       case 2:
                           proxyUrl = config.serverUrl2;
                           break;
                       case 3:
                           proxyUrl = config.serverUrl3;
                           break;
                       case 4:
                           proxyUrl = config.serverUrl4;
                           break;
                       case 5:
                           proxyUrl = config.serverUrl5;
                           break;
                   }
                   // store the proxy config of the selected server before starting the VPN
                   SharedPreferences.Editor editor = mainActivity.getSharedPreferences("shadowsocksProxyUrl", MODE_PRIVATE).edit();
                   editor.putString("CONFIG_URL_KEY", proxyUrl);
                   // apply writes to memory at once and to disk in the background, so a read of
                   // the same preferences name right afterwards sees the new URL.
                   editor.apply();
                   // VpnService.prepare returns null when the app already holds VPN consent, so
                   // the VPN starts at once. Otherwise MainActivity shows the system consent
                   // screen with request code 1985, and the result goes to its onActivityResult.
                   Intent prepareIntent = VpnService.prepare(mainActivity);
                   if (prepareIntent == null) {
                       mainActivity.loadSavedConfigAndStart();
                   } else {
                       mainActivity.startActivityForResult(prepareIntent, 1985);
                   }
                   break;
               }
               // A tap while connecting cancels the attempt: the idle look returns, the state
               // becomes -1, MainActivity disconnects and the resume interstitial is requested.
               case 0: {
                   AdController.getInstance().logItemSelect("OnConnectingDisconnectVpn", "链接中断开链接vpn");
                   updateConnectionState(false);
                   AppConfig.getInstance().connectState=-1;
                   MainActivity mainActivity = MainActivity.instance;
                   mainActivity.disconnectVpn();
                   AdUtils.showInterstitialOnResume(EvnezoMainPanelActivity.this);
                   break;
               }

                   // A tap while connected does not disconnect directly. It opens a confirmation
                   // dialog whose cancel and yes buttons are handled by MainPanelClick and
                   // MainConnectClick.
                   case 1:

                       AdController.getInstance().logItemSelect("OnConnectDisconnectVpn", "链接成功断开链接vpn");
                       if(disconnectDialog==null)
                       {
                           disconnectDialog = new AlertDialog.Builder(EvnezoMainPanelActivity.this).create();
                           dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_disconnect_alert,
                                   null);
                           disconnectDialog.setView(dialogLayout);
                           Button btn = dialogLayout.findViewById(R.id.btn_disconnect_cancel);
                           btn.setOnClickListener(new MainPanelClick(EvnezoMainPanelActivity.this));
                           Button btn_yes = dialogLayout.findViewById(R.id.btn_disconnect_yes);
                           btn_yes.setOnClickListener(new MainConnectClick(EvnezoMainPanelActivity.this, EvnezoMainPanelActivity.this));
                       }
                       // The dialog is shown only while the activity is not finishing, because a
                       // dialog needs a live activity window.
                       if (!EvnezoMainPanelActivity.this.isFinishing()) {
                           disconnectDialog.show();
                           WindowManager.LayoutParams params = disconnectDialog.getWindow().getAttributes();
                           params.width = WindowManager.LayoutParams.MATCH_PARENT;
                           // The height is a fixed 1400 pixels and is not scaled to screen
                           // density. The width fills the screen.
                           params.height = 1400;
                           disconnectDialog.getWindow().setAttributes(params);
                           AdController.getInstance().logItemSelect("FB_Native_DisAlert_Need_Show", "admob断开链接vpn弹窗展示原生高级广告");
                           // A new banner is requested each time the dialog is shown. If none
                           // comes back, the dialog's container keeps whatever ad it already held.
                           NativeBannerHolder holder = NativeBannerManager.getInstance().pollAvailable();
                           if (holder != null) {
                               // A dialog closed with back or a tap outside still holds its last ad; it is freed here.
                               NativeBannerManager.getInstance().destroyAd(disconnectNativeAd);
                               disconnectNativeAd = holder;
                               holder.adLayout = dialogLayout.findViewById(R.id.btn_disconnect_native_layout);

                               holder.adView = (LinearLayout) LayoutInflater.from(EvnezoMainPanelActivity.this).inflate(R.layout.layout_native_banner_ad_unit, holder.adLayout, false);
                               NativeBannerManager.getInstance().showAd(EvnezoMainPanelActivity.this, holder);
                               AdController.getInstance().logItemSelect("FB_Native_DisAlert_Show_Succ", "admob断开链接vpn弹窗展示原生高级广告成功");
                           }


                       }
                   break;
           }
            }
        });

        // The pulse animation starts at once but is hidden with scaleX 0. The state code later
        // shows or hides it by scale, or in the connected look by visibility.
        pulseView = findViewById(R.id.btn_pulse);
        Animation pulseAnimation = AnimationUtils.loadAnimation(this, R.anim.pluse_animation);
        pulseView.startAnimation(pulseAnimation);
        pulseView.setScaleX(0f);
        ImageButton vipBtn = findViewById(R.id.main_openvpn_btn);
        vipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EvnezoMainPanelActivity.this, EvnezoBuyVipPanelActivity.class);
                intent.putExtra("isShow", true);
                EvnezoMainPanelActivity.this.startActivity(intent);
                ActivityStack.getInstance().finishActivity(EvnezoMainPanelActivity.this);
            }
        });

        ImageView selectIcon = findViewById(R.id.connect_select);
   TextView selectTxt = findViewById(R.id.connect_select_name);
       // Shows the flag and country code for curVpnIndex 1 to 6. Any other index leaves the
       // layout's default icon and text.
       switch (AppConfig.getInstance().curVpnIndex){
           case 1:

                 selectIcon.setBackgroundResource(R.drawable.img_flag_us);
                 selectTxt.setText("US");
               break;
           case 2:
               selectIcon.setBackgroundResource(R.drawable.jp);
               selectTxt.setText("JP");
               break;
           case 3:
               selectIcon.setBackgroundResource(R.drawable.img_flag_uk);
               selectTxt.setText("UK");
               break;
           case 4:
               selectIcon.setBackgroundResource(R.drawable.img_flag_fr);
               selectTxt.setText("FR");
               break;
           case 5:
               selectIcon.setBackgroundResource(R.drawable.img_flag_de);
               selectTxt.setText("DE");
               break;
           case 6:

               selectIcon.setBackgroundResource(R.drawable.img_flag_ca);
               selectTxt.setText("CA");
               break;
       }
          // statusText is assigned only here. The state switch in onStart and
          // updateConnectionState depend on it.
          statusText=findViewById(R.id.connect_status_txt);
        AdUtils.showInterstitialOnLaunch(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Undone in onStop, so a panel that comes back gets results and shows its ad again.
        EventBus.getDefault().register(this);
        // Restores the view for the current state on every start, since the state may have changed
        // while the panel was away.
        switch ( AppConfig.getInstance().connectState){


            case -1:
                statusText.setText("NoConnect");
                connectButton.setBackgroundResource(R.drawable.connect_no_bg);
                connectButton.setText("ON");
                pulseView.setScaleX(0f);
                powerIcon.setImageResource(R.drawable.btn_power_icon2);
                slider.setX(initialX);
                break;

            case 0:
                statusText.setText("Connectting");
                connectButton.setBackgroundResource(R.drawable.connect_ing_bg);
                connectButton.setText("");
                pulseView.setScaleX(1f);
                powerIcon.setImageResource(R.drawable.img_open);
                slider.setX(connectedX);
                break;

            // In the connected look the pulse is hidden by visibility rather than by scale, and
            // the slider sits at connectedX.
            case 1:
                statusText.setText("Connect");
                connectButton.setBackgroundResource(R.drawable.connect_bg);
                connectButton.setText("OFF");
                pulseView.setVisibility(View.INVISIBLE);
                powerIcon.setImageResource(R.drawable.img_open);
                slider.setX(connectedX);
                break;
            default:break;
        }

        AdController.getInstance().logItemSelect("FB_Native_Main_Need_Show", "admob主页面展示原生高级广告");
        // Loads once at start. The timer below keeps retrying while mainNativeAd stays null.
        loadNativeAd();
        // Ticks every 1000 ms on the timer's own thread, starting immediately. Loads are posted to
        // the UI thread, which owns the views.
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // This read runs on the timer thread. The check is repeated on the UI thread
                // because a load posted by an earlier tick may have set the field by then.
                if (mainNativeAd==null)
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mainNativeAd == null) loadNativeAd();
                        }
                    });
                else {
                    // With one tick per second, the counter goes 0 to 10 over ten ticks. The
                    // eleventh tick posts MainPanelAdTask and resets it, so a refresh comes about
                    // every 11 seconds.
                    if (adCounter >= 10) {
                        runOnUiThread(new MainPanelAdTask(EvnezoMainPanelActivity.this));
                        adCounter = 0;
                    } else {
                        adCounter++;
                    }
                }
            }
        };
        timer.schedule(task, 0, 1000);
    }

    /**
     * Repeats the onStop cleanup when the panel is destroyed. It runs on the main thread, so
     * runOnUiThread executes each release at once instead of queueing it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        timer.cancel();
        if (mainNativeAd != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NativeBannerManager.getInstance().destroyAd(mainNativeAd);
                    mainNativeAd = null;
                }
            });
        }
        if (disconnectNativeAd != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NativeBannerManager.getInstance().destroyAd(disconnectNativeAd);
                    disconnectNativeAd = null;
                }
            });
        }
    }
    /**
     * Delivered on the main thread. true means the VPN came up, false means it failed. Only
     * delivered between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConfigFlag flag) {
      if(flag.isEnabled)
      {
          statusText.setText("Connect");
          connectButton.setBackgroundResource(R.drawable.connect_bg);
          connectButton.setText("OFF");
          pulseView.setVisibility(View.INVISIBLE);
          // A one-shot Timer waits 2000 ms. It then opens the success panel and finishes this one
          // from the timer's thread, and cancels itself after its single run. The slider and power
          // icon keep the look set when the connect button was tapped.
          final Timer countDownTimer = new Timer() ;
          final Activity activity = EvnezoMainPanelActivity.this;
          countDownTimer.schedule(new TimerTask() {
              @Override
              public void run() {
                  Intent intent = new Intent(activity,  EvnezoConnectSuccPanelActivity.class);
                  intent.putExtra("isShow", true);
activity.startActivity(intent);
                  ActivityStack.getInstance().finishActivity(activity);
                  countDownTimer.cancel();
                  AdController.getInstance().logItemSelect("ConnectSucc", "vpn链接成功");
              }
          }, 2000);
        }
        else {
          // On failure the idle look returns and MainActivity is asked to disconnect.
          AdController.getInstance().logItemSelect("ConnectFail", "vpn链接失败");
          updateConnectionState(false);
          MainActivity mainActivity = MainActivity.instance;
          mainActivity.disconnectVpn();
      }
    }
    /**
     * After the first resume, each resume flips AppConfig.enabled and requests the resume
     * interstitial only when the flag was false. For example, false gives an ad and becomes true,
     * and the next resume gives no ad and sets it back to false. The flag sits in the shared
     * AppConfig singleton, so other panels that run the same check, such as
     * EvnezoOpenVipPanelActivity, take part in the same alternation.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (firstResume) {
            firstResume = false;
        } else {
            if (!AppConfig.getInstance().enabled) {
                AdUtils.showInterstitialOnResume(this);
                AppConfig.getInstance().enabled=(true);
            } else {
                AppConfig.getInstance().enabled= (false);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Until onStart registers and starts them again, the panel gets no ConfigFlag events and
        // no ad refresh ticks.
        EventBus.getDefault().unregister(this);
        timer.cancel();
        // onStop runs on the main thread, so these releases happen right away. A later onStart can
        // therefore load a new banner into a null mainNativeAd.
        if (mainNativeAd != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NativeBannerManager.getInstance().destroyAd(mainNativeAd);
                    mainNativeAd = null;
                }
            });
        }
        if (disconnectNativeAd != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NativeBannerManager.getInstance().destroyAd(disconnectNativeAd);
                    disconnectNativeAd = null;
                }
            });
        }
    }
}
