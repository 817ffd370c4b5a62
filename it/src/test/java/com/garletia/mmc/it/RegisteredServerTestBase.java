package com.garletia.mmc.it;

import static org.junit.Assert.assertEquals;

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
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.mule.galaxy.launcher.Launcher;
import org.mule.launcher.MuleRuntimeLauncher;
import org.mule.launcher.example.ExampleApplication;
import org.mule.galaxy.security.User;
import org.mule.galaxy.security.UserManager;
import org.mule.galaxy.util.SecurityUtils;

/**
 * One Mule server (the runtime stand-in with the example application and the agent) and one console, both
 * started once per test class on free ports of 127.0.0.1 (the console's discovery listening there too), the server
 * registered with the console through its REST API as "mule-1".
 */
public abstract class RegisteredServerTestBase {

    protected static File work;
    protected static MuleRuntimeLauncher mule;
    protected static Launcher console;
    protected static String api;
    protected static String serverId;
    protected static int agentPort;

    @BeforeClass
    public static void startAndRegister() throws Exception {
        // startPrograms sets agentPort and api, both of which this registration needs, so it must
        // run first.
        startPrograms();
        serverId = call("POST", "/servers", "{\"name\":\"mule-1\",\"agentUrl\":\"http://127.0.0.1:" + agentPort
                + "/mmc-support\"}", 201).get("id").getTextValue();
    }

    /** Starts the Mule server and the console, on free ports of 127.0.0.1, in a new work folder. */
    protected static void startPrograms() throws Exception {
        work = Files.createTempDirectory("mmc-it").toFile();
        // These settings are JVM-wide and are read by the runtime as it starts, so they come
        // before startMule; stopAll clears them again.
        System.setProperty("mule.home", new File(work, "mule-home").getPath());
        System.setProperty("mule.mmc.bind.host", "127.0.0.1");
        startMule(freePort());
        startConsole();
    }

    /** Starts the console on a free port over the work folder's console/ (where a stopped one left its data). */
    protected static void startConsole() throws Exception {
        System.setProperty("mmc.discovery.address", "127.0.0.1");
        Properties settings = new Properties();
        settings.setProperty("galaxy.host", "127.0.0.1");
        // Port 0 lets the console take any free port; api is built from getPort only after start.
        settings.setProperty("galaxy.port", "0");
        settings.setProperty("galaxy.work", new File(work, "console").getPath());
        console = new Launcher(settings);
        console.start();
        api = "http://127.0.0.1:" + console.getPort() + "/api";
    }

    @AfterClass
    public static void stopAll() throws Exception {
        // Clears this thread's signed-in user first, so a later test class on the same thread does
        // not inherit the administrator.
        SecurityUtils.setLoggedInUser(null);
        if (console != null) {
            console.stop();
            console = null;
        }
        stopMule();
        System.clearProperty("mule.home");
        System.clearProperty("mule.mmc.bind.host");
        System.clearProperty("mule.mmc.bind.port");
        System.clearProperty("mmc.discovery.address");
        // Reverse order deletes each folder's contents before the folder itself, since File.delete
        // does not remove a non-empty folder.
        try (Stream<Path> files = Files.walk(work.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /** Starts the Mule server with its agent on the given port. */
    protected static void startMule(int port) throws Exception {
        agentPort = port;
        // Set before the runtime starts, so its agent binds to this port; agentPort keeps it for
        // the registration URL.
        System.setProperty("mule.mmc.bind.port", String.valueOf(agentPort));
        mule = new MuleRuntimeLauncher();
        mule.addApplication(ExampleApplication.create());
        mule.start();
    }

    protected static void stopMule() {
        if (mule != null) {
            mule.stop();
            mule = null;
        }
    }

    /** A bean of the console's Spring context, for the calls the web client makes through GWT-RPC. */
    protected static <T> T bean(String name, Class<T> type) {
        return console.getContext().getBean(name, type);
    }

    /** Signs the test's thread in as the administrator, as the host's sign-in filter does for a request. */
    protected static void signIn() {
        // If several administrators exist, the last one stays signed in; if there are none, nobody
        // is signed in.
        for (User user : bean("userManager", UserManager.class).getUsersForGroup("Administrators")) {
            SecurityUtils.setLoggedInUser(user);
        }
    }

    protected static JsonNode call(String method, String path, String json, int expectedStatus) throws IOException {
        HttpURLConnection c = request(method, path);
        c.setRequestProperty("Accept", "application/json");
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        String body = body(c, method + " " + path, expectedStatus);
        // An empty body gives null, so callers must not chain get on answers that have no body.
        return body.isEmpty() ? null : new ObjectMapper().readTree(body);
    }

    protected static HttpURLConnection request(String method, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(api + path).openConnection();
        c.setRequestMethod(method);
        // Every request carries Basic credentials for the administrator account.
        c.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        return c;
    }

    protected static String body(HttpURLConnection c, String what, int expectedStatus) throws IOException {
        int status = c.getResponseCode();
        // For a status of 400 or above, the body is in the error stream, which can be null when
        // there is none, hence the empty string below.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // The body goes into the message, so a wrong status shows the console's own explanation.
        assertEquals(what + ": " + body, expectedStatus, status);
        return body;
    }

    protected static int freePort() throws IOException {
        // The port is released when the socket closes and is bound again later by the agent.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
