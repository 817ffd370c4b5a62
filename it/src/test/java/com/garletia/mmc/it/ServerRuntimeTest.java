/*
 * Reads one registered server's runtime through MmcServiceImpl, one screen's call after another.
 * The OS name, Mule home, product version and VM vendor are compared with this test JVM's own
 * values, so they hold only when the server runs in this JVM. The thread pool check also changes
 * the pool's maximum, then reads it back.
 */
package com.garletia.mmc.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.mule.config.MuleManifest;
import org.mule.galaxy.ee.common.dto.MemoryPool;
import org.mule.galaxy.ee.common.dto.RuntimeInformation;
import org.mule.galaxy.ee.common.dto.SunThread;

import com.garletia.mmc.PropertyMap;
import com.garletia.mmc.ThreadPoolInfo;
import com.garletia.mmc.client.MmcServiceImpl;

/**
 * A server's runtime, as the web client's server screens read it through the console's MmcServiceImpl:
 * properties, runtime and OS information, memory pools and garbage collection, threads and thread pools, the JMX
 * browser.
 */
public class ServerRuntimeTest extends RegisteredServerTestBase {

    @Test
    public void readsTheRuntimeOfTheServer() throws Exception {
        // The service calls need a signed-in user; without one they fail with an RPCException.
        signIn();
        MmcServiceImpl mmc = bean("mmcService", MmcServiceImpl.class);

        Map<String, String> properties = new HashMap<String, String>();
        for (PropertyMap p : mmc.listAllServerProperties(serverId)) {
            // Keys are built as group/name, such as SYSTEM_PROPERTY + "/mule.home", so equal names
            // from different groups do not overwrite each other.
            properties.put(p.getKey() + "/" + p.getName(), p.getValue());
        }
        assertEquals(new File(work, "mule-home").getPath(), properties.get(PropertyMap.SYSTEM_PROPERTY + "/mule.home"));
        assertEquals(MuleManifest.getProductVersion(), properties.get(PropertyMap.MULE_CONTEXT + "/version"));
        assertEquals("true", properties.get(PropertyMap.MULE_CONTEXT + "/standalone"));

        RuntimeInformation runtime = mmc.listRuntimeInformation(serverId);
        assertEquals(System.getProperty("os.name"), runtime.getOsName());
        // Uptime and physical memory vary between runs, so only their being positive is checked.
        assertTrue(runtime.getUptime() > 0 && runtime.getTotalPhysicalMemorySize() > 0);

        List<MemoryPool> pools = mmc.getMemoryPools(serverId);
        assertTrue(pools.stream().anyMatch(p -> "Heap memory".equals(p.getType()) && p.getUsed() > 0));
        // Only checks that the request reaches the server without throwing; the effect on memory
        // is not asserted.
        mmc.adviseGarbageCollection(serverId);

        // get() throws NoSuchElementException if no thread is named main, and that ends the test.
        SunThread main = mmc.listThreads(serverId).stream().filter(t -> "main".equals(t.getName())).findFirst().get();
        assertFalse(mmc.getThreadStackResult(serverId, String.valueOf(main.getId())).getThreadStack().isEmpty());
        // The first pool is expected to be the example application's VM connector dispatcher, with
        // a maximum of 4 active threads.
        ThreadPoolInfo pool = mmc.getThreadPools(serverId).get(0);
        assertEquals("[example].vmConnector.dispatcher", pool.getName());
        assertEquals("example", pool.getApplicationName());
        assertEquals(4, pool.getMaxActive());
        pool.setMaxActive(6);
        mmc.updateThreadingProfile(serverId, pool);
        // Reading back through the application-filtered call shows the change from 4 to 6 reached
        // the server, not just the local pool object.
        assertEquals(6, mmc.getThreadPools(serverId, "example").get(0).getMaxActive());

        assertTrue(mmc.getJmxDomains(serverId).contains("java.lang"));
        assertTrue(mmc.getMBeansForDomain(serverId, "java.lang").contains("java.lang:type=Runtime"));
        assertEquals(System.getProperty("java.vm.vendor"),
                mmc.getJmxAttributes(serverId, "java.lang:type=Runtime").get("VmVendor"));
    }
}
