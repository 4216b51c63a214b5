/*
 * Every factory method delegates to a socket factory from one TLS context built in the constructor
 * and runs the new socket through enableProtocols before returning it. The three nulls given to
 * init select the platform's default key managers, trust managers and random source, so peers are
 * checked against the default trust store.
 */
package com.service.manager.tunnel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Makes TLS sockets over the platform's default TLS context, with every TLS version that the
 * platform supports turned on.
 */
public class TLSSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory factory;

    public TLSSocketFactory() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        factory = context.getSocketFactory();
    }

    private Socket enableProtocols(Socket socket) {
        // The cast holds for sockets made by an SSLSocketFactory, the layered form included, which
        // returns a TLS socket over the given one.
        SSLSocket sslSocket = (SSLSocket) socket;
        // The supported list can be longer than the list enabled by default; this is what widens
        // it.
        sslSocket.setEnabledProtocols(sslSocket.getSupportedProtocols());
        return sslSocket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // autoClose decides whether closing the returned TLS socket also closes the socket given
        // here.
        return enableProtocols(factory.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableProtocols(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableProtocols(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableProtocols(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableProtocols(factory.createSocket(address, port, localAddress, localPort));
    }
}
