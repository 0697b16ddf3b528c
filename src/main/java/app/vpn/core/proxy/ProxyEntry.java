package app.vpn.core.proxy;

/**
 * An app whose traffic goes through the proxy.
 */
public class ProxyEntry {
    public String label;
}
