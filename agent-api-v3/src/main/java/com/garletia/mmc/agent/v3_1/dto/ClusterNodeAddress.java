package com.garletia.mmc.agent.v3_1.dto;

import java.io.Serializable;

/**
 * The address of a cluster node: its IP and, optionally, its port.
 */
public class ClusterNodeAddress implements Serializable {
    private static final long serialVersionUID = 1L;

    private String ip;
    private String port;

    /**
     * Leaves both fields null; toString then returns null.
     */
    public ClusterNodeAddress() {
    }

    public ClusterNodeAddress(String ip, String port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    /**
     * Returns the address as the cluster ticket lists it: <code>ip</code>, or
     * <code>ip:port</code> when a port is set.
     */
    @Override
    public String toString() {
        // An empty port counts as unset: ip "node1" with port "7001" gives "node1:7001", with a
        // null or empty port just "node1".
        if (port == null || port.length() == 0) {
            return ip;
        }
        return ip + ":" + port;
    }
}
