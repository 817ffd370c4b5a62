package com.garletia.mmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ClusterDataTest
{
    @Test
    public void statusCountsNodesOnline()
    {
        ClusterData cluster = new ClusterData();
        cluster.setNodeServerIds(Arrays.asList("s1", "s2", "s3"));
        cluster.setNodesUpCount(2);
        assertEquals("2 of 3 nodes online", cluster.getStatus());
    }

    @Test
    public void statusOfClusterWithoutNodes()
    {
        ClusterData cluster = new ClusterData();
        cluster.setNodeServerIds(new ArrayList<String>());
        assertEquals("Cluster has no nodes!", cluster.getStatus());
    }

    @Test
    public void unknownServerHasNoNodeId()
    {
        assertEquals(-1, new ClusterData().getNodeId("s1"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void nodeIdOfNullServerIsRejected()
    {
        new ClusterData().getNodeId(null);
    }

    @Test(expected = IllegalArgumentException.class)
    public void emptyDeploymentIdIsRejected()
    {
        new ClusterData().addDeployment("");
    }

    @Test
    public void clusterWithoutIdEqualsNoOtherCluster()
    {
        ClusterData other = new ClusterData();
        other.setId("c1");
        assertFalse(new ClusterData().equals(other));
    }
}
