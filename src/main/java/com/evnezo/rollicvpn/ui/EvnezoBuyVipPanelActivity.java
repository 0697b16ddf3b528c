/*
 * VIP purchase screen that shows an interstitial at launch and on alternate resumes, with a back
 * button to the main panel. Unlike the ad panels, it has no native ad or timer.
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

public class EvnezoBuyVipPanelActivity extends Activity {

    public final String className = EvnezoBuyVipPanelActivity.class.getSimpleName();

    /**
     * Lets onResume ignore the resume that directly follows onCreate, whose launch interstitial
     * was already requested.
     */
    public boolean firstResume = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evnezo_buy_vip_panel);

        ActivityStack.getInstance().addActivity(this);



        ImageButton backButton = findViewById(R.id.buy_vip_panel_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = EvnezoBuyVipPanelActivity.this;

                // The main panel is started with isShow set to true before ActivityStack is asked
                // to finish this screen, so the new screen is already launching when this one
                // closes.
                Intent intent = new Intent(EvnezoBuyVipPanelActivity.this, EvnezoMainPanelActivity.class);
                intent.putExtra("isShow", true);
                startActivity(intent);

                ActivityStack.getInstance().finishActivity(activity);


            }
        });


        ImageButton privacyAndTermPanel = this.findViewById(R.id.buy_vip_panel_privacy_and_teams);
        privacyAndTermPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Privacy.
        ImageButton privacyPanel = this.findViewById(R.id.buy_vip_panel_privacy);
        privacyPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Term.
        ImageButton termPanel = this.findViewById(R.id.buy_vip_panel_term);
        termPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        AdUtils.showInterstitialOnLaunch(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
        } else {
            // AppConfig.enabled is shared, so whether this return shows an interstitial depends on
            // the last resume of any panel. False shows it and flips the flag to true; true flips
            // it back to false with no ad.
            if (!AppConfig.getInstance().enabled) {
                AdUtils.showInterstitialOnResume(this);
                AppConfig.getInstance().enabled = true;
            } else {
                AppConfig.getInstance().enabled = false;
            }
        }
    }
}
