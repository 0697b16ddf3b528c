/*
 * Handles the dismiss choice of the main panel's disconnect dialog. It hides the dialog, then
 * destroys and clears the dialog's native ad. Unlike MainConnectClick, it leaves the VPN and
 * connection state untouched.
 */
package app.ui;

import android.view.View;

import com.evnezo.rollicvpn.ui.EvnezoMainPanelActivity;

import app.ads.NativeBannerManager;

public class MainPanelClick implements View.OnClickListener{
    public final EvnezoMainPanelActivity activity;
    public MainPanelClick(EvnezoMainPanelActivity activity){

        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        activity.disconnectDialog.hide();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(activity.disconnectNativeAd !=null){
                    NativeBannerManager.getInstance().destroyAd(activity.disconnectNativeAd);
                    activity.disconnectNativeAd = null;
                }
            }
        });

    }
}
