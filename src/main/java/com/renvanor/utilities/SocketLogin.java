/*
 * Sends one JSON command per connection to a fixed host and port and returns the server's reply as
 * text, or null on any failure. Each public method builds the JSON object, gets a connected socket
 * from createSocket, writes the JSON, reads the reply and closes the socket in finally.
 * createSocket can wrap the connection in TLS with a chosen server name, and can first send a
 * custom payload whose reply must carry status 200 or 101 before the JSON goes out. The socket
 * field holds the current connection from createSocket until the finally block closes it.
 */
package com.renvanor.utilities;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.service.manager.tunnel.TLSSocketFactory;
import com.service.manager.tunnel.TunnelUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

@SuppressWarnings("all")
public class SocketLogin {

    private Socket socket;

    private final String hostname;
    private final int port;
    private final String payload;
    private final String sni;

    public SocketLogin(String payload, String sni, String hostname, int port) {
        this.payload = payload;
        this.sni = sni;
        this.hostname = hostname;
        this.port = port;
    }

    /**
     * Sends a LOGIN command and returns only the first chunk of the reply. A failure in
     * connecting, the TLS handshake, the payload check, the write or the read gives null.
     */
    public String login(String update, String device_id, String device_data) {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("CMD", "LOGIN");
            jsonObject.addProperty("update", update);
            jsonObject.addProperty("device_id", device_id);
            jsonObject.addProperty("device_data", device_data);

            Socket socket = createSocket();
            // The JSON goes out as one write in the platform's default charset, with no length
            // prefix or terminator after it.
            socket.getOutputStream().write(new Gson().toJson(jsonObject).getBytes());
            byte[] buffer = new byte[8192];
            // Reads a single chunk of at most 8192 bytes, so a longer reply is cut off. If the
            // stream is already closed, length is -1, new String throws, and the method returns
            // null.
            int length = socket.getInputStream().read(buffer, 0, buffer.length);
            return new String(buffer, 0, length);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sends a LOAD_CONFIG command and collects the whole reply. Any exception, including a read
     * that times out, makes it return null and drops the content read so far.
     */
    public String loadConfig(String update, String device_id, String device_data, String customer_id) {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("CMD", "LOAD_CONFIG");
            jsonObject.addProperty("update", update);
            jsonObject.addProperty("device_id", device_id);
            jsonObject.addProperty("device_data", device_data);
            jsonObject.addProperty("customer_id", customer_id);

            Socket socket = createSocket();
            socket.getOutputStream().write(new Gson().toJson(jsonObject).getBytes());
            StringBuilder content = new StringBuilder();
            while (true) {
                byte[] buffer = new byte[8192];
                int length = socket.getInputStream().read(buffer, 0, buffer.length);
                // The loop ends only when read reports end of stream (-1) or returns 0, so the
                // reply is complete only once the peer closes its side.
                if (length <= 0)
                    break;
                content.append(new String(buffer, 0, length));
            }
            return content.toString();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Connects, optionally upgrades to TLS, optionally runs the payload exchange, and stores the
     * result in the socket field before returning it.
     */
    private Socket createSocket() throws IOException {
        socket = new Socket();
        // Read timeout of 5000 ms. The connect on the next line passes no timeout, so it uses the
        // system default.
        socket.setSoTimeout(5000);
        socket.connect(new InetSocketAddress(hostname, port));
        // The TLS layer is built over the already connected plain socket: hostname is the peer
        // host and sni is the server name sent in the handshake.
        if (sni != null)
            socket = doSSLHandshake(hostname, sni, port);
        if (payload != null) {
            String data = TunnelUtils.formatCustomPayload(hostname, port, payload);
            // When TunnelUtils.injectSplitPayload returns true, the whole formatted payload is
            // also written here in one piece.
            if (TunnelUtils.injectSplitPayload(data, socket.getOutputStream()))
                socket.getOutputStream().write(data.getBytes());
            byte[] buffer = new byte[8192];
            // Only the first chunk of the reply is read and its second space-separated token is
            // parsed as the status. For "HTTP/1.1 200 Connection established" split[1] is "200"
            // and the method goes on; for "HTTP/1.1 403 Forbidden" it throws. A reply with no
            // space or a non-numeric token throws too, and the public callers turn that into null.
            int length = socket.getInputStream().read(buffer, 0, buffer.length);
            data = new String(buffer, 0, length);
            String[] split = data.split(" ");
            int responseCode = Integer.parseInt(split[1]);
            if (!(responseCode == 200 || responseCode == 101)) {
                throw new IOException("Error create connection");
            }
        }
        return socket;
    }

    /**
     * autoClose is true in createSocket, so closing the returned TLS socket also closes the plain
     * one. Any failure is rethrown as an IOException carrying the cause's text.
     */
    private SSLSocket doSSLHandshake(final String hostname, String serverName, int port) throws IOException {
        try {
            TLSSocketFactory factory = new TLSSocketFactory();
            SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, hostname, port, true);
            setSNIHost(factory, sslSocket, serverName);
            HandshakeTunnelCompletedListener listener = new HandshakeTunnelCompletedListener(hostname, port, sslSocket);
            sslSocket.addHandshakeCompletedListener(listener);
            sslSocket.startHandshake();
            return sslSocket;
        } catch (Exception ex) {
            throw new IOException("Could not do SSL handshake: " + ex);
        }
    }

    /**
     * Sets the server name by the best way the platform offers: SSLParameters on API 24 and above,
     * SSLCertificateSocketFactory.setHostname when the factory is one, else a public
     * setHostname(String) found on the socket's class.
     */
    public void setSNIHost(final SSLSocketFactory factory, final SSLSocket socket, final String hostname) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SNIHostName serverName = new SNIHostName(hostname);
            SSLParameters params = socket.getSSLParameters();
            List<SNIServerName> serverNames = new ArrayList<>(1);
            serverNames.add(serverName);
            params.setServerNames(serverNames);
            socket.setSSLParameters(params);
        } else if (factory instanceof SSLCertificateSocketFactory) {
            ((SSLCertificateSocketFactory) factory).setHostname(socket, hostname);
        } else {
            // Fall back to the socket's own setHostname method via reflection
            try {
                Method setHostnameMethod = socket.getClass().getMethod("setHostname", String.class);
                setHostnameMethod.invoke(socket, hostname);
            } catch (Throwable t) {
                // ignore any error, we just can't set the hostname...
            }
        }
    }

    /**
     * Registered on each TLS socket before startHandshake; it keeps the host, port and socket it
     * was built with.
     */
    static class HandshakeTunnelCompletedListener implements HandshakeCompletedListener {

        private final String host;
        private final int port;
        private final SSLSocket sslSocket;

        HandshakeTunnelCompletedListener(String host, int port, SSLSocket sock) {
            this.host = host;
            this.port = port;
            this.sslSocket = sock;
        }

        public void handshakeCompleted(HandshakeCompletedEvent event) {
            // Nothing to do here. The handshake has been completed.
        }
    }
}
