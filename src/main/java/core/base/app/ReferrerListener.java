/*
 * Handles the result of setting up the install-referrer connection. On OK it reads the referrer
 * through the helper's client, records it with AdController under install_referrer and ends the
 * connection. Any other response code returns at once and leaves the connection as it is.
 */
package core.base.app;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import app.ads2.AdController;

/**
 * Once the referrer service answers OK, logs the install referrer and ends the connection.
 */
public class ReferrerListener implements InstallReferrerStateListener {
    public final ReferrerHelper helper;

    public ReferrerListener(ReferrerHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) return;
        try {
            String referrer = helper.client.getInstallReferrer().getInstallReferrer();
            AdController.getInstance().logItemSelect("install_referrer", referrer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs even when reading or recording the referrer threw, because that failure is
        // only printed.
        helper.client.endConnection();
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }
}
