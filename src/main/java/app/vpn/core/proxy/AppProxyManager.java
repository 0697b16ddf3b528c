package app.vpn.core.proxy;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps chosen for the proxy; the last one created is the shared instance.
 */
public class AppProxyManager {
    public static AppProxyManager instance;
    public final List<ProxyEntry> mlistApp = new ArrayList<>();

    public AppProxyManager(Context context) {
        instance = this;
    }
}
