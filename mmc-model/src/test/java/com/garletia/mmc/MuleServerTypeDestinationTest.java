package com.garletia.mmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garletia.mmc.MuleServerTypeDestination.DestinationStatus;

import java.util.Arrays;

import org.junit.Test;
import org.mule.galaxy.ee.common.dto.ServerHealth;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;

public class MuleServerTypeDestinationTest
{
    private static Server server(String lastStatus)
    {
        Server server = new Server("s1", "server one");
        ServerHealth health = new ServerHealth();
        health.setLastStatus(lastStatus);
        server.setHealth(health);
        server.setRunningServices(2);
        server.setPausedServices(1);
        server.setStoppedServices(3);
        return server;
    }

    private static ClusterData cluster(ClusterData.ClusterStatus status)
    {
        ClusterData cluster = new ClusterData();
        cluster.setId("c1");
        cluster.setNodeServerIds(Arrays.asList("s1", "s2"));
        cluster.setClusterStatus(status);
        return cluster;
    }

    @Test
    public void serverIsOkOnlyWhenItsLastHeartbeatWasOk()
    {
        assertEquals(DestinationStatus.OK, new MuleServerTypeDestination(server("OK")).getStatus());
        assertEquals(DestinationStatus.ERROR, new MuleServerTypeDestination(server("fail")).getStatus());
        assertEquals(DestinationStatus.ERROR, new MuleServerTypeDestination(server(null)).getStatus());
    }

    @Test
    public void serverTotalIsRunningPausedAndStoppedFlows()
    {
        assertEquals(6L, new MuleServerTypeDestination(server("ok")).getTotalServices());
    }

    @Test
    public void clusterStartingOrWaitingForRestartIsInProgress()
    {
        assertEquals(DestinationStatus.INPROGRESS,
            new MuleServerTypeDestination(cluster(ClusterData.ClusterStatus.STARTING)).getStatus());
        assertEquals(DestinationStatus.INPROGRESS,
            new MuleServerTypeDestination(cluster(ClusterData.ClusterStatus.WAITING_FOR_RESTART)).getStatus());
    }

    @Test
    public void clusterStatusMapsToDestinationStatus()
    {
        assertEquals(DestinationStatus.WARN, new MuleServerTypeDestination(cluster(ClusterData.ClusterStatus.WARN)).getStatus());
        assertEquals(DestinationStatus.ERROR, new MuleServerTypeDestination(cluster(ClusterData.ClusterStatus.ERROR)).getStatus());
        assertEquals(DestinationStatus.UNKNOWN, new MuleServerTypeDestination(cluster(ClusterData.ClusterStatus.STOPPED)).getStatus());
        assertEquals(DestinationStatus.UNKNOWN, new MuleServerTypeDestination(cluster(null)).getStatus());
    }

    @Test
    public void clusterIsAStandaloneClusterDestination()
    {
        MuleServerTypeDestination destination = new MuleServerTypeDestination(cluster(ClusterData.ClusterStatus.OK));
        assertTrue(destination.isCluster());
        assertTrue(MuleServerTypeDestination.isStandalone(destination));
    }

    @Test
    public void plainDestinationIsNotStandalone()
    {
        assertFalse(MuleServerTypeDestination.isStandalone(new ServerTypeDestination("s1")));
    }
}
