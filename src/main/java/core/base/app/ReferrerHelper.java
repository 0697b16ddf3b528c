package core.base.app;

import com.android.installreferrer.api.InstallReferrerClient;

/**
 * Holds the one open install-referrer connection.
 */
public class ReferrerHelper {
    public static ReferrerHelper instance;
    public InstallReferrerClient client;
}
