/*
 * Builds TLS sockets for Commons HttpClient from one lazily made SSLContext. Its key managers come
 * from the keystore, and its single trust manager wraps the truststore's X509 trust manager. Every
 * createSocket variant opens or wraps a socket from that context and hands it to verified, which
 * runs the handshake and then asks the recording trust manager whether the peer's leaf certificate
 * passed the truststore. A peer that did not pass is kept only when isRegisteredServer finds a
 * server whose agent URL matches the host and port. Otherwise the socket is closed and an
 * SSLPeerUnverifiedException is thrown.
 */
package com.garletia.common.security.httpclient;

import com.garletia.mmc.ServerManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.util.SecurityUtils;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

/**
 * Commons HttpClient socket factory for the console's TLS connections to the agents: it presents
 * the console's key (client authentication) and trusts the agents whose certificate chain the
 * trust store validates.
 * <p>
 * When <code>acceptOldServers</code> is set, an agent whose certificate the trust store does not
 * validate (an agent paired by an older console) is still accepted, but only if it is a registered
 * server (a server of the registry has its agent URL at that host and port); any other peer is refused.
 */
public class AuthSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

    private static final Log LOG = LogFactory.getLog(AuthSSLProtocolSocketFactory.class);

    private final KeyStore keystore;
    private final KeyStore truststore;
    private final String password;
    /**
     * serverManager and sessionFactory may be null; then isRegisteredServer answers false, and
     * only peers the truststore validates are kept.
     */
    private final ServerManager serverManager;
    private final SessionFactory sessionFactory;
    /**
     * When false, the trust manager rethrows the truststore's refusal, so a chain the truststore
     * refuses fails in the handshake itself.
     */
    private final boolean acceptOldServers;

    /**
     * Both are set only inside the synchronized getSSLContext, and trustManager is set before
     * sslContext. Each createSocket calls getSSLContext before verified, so verified always finds
     * trustManager set.
     */
    private SSLContext sslContext;
    private ValidationRecordingTrustManager trustManager;

    public AuthSSLProtocolSocketFactory(KeyStore keystore, KeyStore truststore, String password,
            ServerManager serverManager, SessionFactory sessionFactory, boolean acceptOldServers) {
        if (keystore == null) {
            throw new IllegalArgumentException("Keystore may not be null");
        }
        if (truststore == null) {
            throw new IllegalArgumentException("Truststore may not be null");
        }
        this.keystore = keystore;
        this.truststore = truststore;
        this.password = password;
        this.serverManager = serverManager;
        this.sessionFactory = sessionFactory;
        this.acceptOldServers = acceptOldServers;
    }

    /**
     * Builds the context on first use and returns the same one after that; the lock makes
     * concurrent first calls build it only once. On a GeneralSecurityException the error is logged
     * and thrown while sslContext stays null, so the next call tries again. A null password
     * reaches the key manager factory as a null char array.
     */
    private synchronized SSLContext getSSLContext() {
        if (sslContext == null) {
            try {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keystore, password != null ? password.toCharArray() : null);

                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(truststore);
                X509TrustManager delegate = null;
                // Only the first X509 trust manager of the factory is wrapped; any others are
                // ignored.
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        delegate = (X509TrustManager) tm;
                        break;
                    }
                }
                if (delegate == null) {
                    throw new AuthSSLInitializationError("No X509 trust manager for the truststore");
                }
                trustManager = new ValidationRecordingTrustManager(delegate, acceptOldServers);

                SSLContext context = SSLContext.getInstance("TLS");
                // The null SecureRandom lets the provider choose its default source of randomness.
                context.init(kmf.getKeyManagers(), new TrustManager[] {trustManager}, null);
                sslContext = context;
            } catch (GeneralSecurityException e) {
                LOG.error(e.getMessage(), e);
                throw new AuthSSLInitializationError("Could not initialize the SSL context: " + e.getMessage());
            }
        }
        return sslContext;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
            HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
        if (params == null) {
            throw new IllegalArgumentException("Parameters may not be null");
        }
        int timeout = params.getConnectionTimeout();
        SocketFactory socketfactory = getSSLContext().getSocketFactory();
        Socket socket = socketfactory.createSocket();
        // the handshake is made here, before HttpClient sets the socket timeout
        socket.setSoTimeout(params.getSoTimeout());
        SocketAddress localaddr = new InetSocketAddress(localAddress, localPort);
        SocketAddress remoteaddr = new InetSocketAddress(host, port);
        // A null localAddress binds to the wildcard address, and localPort 0 lets the system pick
        // a free port.
        socket.bind(localaddr);
        socket.connect(remoteaddr, timeout);
        return verified((SSLSocket) socket, host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort)
            throws IOException, UnknownHostException {
        return verified((SSLSocket) getSSLContext().getSocketFactory().createSocket(host, port, clientHost, clientPort),
                host, port);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return verified((SSLSocket) getSSLContext().getSocketFactory().createSocket(host, port), host, port);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException, UnknownHostException {
        // Layers TLS over an already connected socket; with autoClose true, closing the TLS socket
        // also closes the given one.
        return verified((SSLSocket) getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose),
                host, port);
    }

    /**
     * Completes the handshake; a peer that the trust store did not validate is kept only if old
     * servers are accepted and it is a registered server.
     */
    private Socket verified(SSLSocket socket, String host, int port) throws IOException {
        try {
            // startHandshake runs checkServerTrusted, which records the leaf certificate when the
            // truststore accepts the chain.
            socket.startHandshake();
            X509Certificate[] chain = (X509Certificate[]) socket.getSession().getPeerCertificates();
            // The peer is kept if its leaf was validated, and otherwise only if the registry has a
            // server at this host and port. With acceptOldServers false, a chain the truststore
            // refuses has already failed in the handshake.
            if (!trustManager.isValidated(chain) && !isRegisteredServer(host, port)) {
                throw new SSLPeerUnverifiedException("Untrusted certificate of " + host + ":" + port
                        + ", which is no registered server");
            }
            return socket;
        } catch (IOException e) {
            // Any IOException, including the SSLPeerUnverifiedException above, closes the socket
            // before it is rethrown, so a refused peer leaves no open connection.
            socket.close();
            throw e;
        }
    }

    /**
     * Any failure here answers false, so a lookup error refuses an unvalidated peer rather than
     * accepting it.
     */
    protected boolean isRegisteredServer(final String host, final int port) {
        if (serverManager == null || sessionFactory == null) {
            return false;
        }
        try {
            // The matching endDoPrivileged is in the finally block, so it runs whether the lookup
            // returns or throws.
            SecurityUtils.startDoPrivileged();
            return (Boolean) JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {
                @Override
                public Object doInJcr(Session session) throws IOException, RepositoryException {
                    // The agent URL is matched as a whole string. For port 8443 it is the host, a
                    // colon, the digits 8443 and the /mmc-support path, so a server registered
                    // under another host name or path is not found.
                    try {
                        // by its agent URL: a relocated server keeps the host and port it was registered with
                        return serverManager.getServerByAgentUrl(String.format("https://%s:%d/mmc-support", host, port)) != null;
                    } catch (Exception e) {
                        // An error of the lookup itself becomes false without logging; only
                        // failures of the transaction reach the outer catch and its warning.
                        return Boolean.FALSE;
                    }
                }
            });
        } catch (Exception e) {
            LOG.warn("Could not look up server " + host + ":" + port, e);
            return false;
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    /**
     * Trust manager that asks the trust store; when old servers are accepted, a chain it refuses is
     * let through the handshake and remembered as not validated, for {@link #verified} to decide.
     */
    private static final class ValidationRecordingTrustManager implements X509TrustManager {

        private final X509TrustManager delegate;
        private final boolean acceptUnvalidated;
        /**
         * Holds the leaf certificates the truststore accepted. It is a concurrent set because the
         * one trust manager serves the handshakes of many threads at once. An entry stays until
         * the same certificate fails a later check.
         */
        private final Set<X509Certificate> validated =
                Collections.newSetFromMap(new ConcurrentHashMap<X509Certificate, Boolean>());

        ValidationRecordingTrustManager(X509TrustManager delegate, boolean acceptUnvalidated) {
            this.delegate = delegate;
            this.acceptUnvalidated = acceptUnvalidated;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // On success the leaf is added. On refusal it is removed, so an earlier acceptance
            // does not outlive the refusal; the refusal is then rethrown unless unvalidated chains
            // are accepted, in which case the handshake goes on.
            try {
                delegate.checkServerTrusted(chain, authType);
                validated.add(chain[0]);
            } catch (CertificateException e) {
                if (chain != null && chain.length > 0) {
                    validated.remove(chain[0]);
                }
                if (!acceptUnvalidated) {
                    throw e;
                }
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }

        boolean isValidated(X509Certificate[] chain) {
            // Only the leaf is looked up. X509Certificate equality compares the encoded
            // certificate, so the same certificate from another handshake matches. A null or empty
            // chain is never validated.
            return chain != null && chain.length > 0 && validated.contains(chain[0]);
        }
    }
}
