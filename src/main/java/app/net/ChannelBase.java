package app.net;

import com.evnezo.rollicvpn.CoolVpnService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * One side of a relayed TCP connection on a non-blocking channel: the app side wraps the accepted
 * channel, the server side connects to the proxy server on a socket kept out of the VPN. Bytes read
 * on one side go through processIncoming, then the peer's processOutgoing, and are written to the
 * peer. Closing one side closes both.
 */
public abstract class ChannelBase {
    public static final int BUFFER_SIZE = 16 * 1024;
    /** Room left in each read for the IV a cipher puts before its first output. */
    public static final int IV_ROOM = 64;
    /** Bytes read from the apps and from the servers, for the speed lines. */
    public static volatile long uploadBytes, downloadBytes;

    public final SocketChannel channel;
    public final Selector selector;
    public final InetSocketAddress serverAddress;
    public InetSocketAddress destAddress;
    public ChannelBase peer;
    public ByteBuffer pendingWrite;
    public boolean established;
    public boolean disposed;

    public ChannelBase(SocketChannel channel, Selector selector) {
        this.channel = channel;
        this.selector = selector;
        this.serverAddress = null;
    }

    public ChannelBase(InetSocketAddress serverAddress, Selector selector) throws IOException {
        this.channel = SocketChannel.open();
        this.channel.configureBlocking(false);
        this.selector = selector;
        this.serverAddress = serverAddress;
    }

    /** The connection to the server is made; the peer may start with the handshake here. */
    public abstract void onConnected(ByteBuffer buffer) throws IOException;

    public abstract boolean isEstablished();

    /** Before bytes are written to this side. */
    public abstract void processOutgoing(ByteBuffer buffer);

    /** After bytes were read from this side. */
    public abstract void processIncoming(ByteBuffer buffer);

    public abstract void onDisconnected();

    /** Connects to the server for the given destination, on a socket protected from the VPN. */
    public void connect(InetSocketAddress destAddress) throws IOException {
        this.destAddress = destAddress;
        if (CoolVpnService.service != null && !CoolVpnService.service.protect(channel.socket()))
            throw new IOException("could not protect the socket from the VPN");
        channel.register(selector, SelectionKey.OP_CONNECT, this);
        if (channel.connect(serverAddress)) onConnectable();
    }

    public void onConnectable() {
        try {
            if (channel.finishConnect()) {
                channel.register(selector, 0, this);
                onConnected(ByteBuffer.allocate(BUFFER_SIZE));
            }
        } catch (IOException e) {
            dispose();
        }
    }

    /** Both sides start reading once this side is ready for data. */
    public void onEstablished() {
        established = true;
        beginReceive();
        if (peer != null) peer.beginReceive();
    }

    public void beginReceive() {
        if (!disposed) interest(SelectionKey.OP_READ, true);
    }

    /**
     * Writes the buffer; what the channel does not take now is kept (copied when copyRemainder) and
     * written once the channel is writable. True when all was written.
     */
    public boolean write(ByteBuffer buffer, boolean copyRemainder) throws IOException {
        while (buffer.hasRemaining() && channel.write(buffer) > 0) {
        }
        if (!buffer.hasRemaining()) return true;
        pendingWrite = copyRemainder ? ByteBuffer.allocate(buffer.remaining()).put(buffer).flip() : buffer;
        interest(SelectionKey.OP_WRITE, true);
        return false;
    }

    /** All was written: the peer may read again, or a finished handshake makes this side ready. */
    public void onWriteComplete() {
        if (established) {
            if (peer != null) peer.beginReceive();
        } else if (isEstablished()) {
            onEstablished();
        }
    }

    /** Part of a write waits for the channel; onWritable finishes it and calls onWriteComplete. */
    public void onWritePending() {
    }

    public void onWritable() {
        try {
            if (write(pendingWrite, false)) {
                pendingWrite = null;
                interest(SelectionKey.OP_WRITE, false);
                onWriteComplete();
            }
        } catch (IOException e) {
            dispose();
        }
    }

    public void onReadable() {
        try {
            ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
            buffer.limit(BUFFER_SIZE - IV_ROOM);
            int read = channel.read(buffer);
            if (read < 0) {
                dispose();
                return;
            }
            if (serverAddress == null) uploadBytes += read;
            else downloadBytes += read;
            buffer.flip();
            processIncoming(buffer);
            if (buffer.hasRemaining() && peer != null) {
                peer.processOutgoing(buffer);
                if (!peer.write(buffer, true)) interest(SelectionKey.OP_READ, false);
            }
        } catch (IOException e) {
            dispose();
        }
    }

    private void interest(int op, boolean on) {
        SelectionKey key = channel.keyFor(selector);
        try {
            if (key == null) channel.register(selector, op, this);
            else if (key.isValid()) key.interestOps(on ? key.interestOps() | op : key.interestOps() & ~op);
        } catch (IOException e) {
            dispose();
        }
    }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        try {
            channel.close();
        } catch (IOException ignored) {
        }
        onDisconnected();
        if (peer != null) peer.dispose();
    }
}
