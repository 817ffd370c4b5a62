package com.garletia.mmc.agent.v3_1.dto;

import java.io.Serializable;
import java.util.List;

/**
 * A ticket that lets a Mule server join a cluster as one of its nodes. Besides the
 * multicast ticket it names the addresses of the nodes and the network interfaces
 * to use, for clusters with multicast disabled.
 */
public class ClusterTicket implements Serializable {
    private static final long serialVersionUID = 1L;

    private String clusterName;
    private String clusterId;
    /**
     * Both counts default to 0, and nothing here checks that nodeId fits within numNodes or that
     * numNodes matches the size of nodeAddresses.
     */
    private int nodeId;
    private int numNodes;
    /**
     * Both lists are null until set; no empty list is created, so readers must handle null.
     */
    private List<ClusterNodeAddress> nodeAddresses;
    private List<String> configuredNetworkInterfaces;
    /**
     * Defaults to false, so a ticket built without setting it describes a cluster with multicast
     * disabled.
     */
    private boolean multicastEnabled;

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

    public List<ClusterNodeAddress> getNodeAddresses() {
        return nodeAddresses;
    }

    public void setNodeAddresses(List<ClusterNodeAddress> nodeAddresses) {
        this.nodeAddresses = nodeAddresses;
    }

    public List<String> getConfiguredNetworkInterfaces() {
        return configuredNetworkInterfaces;
    }

    public void setConfiguredNetworkInterfaces(List<String> configuredNetworkInterfaces) {
        this.configuredNetworkInterfaces = configuredNetworkInterfaces;
    }

    public boolean isMulticastEnabled() {
        return multicastEnabled;
    }

    public void setMulticastEnabled(boolean multicastEnabled) {
        this.multicastEnabled = multicastEnabled;
    }
}
