/*
 * Lazily builds one client-side TLS socket factory whose key material comes from KeyService
 * instead of external keystore settings. The first getSocketFactory call loads a bundled
 * truststore from the context class loader, adds the stored private key and certificate as a key
 * entry, and wraps the result in AuthSSLProtocolSocketFactory; later calls return the cached
 * factory. setServerManager and setSessionFactory must be called before that first call, since
 * their values are passed into the factory then.
 */
package com.garletia.common.security;

import com.garletia.common.security.httpclient.AuthSSLProtocolSocketFactory;
import com.garletia.mmc.ServerManager;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.springmodules.jcr.SessionFactory;

/**
 * Provides a ProtocolSocketFactory which is tied into the security/encryption service, so the application
 * won't need to handle keystore/truststore related configuration.
 */
public class TlsConfiguration {

	private KeyService keyService;
	/**
	 * Holds the built factory; null means not yet initialised.
	 */
	private final AtomicReference<ProtocolSocketFactory> socketFactoryRef = new AtomicReference<ProtocolSocketFactory>();
	private final boolean acceptOldServers;

	//Dependencies
	private ServerManager serverManager;
	private SessionFactory sessionFactory;

	public TlsConfiguration(KeyService keyService) {
		this(keyService, false);
	}

	public TlsConfiguration(KeyService keyService, boolean acceptOldServers) {
		if (keyService == null) {
			throw new IllegalArgumentException("keyService property not set");
		}
		this.keyService = keyService;
		this.acceptOldServers = acceptOldServers;
	}

	protected void init(KeyService keyService) {

		this.keyService = keyService;

		try {
			KeyStore keyStore = KeyStore.getInstance("JKS");
			ClassLoader cl = Thread.currentThread()
					.getContextClassLoader();
			InputStream truststore = cl.getResourceAsStream("truststore.jks");
			if (truststore == null) {
				throw new IllegalArgumentException(
						"Failed to load truststore.jks.");
			}
			keyStore.load(truststore, "galaxy".toCharArray());

			PrivateKey privateKey = keyService.getPrivateKey();
			Certificate certificate = keyService.getCertificate();
			keyStore.setKeyEntry("galaxyPrivate", privateKey,
					"galaxy".toCharArray(), new Certificate[] { certificate });

			// The same KeyStore, truststore entries plus the key entry just added, is passed as
			// both key store and trust store.
			ProtocolSocketFactory factory = new AuthSSLProtocolSocketFactory(
					keyStore, keyStore, "galaxy", serverManager,
					sessionFactory, acceptOldServers);

			// If two threads initialise at once, each builds a factory but only the first one
			// stored is kept, and both return that one from getSocketFactory.
			socketFactoryRef.compareAndSet(null, factory);

		} catch (Exception e) {
			throw new RuntimeException("Failed to initialize TlsConfiguration", e);
		}
	}

	public ProtocolSocketFactory getSocketFactory() {
		if (socketFactoryRef.get() == null){
			init(keyService);
		}
		return socketFactoryRef.get();
	}

	public ServerManager getServerManager() {
		return serverManager;
	}

	public void setServerManager(ServerManager serverManager) {
		this.serverManager = serverManager;
	}

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

}
