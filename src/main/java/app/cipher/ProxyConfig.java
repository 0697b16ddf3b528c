/*
 * Parses a shadowsocks link into the cipher method, the password and the server address, which is
 * stored in the inherited Address field.
 */
package app.cipher;

import java.net.InetSocketAddress;

import app.net.Endpoint;

/**
 * A shadowsocks server from a link ss://method:password@host:port; Address is the server.
 */
public class ProxyConfig extends Endpoint {
    public String method;
    public String password;

    public ProxyConfig(String url) {
        int colon = url.indexOf(':', 5), at = url.lastIndexOf('@'), portColon = url.lastIndexOf(':');
        if (!url.startsWith("ss://") || colon < 0 || at < colon || portColon < at)
            throw new IllegalArgumentException("not a link ss://method:password@host:port: " + url);
        method = url.substring(5, colon);
        password = url.substring(colon + 1, at);
        Address = new InetSocketAddress(url.substring(at + 1, portColon), Integer.parseInt(url.substring(portColon + 1)));
    }
}
