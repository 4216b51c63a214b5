/*
 * Runs SocketLogin and AppPing against one-connection servers on the loopback interface, each on
 * its own thread. Each script records what it reads, and any exception it throws, into received in
 * arrival order, so one list comparison checks both the bytes sent and that no server step failed.
 * Cases: plain, proxied and TLS logins, a config read in pieces, and a ping fed 200 and 204
 * replies.
 */
package com.renvanor.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.logger.VPNMode;
import com.logger.VpnStatus;
import com.renvanor.TestSupport;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SocketLoginTest {
    /**
     * What every login call below must send for update "1", device "d1" and data "phone"; compared
     * as text, so key order counts.
     */
    private static final String LOGIN = "{\"CMD\":\"LOGIN\",\"update\":\"1\",\"device_id\":\"d1\",\"device_data\":\"phone\"}";
    private final List<String> received = new CopyOnWriteArrayList<>();

    private interface Script {
        void run(Socket socket) throws Exception;
    }

    /** Serves one connection on 127.0.0.1 with the script, keeping what arrives in received. */
    private int serve(ServerSocket server, Script script) {
        new Thread(() -> {
            // Closing both sockets when the script returns is what ends the client's read in
            // loadConfigReadsUntilClosed.
            try (ServerSocket s = server; Socket socket = s.accept()) {
                script.run(socket);
            } catch (Exception e) {
                received.add(e.toString());
            }
        }).start();
        return server.getLocalPort();
    }

    private int serve(Script script) throws Exception {
        // Port 0 picks a free port, already bound when serve returns it, so the client can connect
        // at once.
        return serve(new ServerSocket(0, 1, InetAddress.getLoopbackAddress()), script);
    }

    private String read(Socket socket, String end) throws Exception {
        StringBuilder text = new StringBuilder();
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[8192];
        // Stops once the text ends with the marker or the stream ends; a marker inside a chunk,
        // not at its end, is passed over.
        for (int n; !text.toString().endsWith(end) && (n = in.read(buffer)) > 0; )
            text.append(new String(buffer, 0, n));
        received.add(text.toString());
        return text.toString();
    }

    /**
     * Acts as a proxy: reads the payload to its blank line, answers with status, then reads the
     * login JSON and replies.
     */
    private Script proxy(String status) {
        return socket -> {
            read(socket, "\r\n\r\n");
            socket.getOutputStream().write((status + "\r\n\r\n").getBytes());
            read(socket, "}");
            socket.getOutputStream().write("welcome".getBytes());
        };
    }

    private String login(String payload, String sni, int port) {
        return new SocketLogin(payload, sni, "127.0.0.1", port).login("1", "d1", "phone");
    }

    @Test
    public void loginPlainAndThroughPayload() throws Exception {
        assertEquals("welcome", login(null, null, serve(socket -> {
            read(socket, "}");
            socket.getOutputStream().write("welcome".getBytes());
        })));
        assertEquals(List.of(LOGIN), received);

        received.clear();
        int port = serve(proxy("HTTP/1.1 200 OK"));
        // [host_port] and [crlf] expand, so the proxy sees CONNECT with host:port and a blank
        // line, then the login.
        assertEquals("welcome", login("CONNECT [host_port] HTTP/1.1[crlf][crlf]", null, port));
        assertEquals(List.of("CONNECT 127.0.0.1:" + port + " HTTP/1.1\r\n\r\n", LOGIN), received);

        received.clear();
        port = serve(proxy("HTTP/1.1 200 OK"));
        assertEquals("welcome", login("GET / HTTP/1.1[crlf][split]Host: [host]:[port][crlf][crlf]", null, port));
        // The [split] parts arrive as separate writes, but read keeps going to the blank line and
        // records them as one string without the marker.
        assertEquals(List.of("GET / HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n\r\n", LOGIN), received);

        // A 403 status line from the proxy makes login return null.
        assertNull(login("CONNECT [host_port] HTTP/1.1[crlf][crlf]", null, serve(proxy("HTTP/1.1 403 Forbidden"))));
    }

    @Test
    public void loadConfigReadsUntilClosed() throws Exception {
        int port = serve(socket -> {
            read(socket, "}");
            // Three writes 50 ms apart; getting the whole object back shows loadConfig reads until
            // the server closes.
            for (String part : new String[]{"{\"a\":", "1", "}"}) {
                socket.getOutputStream().write(part.getBytes());
                socket.getOutputStream().flush();
                Thread.sleep(50);
            }
        });
        assertEquals("{\"a\":1}", new SocketLogin(null, null, "127.0.0.1", port).loadConfig("1", "d1", "phone", "c7"));
        // The first record is the request, which must carry the LOAD_CONFIG command and the
        // customer id given as the fourth argument.
        assertTrue(received.get(0).contains("\"CMD\":\"LOAD_CONFIG\""));
        assertTrue(received.get(0).contains("\"customer_id\":\"c7\""));
    }

    @Test
    public void loginOverTlsSendsSni() throws Exception {
        SSLServerSocket server = (SSLServerSocket) serverContext().getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = serve(server, socket -> {
            ((SSLSocket) socket).startHandshake();
            SNIHostName name = (SNIHostName) ((ExtendedSSLSession) ((SSLSocket) socket).getSession())
                    .getRequestedServerNames().get(0);
            received.add(name.getAsciiName());
            read(socket, "}");
            socket.getOutputStream().write("welcome".getBytes());
        });
        assertEquals("welcome", login(null, "front.example.test", port));
        assertEquals(List.of("front.example.test", LOGIN), received);
    }

    @Test
    public void pingMeasuresEmptySuccessOnly() throws Exception {
        AtomicInteger status = new AtomicInteger(200);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        server.createContext("/generate_204", exchange -> {
            received.add(exchange.getRequestURI().getPath());
            // Length -1 sends a 204 with no body; any other status gets the four bytes of "page".
            exchange.sendResponseHeaders(status.get(), status.get() == 204 ? -1 : 4);
            exchange.getResponseBody().write(status.get() == 204 ? new byte[0] : "page".getBytes());
            exchange.close();
        });
        server.start();
        VpnStatus.updateState(VPNMode.SSH, "CONNECTED");
        AppPing ping = new AppPing(1, "localhost");
        try {
            ping.start();
            TestSupport.idleUntil(() -> received.size() >= 2);
            // Two requests answered 200 with a body leave the last ping at -1.
            assertEquals(-1, ping.getLastPing());
            status.set(204);
            TestSupport.idleUntil(() -> ping.getLastPing() >= 0);
            ping.stop();
            // After stop, 300 ms lets a request in flight finish; then no new request may arrive
            // for 1.5 s.
            Thread.sleep(300);
            int requests = received.size();
            Thread.sleep(1500);
            assertEquals(requests, received.size());
        } finally {
            ping.stop();
            server.stop(0);
        }
    }

    private static SSLContext serverContext() throws Exception {
        // The server's key and certificate come from the JVM's trust store file, so the client's
        // default trust accepts them; both javax.net.ssl properties must be set.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
