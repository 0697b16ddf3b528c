/*
 * Refreshes the disconnected screen's native ad: any existing ad is destroyed via
 * NativeBannerManager and cleared. An event is then reported through AdController, and the
 * activity loads a replacement.
 */
package app.ui;

import com.evnezo.rollicvpn.ui.DisVPNUIActivity;

import app.ads.NativeBannerManager;
import app.ads2.AdController;

public class DisVpnAdTask implements Runnable{

    public final DisVPNUIActivity activity;
    public DisVpnAdTask(DisVPNUIActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        if(activity.nativeAd !=null){
            NativeBannerManager.getInstance().destroyAd(activity.nativeAd);
            activity.nativeAd = null;

        }

        AdController.getInstance().logItemSelect("AM_Native_DisVPN_Need_Show","admob断开链接vpn展示原生高级广告");
        activity. loadNativeAd();

    }
}
