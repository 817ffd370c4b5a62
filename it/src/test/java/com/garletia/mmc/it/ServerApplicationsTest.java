package com.garletia.mmc.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.management.ManagementFactory;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;
import org.mule.launcher.ServiceWrapper;

import com.garletia.mmc.ServerManager;
import com.garletia.mmc.client.MmcServiceImpl;

/**
 * Applications on a server through the REST API: list, stop, start, restart; and restarting the server, which
 * the service wrapper does (stopping it would end this JVM).
 */
public class ServerApplicationsTest extends RegisteredServerTestBase {

    @Test
    public void controlsTheApplicationsOfTheServer() throws Exception {
        String apps = "/servers/" + serverId + "/applications";
        // At start the server has only the example application.
        assertEquals("example", call("GET", apps, null, 200).get("data").get(0).get("name").getTextValue());
        assertEquals("STARTED", status(apps));

        call("POST", apps + "/example/stop", null, 200);
        assertEquals("STOPPED", status(apps));
        call("POST", apps + "/example/start", null, 200);
        assertEquals("STARTED", status(apps));
        call("POST", apps + "/example/restart", null, 200);
        assertEquals("STARTED", status(apps));
        // An unknown application is refused with 400 and the runtime's message.
        assertEquals("Unrecognized argument: Cannot find application [nowhere]",
                call("POST", apps + "/nowhere/start", null, 400).get("message").getTextValue());

        // restarted, the server answers again with a new start time
        signIn();
        ServerManager servers = bean("serverManager", ServerManager.class);
        String started = servers.refreshServerMetadata(serverId).getStarted();
        // A one-second delay makes the new start time differ, since it has only second precision.
        System.setProperty("wrapper.restart.delay", "1"); // the start time is shown to the second
        try {
            bean("mmcService", MmcServiceImpl.class).restart(serverId);
            // the runtime's second start in this JVM (the wrapper's next JVM)
            ObjectName wrapper = new ObjectName(ServiceWrapper.OBJECT_NAME);
            MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
            // Polls for up to 60 × 500 ms = 30 s for the second JVM id; if it never appears, the
            // loop ends and the assertion below decides.
            for (int i = 0; i < 60; i++) {
                try {
                    if (jmx.getAttribute(wrapper, "JVMId").equals(2)) {
                        break;
                    }
                } catch (InstanceNotFoundException e) {
                    // the wrapper's MBean is gone while the runtime is stopped
                }
                Thread.sleep(500);
            }
            assertNotEquals(started, servers.refreshServerMetadata(serverId).getStarted());
        } finally {
            // Cleared in finally, so later restarts are not delayed.
            System.clearProperty("wrapper.restart.delay");
        }
        assertEquals("OK", call("GET", "/servers/" + serverId, null, 200).get("status").getTextValue());
        assertEquals("STARTED", status(apps));
    }

    private static String status(String apps) throws Exception {
        return call("GET", apps, null, 200).get("data").get(0).get("status").getTextValue();
    }
}
