/*
 * Replaces the main panel's native ad: it destroys mainNativeAd through NativeBannerManager,
 * clears the field, then has the activity load a new one.
 */
package app.ui;

import com.evnezo.rollicvpn.ui.EvnezoMainPanelActivity;

import app.ads.NativeBannerManager;

public class MainPanelAdTask implements Runnable{

    public final EvnezoMainPanelActivity activity;
    public MainPanelAdTask(EvnezoMainPanelActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        NativeBannerManager.getInstance().destroyAd(activity.mainNativeAd);
        activity.mainNativeAd = null;
        activity.loadNativeAd();
    }
}
