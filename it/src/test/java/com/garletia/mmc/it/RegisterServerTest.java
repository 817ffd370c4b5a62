package com.garletia.mmc.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mule.config.MuleManifest;
import org.mule.galaxy.launcher.Launcher;
import org.mule.launcher.MuleRuntimeLauncher;
import org.mule.launcher.example.ExampleApplication;

/**
 * Registers a running Mule server (the Mule runtime stand-in with its agent) with the console through its REST API:
 * pairing, listing, server groups, unregistering, a wrong agent URL, and the heartbeat marking a stopped server.
 */
public class RegisterServerTest {

    private File work;
    private MuleRuntimeLauncher mule;
    private int agentPort;
    private Launcher console;
    private String api;

    @Before
    public void start() throws Exception {
        work = Files.createTempDirectory("mmc-it").toFile();
        startAgent(freePort());
        Properties settings = new Properties();
        settings.setProperty("galaxy.host", "127.0.0.1");
        settings.setProperty("galaxy.port", "0");
        settings.setProperty("galaxy.work", new File(work, "console").getPath());
        console = new Launcher(settings);
        console.start();
        api = "http://127.0.0.1:" + console.getPort() + "/api";
    }

    @After
    public void stop() throws Exception {
        if (console != null) {
            console.stop();
        }
        stopAgent();
        System.clearProperty("mule.home");
        System.clearProperty("mule.mmc.bind.host");
        System.clearProperty("mule.mmc.bind.port");
        try (Stream<Path> files = Files.walk(work.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @Test
    public void registersGroupsAndUnregistersAServer() throws Exception {
        String agentUrl = "http://127.0.0.1:" + agentPort + "/mmc-support";

        JsonNode server = call("POST", "/servers", "{\"name\":\"mule-1\",\"agentUrl\":\"" + agentUrl + "\"}", 201);
        String serverId = server.get("id").getTextValue();
        assertEquals("OK", server.get("status").getTextValue());
        assertEquals(MuleManifest.getProductVersion(), server.get("version").getTextValue());
        assertEquals("https://127.0.0.1:" + agentPort + "/mmc-support", server.get("agentUrl").getTextValue());

        JsonNode servers = call("GET", "/servers", null, 200);
        assertEquals(1, servers.get("total").getIntValue());
        assertEquals("mule-1", servers.get("data").get(0).get("name").getTextValue());
        assertEquals(MuleManifest.getProductVersion(), servers.get("data").get(0).get("version").getTextValue());

        String groupId = call("POST", "/serverGroups", "{\"name\":\"Blue\"}", 201).get("id").getTextValue();
        assertEquals("Green", call("PUT", "/serverGroups/" + groupId, "{\"name\":\"Green\"}", 200).get("name").getTextValue());
        call("PUT", "/servers/" + serverId, "{\"groups\":[{\"href\":\"" + api + "/serverGroups/" + groupId + "\"}]}", 200);
        assertEquals(1, call("GET", "/serverGroups/" + groupId, null, 200).get("serverCount").getIntValue());
        assertEquals("mule-1", call("GET", "/servers?group=" + groupId, null, 200).get("data").get(0).get("name").getTextValue());
        call("DELETE", "/serverGroups/" + groupId, null, 200);

        call("DELETE", "/servers/" + serverId, null, 200);
        assertEquals(0, call("GET", "/servers", null, 200).get("total").getIntValue());

        JsonNode refused = call("POST", "/servers", "{\"name\":\"nobody\",\"agentUrl\":\"http://127.0.0.1:" + freePort()
                + "/mmc-support\"}", 400);
        assertTrue(refused.get("message").getTextValue().contains("refused"));

        // unpaired, the agent serves plain HTTP again and takes a new pairing
        awaitPlainHttp(agentUrl);
        serverId = call("POST", "/servers", "{\"name\":\"mule-1\",\"agentUrl\":\"" + agentUrl + "\"}", 201)
                .get("id").getTextValue();
        // once the Mule server stops, the heartbeat marks it stopped
        stopAgent();
        String status = null;
        for (int i = 0; i < 40 && !"STOPPED".equals(status); i++) {
            Thread.sleep(1000);
            status = call("GET", "/servers/" + serverId, null, 200).get("status").getTextValue();
        }
        assertEquals("STOPPED", status);
    }

    private static void awaitPlainHttp(String url) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            try {
                ((HttpURLConnection) new URL(url + "/pair").openConnection()).getResponseCode();
                return;
            } catch (IOException e) {
                Thread.sleep(200);
            }
        }
    }

    private JsonNode call(String method, String path, String json, int expectedStatus) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(api + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        c.setRequestProperty("Accept", "application/json");
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(method + " " + path + ": " + body, expectedStatus, status);
        return body.isEmpty() ? null : new ObjectMapper().readTree(body);
    }

    /** The Mule server: the runtime stand-in with its example application and the agent, on that port. */
    private void startAgent(int port) throws Exception {
        System.setProperty("mule.home", new File(work, "mule-home").getPath());
        System.setProperty("mule.mmc.bind.host", "127.0.0.1");
        System.setProperty("mule.mmc.bind.port", String.valueOf(port));
        agentPort = port;
        mule = new MuleRuntimeLauncher();
        mule.addApplication(ExampleApplication.create());
        mule.start();
    }

    private void stopAgent() {
        if (mule != null) {
            mule.stop();
            mule = null;
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
