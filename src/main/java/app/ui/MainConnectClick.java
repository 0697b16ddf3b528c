/*
 * Handles confirming disconnect on the main panel. It hides the disconnect dialog, destroys its
 * native ad and marks the state disconnected. It then stops the VPN through MainActivity.instance,
 * opens DisVPNUIActivity and finishes the panel.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.evnezo.rollicvpn.MainActivity;
import com.evnezo.rollicvpn.ui.DisVPNUIActivity;
import com.evnezo.rollicvpn.ui.EvnezoMainPanelActivity;

import app.vpn.core.ActivityStack;
import app.ads.NativeBannerManager;
import app.state.AppConfig;

public class MainConnectClick implements View.OnClickListener{
    public final EvnezoMainPanelActivity mainPanel;
    public final EvnezoMainPanelActivity activity;
    public MainConnectClick(EvnezoMainPanelActivity mainPanel,EvnezoMainPanelActivity activity){
        this.mainPanel = mainPanel;
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        mainPanel.disconnectDialog.hide();
        // Called from a click handler on the UI thread, this runs at once, so the ad is gone
        // before the VPN is stopped.
        mainPanel.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mainPanel.disconnectNativeAd !=null){
                    NativeBannerManager.getInstance().destroyAd(mainPanel.disconnectNativeAd);
                    mainPanel.disconnectNativeAd = null;
                }
            }
        });

        mainPanel.statusText.setText("No Connect");
        AppConfig.getInstance().connectState = -1;
        mainPanel.updateConnectionState(false);

        MainActivity.instance.disconnectVpn();

        Intent intent = new Intent(activity, DisVPNUIActivity.class);
        // isShow=true lets AdUtils.showInterstitialOnLaunch show an interstitial on the new
        // screen.
        intent.putExtra("isShow",true);
        mainPanel.startActivity(intent);
        ActivityStack.getInstance().finishActivity(activity);
    }
}
