package com.garletia.mmc.it;

import static com.garletia.mmc.it.RegisteredServerTestBase.agentPort;
import static com.garletia.mmc.it.RegisteredServerTestBase.api;
import static com.garletia.mmc.it.RegisteredServerTestBase.bean;
import static com.garletia.mmc.it.RegisteredServerTestBase.call;
import static com.garletia.mmc.it.RegisteredServerTestBase.console;
import static com.garletia.mmc.it.RegisteredServerTestBase.freePort;
import static com.garletia.mmc.it.RegisteredServerTestBase.signIn;
import static com.garletia.mmc.it.RegisteredServerTestBase.startConsole;
import static com.garletia.mmc.it.RegisteredServerTestBase.startMule;
import static com.garletia.mmc.it.RegisteredServerTestBase.startPrograms;
import static com.garletia.mmc.it.RegisteredServerTestBase.stopAll;
import static com.garletia.mmc.it.RegisteredServerTestBase.stopMule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mule.config.MuleManifest;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.security.AccessControlManager;
import org.springmodules.jcr.SessionFactory;

import com.garletia.discovery.ServerIdentifier;
import com.garletia.mmc.MmcPlugin;
import com.garletia.mmc.ServerManager;
import com.garletia.mmc.client.MmcServiceImpl;

/**
 * Registers a running Mule server (the Mule runtime stand-in with its agent) with the console through its REST API:
 * pairing, listing, server groups, unregistering, a wrong agent URL, the heartbeat marking a stopped server, and
 * the server relocated when its agent announces itself at another address. Discovery: the agent announces
 * itself by multicast DNS and the console lists it until it is registered or stops. The programs start as for the
 * other tests, but the server is not registered beforehand.
 */
public class RegisterServerTest {

    @Before
    public void start() throws Exception {
        // Each test starts its own programs, so no registration carries over from another test.
        startPrograms();
    }

    @After
    public void stop() throws Exception {
        stopAll();
    }

    @Test
    public void registersGroupsAndUnregistersAServer() throws Exception {
        // The agent is registered over plain HTTP, and the console answers with an https agentUrl
        // once the two are paired.
        String agentUrl = "http://127.0.0.1:" + agentPort + "/mmc-support";

        JsonNode server = call("POST", "/servers", "{\"name\":\"mule-1\",\"agentUrl\":\"" + agentUrl + "\"}", 201);
        String serverId = server.get("id").getTextValue();
        assertEquals("OK", server.get("status").getTextValue());
        assertEquals(MuleManifest.getProductVersion(), server.get("version").getTextValue());
        assertEquals("https://127.0.0.1:" + agentPort + "/mmc-support", server.get("agentUrl").getTextValue());
        // the start time, as the Settings tab shows it: a date and time, not a count of milliseconds
        assertTrue(server.get("started").getTextValue().matches(".* \\d\\d:\\d\\d:\\d\\d .*"));

        JsonNode servers = call("GET", "/servers", null, 200);
        assertEquals(1, servers.get("total").getIntValue());
        assertEquals("mule-1", servers.get("data").get(0).get("name").getTextValue());
        assertEquals(MuleManifest.getProductVersion(), servers.get("data").get(0).get("version").getTextValue());

        String groupId = call("POST", "/serverGroups", "{\"name\":\"Blue\"}", 201).get("id").getTextValue();
        assertEquals("Green", call("PUT", "/serverGroups/" + groupId, "{\"name\":\"Green\"}", 200).get("name").getTextValue());
        // Membership is set by the href of the group resource, not by its id.
        call("PUT", "/servers/" + serverId, "{\"groups\":[{\"href\":\"" + api + "/serverGroups/" + groupId + "\"}]}", 200);
        assertEquals(1, call("GET", "/serverGroups/" + groupId, null, 200).get("serverCount").getIntValue());
        assertEquals("mule-1", call("GET", "/servers?group=" + groupId, null, 200).get("data").get(0).get("name").getTextValue());
        // Deleting the group leaves the server registered, and the server is deleted next.
        call("DELETE", "/serverGroups/" + groupId, null, 200);

        call("DELETE", "/servers/" + serverId, null, 200);
        assertEquals(0, call("GET", "/servers", null, 200).get("total").getIntValue());

        // freePort gives a port nothing listens on, so the console's call is refused and it
        // answers 400.
        JsonNode refused = call("POST", "/servers", "{\"name\":\"nobody\",\"agentUrl\":\"http://127.0.0.1:" + freePort()
                + "/mmc-support\"}", 400);
        assertTrue(refused.get("message").getTextValue().contains("refused"));

        // unpaired, the agent serves plain HTTP again and takes a new pairing
        awaitPlainHttp(agentUrl);
        serverId = call("POST", "/servers", "{\"name\":\"mule-1\",\"agentUrl\":\"" + agentUrl + "\"}", 201)
                .get("id").getTextValue();
        // once the Mule server stops, the heartbeat marks it stopped
        stopMule();
        String status = null;
        // The loop polls once a second for up to 40 seconds and ends as soon as the status reads
        // STOPPED.
        for (int i = 0; i < 40 && !"STOPPED".equals(status); i++) {
            Thread.sleep(1000);
            status = call("GET", "/servers/" + serverId, null, 200).get("status").getTextValue();
        }
        assertEquals("STOPPED", status);

        // started again on another port, the paired agent announces itself there and the console relocates it
        startMule(freePort());
        JsonNode relocated = null;
        // The loop polls for up to 60 seconds, stopping at the first answer whose status is OK.
        for (int i = 0; i < 60 && (relocated == null || !"OK".equals(relocated.get("status").getTextValue())); i++) {
            Thread.sleep(1000);
            relocated = call("GET", "/servers/" + serverId, null, 200);
        }
        // agentPort is read after startMule, and the test expects it to hold the port the agent
        // now announces.
        assertEquals("https://127.0.0.1:" + agentPort + "/mmc-support", relocated.get("agentUrl").getTextValue());
        assertEquals("OK", relocated.get("status").getTextValue());
    }

