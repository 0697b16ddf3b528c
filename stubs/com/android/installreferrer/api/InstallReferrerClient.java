// Stand-in for the Play Install Referrer library (a client of the Play Store's referrer service,
// not reachable here): the connection answers OK at once, with an empty referrer.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;

public class InstallReferrerClient {
    private boolean connected;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        connected = true;
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
    }

    public boolean isReady() {
        return connected;
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (!connected) throw new IllegalStateException("Service not connected");
        return new ReferrerDetails("");
    }

    public void endConnection() {
        connected = false;
    }

    public static class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public static class InstallReferrerResponse {
        public static final int OK = 0;
    }
}
