/*
 * Restricts HTTPS requests to clients presenting exactly one certificate equal to the console
 * certificate stored under a configured alias in a JKS trust store, and answers 403, 500 or 503
 * otherwise. doFilter reads the trust store path, password and alias from servlet context
 * attributes on first use, then calls getTrustStore, which reloads the file at most once every 30
 * seconds and refreshes consoleCert as a side effect. The cached parameters, trust store, load
 * time and console certificate are instance fields shared by all requests passing through this
 * filter.
 */
package com.garletia.mmc.agent.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ConsoleClientCertFilter implements Filter {

	protected final Log log = LogFactory.getLog(getClass());
	/**
	 * Minimum milliseconds between trust store reloads; a request within 30000 ms of the last
	 * attempt reuses the cached store and certificate.
	 */
	private static final int TRUST_STORE_RELOAD_TIMEOUT = 30000;
         /**
          * Kept from init so doFilter can reach the servlet context, which means init must run
          * before the first request.
          */
         private FilterConfig filterConfig;

	private String trustStorePath = null;
	private String trustStorePassword = null;
	private String trustStoreAlias = null;

	/**
	 * Time of the last reload attempt, whether or not the file was readable; starting at 0 makes
	 * the first call load.
	 */
	private long lastTrustStoreLoadTime = 0;
	private KeyStore trustStore = null;
	/**
	 * Set only by getTrustStore from the alias, and stays null until a load finds that alias.
	 */
	private Certificate consoleCert;
        
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
             this.filterConfig = filterConfig;    
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		// MMC Agent runs ONLY on HTTPS
		try {
			// Requests that are not secure skip this block and reach the 503 response at the end.
			if (httpRequest.isSecure()) {
				X509Certificate[] certificates = (X509Certificate[]) request
						.getAttribute("javax.servlet.request.X509Certificate");

				if (certificates == null) {
					// No client certificate provided
					log.warn("Unauthorized HTTPS request to the agent from IP address "
							+ httpRequest.getRemoteAddr()
							+ ": no certificate provided");
					httpResponse
							.sendError(HttpServletResponse.SC_FORBIDDEN,
									"Not Authorized: Client certificate is missing.");
					return;
				} else {
					// Any count other than one, including an empty array, is rejected with 403.
					if (certificates.length != 1) {
						log.warn("Unauthorized HTTPS request to the agent from IP address "
								+ httpRequest.getRemoteAddr()
								+ ": too many certificates ("
								+ Arrays.toString(certificates)
								+ ")");
						httpResponse
								.sendError(HttpServletResponse.SC_FORBIDDEN,
										"Not Authorized: Too many client certificates.");
						return;
					}
	                                ServletContext servletContext = this.filterConfig.getServletContext();
					// Take the truststore parameters from the servlet context
					// unless they are already known.
					
					if (trustStorePath == null) {
						// Each parameter is cached once it is non-null, so later changes to the
						// attribute are not seen; a null attribute is looked up again on the next
						// request.
						trustStorePath = (String)servletContext.getAttribute("agent.truststore.path");
					}
					if (trustStorePassword == null) {
						trustStorePassword = (String)servletContext.getAttribute("agent.truststore.password");
					}
					if (trustStoreAlias == null) {
						trustStoreAlias = (String)servletContext.getAttribute("agent.truststore.alias");
					}
					
					// Make sure the truststore parameters were set.
					
					if ( (trustStorePath == null || trustStorePath.length()==0)
						|| (trustStorePassword == null || trustStorePassword.length()==0)
						|| (trustStoreAlias == null || trustStoreAlias.length()==0) ) {
					
						log.error("Service unavailable at this time.");
						httpResponse
								.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
										"Service unavailable at this time.");
						return;
					}
					
					try {
						// The returned store is not used further here; the check relies on
						// consoleCert, which this call may refresh.
						trustStore = getTrustStore(trustStorePath,
								trustStorePassword, trustStoreAlias);
					
						// Also reached when the file has never been readable, because consoleCert
						// is then never set.
						if (consoleCert == null) {
							log.error("Could not read console certificate from trust store "
									+ trustStorePath
									+ ", alias: "
									+ trustStoreAlias);
							httpResponse
									.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
											"Internal server error: Could not read console certificate from trust store.");
							return;
						}
						Certificate clientCert = certificates[0];
						// Certificate.equals compares the encoded forms, so only a byte-identical
						// certificate passes.
						if (!clientCert.equals(consoleCert)) {
							log.warn("Unauthorized HTTPS request to the agent from IP address "
									+ httpRequest.getRemoteAddr()
									+ ": wrong certificate");
							httpResponse
									.sendError(HttpServletResponse.SC_FORBIDDEN,
											"Not Authorized: The certificate provided is unauthorized.");
							return;
						}

						// Go on
						chain.doFilter(request, response);
						return;
					} catch (GeneralSecurityException e) {
						log.error(e.getMessage(), e);
						httpResponse
								.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
										"Internal server error, please try again.");
						return;
					}
				}
			}
		} catch (Exception e) {
                        // Catches anything not handled above, such as a ClassCastException from
                        // the casts or an IOException while loading the store, and answers 500.
                        log.error(e.getMessage(), e);
			httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error, please try again.");
			return;
		}

		// This shouldn't ever happen, but an extra safety check is
		// always a good thing
		log.warn("Unauthorized HTTP request to the agent from IP address "
				+ httpRequest.getRemoteAddr());
		httpResponse
				.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
						"Service unavailable at this time.");
	}

	@Override
	public void destroy() {
		// Nothing to do here
	}

	protected KeyStore getTrustStore(String trustStoreLocation,
			String trustStorePassword, String trustStoreAlias)
			throws GeneralSecurityException, IOException {
		long now = System.currentTimeMillis();
		// Example: with the last load at 100000 ms, a call at 125000 returns the cached store and
		// a call at 130001 reloads.
		if (now > (lastTrustStoreLoadTime + TRUST_STORE_RELOAD_TIMEOUT)) {
			// Set before reading the file, so an unreadable file is retried only after another 30
			// seconds.
			lastTrustStoreLoadTime = now;
			File loc = new File(trustStoreLocation);
			if (loc.exists() && loc.canRead()) {
				// The same KeyStore instance is reused and reloaded in place on later refreshes.
				if (trustStore == null) {
					trustStore = KeyStore.getInstance("JKS");
				}

				FileInputStream stream = new FileInputStream(loc);
				try {
					trustStore.load(stream, trustStorePassword.toCharArray());
				} finally {
					IOUtils.closeQuietly(stream);
				}
				// Yields null if the alias is absent, which doFilter answers with a 500.
				consoleCert = trustStore.getCertificate(trustStoreAlias);
			} else {
				log.warn("Cannot read agent trust store file "
						+ loc.getAbsolutePath());
			}
		}
		return trustStore;
	}
}
