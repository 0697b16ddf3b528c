/*
 * Drives CoolVpnService under Robolectric, both through the app's panels and by feeding hand-built
 * IPv4 packets straight to handlePacket. Two shadows play the host: establish() hands back a
 * descriptor on a temp file, optionally held back by a latch, and protect() always succeeds. Panel
 * tests write the server link into a properties file, start the app, register a status listener
 * and tap connect, then build the service from the intent the app started. Worker threads are
 * waited out with await, and main-looper work with idle. Packets come from packet() and are
 * checked by assertAddresses, which also verifies both checksums.
 */
package com.evnezo.rollicvpn;

import static com.evnezo.rollicvpn.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.widget.Button;

import com.evnezo.rollicvpn.ui.DisVPNUIActivity;
import com.evnezo.rollicvpn.ui.EvnezoConnectSuccPanelActivity;
import com.evnezo.rollicvpn.ui.EvnezoMainPanelActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import app.cipher.LocalServers;
import app.packet.Ipv4Packet;
import app.packet.PacketBytes;
import app.state.AppConfig;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnServiceTest.ShadowBuilder.class, VpnServiceTest.ShadowProtectingVpnService.class})
public class VpnServiceTest {
    private static final int ECHO_IP = 0x7F000001;

    /** The host's VPN device: a file stands in for the interface; gate holds establish() back. */
    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        /**
         * Null lets establish() return at once; a latch blocks it until counted down. Since
         * connect() returns while the latch is closed, establish() runs off the test thread, so a
         * test can tap the panel mid-connect. setUp resets it to null.
         */
        static CountDownLatch gate;

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            if (gate != null) gate.await();
            // A fresh temp file per call, opened read-write, serves as the tunnel descriptor; it
            // is removed when the JVM exits.
            File device = File.createTempFile("tun", null);
            device.deleteOnExit();
            return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** The host's protect of a UDP socket, which Robolectric lacks. */
    @Implements(VpnService.class)
    public static class ShadowProtectingVpnService extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    // Messages passed to onError, in order; filled only once mainPanel has put the listener into
    // CoolVpnService.contexts.
    private final List<String> errors = new ArrayList<>();
    private final CoolVpnService.StatusListener listener = new CoolVpnService.StatusListener() {
        // Status changes are ignored; the tests read state from AppConfig and the panel's views
        // instead.
        public void onStatusChanged(String status, Boolean isRunning) { }

        public void onError(String error) { errors.add(error); }
    };

    @Before
    public void setUp() throws Exception {
        reset();
        ShadowBuilder.gate = null;
        // A null prepare result means the VPN permission counts as granted, so connecting starts
        // the service without a consent screen.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() {
        // Stops a service a test left running, so its threads and sockets do not carry into the
        // next test.
        if (CoolVpnService.service != null) CoolVpnService.service.stop();
        closeAll();
        // Keeps a test that never calls mainPanel from reading an earlier test's config file.
        System.clearProperty("remoteconfig.file");
    }

    /** The app started with the US server at link, and its main panel. */
    private EvnezoMainPanelActivity mainPanel(String link) throws Exception {
        // A one-line properties file, named by the remoteconfig.file property, is where the
        // started app's remote config takes its usVpn link from.
        File config = File.createTempFile("remote", ".properties");
        config.deleteOnExit();
        try (FileWriter writer = new FileWriter(config)) {
            writer.write("usVpn=" + link + "\n");
        }
        System.setProperty("remoteconfig.file", config.getPath());
        startApp();
        // Drops what the launch started, so next() later sees only what the panels start.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        CoolVpnService.contexts.put(listener, 1);
        return show(EvnezoMainPanelActivity.class);
    }

