/*
 * Refreshes the account panel's native banner. It destroys any current ad through
 * NativeBannerManager and clears the field so a later run skips it. It then reports an event via
 * AdController and has the activity load a new ad.
 */
package app.ui;

import com.evnezo.rollicvpn.ui.EvnezoAccountPanelActivity;

import app.ads.NativeBannerManager;
import app.ads2.AdController;

public class AccountPanelAdTask implements Runnable{

    public final EvnezoAccountPanelActivity activity;
    public AccountPanelAdTask(EvnezoAccountPanelActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        if(activity.nativeAd !=null){
            NativeBannerManager.getInstance().destroyAd(activity.nativeAd);
            activity.nativeAd = null;
        }
        AdController.getInstance().logItemSelect("FB_Account_Need_Show","admob用户展示原生高级广告");
        activity. loadNativeAd();
    }
}
