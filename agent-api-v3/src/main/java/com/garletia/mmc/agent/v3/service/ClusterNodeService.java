package com.garletia.mmc.agent.v3.service;

import com.garletia.mmc.agent.v3.dto.ClusterTicket;
import com.garletia.mmc.agent.v3.exception.ClusterNodeException;

/**
 * The Cluster Node Service exposes a set of Cluster Node specific operations that are available via the Agent.
 */
public interface ClusterNodeService {

    /**
     * Issues a ticket to join the Cluster
     *
     * @param ticket the ticket to issue
     */
    void issueTicket(ClusterTicket ticket) throws ClusterNodeException;

    /**
     * Retrieves the ticket for the Cluster if present
     *
     * @return the ticket or null if not present
     */
    ClusterTicket getTicket() throws ClusterNodeException;

    /**
     * Revokes the ticket for the Cluster
     */
    void revokeTicket() throws ClusterNodeException;

    /**
     * Checks if this Cluster Node has the right entitlement to join a Cluster.
     *
     * @return true if the Cluster Node has a valid cluster entitlement, false otherwise
     */
    boolean hasClusterEntitlement();

}
