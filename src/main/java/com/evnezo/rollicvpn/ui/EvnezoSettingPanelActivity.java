/*
 * Routes taps on the settings screen. The back button and the account row each start another panel
 * and close this one through ActivityStack. The six other rows all open the store page through
 * AdUtils.openPlayStore. An interstitial is requested on creation, and later resumes show one on
 * alternate resumes, using the enabled flag in AppConfig that the other panels also toggle.
 */
package com.evnezo.rollicvpn.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evnezo.rollicvpn.R;

import app.vpn.core.ActivityStack;
import app.state.AdUtils;
import app.state.AppConfig;

public class EvnezoSettingPanelActivity extends Activity {

    public final String tag = EvnezoSettingPanelActivity.class.getSimpleName();

    /**
     * Keeps the resume that follows onCreate directly from touching the shared enabled flag.
     */
    public boolean isFirstResume = true;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_panel);
        ActivityStack.getInstance().addActivity(this);

        ImageButton btn_settings_panel_back = findViewById(R.id.btn_settings_panel_back);
        btn_settings_panel_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity act = EvnezoSettingPanelActivity.this;
                // Goes back the same way as the protocol panel: it starts the main panel with
                // isShow set to true, then closes itself.
                Intent intent = new Intent(act, EvnezoMainPanelActivity.class);
                intent.putExtra("isShow", true);
                act.startActivity(intent);
                ActivityStack.getInstance().finishActivity(act);
            }
        });

        TextView tv_js_vip_account = findViewById(R.id.tv_js_vip_account);
        tv_js_vip_account.setClickable(true);
        tv_js_vip_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity act = EvnezoSettingPanelActivity.this;
                // Opening the account panel replaces this screen rather than stacking on top of
                // it, because this panel is finished right after the start.
                Intent intent = new Intent(act, EvnezoAccountPanelActivity.class);
                intent.putExtra("isShow", true);
                act.startActivity(intent);
                ActivityStack.getInstance().finishActivity(act);
            }
        });

        TextView tv_js_blocked_content = findViewById(R.id.tv_js_blocked_content);
        tv_js_blocked_content.setClickable(true);
        tv_js_blocked_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This row and the five after it have no screen of their own; each one only opens
                // the store page.
                AdUtils.openPlayStore();
            }
        });

        TextView tv_js_launch_startup  = findViewById(R.id.tv_js_launch_startup);
        tv_js_launch_startup.setClickable(true);
        tv_js_launch_startup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdUtils.openPlayStore();
            }
        });

        TextView tv_js_remember_last_location  = findViewById(R.id.tv_js_remember_last_location);
        tv_js_remember_last_location.setClickable(true);
        tv_js_remember_last_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdUtils.openPlayStore();
            }
        });

        TextView tv_js_sepx  = findViewById(R.id.tv_js_sepx);
        tv_js_sepx.setClickable(true);
        tv_js_sepx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdUtils.openPlayStore();
            }
        });

        TextView tv_js_vpn_protocol  = findViewById(R.id.tv_js_vpn_protocol);
        tv_js_vpn_protocol.setClickable(true);
        tv_js_vpn_protocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdUtils.openPlayStore();
            }
        });

        TextView tv_js_vpn_root_mode  = findViewById(R.id.tv_js_vpn_root_mode);
        tv_js_vpn_root_mode.setClickable(true);
        tv_js_vpn_root_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdUtils.openPlayStore();
            }
        });

        AdUtils.showInterstitialOnLaunch(this);
    }


    @Override
    public void onResume() {
        super.onResume();

        // The flag is shared across panels. For example, if another panel's last resume left
        // enabled set to true, the next later resume here sets it to false and shows nothing.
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

    }
}
