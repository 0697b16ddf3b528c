/*
 * Channel that passes bytes through unchanged. Both processing hooks do nothing, and it reports
 * itself established from the start. On connect it signals establishment to the base class right
 * away.
 */
package app.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * 隧道Socket，数据不做任何处理
 */
public class TunnelSocket extends ChannelBase {


    public TunnelSocket(SocketChannel channel,Selector selector) {
        super(channel,selector);
    }


    public TunnelSocket(InetSocketAddress serverAddress,Selector selector) throws IOException {
        super(serverAddress,selector);
    }

    @Override
    public boolean isEstablished() {
        return true;
    }

    @Override
    public void processOutgoing(ByteBuffer buffer) {
        //不用做任何处理
    }

    @Override
    public void processIncoming(ByteBuffer buffer) {
        //不用做任何处理
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnected(ByteBuffer buffer) throws IOException {
        onEstablished();
    }
}
