/*
 * Tests the stream ciphers from CipherFactory in four ways. Each method is run against a local
 * shadowsocks server that relays to an echo server. AES-OFB output is checked against the JDK's
 * cipher using the same derived key. SEED-CFB is decrypted in pieces that split its IV. A link
 * with an unknown method must make CipherChannel's constructor fail with IOException.
 */
package app.cipher;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CipherTest {
    private static final String PW = "test-password";
    private static final byte[] DATA = "The quick brown fox jumps over the lazy dog. ".repeat(40).getBytes();

    private static Cipher create(String method) {
        return (Cipher) CipherFactory.createInstance(CipherFactory.ciphers.get(method), String.class, method, String.class, PW);
    }

    /**
     * Encrypts DATA in two calls, the first only 5 bytes long, so the cipher must carry its state
     * across calls; the two outputs are joined.
     */
    private static byte[] twoCalls(Cipher c) throws Exception {
        ByteArrayOutputStream ct = new ByteArrayOutputStream();
        ct.write(c.encrypt(Arrays.copyOf(DATA, 5)));
        ct.write(c.encrypt(Arrays.copyOfRange(DATA, 5, DATA.length)));
        return ct.toByteArray();
    }

    @Test
    public void interoperatesWithSsServer() throws Exception {
        InetAddress lo = LocalServers.LOOPBACK;
        try (ServerSocket echo = LocalServers.echo()) {
            for (String m : new String[] {"rc4-md5", "aes-256-cfb", "camellia-256-cfb", "bf-cfb", "chacha20", "chacha20-ietf"}) {
                int port = LocalServers.freePort();
                Process p = LocalServers.ssServer(port, m, PW);
                try {
                    try (Socket s = new Socket()) {
                        s.connect(new InetSocketAddress(lo, port), 5000);
                        s.setSoTimeout(5000);
                        Cipher c = create(m);
                        ByteBuffer hdr = ByteBuffer.allocate(13).put((byte) 3).put((byte) 9).put("127.0.0.1".getBytes())
                                .putShort((short) echo.getLocalPort());
                        s.getOutputStream().write(c.encrypt(hdr.array()));
                        s.getOutputStream().write(c.encrypt(DATA));
                        ByteArrayOutputStream got = new ByteArrayOutputStream();
                        // A 7-byte read buffer feeds decrypt many small pieces, which tests that
                        // the cipher keeps its state across calls.
                        byte[] b = new byte[7];
                        // Stops once all of DATA has come back or the stream ends; a stalled
                        // server trips the 5-second timeout, which is reported below as a failure
                        // for that method.
                        for (int n; got.size() < DATA.length && (n = s.getInputStream().read(b)) > 0; ) got.write(c.decrypt(Arrays.copyOf(b, n)));
                        assertArrayEquals(m, DATA, got.toByteArray());
                    }
                } catch (SocketTimeoutException e) {
                    throw new AssertionError(m + ": no reply from ss-server", e);
                } finally {
                    // Each method's server process is stopped and waited for before the next
                    // method starts on a fresh port.
                    p.destroy();
                    p.waitFor();
                }
            }
        }
    }

    @Test
    public void aesOfbMatchesJdk() throws Exception {
        byte[] out = twoCalls(create("aes-256-ofb")), pw = PW.getBytes(), key = new byte[32];
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // Key derivation in the manner of OpenSSL's EVP_BytesToKey with MD5: the first 16 bytes
        // are MD5(password), the next 16 are MD5(first digest followed by password).
        byte[] m0 = md5.digest(pw);
        md5.update(m0);
        System.arraycopy(m0, 0, key, 0, 16);
        System.arraycopy(md5.digest(pw), 0, key, 16, 16);
        javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("AES/OFB/NoPadding");
        // The first 16 output bytes are the IV; the rest must decrypt to DATA with the JDK's own
        // OFB mode.
        jdk.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(out, 0, 16));
        assertArrayEquals(DATA, jdk.doFinal(out, 16, out.length - 16));
    }

    @Test
    public void seedRoundTripWithSplitIv() throws Exception {
        Cipher dec = create("seed-cfb");
        ByteArrayOutputStream pt = new ByteArrayOutputStream();
        byte[] out = twoCalls(create("seed-cfb"));
        // The output is a 16-byte IV followed by ciphertext as long as DATA, and that ciphertext
        // must differ from the plain text.
        assertEquals(16 + DATA.length, out.length);
        assertFalse(Arrays.equals(DATA, Arrays.copyOfRange(out, 16, out.length)));
        // A 5-byte piece lies entirely inside the IV, so nothing can be decrypted yet; the next 15
        // bytes complete the IV at byte 16 and carry 4 bytes of data.
        assertEquals(0, dec.decrypt(Arrays.copyOf(out, 5)).length);
        pt.write(dec.decrypt(Arrays.copyOfRange(out, 5, 20)));
        pt.write(dec.decrypt(Arrays.copyOfRange(out, 20, out.length)));
        assertArrayEquals(DATA, pt.toByteArray());
    }

    @Test
    public void unknownMethodFailsTheChannel() throws Exception {
        try (Selector selector = Selector.open()) {
            // The link itself parses, so the failure must come from the unknown method when the
            // channel is built.
            new CipherChannel(new ProxyConfig("ss://no-such-cipher:" + PW + "@127.0.0.1:8388"), selector);
            fail("a channel without a cipher was made");
        } catch (IOException expected) {
        }
    }
}