    /** Taps connect; the host starts the service the app asked for. */
    private CoolVpnService connect(Activity panel) {
        click(panel, R.id.btn_connect);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CoolVpnService.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records started services, so the service is built from the recorded
        // intent and run through onCreate and onStartCommand with flags 0 and startId 1.
        return Robolectric.buildService(CoolVpnService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void connectsRelaysAndDisconnectsFromTheMainPanel() throws Exception {
        // A local server process for the ss link, on a free port with the link's cipher and
        // password, plus an echo server for the tunneled connection to reach.
        int port = LocalServers.freePort();
        Process ssServer = LocalServers.ssServer(port, "aes-256-cfb", "secret");
        try (ServerSocket echo = LocalServers.echo()) {
            EvnezoMainPanelActivity panel = mainPanel("ss://aes-256-cfb:secret@127.0.0.1:" + port);
            CoolVpnService service = connect(panel);
            // The service reaches connectState 1 on another thread, so the test polls.
            assertTrue("connected", await(() -> AppConfig.getInstance().connectState == 1));
            assertTrue(CoolVpnService.running);
            // Each poll idles the main looper 10 ms so posted UI updates run before the status
            // text is read.
            assertTrue("connected look", await(() -> {
                idle(10);
                return "Connect".equals(text(panel, R.id.connect_status_txt));
            }));
            assertEquals("OFF", ((Button) panel.findViewById(R.id.btn_connect)).getText().toString());
            assertTrue("success panel", await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
            EvnezoConnectSuccPanelActivity success = (EvnezoConnectSuccPanelActivity) next();

            int sourcePort = LocalServers.freePort();
            ByteArrayOutputStream device = new ByteArrayOutputStream();
            // A 40-byte SYN from LOCAL_IP:sourcePort to the echo server goes through handlePacket
            // first; the real socket below binds that same sourcePort before dialling proxyPort,
            // so its connection matches the SYN.
            service.handlePacket(packet(6, CoolVpnService.LOCAL_IP, sourcePort, ECHO_IP, echo.getLocalPort(), new byte[0]), 40, device);
            try (Socket app = new Socket()) {
                app.bind(new InetSocketAddress(LocalServers.LOOPBACK, sourcePort));
                app.connect(new InetSocketAddress(LocalServers.LOOPBACK, service.proxyPort), 5000);
                app.setSoTimeout(5000);
                byte[] data = "through the tunnel".getBytes();
                app.getOutputStream().write(data);
                assertArrayEquals(data, app.getInputStream().readNBytes(data.length));
            }
            // Each line must be a whole number followed by bit/s, e.g. 0 bit/s; the looper is
            // idled between polls so updates land.
            assertTrue("speed lines", await(() -> {
                idle(10);
                return text(success, R.id.cloud_first_text).matches("\\d+ bit/s") && text(success, R.id.cloud_second_text).matches("\\d+ bit/s");
            }));

            click(success, R.id.cloud_more_bt);
            EvnezoMainPanelActivity again = (EvnezoMainPanelActivity) next();
            // Tapping connect while connected opens the disconnect dialog; its yes button turns
            // running false at once, while the service stops itself later.
            click(again, R.id.btn_connect);
            again.dialogLayout.findViewById(R.id.btn_disconnect_yes).performClick();
            assertFalse(CoolVpnService.running);
            assertTrue("stopped", await(() -> shadowOf(service).isStoppedBySelf()));
            // The difference is printed as seconds after 00:00:, so 7 gives Duration:  00:00:07;
            // this holds only while it stays under 60.
            int seconds = AppConfig.getInstance().disconnectTime - AppConfig.getInstance().connectTime;
            assertTrue(seconds >= 2);
            DisVPNUIActivity disconnected = (DisVPNUIActivity) next();
            assertEquals(String.format("Duration:  00:00:%02d", seconds), text(disconnected, R.id.dis_vpn_ui_title));
        } finally {
            // Ends the server process and waits for it, whether or not the test passed.
            ssServer.destroy();
            ssServer.waitFor();
        }
    }

    @Test
    public void unusableLinksEndInErrorAndTheIdleLook() throws Exception {
        EvnezoMainPanelActivity panel = mainPanel("ss://no-such-cipher:secret@127.0.0.1:8388");
        CoolVpnService service = connect(panel);
        assertTrue("stopped", await(() -> shadowOf(service).isStoppedBySelf()));
        // Lets UI updates posted to the main looper run before the views are read.
        idle(100);
        assertEquals(Arrays.asList("unknown method no-such-cipher"), errors);
        assertEquals("NoConnect", text(panel, R.id.connect_status_txt));
        assertEquals("ON", ((Button) panel.findViewById(R.id.btn_connect)).getText().toString());

        // The second connect reuses the panel and listener, so errors counts both attempts, one
        // each.
        AppConfig.getInstance().serverUrl1 = "https://config.example/ss";
        CoolVpnService second = connect(panel);
        assertTrue("stopped", await(() -> shadowOf(second).isStoppedBySelf()));
        assertEquals(2, errors.size());
        assertFalse(CoolVpnService.running);
    }

    @Test
    public void tappingWhileConnectingCancels() throws Exception {
        // Keeps the service connecting, connectState 0, when the panel is tapped a second time.
        ShadowBuilder.gate = new CountDownLatch(1);
        EvnezoMainPanelActivity panel = mainPanel("ss://aes-256-cfb:secret@127.0.0.1:8388");
        CoolVpnService service = connect(panel);
        assertEquals(0, AppConfig.getInstance().connectState);
        // The gate opens only after this cancelling tap, so establish() returns late and the
        // service must still stop itself and leave connectState at -1.
        click(panel, R.id.btn_connect);
        ShadowBuilder.gate.countDown();
        assertTrue("stopped", await(() -> shadowOf(service).isStoppedBySelf()));
        idle(100);
        assertFalse(CoolVpnService.running);
        assertEquals(-1, AppConfig.getInstance().connectState);
        assertEquals("NoConnect", text(panel, R.id.connect_status_txt));
    }

    @Test
    public void rewritesTcpBothWaysAndRelaysDns() throws Exception {
        // Created but never started; proxyPort is set by hand and handlePacket is called directly.
        CoolVpnService service = Robolectric.buildService(CoolVpnService.class).create().get();
        service.proxyPort = 40000;
        int remote = 0xCB007105;
        ByteArrayOutputStream device = new ByteArrayOutputStream();
        // An app's SYN to remote:443 comes out addressed to LOCAL_IP:40000, with remote as source
        // and port 50000 kept.
        service.handlePacket(packet(6, CoolVpnService.LOCAL_IP, 50000, remote, 443, new byte[0]), 40, device);
        byte[] toProxy = device.toByteArray();
        assertAddresses(toProxy, remote, 50000, CoolVpnService.LOCAL_IP, 40000);

        device.reset();
        // The proxy's reply to remote:50000 is turned back into remote:443 to LOCAL_IP:50000, so
        // the app sees the host it dialled answer.
        service.handlePacket(packet(6, CoolVpnService.LOCAL_IP, 40000, remote, 50000, new byte[0]), 40, device);
        assertAddresses(device.toByteArray(), remote, 443, CoolVpnService.LOCAL_IP, 50000);

        device.reset();
        // A packet not sent from LOCAL_IP, and a 20-byte protocol 1 packet with no transport
        // header, both give no output.
        service.handlePacket(packet(6, remote, 443, CoolVpnService.LOCAL_IP, 50000, new byte[0]), 40, device);
        service.handlePacket(packet(1, CoolVpnService.LOCAL_IP, 0, remote, 0, new byte[0]), 20, device);
        assertEquals(0, device.size());

        // Stands in for a DNS server; the 33-byte query (20 IP + 8 UDP + 5 payload) must arrive
        // here from the service's own socket.
        try (DatagramSocket dns = new DatagramSocket(53, LocalServers.LOOPBACK)) {
            byte[] query = "query".getBytes();
            service.handlePacket(packet(17, CoolVpnService.LOCAL_IP, 5353, ECHO_IP, 53, query), 33, device);
            DatagramPacket got = new DatagramPacket(new byte[100], 100);
            dns.setSoTimeout(5000);
            dns.receive(got);
            assertEquals("query", new String(got.getData(), 0, got.getLength()));
            dns.send(new DatagramPacket("answer".getBytes(), 6, got.getSocketAddress()));
            // The answer is written to device from another thread, so the test polls.
            assertTrue("answer", await(() -> device.size() > 0));
        }
        byte[] answer = device.toByteArray();
        // 20 IP + 8 UDP + 6 bytes of answer, with protocol 17 at byte 9 and the payload from
        // offset 28.
        assertEquals(34, answer.length);
        assertEquals(17, answer[9]);
        assertAddresses(answer, ECHO_IP, 53, CoolVpnService.LOCAL_IP, 5353);
        assertEquals("answer", new String(answer, 28, 6));
    }

    /** An IPv4 packet with a TCP (SYN), UDP or bare header, its checksums filled in. */
    private static byte[] packet(int protocol, int source, int sourcePort, int destination, int destinationPort, byte[] payload) {
        // Transport header length: 20 for TCP, 8 for UDP, none otherwise, in which case a bare IP
        // header comes back.
        int header = protocol == 6 ? 20 : protocol == 17 ? 8 : 0;
        byte[] p = new byte[20 + header + payload.length];
        Ipv4Packet ip = new Ipv4Packet(p, p.length);
        ip.resetHeader();
        ip.setTotalLength(p.length);
        p[9] = (byte) protocol;
        ip.setSourceAddress(source);
        ip.setDestinationAddress(destination);
        if (header == 0) return p;
        // Casting to short keeps ports above 32767, e.g. 50000, as the same 16 bits.
        PacketBytes.writeShort(p, 20, (short) sourcePort);
        PacketBytes.writeShort(p, 22, (short) destinationPort);
        if (protocol == 6) {
            // TCP byte 12 of 0x50 is a data offset of 5 words, 20 bytes and no options; 0x02 in
            // byte 13 is the SYN flag.
            p[32] = 0x50;
            p[33] = 0x02;
        } else {
            // UDP length covers its 8-byte header plus payload, e.g. 13 for the 5-byte query.
            PacketBytes.writeShort(p, 24, (short) (8 + payload.length));
        }
        System.arraycopy(payload, 0, p, 20 + header, payload.length);
        // 16 and 6 are where TCP and UDP keep their checksum within their headers.
        CoolVpnService.updateChecksums(p, protocol == 6 ? 16 : 6);
        return p;
    }

    /** Addresses and ports as expected, and both checksums verify. */
    private static void assertAddresses(byte[] p, int source, int sourcePort, int destination, int destinationPort) {
        assertEquals(source, PacketBytes.readInt(p, 12));
        assertEquals(destination, PacketBytes.readInt(p, 16));
        // readShort is signed, so 50000 reads as -15536 until masked with 0xFFFF.
        assertEquals(sourcePort, PacketBytes.readShort(p, 20) & 0xFFFF);
        assertEquals(destinationPort, PacketBytes.readShort(p, 22) & 0xFFFF);
        // A valid IPv4 header, checksum included, sums to 0xFFFF in one's complement.
        assertEquals(0xFFFF, onesComplementSum(p, 0, 20));
        // Pseudo-header of both addresses, a zero byte, protocol and transport length, then the
        // segment; it must sum to 0xFFFF too. Using p.length - 20 assumes a 20-byte IP header.
        byte[] pseudo = new byte[12 + p.length - 20];
        System.arraycopy(p, 12, pseudo, 0, 8);
        pseudo[9] = p[9];
        PacketBytes.writeShort(pseudo, 10, (short) (p.length - 20));
        System.arraycopy(p, 20, pseudo, 12, p.length - 20);
        assertEquals(0xFFFF, onesComplementSum(pseudo, 0, pseudo.length));
    }

    private static int onesComplementSum(byte[] data, int offset, int length) {
        int sum = 0;
        for (int i = 0; i < length; i += 2) {
            // Adds big-endian 16-bit words, padding an odd last byte with zero, and folds the
            // carry each step so the sum stays within 0xFFFF: 0xFFFF + 0x0002 = 0x10001 folds to
            // 0x0002.
            sum += ((data[offset + i] & 0xFF) << 8) + (i + 1 < length ? data[offset + i + 1] & 0xFF : 0);
            sum = (sum & 0xFFFF) + (sum >>> 16);
        }
        return sum;
    }
}
