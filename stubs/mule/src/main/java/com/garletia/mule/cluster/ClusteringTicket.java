/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package com.garletia.mule.cluster;

import java.io.Serializable;

/**
 * What a node needs to join a cluster: the cluster, the node's number, the
 * cluster's size and how the nodes find each other (multicast, or the listed
 * addresses and network interfaces).
 */
public class ClusteringTicket implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String clusterId;
    private final int nodeNumber;
    private final int clusterSize;
    private final String description;
    private final String nodeIPs;
    private final String configuredNetworkInterfaces;
    private final boolean multicastEnabled;

    public ClusteringTicket(String clusterId, int nodeNumber, int clusterSize, String description, String nodeIPs,
                            String configuredNetworkInterfaces, boolean multicastEnabled)
    {
        if (clusterId == null)
        {
            throw new IllegalArgumentException("The cluster id must not be null");
        }
        if (clusterSize <= 0 || nodeNumber < 0)
        {
            throw new IllegalArgumentException(String.format("Invalid node %d of a cluster of %d", nodeNumber, clusterSize));
        }
        this.clusterId = clusterId;
        this.nodeNumber = nodeNumber;
        this.clusterSize = clusterSize;
        this.description = description;
        this.nodeIPs = nodeIPs;
        this.configuredNetworkInterfaces = configuredNetworkInterfaces;
        this.multicastEnabled = multicastEnabled;
    }

    public String getClusterId()
    {
        return clusterId;
    }

    public int getNodeNumber()
    {
        return nodeNumber;
    }

    public int getClusterSize()
    {
        return clusterSize;
    }

    public String getDescription()
    {
        return description;
    }

    public String getNodeIPs()
    {
        return nodeIPs;
    }

    public String getConfiguredNetworkInterfaces()
    {
        return configuredNetworkInterfaces;
    }

    public boolean isMulticastEnabled()
    {
        return multicastEnabled;
    }
}
