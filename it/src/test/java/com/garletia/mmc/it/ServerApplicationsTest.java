package com.garletia.mmc.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.mule.galaxy.web.client.RPCException;

import com.garletia.mmc.client.MmcServiceImpl;

/**
 * Job 5, applications on a server through the REST API: list, stop, start, restart; restarting or stopping the
 * server itself needs the service wrapper, which the Mule server was not started with.
 */
public class ServerApplicationsTest extends RegisteredServerTestBase {

    @Test
    public void controlsTheApplicationsOfTheServer() throws Exception {
        String apps = "/servers/" + serverId + "/applications";
        assertEquals("example", call("GET", apps, null, 200).get("data").get(0).get("name").getTextValue());
        assertEquals("STARTED", status(apps));

        call("POST", apps + "/example/stop", null, 200);
        assertEquals("STOPPED", status(apps));
        call("POST", apps + "/example/start", null, 200);
        assertEquals("STARTED", status(apps));
        call("POST", apps + "/example/restart", null, 200);
        assertEquals("STARTED", status(apps));
        assertEquals("Unrecognized argument: Cannot find application [nowhere]",
                call("POST", apps + "/nowhere/start", null, 400).get("message").getTextValue());

        call("POST", "/servers/" + serverId + "/stop", null, 500);
        signIn();
        try {
            bean("mmcService", MmcServiceImpl.class).stop(serverId);
            fail("stopped without the wrapper");
        } catch (RPCException e) {
            assertEquals("Could not stop the server: the wrapper is not enabled.", e.getMessage());
        }
        assertEquals("OK", call("GET", "/servers/" + serverId, null, 200).get("status").getTextValue());
    }

    private static String status(String apps) throws Exception {
        return call("GET", apps, null, 200).get("data").get(0).get("status").getTextValue();
    }
}
