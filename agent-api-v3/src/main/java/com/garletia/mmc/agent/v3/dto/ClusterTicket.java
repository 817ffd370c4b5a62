/*
 * Carries what a server needs to join a cluster: the cluster's name and id, this node's number and
 * the total node count. It is a serializable bean with no checks.
 */
package com.garletia.mmc.agent.v3.dto;

import java.io.Serializable;

/**
 * A ticket that lets a Mule server join a cluster as one of its nodes (multicast
 * clustering).
 */
public class ClusterTicket implements Serializable {
    private static final long serialVersionUID = 1L;

    private String clusterName;
    private String clusterId;
    /**
     * Nothing checks nodeId against numNodes; both start at 0 and keep whatever ints are set.
     */
    private int nodeId;
    private int numNodes;

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public int getNumNodes() {
        return numNodes;
    }

    public void setNumNodes(int numNodes) {
        this.numNodes = numNodes;
    }
}
