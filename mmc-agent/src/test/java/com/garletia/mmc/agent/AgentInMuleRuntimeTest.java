/*
 * Starts a Mule runtime with the example application in a temporary home, with the agent bound to
 * a free loopback port given through system properties, then drives it as a console would. The
 * test reads the agent's metadata over plain HTTP and sees the services refused before pairing. It
 * creates a key pair with the JDK keytool and posts its PEM certificate to the pair endpoint, then
 * waits for the agent to answer over HTTPS. Spring HTTP invoker proxies, built on the console's
 * SSL context and the returned instance id, then list applications, flows and endpoints. Stopping
 * the runtime must leave the saved statistics file in the home folder. The @After method clears
 * every property and deletes the home even when the test has already stopped the runtime.
 */
package com.garletia.mmc.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garletia.mmc.agent.v3.dto.ApplicationInfo;
import com.garletia.mmc.agent.v3.dto.EndpointInfo;
import com.garletia.mmc.agent.v3.dto.FlowId;
import com.garletia.mmc.agent.v3.dto.FlowInfo;
import com.garletia.mmc.agent.v3.service.ApplicationService;
import com.garletia.mmc.agent.v3.service.FlowService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mule.launcher.MuleRuntimeLauncher;
import org.mule.launcher.example.ExampleApplication;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;

/**
 * The agent started by the Mule runtime (through {@link AgentCoreExtension}) with the example application:
 * a console pairs with it as ServerManagerImpl.pair does, then calls its v3 services over HTTP invoker (HTTPS,
 * with the paired certificate) and gets the running flows, their endpoints and statistics.
 */
public class AgentInMuleRuntimeTest {

    /**
     * Used as both the key store password and the key password, and again when the store is loaded
     * for the SSL context.
     */
    private static final String PASSWORD = "console";

    private File home;
    private MuleRuntimeLauncher runtime;
    private int port;

    @Before
    public void startRuntime() throws Exception {
        home = Files.createTempDirectory("mule-home").toFile();
        // A server socket on port 0 makes the OS pick a free port; the try-with-resources closes
        // it right away so the agent can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Set before start so they are in place when the runtime and its agent come up.
        System.setProperty("mule.home", home.getPath());
        System.setProperty(CoreAgent.PROPERTY_NAME_BIND_HOST, "127.0.0.1");
        System.setProperty(CoreAgent.PROPERTY_NAME_BIND_PORT, String.valueOf(port));
        runtime = new MuleRuntimeLauncher();
        runtime.addApplication(ExampleApplication.create());
        runtime.start();
    }

    @After
    public void stopRuntime() throws IOException {
        // runtime is null when the test has already stopped it, or when the launcher was never
        // created; either way it is not stopped here.
        if (runtime != null) {
            runtime.stop();
        }
        System.clearProperty("mule.home");
        System.clearProperty(CoreAgent.PROPERTY_NAME_BIND_HOST);
        System.clearProperty(CoreAgent.PROPERTY_NAME_BIND_PORT);
        FileUtils.deleteQuietly(home);
    }