    @Test
    public void anAnnouncedAgentIsListedUntilRegisteredOrStopped() throws Exception {
        signIn();
        ServerManager servers = bean("serverManager", ServerManager.class);
        ServerIdentifier agent = awaitDiscovered(servers, true);
        assertEquals(MuleManifest.getProductVersion(), agent.getAgentVersion());
        assertFalse(agent.isPaired());

        // registered as the discovery page does it: paired, and no longer listed
        assertTrue(bean("mmcService", MmcServiceImpl.class).register(Collections.singletonMap(agent.getId(), "mule-1"),
                new ArrayList<String>()).isEmpty());
        JsonNode server = call("GET", "/servers", null, 200).get("data").get(0);
        assertEquals("OK", server.get("status").getTextValue());
        // awaitDiscovered answers null once the agent is no longer listed.
        assertNull(awaitDiscovered(servers, false));

        // unregistered, it announces itself unpaired and is listed again; once stopped, it is withdrawn
        call("DELETE", "/servers/" + server.get("id").getTextValue(), null, 200);
        assertNotNull(awaitDiscovered(servers, true));
        stopMule();
        assertNull(awaitDiscovered(servers, false));
    }

    /** The agent of this test among the discovered servers (others of this machine may announce too), once it is listed or not. */
    private static ServerIdentifier awaitDiscovered(ServerManager servers, boolean listed) throws Exception {
        ServerIdentifier found = null;
        for (int i = 0; i < 60; i++) {
            // Reset on every pass, so an entry seen in an earlier pass is not returned after it
            // has been withdrawn.
            found = null;
            for (ServerIdentifier s : servers.getDiscoveredServers(0, 100)) {
                if ("127.0.0.1".equals(s.getHost()) && s.getPort() == agentPort) {
                    found = s;
                }
            }
            if ((found != null) == listed) {
                return found;
            }
            Thread.sleep(500);
        }
        return found;
    }

    @Test
    public void keepsItsRegistryAcrossARestart() throws Exception {
        String serverId = call("POST", "/servers", "{\"name\":\"mule-1\",\"agentUrl\":\"http://127.0.0.1:" + agentPort
                + "/mmc-support\"}", 201).get("id").getTextValue();
        String groupId = call("POST", "/serverGroups", "{\"name\":\"Blue\"}", 201).get("id").getTextValue();
        call("PUT", "/servers/" + serverId, "{\"groups\":[{\"href\":\"" + api + "/serverGroups/" + groupId + "\"}]}", 200);
        String viewersId = call("POST", "/usergroups", "{\"name\":\"Viewers\",\"permissions\":[\"SERVER_VIEW\"]}", 201)
                .get("id").getTextValue();
        // a refused rename leaves the group as it was
        call("PUT", "/usergroups/Viewers", "{\"name\":\"Monitors\",\"permissions\":[\"SERVER_VIEW\"]}", 500);
        // the work folder as the plug-in's version 3.4.2 would leave it, before FLOW_LIST was granted to Monitors
        AccessControlManager acm = bean("accessControlManager", AccessControlManager.class);
        // Storing the plug-in version as VERSION_342 makes the next console start run the upgrade
        // that the Monitors check below relies on.
        acm.revoke(acm.getGroupByName("Monitors"), Arrays.asList("FLOW_LIST"));
        JcrUtil.doInTransaction(bean("sessionFactory", SessionFactory.class), session -> {
            session.getNode("/plugins/" + MmcPlugin.class.getName()).setProperty("version", (long) MmcPlugin.VERSION_342);
            return null;
        });

        // Only the console restarts, while Mule and its paired agent keep running.
        console.stop();
        startConsole();

        JsonNode server = call("GET", "/servers/" + serverId, null, 200);
        assertEquals("OK", server.get("status").getTextValue());
        assertEquals("Blue", server.get("groups").get(0).get("name").getTextValue());
        // the agent still takes the console's calls: the console kept its key
        assertEquals("example", call("GET", "/servers/" + serverId + "/applications", null, 200).get("data").get(0)
                .get("name").getTextValue());
        // The user group keeps the same id across the restart.
        assertEquals(viewersId, call("GET", "/usergroups/Viewers", null, 200).get("id").getTextValue());
        // the plug-in was upgraded from 3.4.2
        assertTrue(call("GET", "/usergroups/Monitors", null, 200).get("permissions").toString().contains("\"FLOW_LIST\""));
    }

    /**
     * Any HTTP response, even an error code, counts as plain HTTP being served, and only an
     * IOException is retried. The method gives up silently after 50 tries 200 ms apart, about 10
     * seconds, and the registration that follows then fails instead.
     */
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
}
