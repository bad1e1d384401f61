/*
 * Provides an SSLSocketFactory built from a TLS SSLContext, using trust managers and a random
 * source supplied by the caller. Every socket-creating method forwards to that context's factory
 * and passes the new socket through wrapSocket before returning it. The cipher suite queries are
 * answered directly by the same delegate, so the suites reported match the sockets produced.
 */
package com.igaworks.adbrix.internal.http2;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.support.logger.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class TlsSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory delegate;
    private Logger logger;

    /**
     * Server certificates are checked by the trustManager array. No key managers are given, so the
     * default from the installed providers applies. Construction fails with the declared
     * exceptions if no TLS implementation exists or init rejects the arguments.
     */
    public TlsSocketFactory(TrustManager[] trustManager, SecureRandom secureRandom) throws KeyManagementException, NoSuchAlgorithmException {

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManager, secureRandom);
        delegate = sslContext.getSocketFactory();
        logger = Adbrix.getInstance().getLogger();
    }

    /**
     * Every socket created by this factory passes through here and is returned unchanged.
     */
    private Socket wrapSocket(Socket socket) {

        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return wrapSocket(delegate.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return wrapSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return wrapSocket(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return wrapSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
        return wrapSocket(delegate.createSocket(host, port, localHost, localPort));
    }

    /**
     * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
     * socket also closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return wrapSocket(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
}
