/*
 * Runs the VPN on its own thread. run parses configUrl, opens a selector and a local proxy server
 * on a free port, and establishes an interface that routes all IPv4 traffic into it, then loops on
 * the selector until running goes false. A second thread reads packets from the interface.
 * handlePacket rewrites each app TCP packet so that it reaches the local proxy while appearing to
 * come from its real destination, and rewrites the proxy's replies back; natSessions maps the
 * app's source port to that destination. accept looks the destination up by the same port and
 * pairs a TunnelSocket with a CipherChannel to the shadowsocks server. DNS queries are relayed on
 * protected UDP sockets from a thread pool, and every write back to the interface locks its output
 * stream because several threads write to it.
 */
package com.evnezo.rollicvpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

import app.cipher.CipherChannel;
import app.cipher.CipherFactory;
import app.cipher.ProxyConfig;
import app.config.ConfigEntry;
import app.config.ConfigFlag;
import app.net.ChannelBase;
import app.net.TunnelSocket;
import app.packet.Ipv4Packet;
import app.packet.PacketBytes;
import app.packet.PortView;
import app.state.AppConfig;
import app.state.TimeUtils;

/**
 * Tunnels the device's TCP through the shadowsocks server of configUrl. TCP packets from the apps
 * are turned, by rewriting addresses and ports, towards a local proxy that relays each connection
 * through a CipherChannel; DNS queries are relayed over a protected UDP socket; other packets are
 * dropped.
 */
public class CoolVpnService extends VpnService implements Runnable {
    public static final String LOCAL_ADDRESS = "10.8.0.2";
    /**
     * LOCAL_ADDRESS as an int, 10<<24 | 8<<16 | 2, which handlePacket compares with each packet's
     * source address.
     */
    public static final int LOCAL_IP = 0x0A080002;
    public static final String DNS_SERVER = "8.8.8.8";

    /**
     * Set in onStartCommand; ChannelBase uses it to protect its server sockets from the VPN.
     */
    public static CoolVpnService service;
    /** True from the start until stopped; set false from outside, it stops the service. */
    public static volatile boolean running;
    /**
     * Must be set before the service starts, because run parses it first; a bad link ends the
     * start-up with an error.
     */
    public static String configUrl;
    /** Open screens; each one that is a StatusListener hears the service's state. */
    public static final Map<Object, Integer> contexts = new ConcurrentHashMap<>();

    public interface StatusListener {
        void onStatusChanged(String status, Boolean isRunning);

        void onError(String error);
    }

