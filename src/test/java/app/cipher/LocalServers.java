/*
 * Runs loopback servers for the cipher tests. echo() binds an ephemeral port and returns the
 * listener, while a daemon thread accepts connections and gives each socket its own daemon thread
 * that copies input back to output. freePort finds an unused port number by binding port 0 and
 * closing at once, for passing to ssServer. ssServer starts the external ss-server process and
 * probes its port until a connect succeeds.
 */
package app.cipher;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Servers on 127.0.0.1 for the tests: an echo server and Debian's ss-server. */
public final class LocalServers {
    public static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * Daemon threads don't keep the JVM alive, so a test run can end while accept loops and copies
     * are still blocked.
     */
    public static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /** Echoes every connection's bytes back until it is closed. */
    public static ServerSocket echo() throws Exception {
        ServerSocket echo = new ServerSocket(0, 50, LOOPBACK);
        daemon(() -> {
            try {
                while (true) {
                    Socket s = echo.accept();
                    // try (s) closes the socket once transferTo returns at the peer's end of
                    // stream, and errors are swallowed so one dropped client leaves the accept
                    // loop running.
                    daemon(() -> { try (s) { s.getInputStream().transferTo(s.getOutputStream()); } catch (Exception e) { } });
                }
            } catch (Exception e) { }
        });
        return echo;
    }

    public static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0, 1, LOOPBACK)) { return free.getLocalPort(); }
    }

    /** ss-server on 127.0.0.1:port, once it accepts connections; destroy it after. */
    public static Process ssServer(int port, String method, String password) throws Exception {
        Process p = new ProcessBuilder("ss-server", "-s", "127.0.0.1", "-p", "" + port, "-k", password, "-m", method)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket(LOOPBACK, port)) { return p; } catch (Exception e) {
                // Probes every 100 ms and fails after 50 tries (about five seconds), or sooner if
                // the process has exited.
                assertTrue(method + ": ss-server not listening", i < 50 && p.isAlive());
                Thread.sleep(100);
            }
        }
    }
}
