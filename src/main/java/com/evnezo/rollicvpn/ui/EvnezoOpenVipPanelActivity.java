/*
 * Shows the voucher_use layout and registers with ActivityStack. The cancel button starts a new
 * main panel with isShow=true and then finishes this panel through the stack. A launch
 * interstitial is requested at creation, and onResume applies the same alternating
 * AppConfig.enabled check as the main panel.
 */
package com.evnezo.rollicvpn.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import app.vpn.core.ActivityStack;
import app.state.AdUtils;
import app.state.AppConfig;

import com.evnezo.rollicvpn.R;

public class EvnezoOpenVipPanelActivity  extends Activity {
    public final String tag = EvnezoOpenVipPanelActivity.class.getSimpleName();
    public boolean firstResume = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voucher_use);
        ActivityStack.getInstance().addActivity(this);
        ImageButton backButton = findViewById(R.id.openvip_cancel_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(EvnezoOpenVipPanelActivity.this, EvnezoMainPanelActivity.class);
                i.putExtra("isShow", true);
                startActivity(i);
                ActivityStack.getInstance().finishActivity(EvnezoOpenVipPanelActivity.this);
            }
        });

        ImageButton okButton = findViewById(R.id.openvip_active_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        AdUtils.showInterstitialOnLaunch(this);

    }
    @Override
    public void onResume() {
        super.onResume();
        // Skips the resume that directly follows onCreate. Later, if enabled is false the resume
        // interstitial is requested and the flag set to true; otherwise the flag is only set to
        // false. The flag is shared with the other panels, so which resume shows an ad depends on
        // every panel's checks.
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
}
