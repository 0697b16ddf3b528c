/*
 * Dialog button handler. Whichever button is pressed, it opens the store listing through
 * AdUtils.openPlayStore, then finishes the given activity through ActivityStack.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.evnezo.rollicvpn.ui.EvnezoLoadingPanelActivity;

import app.vpn.core.ActivityStack;
import app.state.AdUtils;

public class LoadingDialogClick implements DialogInterface.OnClickListener{
    public final Activity activity;
    public LoadingDialogClick(EvnezoLoadingPanelActivity loadingPanel,Activity activity){

        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AdUtils.openPlayStore();
        ActivityStack.getInstance().finishActivity(activity);
    }
}
