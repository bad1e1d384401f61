/*
 * Opens an HttpURLConnection for a fixed URL and, for https URLs, installs a TLS socket factory
 * built from the platform's default X.509 trust manager. Setting up that factory is best effort:
 * any failure is logged and leaves the connection with its default factory, while URL and open
 * errors are rethrown as IOException.
 */
package com.igaworks.adbrix.internal.http;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.http2.TlsSocketFactory;
import com.igaworks.adbrix.internal.support.logger.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpConnectionProvider {

    private final String url;
    private final Logger logger;

    public HttpConnectionProvider(String url) {
        this.url = url;
        logger = Adbrix.getInstance().getLogger();
    }

    /**
     * Returns null when no usable trust manager is found or TlsSocketFactory can't be built; a new
     * factory is made for each connection.
     */
    private SSLSocketFactory createSslSocketFactory() {
        TrustManager[] trustManagers = loadTrustManagers();
        if (trustManagers == null) {
            return null;
        }

        try {
            return new TlsSocketFactory(trustManagers, new SecureRandom());
        } catch (KeyManagementException e) {
            Adbrix.getInstance().getLogger().e("HttpV1ConnectionProvider", e);
            return null;
        } catch (NoSuchAlgorithmException e) {
            Adbrix.getInstance().getLogger().e("HttpV1ConnectionProvider", e);
            return null;
        }
    }

    private void applySslSocketFactory(HttpsURLConnection connection) {
        SSLSocketFactory sslSocketFactory = createSslSocketFactory();
        // A null factory is skipped, so the connection keeps its default socket factory instead of
        // failing.
        if (sslSocketFactory == null) {
            return;
        }
        connection.setSSLSocketFactory(sslSocketFactory);
    }

    // Uses the platform's default trust managers; only a single X509TrustManager is accepted.
    private TrustManager[] loadTrustManagers() {
        TrustManagerFactory trustManagerFactory = null;
        try {
            String algorithm = TrustManagerFactory.getDefaultAlgorithm();
            trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
            // Passing a null KeyStore initialises the factory with the system's default trusted CA
            // certificates.
            trustManagerFactory.init((KeyStore) null);
        } catch (NoSuchAlgorithmException e) {
            Adbrix.getInstance().getLogger().e("HttpV1ConnectionProvider", e);
        } catch (KeyStoreException e) {
            Adbrix.getInstance().getLogger().e("HttpV1ConnectionProvider", e);
        }

        // The factory is null here only when getInstance itself threw.
        if (trustManagerFactory == null) {
            Adbrix.getInstance().getLogger().e("HttpV1ConnectionProvider", "trustManagerFactory is null");
            return null;
        }

        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // Anything other than exactly one X509TrustManager is rejected and logged with the array
        // contents, and then no custom factory is installed.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            Adbrix.getInstance().getLogger().e("HttpV1ConnectionProvider", "Unexpected default trust managers:" + Arrays.toString(trustManagers));
            return null;
        }

        return trustManagers;
    }

    public HttpURLConnection openConnection() throws IOException {
        URL urlObject;
        try {
            urlObject = new URL(url);
        } catch (MalformedURLException e) {
            // Malformed URLs surface as IOException, so callers handle one exception type.
            throw new IOException(e.getMessage(), e.getCause());
        }

        HttpURLConnection connection;
        try {
            // openConnection does not connect yet, which is why the socket factory can still be
            // set afterwards.
            connection = (HttpURLConnection) urlObject.openConnection();
        } catch (IOException e) {
            throw new IOException(e.getMessage(), e.getCause());
        }

        // The prefix test is case-sensitive; a URL starting with "https" is expected to yield an
        // HttpsURLConnection for the cast.
        if (url.startsWith("https")) {
            applySslSocketFactory((HttpsURLConnection) connection);
        }

        return connection;
    }
}