    @Test
    public void pairedConsoleGetsTheRunningFlows() throws Exception {
        String url = "http://127.0.0.1:" + port + "/mmc-support";
        HttpURLConnection metadata = (HttpURLConnection) new URL(url + "/metadata").openConnection();
        assertEquals(200, metadata.getResponseCode());
        assertEquals("version=3.5.0", read(metadata.getInputStream()).trim());

        // unpaired, the services are not served
        assertEquals(503, ((HttpURLConnection) new URL(url + "/api/FlowService").openConnection()).getResponseCode());

        // The key store lives in the temporary home, so @After deletes it with everything else.
        File keyStore = new File(home, "console.jks");
        keytool("-genkeypair", "-alias", "console", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=console",
                "-storetype", "JKS", "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        // -rfc makes keytool print the certificate as PEM text, which becomes the body of the pair
        // request.
        String pem = keytool("-exportcert", "-rfc", "-alias", "console", "-keystore", keyStore.getPath(), "-storepass", PASSWORD);

        HttpURLConnection pair = (HttpURLConnection) new URL(url + "/pair").openConnection();
        pair.setRequestMethod("POST");
        pair.setDoOutput(true);
        try (OutputStream out = pair.getOutputStream()) {
            // PEM text is all ASCII, so US-ASCII encodes it byte for byte.
            out.write(pem.getBytes(StandardCharsets.US_ASCII));
        }
        assertEquals(200, pair.getResponseCode());
        String agentUrl = "https://127.0.0.1:" + port + "/mmc-support";
        // The pairing reply names the HTTPS address the services are served from afterwards, on
        // the same port as before.
        assertEquals("OK " + agentUrl, read(pair.getInputStream()));
        // Every later service call sends this id back in the X-InstanceID header.
        String instanceId = pair.getHeaderField("X-InstanceID");
        assertNotNull(instanceId);
        SSLContext ssl = consoleSsl(keyStore);
        // awaitHttps returns quietly once its attempts run out, so an agent that never switches
        // shows up as a failure at the first service call.
        awaitHttps(agentUrl, ssl);

        ApplicationService applications = proxy(ApplicationService.class, agentUrl, ssl, instanceId);
        FlowService flows = proxy(FlowService.class, agentUrl, ssl, instanceId);

        Set<ApplicationInfo> deployed = applications.list();
        assertEquals(1, deployed.size());
        assertEquals(ExampleApplication.NAME, deployed.iterator().next().getName());
        assertEquals(ApplicationInfo.Status.STARTED, deployed.iterator().next().getStatus());

        Map<String, FlowInfo> byName = new HashMap<String, FlowInfo>();
        // Polls up to 50 times, 200 ms apart (about 10 seconds), until orders has processed an
        // event; the isEmpty check keeps the first round from looking up orders in an empty map.
        for (int i = 0; i < 50 && (byName.isEmpty() || byName.get("orders").getProcessedEvents() == 0); i++) {
            Thread.sleep(200);
            for (FlowInfo flow : flows.getFlows()) {
                // Keyed by flow name, so each round replaces the earlier snapshot of the same
                // flow.
                byName.put(flow.getFlowId().getName(), flow);
            }
        }
        // The example application's four flows are expected, every one of them running.
        assertEquals(4, byName.size());
        for (FlowInfo flow : byName.values()) {
            assertEquals(FlowInfo.State.RUNNING, flow.getState());
        }
        assertTrue(byName.get("orders").getProcessedEvents() > 0);

        List<EndpointInfo> endpoints = flows.getEndpoints(new FlowId(ExampleApplication.NAME, "orders"));
        assertEquals(1, endpoints.size());
        assertEquals("poll://orders", endpoints.get(0).getAddress());
        assertEquals("started", endpoints.get(0).getStatus());

        // stopped, the agent has saved its statistics in its work folder, which stays
        runtime.stop();
        // Cleared so @After does not stop the runtime a second time.
        runtime = null;
        // The path is relative to the Mule home, under the agent's work folder.
        assertTrue(new File(home, ".mule/.agent/mmc-support/stats/stats.dat").isFile());
    }

    /**
     * Builds a client-side proxy for one v3 service; the URL ends with the interface's simple
     * name, such as /api/FlowService.
     */
    private static <T> T proxy(Class<T> service, String agentUrl, final SSLContext ssl, final String instanceId) {
        HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();
        factory.setServiceInterface(service);
        factory.setServiceUrl(agentUrl + "/api/" + service.getSimpleName());
        factory.setHttpInvokerRequestExecutor(new SimpleHttpInvokerRequestExecutor() {
            @Override
            protected void prepareConnection(HttpURLConnection connection, int contentLength) throws IOException {
                // super sets up the default request first, then the overrides put the console's
                // key, the lenient host check and the instance id header on it; the casts hold
                // because the proxies are built on the https address.
                super.prepareConnection(connection, contentLength);
                ((HttpsURLConnection) connection).setSSLSocketFactory(ssl.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
                connection.setRequestProperty("X-InstanceID", instanceId);
            }
        });
        // afterPropertiesSet creates the proxy from the settings above, and getObject returns it.
        factory.afterPropertiesSet();
        return service.cast(factory.getObject());
    }

    /**
     * The console's key; the agent's own certificate is self-signed, and taken as it is.
     */
    private static SSLContext consoleSsl(File keyStore) throws Exception {
        // Loads the key pair made by keytool, whose certificate is the one sent at pairing, so the
        // console presents it during the TLS handshake.
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        // The empty check methods throw nothing, so the handshake goes on with whatever chain the
        // agent sends.
        TrustManager anyServer = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext ssl = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use its default source of randomness.
        ssl.init(keyManagers.getKeyManagers(), new TrustManager[] {anyServer}, null);
        return ssl;
    }

    /**
     * The agent switches to HTTPS once the pairing answer has left: wait until it answers there.
     */
    private static void awaitHttps(String agentUrl, SSLContext ssl) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(200);
            try {
                HttpsURLConnection connection = (HttpsURLConnection) new URL(agentUrl + "/metadata").openConnection();
                connection.setSSLSocketFactory(ssl.getSocketFactory());
                connection.setHostnameVerifier((host, session) -> true);
                // Only a 200 over HTTPS ends the wait; any other status or an IOException leads to
                // another attempt.
                if (connection.getResponseCode() == 200) {
                    return;
                }
            } catch (IOException e) {
                // still plain HTTP
            }
        }
    }

    /**
     * Runs keytool from the running JDK's java.home/bin with the given arguments, merges stderr
     * into stdout, and returns that text.
     */
    private static String keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the process cannot block on a full
        // pipe.
        String output = read(process.getInputStream());
        // keytool's output is the assertion message, so a non-zero exit code shows what keytool
        // printed.
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    private static String read(InputStream in) throws IOException {
        try {
            // Reads the whole stream as UTF-8; the finally block closes it even when reading
            // fails.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