    public ProxyConfig proxyConfig;
    public ParcelFileDescriptor vpnInterface;
    public Selector selector;
    public ServerSocketChannel proxyServer;
    public int proxyPort;
    /** The app's source port to its real destination {IPv4 address, port}. */
    public final Map<Integer, int[]> natSessions = new ConcurrentHashMap<>();
    /**
     * Cached pool, so each DNS query gets a thread that may block up to 5 seconds waiting for its
     * answer.
     */
    public final ExecutorService dnsRelay = Executors.newCachedThreadPool();
    public Timer speedTimer;
    public volatile boolean connected;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        service = this;
        running = true;
        // Setup and the selector loop run on the service's own thread, which keeps their blocking
        // calls off the main thread.
        new Thread(this, "CoolVpnService").start();
        return START_NOT_STICKY;
    }

    public void stop() {
        running = false;
        // The selector is woken so that run sees running cleared without waiting out its
        // one-second select.
        markStopped();
        Selector selector = this.selector;
        if (selector != null) selector.wakeup();
    }

    /**
     * Synchronized so the check and the clearing of connected happen together; when stop and the
     * end of run both call this, only the first records a disconnect time.
     */
    private synchronized void markStopped() {
        if (connected) AppConfig.getInstance().disconnectTime = TimeUtils.currentTimeSeconds();
        connected = false;
    }

    @Override
    public void run() {
        try {
            // Every setup failure, from a bad link or an unknown method to an interface that
            // cannot be established, lands in the catch below.
            proxyConfig = new ProxyConfig(configUrl);
            if (!CipherFactory.ciphers.containsKey(proxyConfig.method))
                throw new IllegalArgumentException("unknown method " + proxyConfig.method);
            selector = Selector.open();
            proxyServer = ServerSocketChannel.open();
            // Port 0 lets the system pick a free port, which is read back into proxyPort for the
            // packet rewriting.
            proxyServer.bind(new InetSocketAddress(0));
            proxyServer.configureBlocking(false);
            proxyServer.register(selector, SelectionKey.OP_ACCEPT);
            proxyPort = proxyServer.socket().getLocalPort();
            vpnInterface = new Builder().setSession("Rollic VPN")
                    .addAddress(InetAddress.getByName(LOCAL_ADDRESS), 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .addDnsServer(InetAddress.getByName(DNS_SERVER))
                    .establish();
            // establish returns null when the app has not been prepared for VPN use, so that case
            // is turned into a failure here.
            if (vpnInterface == null) throw new IOException("the VPN interface could not be established");
        } catch (Exception e) {
            running = false;
            notifyListeners(null, String.valueOf(e.getMessage()));
            EventBus.getDefault().post(new ConfigFlag(false));
            // Closes whatever was opened so far and stops the service.
            release();
            return;
        }
        // stop may have cleared running during setup; then the loop below is skipped and release
        // runs at once.
        if (running) {
            connected = true;
            AppConfig.getInstance().connectState = 1;
            AppConfig.getInstance().connectTime = TimeUtils.currentTimeSeconds();
            notifyListeners("connected", null);
            EventBus.getDefault().post(new ConfigFlag(true));
            new Thread(this::readPackets, "CoolVpnService-tun").start();
            startSpeedTimer();
        }
        while (running) {
            try {
                // The one-second timeout lets the loop notice running going false even without a
                // wakeup.
                selector.select(1000);
                for (Iterator<SelectionKey> it = selector.selectedKeys().iterator(); it.hasNext(); ) {
                    SelectionKey key = it.next();
                    // A handled key must leave the selected set, or the next select reports it
                    // again.
                    it.remove();
                    if (!key.isValid()) continue;
                    if (key.isAcceptable()) {
                        accept();
                        continue;
                    }
                    ChannelBase channel = (ChannelBase) key.attachment();
                    if (key.isConnectable()) channel.onConnectable();
                    else if (key.isReadable()) channel.onReadable();
                    // A read that ends in dispose closes the channel and cancels the key, so
                    // validity is checked again before the write.
                    if (key.isValid() && key.isWritable()) channel.onWritable();
                }
            } catch (IOException e) {
                // A failure in one pass is logged and the loop goes on.
                Log.w("CoolVpnService", e);
            }
        }
        markStopped();
        release();
        notifyListeners("stopped", null);
    }

    /** Takes a redirected connection, finds its real destination and opens the server side. */
    private void accept() throws IOException {
        // A non-blocking accept can find no pending connection and return null.
        SocketChannel local = proxyServer.accept();
        if (local == null) return;
        local.configureBlocking(false);
        // The remote port of the accepted socket is the app's original source port, because
        // handlePacket changed only the destination port; connections with no recorded session are
        // closed.
        int[] destination = natSessions.get(local.socket().getPort());
        if (destination == null) {
            local.close();
            return;
        }
        TunnelSocket appSide = new TunnelSocket(local, selector);
        CipherChannel serverSide = new CipherChannel(proxyConfig, selector);
        appSide.peer = serverSide;
        serverSide.peer = appSide;
        try {
            // createUnresolved skips any lookup, so the dotted address text and port are kept as
            // the destination the CipherChannel connects for.
            serverSide.connect(InetSocketAddress.createUnresolved(PacketBytes.ipToString(destination[0]), destination[1]));
        } catch (IOException e) {
            // Disposing the server side also disposes its peer, which closes the app's socket.
            serverSide.dispose();
        }
    }

    /** Closes the interface, the proxy and its channels, and stops the service. */
    private void release() {
        if (speedTimer != null) speedTimer.cancel();
        close(vpnInterface);
        if (selector != null) {
            // Each attached channel is disposed, closing both sides of every relay, before the
            // selector is closed; the proxy server's key carries no attachment and is skipped.
            for (SelectionKey key : selector.keys()) {
                if (key.attachment() instanceof ChannelBase) ((ChannelBase) key.attachment()).dispose();
            }
            close(selector);
        }
        close(proxyServer);
        natSessions.clear();
        dnsRelay.shutdownNow();
        // -1 marks the state as disconnected in AppConfig, where run set 1 when connected.
        AppConfig.getInstance().connectState = -1;
        stopSelf();
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException ignored) {
        }
    }

    private static void notifyListeners(String status, String error) {
        // Iterating a ConcurrentHashMap's keys does not fail while screens add or remove
        // themselves.
        for (Object key : contexts.keySet()) {
            if (!(key instanceof StatusListener)) continue;
            if (error == null) ((StatusListener) key).onStatusChanged(status, running);
            else ((StatusListener) key).onError(error);
        }
    }

    /** Once a second: upload speed (code 0, label) and download speed (code 1, detail) in bit/s. */
    private void startSpeedTimer() {
        speedTimer = new Timer();
        speedTimer.schedule(new TimerTask() {
            // The counters start from their values when the timer is made, so the first report
            // covers only the first second.
            long lastUpload = ChannelBase.uploadBytes, lastDownload = ChannelBase.downloadBytes;

            @Override
            public void run() {
                long upload = ChannelBase.uploadBytes, download = ChannelBase.downloadBytes;
                // Bytes counted in the last second times 8 gives bit/s; 2000 bytes read from the
                // apps since the previous tick reports "16000".
                EventBus.getDefault().post(new ConfigEntry(0, String.valueOf((upload - lastUpload) * 8), null));
                EventBus.getDefault().post(new ConfigEntry(1, null, String.valueOf((download - lastDownload) * 8)));
                lastUpload = upload;
                lastDownload = download;
            }
        }, 1000, 1000);
    }

    private void readPackets() {
        FileInputStream in = new FileInputStream(vpnInterface.getFileDescriptor());
        FileOutputStream out = new FileOutputStream(vpnInterface.getFileDescriptor());
        byte[] packet = new byte[32767];
        try {
            int size;
            // A read of 0 bytes is skipped; end of stream or running going false ends the loop.
            while (running && (size = in.read(packet)) >= 0) {
                if (size > 0) handlePacket(packet, size, out);
            }
        } catch (IOException e) {
            Log.w("CoolVpnService", e);
        }
    }

    /**
     * Takes one IPv4 packet read from the interface; what goes back to the interface is written to
     * out.
     */
    public void handlePacket(byte[] packet, int size, OutputStream out) throws IOException {
        Ipv4Packet ip = new Ipv4Packet(packet, size);
        int offset = ip.getHeaderLength();
        // Packets whose source is not the interface's own address are dropped.
        if (ip.getSourceAddress() != LOCAL_IP) return;
        PortView ports = new PortView(packet, offset);
        if (ip.getProtocol() == 6) {
            int sourcePort = ports.getSourcePort() & 0xFFFF;
            if (sourcePort == proxyPort) {
                // The proxy answers the app: it seems to come from the real destination.
                int[] destination = natSessions.get(ports.getDestinationPort() & 0xFFFF);
                if (destination == null) return;
                ip.setSourceAddress(destination[0]);
                // The first field of the TCP header is the source port, so the reply appears to
                // come from the original destination port.
                PacketBytes.writeShort(packet, offset, (short) destination[1]);
            } else {
                // The app's packet goes to the proxy, from the address it was meant for.
                natSessions.put(sourcePort, new int[]{ip.getDestinationAddress(), ports.getDestinationPort() & 0xFFFF});
                ip.setSourceAddress(ip.getDestinationAddress());
                // offset + 2 is the destination port, now the proxy's; the source port is left
                // alone so that accept can find the session.
                PacketBytes.writeShort(packet, offset + 2, (short) proxyPort);
            }
            // Both directions are addressed to the device itself, so the packet written back to
            // the interface is delivered locally.
            ip.setDestinationAddress(LOCAL_IP);
            // 16 is the offset of the TCP checksum inside the TCP header; the changed addresses
            // and ports make the old checksums invalid.
            updateChecksums(packet, 16);
            synchronized (out) {
                // Only the total length given in the IPv4 header is written, not the number of
                // bytes that were read.
                out.write(packet, 0, ip.getTotalLength());
            }
        } else if (ip.getProtocol() == 17 && (ports.getDestinationPort() & 0xFFFF) == 53) {
            // The query is copied because the reader reuses its buffer for the next packet while
            // the relay runs on another thread.
            relayDns(Arrays.copyOf(packet, size), out);
        }
    }

    /** Sends the query's payload to its destination and writes the answer back as an IPv4/UDP packet. */
    private void relayDns(final byte[] query, final OutputStream out) {
        dnsRelay.execute(new Runnable() {
            @Override
            public void run() {
                Ipv4Packet ip = new Ipv4Packet(query, query.length);
                // The UDP header is 8 bytes, so the DNS payload starts at the IP header length
                // plus 8; with a 20-byte header that is byte 28.
                int payload = ip.getHeaderLength() + 8;
                try (DatagramSocket socket = new DatagramSocket()) {
                    // Protecting the socket keeps the query out of the VPN, so it does not loop
                    // back into the interface.
                    protect(socket);
                    socket.setSoTimeout(5000);
                    socket.send(new DatagramPacket(query, payload, ip.getTotalLength() - payload,
                            InetAddress.getByAddress(Arrays.copyOfRange(query, 16, 20)), 53));
                    byte[] answer = new byte[4096];
                    // The answer is received at offset 28, which leaves room in front of it for a
                    // 20-byte IPv4 header and an 8-byte UDP header.
                    DatagramPacket reply = new DatagramPacket(answer, 28, answer.length - 28);
                    socket.receive(reply);
                    Ipv4Packet back = new Ipv4Packet(answer, 28 + reply.getLength());
                    back.resetHeader();
                    back.setTotalLength(28 + reply.getLength());
                    // Byte 9 of the IPv4 header is the protocol; 17 is UDP.
                    answer[9] = 17;
                    // Source and destination are swapped from the query, so the answer appears to
                    // come from the DNS server and goes to the app.
                    back.setSourceAddress(ip.getDestinationAddress());
                    back.setDestinationAddress(ip.getSourceAddress());
                    PacketBytes.writeShort(answer, 20, (short) 53);
                    // The app's source port from the query becomes the answer's destination port.
                    PacketBytes.writeShort(answer, 22, new PortView(query, ip.getHeaderLength()).getSourcePort());
                    // The UDP length counts its own 8-byte header plus the payload, so a 100-byte
                    // answer gives 108.
                    PacketBytes.writeShort(answer, 24, (short) (8 + reply.getLength()));
                    // 6 is the offset of the UDP checksum inside the UDP header.
                    updateChecksums(answer, 6);
                    synchronized (out) {
                        out.write(answer, 0, back.getTotalLength());
                    }
                } catch (IOException e) {
                    Log.w("CoolVpnService", e);
                }
            }
        });
    }

    /** Recomputes the IPv4 header checksum and the TCP (at 16) or UDP (at 6) checksum. */
    public static void updateChecksums(byte[] packet, int checksumOffset) {
        Ipv4Packet ip = new Ipv4Packet(packet, 0);
        int headerLength = ip.getHeaderLength(), length = ip.getTotalLength() - headerLength;
        // The header checksum field at byte 10 is zeroed first, because it lies inside the bytes
        // being summed.
        PacketBytes.writeShort(packet, 10, (short) 0);
        PacketBytes.writeShort(packet, 10, (short) ~sum(packet, 0, headerLength, 0));
        PacketBytes.writeShort(packet, headerLength + checksumOffset, (short) 0);
        // The pseudo-header sum covers the source and destination addresses (bytes 12 to 19), the
        // protocol and the TCP or UDP length, for example 6 + 40 for a 40-byte TCP segment.
        long pseudoHeader = sum(packet, 12, 8, ip.getProtocol() + length);
        PacketBytes.writeShort(packet, headerLength + checksumOffset, (short) ~sum(packet, headerLength, length, pseudoHeader));
    }

    /** The ones' complement sum of 16-bit words, folded to 16 bits. */
    public static int sum(byte[] data, int offset, int length, long start) {
        long sum = start;
        // Each byte pair is added as one big-endian 16-bit word into a long, so nothing overflows
        // before folding.
        for (int i = 0; i + 1 < length; i += 2) sum += ((data[offset + i] & 0xFF) << 8) | (data[offset + i + 1] & 0xFF);
        // An odd last byte is padded with a zero low byte, so 0xAB adds 0xAB00.
        if ((length & 1) == 1) sum += (data[offset + length - 1] & 0xFF) << 8;
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        return (int) sum;
    }
}
