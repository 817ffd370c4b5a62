/*
 * Points a ClusterNodeServiceImpl at a ClusterCoreExtension whose ticket file lives in a fresh
 * temporary folder for each test, then issues tickets built by a helper and reads them back. Node
 * addresses, ports (including a null one) and network interface patterns must survive the round
 * trip. An invalid node address or a missing cluster id is rejected, and the service reports no
 * clustering entitlement.
 */
package com.garletia.mmc.agent.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.garletia.mmc.agent.v3_1.dto.ClusterNodeAddress;
import com.garletia.mmc.agent.v3_1.dto.ClusterTicket;
import com.garletia.mule.cluster.boot.ClusterCoreExtension;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClusterNodeServiceImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ClusterNodeServiceImpl service = new ClusterNodeServiceImpl();

    @Before
    public void setUp() {
        // A new TemporaryFolder for each test keeps one test's ticket file out of the next test.
        service.setClusterCoreExtension(new ClusterCoreExtension(new File(folder.getRoot(), "ticket")));
    }

    /**
     * Fills every field except the node list with fixed values, so each test chooses only the
     * nodes.
     */
    private ClusterTicket ticket(ClusterNodeAddress... nodes) {
        ClusterTicket ticket = new ClusterTicket();
        ticket.setClusterId("c1");
        ticket.setClusterName("cluster");
        ticket.setNodeId(1);
        ticket.setNumNodes(2);
        ticket.setNodeAddresses(Arrays.asList(nodes));
        ticket.setConfiguredNetworkInterfaces(Arrays.asList("192.168.1.*", "10.0.0.*"));
        return ticket;
    }

    @Test
    public void issuedTicketIsGivenBackWithItsNodesAndInterfaces() throws Exception {
        service.issueTicket(ticket(new ClusterNodeAddress("10.0.0.1", "5701"), new ClusterNodeAddress("10.0.0.2", null)));

        ClusterTicket stored = service.getTicket();

        assertEquals("c1", stored.getClusterId());
        assertEquals(1, stored.getNodeId());
        assertEquals(2, stored.getNumNodes());
        assertEquals("10.0.0.1", stored.getNodeAddresses().get(0).getIp());
        assertEquals("5701", stored.getNodeAddresses().get(0).getPort());
        // The second node was given no port, and it comes back with a null port.
        assertNull(stored.getNodeAddresses().get(1).getPort());
        assertEquals(Arrays.asList("192.168.1.*", "10.0.0.*"), stored.getConfiguredNetworkInterfaces());
    }

    @Test(expected = IllegalArgumentException.class)
    public void ticketWithAnInvalidNodeAddressIsRejected() throws Exception {
        // 256 lies outside the 0 to 255 range of an IPv4 octet, so the second address is invalid
        // even though the first is fine.
        service.issueTicket(ticket(new ClusterNodeAddress("10.0.0.1", null), new ClusterNodeAddress("10.0.0.256", null)));
    }

    @Test(expected = IllegalArgumentException.class)
    public void ticketWithoutClusterIdIsRejected() throws Exception {
        // Built with no nodes, then cleared of its cluster id before it is issued.
        ClusterTicket ticket = ticket();
        ticket.setClusterId(null);
        service.issueTicket(ticket);
    }

    @Test
    public void clusteringIsNeverEntitled() {
        assertFalse(service.hasClusterEntitlement());
    }
}
