/*
 * Routes the agent's HTTP requests and manages its pairing with a console. service dispatches by
 * path and method to handleApi, pair, unpair or the metadata reply. The agent counts as paired
 * while truststore.jks exists in the Mule context's working directory: pair writes that file and
 * unpair deletes it. Each answers first, then switches the Jetty connectors and re-announces over
 * multicast DNS on a new thread. The methods that touch the trust store, the connectors or the
 * announcement are synchronized on the servlet, so these steps run one at a time.
 */
package com.garletia.mmc.agent.web;

import com.garletia.discovery.jmdns.JmDNSDiscoveryEngine;
import com.garletia.mmc.agent.CoreAgent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.mule.api.MuleContext;
import org.mule.config.MuleManifest;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Front servlet of the agent.
 * <ul>
 * <li>{@code /api/<service>}: handled by the {@link HttpRequestHandler} bean of that
 * name (the HTTP invoker exporters of the agent's services).</li>
 * <li>{@code POST /pair}, with the console's PEM certificate: the agent trusts that
 * certificate, answers {@code OK <agent url>} with its instance id in the
 * {@code X-InstanceID} header, and from then on serves HTTPS only, to clients
 * presenting that certificate.</li>
 * <li>{@code POST /unpair}: the agent forgets the console and serves plain HTTP again.</li>
 * <li>{@code GET /metadata}: what the console reads before pairing, as Java properties text:
 * the Mule version ({@code version}).</li>
 * </ul>
 * The pairing is kept in the working directory of the agent's Mule context
 * ({@code truststore.jks}, {@code keystore.jks}, {@code agent.properties}).
 * The agent announces itself by multicast DNS for the console's discovery, again when it
 * is paired or unpaired, and withdraws when the servlet is destroyed (the agent stops).
 */
public class AgentServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    public static final String INSTANCE_ID_HEADER = "X-InstanceID";
    /**
     * enableSecureConnectorIfPaired publishes these as servlet context attributes;
     * disableSecureConnector removes only the instance id.
     */
    public static final String TRUSTSTORE_PATH_ATTRIBUTE = "agent.truststore.path";
    public static final String TRUSTSTORE_PASSWORD_ATTRIBUTE = "agent.truststore.password";
    public static final String TRUSTSTORE_ALIAS_ATTRIBUTE = "agent.truststore.alias";
    public static final String INSTANCE_ID_ATTRIBUTE = "instanceId";
    public static final String CONSOLE_ALIAS = "console";

    /**
     * Plain-text bodies of the error replies to /pair.
     */
    private static final String ALREADY_PAIRED = "ALREADY_PAIRED";
    private static final String PAIRING_NOT_ENABLED = "PAIRING_NOT_ENABLED";
    private static final String PAIRING_ERROR = "PAIRING_ERROR";

    protected final transient Log logger = LogFactory.getLog(getClass());

    /**
     * The HTTPS connector once it has started; it stays null otherwise, so
     * enableSecureConnectorIfPaired can try again.
     */
    private transient ServerConnector secureConnector;
    /**
     * Created on the first announcement and kept until destroy.
     */
    private transient JmDNS jmdns;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Rebuilds the full path under the servlet's mapping. Servlet path /api with path info
        // /orders gives /api/orders; with no path info the path is the servlet path alone.
        String path = request.getPathInfo() == null ? request.getServletPath() : request.getServletPath() + request.getPathInfo();
        if (path.startsWith("/api/")) {
            // Whatever follows /api/ is the bean name, so /api/orders is served by the bean named
            // orders.
            handleApi(path.substring("/api/".length()), request, response);
        } else if ("/pair".equals(path) && "POST".equals(request.getMethod())) {
            pair(request, response);
        } else if ("/unpair".equals(path) && "POST".equals(request.getMethod())) {
            unpair(request, response);
        } else if ("/metadata".equals(path) && "GET".equals(request.getMethod())) {
            respond(response, HttpServletResponse.SC_OK, "version=" + MuleManifest.getProductVersion() + "\n");
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    protected void handleApi(String serviceName, HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
        // Only a bean with that name that is an HttpRequestHandler serves the request; any other
        // name is answered with 404.
        if (context == null || !context.containsBean(serviceName) || !context.isTypeMatch(serviceName, HttpRequestHandler.class)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No service " + serviceName);
            return;
        }
        context.getBean(serviceName, HttpRequestHandler.class).handleRequest(request, response);
    }

    protected synchronized void pair(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // While the trust store exists, another pairing is refused with 409; the console must
        // unpair first.
        if (isPaired()) {
            respond(response, HttpServletResponse.SC_CONFLICT, ALREADY_PAIRED);
            return;
        }
        // The agent, the Jetty server and the Mule context all come from servlet context
        // attributes; if any one is missing, pairing is refused with 503.
        if (getCoreAgent() == null || getJettyServer() == null || getWorkingDirectory() == null) {
            respond(response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, PAIRING_NOT_ENABLED);
            return;
        }
        try {
            // The whole request body is parsed as a single X.509 certificate; a body that is not
            // one ends up in the catch below.
            Certificate consoleCertificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(IOUtils.toByteArray(request.getInputStream())));
            Properties properties = loadProperties();
            // A new, empty JKS store holding only the console's certificate replaces any earlier
            // trust store. Its password comes from agent.properties.
            KeyStore trustStore = KeyStore.getInstance("JKS");
            trustStore.load(null, null);
            trustStore.setCertificateEntry(CONSOLE_ALIAS, consoleCertificate);
            // From this point isPaired is true. If ensureKeyStore or the reply fails, the catch
            // deletes the file, so the agent stays unpaired.
            store(trustStore, getTrustStoreFile(), properties.getProperty("truststore.password"));
            ensureKeyStore(properties);

            // The URL returned to the console uses the https scheme with this request's host name,
            // port and context path.
            String url = String.format("https://%s:%d%s", request.getServerName(), request.getServerPort(), request.getContextPath());
            response.setHeader(INSTANCE_ID_HEADER, properties.getProperty("instance.id"));
            respond(response, HttpServletResponse.SC_OK, "OK " + url);
            // Flushing commits the reply before the connector switch, so it still goes out over
            // the plain connection that the new thread shuts down.
            response.flushBuffer();
        } catch (Exception e) {
            logger.error("Pairing failed", e);
            getTrustStoreFile().delete();
            respond(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, PAIRING_ERROR + " " + e.getMessage());
            return;
        }
        // switch connectors once this response has left
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks until pair returns, because both methods lock the servlet; this runs on
                // its own thread because it shuts down the connector that served the request.
                enableSecureConnectorIfPaired();
                announce();
            }
        }, "mmc-agent-pairing").start();
    }

    protected synchronized void unpair(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Unpairing an agent that is not paired is answered OK, so repeating the request is
        // harmless.
        if (!isPaired()) {
            respond(response, HttpServletResponse.SC_OK, "OK");
            return;
        }
        // Deleting the trust store is the unpairing itself; if the delete fails, the agent stays
        // paired and answers 500.
        if (!getTrustStoreFile().delete()) {
            respond(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Cannot forget the console");
            return;
        }
        respond(response, HttpServletResponse.SC_OK, "OK");
        response.flushBuffer();
        // As in pair, the reply is flushed before the new thread returns to HTTP and re-announces
        // with paired set to false.
        new Thread(new Runnable() {
            @Override
            public void run() {
                disableSecureConnector();
                announce();
            }
        }, "mmc-agent-unpairing").start();
    }

    /**
     * When the agent is paired with a console, serves HTTPS only (to that console)
     * on the agent's port; otherwise does nothing.
     */
    public synchronized void enableSecureConnectorIfPaired() {
        // Returns when the agent is not paired or HTTPS is already on, so calling it more than
        // once is harmless.
        if (!isPaired() || secureConnector != null) {
            return;
        }
        try {
            Properties properties = loadProperties();
            ServletContext servletContext = getServletContext();
            // These attributes are set before the connector starts and remain set if the switch
            // below fails.
            servletContext.setAttribute(TRUSTSTORE_PATH_ATTRIBUTE, getTrustStoreFile().getAbsolutePath());
            servletContext.setAttribute(TRUSTSTORE_PASSWORD_ATTRIBUTE, properties.getProperty("truststore.password"));
            servletContext.setAttribute(TRUSTSTORE_ALIAS_ATTRIBUTE, CONSOLE_ALIAS);
            servletContext.setAttribute(INSTANCE_ID_ATTRIBUTE, properties.getProperty("instance.id"));

            File keyStore = ensureKeyStore(properties);
            // The key store holds the agent's own key pair, the trust store holds only the
            // console's certificate, and client authentication is required, so only a client
            // presenting that certificate completes the handshake.
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath(keyStore.getAbsolutePath());
            ssl.setKeyStorePassword(properties.getProperty("keystore.password"));
            ssl.setTrustStorePath(getTrustStoreFile().getAbsolutePath());
            ssl.setTrustStorePassword(properties.getProperty("truststore.password"));
            ssl.setNeedClientAuth(true);

            CoreAgent agent = getCoreAgent();
            ServerConnector connector = new ServerConnector(getJettyServer(), agent.getAcceptors(), agent.getSelectors(), ssl);
            connector.setHost(agent.getHost());
            connector.setPort(agent.getPort());
            // The plain connector is shut down before the new one is added and started, because
            // both use the agent's host and port. If any step fails, the catch starts the plain
            // connector again.
            agent.shutdownUnsecureConnector();
            getJettyServer().addConnector(connector);
            connector.start();
            // Assigned only after a successful start, so a failed attempt leaves the field null
            // and can be retried.
            secureConnector = connector;
            logger.info(String.format("Paired: serving HTTPS on %s:%d", agent.getHost(), agent.getPort()));
        } catch (Exception e) {
            logger.error("Cannot serve HTTPS; staying on HTTP", e);
            try {
                // Falls back to HTTP so the agent stays reachable; the trust store is left in
                // place, so isPaired still reports true.
                getCoreAgent().startUnsecureConnector();
            } catch (Exception e2) {
                logger.error("Cannot serve HTTP either", e2);
            }
        }
    }

    protected synchronized void disableSecureConnector() {
        try {
            if (secureConnector != null) {
                // The HTTPS connector is removed and stopped before the plain one starts on the
                // same port.
                getJettyServer().removeConnector(secureConnector);
                secureConnector.stop();
                secureConnector = null;
            }
            // Removes the instance id attribute that was published when HTTPS was enabled.
            getServletContext().removeAttribute(INSTANCE_ID_ATTRIBUTE);
            getCoreAgent().startUnsecureConnector();
        } catch (Exception e) {
            logger.error("Cannot go back to HTTP", e);
        }
    }

    /**
     * Announces the agent as the console's discovery finds it, in place of its earlier announcement: the service
     * {@link JmDNSDiscoveryEngine#SERVICE_TYPE} on the agent's bind host (the host JmDNS picks for all interfaces)
     * and port, with the instance id, the host's name, the Mule and agent versions and whether it is paired.
     */
    public synchronized void announce() {
        CoreAgent agent = getCoreAgent();
        if (agent == null || getWorkingDirectory() == null) {
            return;
        }
        try {
            if (jmdns == null) {
                InetAddress address = InetAddress.getByName(agent.getHost());
                // For a wildcard bind host, JmDNS picks the interface itself; otherwise it binds
                // to the agent's host address.
                jmdns = address.isAnyLocalAddress() ? JmDNS.create() : JmDNS.create(address);
            }
            // The instance id is also the service name, so every announcement of this agent uses
            // the same name.
            String instanceId = loadProperties().getProperty("instance.id");
            Map<String, String> properties = new HashMap<String, String>();
            properties.put(JmDNSDiscoveryEngine.Properties.INSTANCE_ID.toString(), instanceId);
            properties.put(JmDNSDiscoveryEngine.Properties.NAME.toString(), InetAddress.getLocalHost().getHostName());
            // TYPE and AGENT_VERSION both carry the Mule product version.
            properties.put(JmDNSDiscoveryEngine.Properties.TYPE.toString(), MuleManifest.getProductVersion());
            properties.put(JmDNSDiscoveryEngine.Properties.AGENT_VERSION.toString(), MuleManifest.getProductVersion());
            // Read again at each announcement, so the pairing and unpairing threads publish the
            // new state.
            properties.put(JmDNSDiscoveryEngine.Properties.PAIRED.toString(), String.valueOf(isPaired()));
            // Earlier registrations are withdrawn first, so only the announcement with the current
            // properties stays published.
            jmdns.unregisterAllServices();
            // Weight and priority are both 0. The port is the agent's port, which is the same for
            // HTTP and HTTPS.
            jmdns.registerService(ServiceInfo.create(JmDNSDiscoveryEngine.SERVICE_TYPE, instanceId, agent.getPort(), 0, 0, properties));
        } catch (IOException e) {
            logger.warn("Cannot announce the agent by multicast DNS", e);
        }
    }

    @Override
    public synchronized void destroy() {
        if (jmdns != null) {
            try {
                // Closing JmDNS withdraws the announcement; the field is then cleared, so a later
                // announce creates a new instance.
                jmdns.close();
            } catch (IOException e) {
                logger.warn("Cannot withdraw the agent's announcement", e);
            }
            jmdns = null;
        }
    }

    public boolean isPaired() {
        File trustStore = getTrustStoreFile();
        // With no working directory, the agent counts as not paired.
        return trustStore != null && trustStore.isFile();
    }

    protected File getWorkingDirectory() {
        // Returns null unless a MuleContext is stored under the Mule context key; a null result
        // disables pairing and announcing.
        Object muleContext = getServletContext().getAttribute(ServletContextConstants.MULE_CONTEXT_KEY);
        if (!(muleContext instanceof MuleContext)) {
            return null;
        }
        File dir = new File(((MuleContext) muleContext).getConfiguration().getWorkingDirectory());
        // Creates the directory when needed, so the store and property files can be written there.
        dir.mkdirs();
        return dir;
    }

    protected File getTrustStoreFile() {
        File dir = getWorkingDirectory();
        return dir == null ? null : new File(dir, "truststore.jks");
    }

    protected CoreAgent getCoreAgent() {
        return (CoreAgent) getServletContext().getAttribute(CoreAgent.CONSOLE_AGENT_KEY);
    }

    protected Server getJettyServer() {
        return (Server) getServletContext().getAttribute(CoreAgent.JETTY_SERVER_KEY);
    }

    /**
     * The agent's instance id and store passwords, made up the first time.
     */
    protected Properties loadProperties() throws IOException {
        // The first call writes agent.properties with a random instance id and two random store
        // passwords; later calls read the same values back. A file that lacks only the instance id
        // is rewritten with three new values.
        File file = new File(getWorkingDirectory(), "agent.properties");
        Properties properties = new Properties();
        if (file.isFile()) {
            InputStream in = new FileInputStream(file);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        }
        if (properties.getProperty("instance.id") == null) {
            properties.setProperty("instance.id", UUID.randomUUID().toString());
            properties.setProperty("truststore.password", UUID.randomUUID().toString());
            properties.setProperty("keystore.password", UUID.randomUUID().toString());
            OutputStream out = new FileOutputStream(file);
            try {
                properties.store(out, "MMC agent");
            } finally {
                out.close();
            }
        }
        return properties;
    }

    /**
     * The agent's own key pair (made with the JDK's keytool the first time).
     */
    protected File ensureKeyStore(Properties properties) throws IOException, InterruptedException {
        // An existing keystore.jks is reused as it is.
        File keyStore = new File(getWorkingDirectory(), "keystore.jks");
        if (keyStore.isFile()) {
            return keyStore;
        }
        // Runs keytool from the running Java home to make a 2048-bit RSA key pair under alias
        // agent, valid for 3650 days and protected by the keystore password from agent.properties.
        String keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getAbsolutePath();
        String password = properties.getProperty("keystore.password");
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "agent", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "3650", "-dname", "CN=mmc-agent", "-storetype", "JKS", "-keystore", keyStore.getAbsolutePath(),
            "-storepass", password, "-keypass", password).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot stall the process; stderr is
        // merged in so it appears in the error message.
        String output = IOUtils.toString(process.getInputStream(), "UTF-8");
        // Fails on a non-zero exit status, or when no key store file was created.
        if (process.waitFor() != 0 || !keyStore.isFile()) {
            throw new IOException("keytool failed: " + output);
        }
        return keyStore;
    }

    private static void store(KeyStore keyStore, File file, String password) throws IOException, GeneralSecurityException {
        OutputStream out = new FileOutputStream(file);
        try {
            keyStore.store(out, password.toCharArray());
        } finally {
            out.close();
        }
    }

    /**
     * Status and content type are set before the writer is obtained.
     */
    private static void respond(HttpServletResponse response, int status, String body) throws IOException {
        response.setStatus(status);
        response.setContentType("text/plain");
        response.getWriter().write(body);
    }
}
