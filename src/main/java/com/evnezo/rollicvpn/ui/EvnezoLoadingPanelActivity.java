/*
 * Runs a splash screen that restarts the install-referrer connection, checks which package
 * installed the app, plays a loading animation, and meanwhile looks up the device's country over
 * HTTP on a worker thread. When the animation ends and allowNavigation is still true, a Timer task
 * forwards to the next panel. allowNavigation is shared state. The installer check can clear it on
 * the main thread, and the country lookup can clear it from the worker thread. Either one stops
 * the forward step and shows a dialog instead.
 */
package com.evnezo.rollicvpn.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import app.vpn.core.ActivityStack;
import core.base.app.ReferrerHelper;
import core.base.app.ReferrerListener;
import app.ads2.AdController;
import app.state.AdUtils;
import app.state.AppConfig;
import app.ui.LoadingDialogClick;

import com.android.installreferrer.api.InstallReferrerClient;
import com.evnezo.rollicvpn.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class EvnezoLoadingPanelActivity extends Activity {
    public final String tag = EvnezoLoadingPanelActivity.class.getSimpleName();
    public Timer redirectTimer;
    public static final int startCount = 0;

    /**
     * Lets onResume skip the resume that directly follows onCreate.
     */
    public boolean firstResume = true;

    /**
     * Cleared by the installer check or the country lookup; onAnimationEnd reads it to decide
     * whether to leave this screen.
     */
    public boolean allowNavigation = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        ActivityStack.getInstance().addActivity(this);


        // The last entry in ActivityStack's list serves as the Context for the referrer client,
        // the package manager and the installer dialog.
        Activity currentActivity = ActivityStack.activityStack.lastElement();

        //install refferrer
        if (ReferrerHelper.instance == null) {
            ReferrerHelper.instance = new ReferrerHelper();
        }
        ReferrerHelper referrerHelper = ReferrerHelper.instance;
        InstallReferrerClient oldClient = referrerHelper.client;
        if (oldClient != null) {
            oldClient.endConnection();
            referrerHelper.client = null;
        }
        InstallReferrerClient client = InstallReferrerClient.newBuilder(currentActivity).build();
        referrerHelper.client = client;
        // ReferrerListener receives the outcome of the connection attempt, with the helper so it
        // can reach the client.
        client.startConnection(new ReferrerListener(referrerHelper));

        PackageManager pm = currentActivity.getPackageManager();
        try {

            ApplicationInfo info = pm.getApplicationInfo(currentActivity.getPackageName(), 0);
            // getInstallerPackageName gives null when the installer is unknown, and null fails the
            // equals test below like any other package.
            String installer = pm.getInstallerPackageName(info.packageName);



            // The Play Store package name; an install from it leaves navigation untouched, and any
            // other installer raises the dialog only while autoReconnect is set.
            if("com.android.vending".equals(installer)){

            }else{
                if(AppConfig.getInstance().autoReconnect == true){
                    // Cleared before the dialog opens so the animation's end will not navigate
                    // away; LoadingDialogClick handles the OK press.
                    allowNavigation = false;
                    AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                    builder.setMessage("App not from Google store, please download from Google store");

                    builder.setPositiveButton("OK", new LoadingDialogClick(this, currentActivity));

                    AlertDialog dialog = builder.create();
                    dialog.show();

                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the installer check is skipped and allowNavigation keeps its
            // value.
            e.printStackTrace();

        }


        ImageView bgImage = findViewById(R.id.aty_loading_img_bg);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.pro_bar);
        bgImage.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Read only when the animation ends, so a flag cleared after that point no longer
                // stops navigation.
                if(allowNavigation ==false){
                    return;
                }
                // The period is 1000 ms, but the task cancels its own Timer at the end, so it runs
                // only once, at once, on the Timer's thread.
                redirectTimer = new Timer();
                TimerTask redirectTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The first open goes to EvnezoTramsPanelActivity; later opens go to the
                        // main panel with isShow set. Either way this screen leaves the
                        // ActivityStack.
                        if(AppConfig.getInstance().isFirstOpen){
                            Intent intent = new Intent(EvnezoLoadingPanelActivity.this, EvnezoTramsPanelActivity.class);
                            startActivity(intent);
                            ActivityStack.getInstance().finishActivity(EvnezoLoadingPanelActivity.this);
                        }else {
                            //跳转到主页面
                            Intent intent = new Intent(EvnezoLoadingPanelActivity.this, EvnezoMainPanelActivity.class);
                            intent.putExtra("isShow", true);
                            startActivity(intent);
                            ActivityStack.getInstance().finishActivity(EvnezoLoadingPanelActivity.this);
                        }

                        // Cancelling from inside the task stops the repeat; the null lets onStop
                        // tell that no timer is pending.
                        redirectTimer.cancel();
                        redirectTimer = null;
                    }
                };
                redirectTimer.schedule(redirectTask, 0, 1000);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });


        // Network access runs on its own thread because Android forbids it on the main thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    URL url = new URL("http://ip-api.com/json");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // The connection attempt waits at most 5 s; any failure ends in the catch
                    // below and leaves navigation allowed.
                    conn.setConnectTimeout(5000);
                    conn.setUseCaches(false);
                    conn.connect();

                    InputStream is = conn.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader br = new BufferedReader(isr);

                    // getInputStream already throws for error statuses, so this check passes only
                    // 200 replies on to parsing.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        StringBuffer buffer = new StringBuffer();
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            buffer.append(line);
                        }

                        // The body is joined without line breaks and parsed as one JSON object;
                        // getString throws if "country" is absent, and the catch below handles it.
                        JSONObject object = new JSONObject(buffer.toString());
                        String country = object.getString("country");

                        //国家统计
                        AdController.getInstance().logItemSelect("country:" + country, "国家:" + country);
                        // An exact, case-sensitive match on the name returned by the lookup
                        // service.
                        if(country.equals("China")){
                            AdController.getInstance().logItemSelect("no_limit_country:" + country, "没有限制国家:" + country);
                            allowNavigation = false;
                            // A looper is needed to show the dialog from this worker thread
                            Looper.prepare();
                            new AlertDialog.Builder(EvnezoLoadingPanelActivity.this)
                                    .setTitle("Policy")
                                    .setMessage("This service is not available in the region for policy reasons")
                                    .setCancelable(false)
                                    .show();
                            // Looper.loop blocks this worker thread while its looper runs, so the
                            // thread stays alive to serve the dialog's messages.
                            Looper.loop();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }



    @Override
    public void onStop() {
        super.onStop();
        // The timer exists only once the animation has ended with navigation allowed, and is
        // nulled after its single run, hence the null check.
        if (redirectTimer != null) redirectTimer.cancel();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onResume() {
        super.onResume();

        if(firstResume){
            firstResume = false;
            return;
        }
        // The same AppConfig.enabled toggle the other panels use: interstitials show on alternate
        // resumes across all of them.
        if(AppConfig.getInstance().enabled){
            AppConfig.getInstance().enabled = false;
            return;
        }
        AdUtils.showInterstitialOnResume(this);
        AppConfig.getInstance().enabled = true;

    }
}
