/*
 * Refreshes the connect-success panel's native banner: it destroys any current ad through
 * NativeBannerManager and clears the field, then has the activity load a new one.
 */
package app.ui;

import com.evnezo.rollicvpn.ui.EvnezoConnectSuccPanelActivity;

import app.ads.NativeBannerManager;

public class ConnectSuccessTask implements Runnable{

    public final EvnezoConnectSuccPanelActivity activity;
    public ConnectSuccessTask(EvnezoConnectSuccPanelActivity activity){
        this.activity = activity;

    }

    @Override
    public void run() {
        if(activity.nativeAd !=null){
            NativeBannerManager.getInstance().destroyAd(activity.nativeAd);
            activity.nativeAd = null;
        }

        activity. loadNativeAd();
    }
}
