/*
 * Shows a terms notice whose embedded link can be tapped. Continue clears AppConfig.isFirstOpen,
 * opens the main panel and closes this screen; back only closes it. Every stop calls
 * AppConfig.saveState. Later resumes follow the same alternating interstitial rule as the other
 * panels.
 */
package com.evnezo.rollicvpn.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evnezo.rollicvpn.R;

import app.vpn.core.ActivityStack;
import app.state.AdUtils;
import app.state.AppConfig;

public class EvnezoTramsPanelActivity extends Activity {

    public final String tag = EvnezoTramsPanelActivity.class.getSimpleName();

    public boolean isFirstResume = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tram_panel);
        ActivityStack.getInstance().addActivity(this);
        TextView tv_trams_content = findViewById(R.id.tv_trams_content);
        String text = "Cool VPN has always been committed to protecting your privacy and your data.The European Union's General Data Protection Regulation has prompted us to review our policies and make sure that we are doing the right thing forall of our users worldwide Please read and accept our <a href=\'https://terms.example/privacy\'><font color=\"#FF0000\">Terms and conditions.</font></a>";
        // FROM_HTML_MODE_LEGACY turns the anchor and font tags into spans. The link only responds
        // to taps once LinkMovementMethod is set on the view.
        tv_trams_content.setText(Html.fromHtml(text,Html.FROM_HTML_MODE_LEGACY));
        tv_trams_content.setMovementMethod(LinkMovementMethod.getInstance());

        //Set back button event listener
        ImageButton btn_tram_panel_back = findViewById(R.id.btn_tram_panel_back);
        btn_tram_panel_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen without starting the main panel and without clearing
                // isFirstOpen.
                ActivityStack.getInstance().finishActivity(EvnezoTramsPanelActivity.this);
            }
        });

        Button btn_trams_continue = findViewById(R.id.btn_trams_continue);
        btn_trams_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before the screen leaves, so the flag is already false when onStop calls
                // saveState.
                AppConfig.getInstance().isFirstOpen = false;

                Intent intent = new Intent(EvnezoTramsPanelActivity.this, EvnezoMainPanelActivity.class);
                intent.putExtra("isShow", true);
                startActivity(intent);
                ActivityStack.getInstance().finishActivity(EvnezoTramsPanelActivity.this);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Same toggle as the other panels: the first resume is skipped, and later resumes
        // alternate the shared enabled flag, showing an interstitial on each change from false to
        // true.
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
        // Runs on every stop, including the one after continue, so whatever AppConfig holds at
        // that moment, isFirstOpen included, is passed to saveState.
        AppConfig.getInstance().saveState();
    }
}
