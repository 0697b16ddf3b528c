// Stand-in for the Play Install Referrer library: what the store said about this install.
package com.android.installreferrer.api;

public class ReferrerDetails {
    private final String installReferrer;

    ReferrerDetails(String installReferrer) {
        this.installReferrer = installReferrer;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }
}
