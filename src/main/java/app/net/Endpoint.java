/*
 * Abstract base that carries only a socket address, which subclasses fill in.
 */
package app.net;

import java.net.InetSocketAddress;

public abstract class Endpoint {
    public InetSocketAddress Address;
}
