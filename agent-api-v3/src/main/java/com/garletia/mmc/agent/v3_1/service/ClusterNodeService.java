package com.garletia.mmc.agent.v3_1.service;

import com.garletia.mmc.agent.v3.exception.ClusterNodeException;
import com.garletia.mmc.agent.v3_1.dto.ClusterTicket;

/**
 * Manages tickets for clustering.
 * 
 */
public interface ClusterNodeService {

    /**
     * @return whether this node has a cluster entitlement
     */
    boolean hasClusterEntitlement();
    
	/**
	 * Issues a ticket
	 * @param ticket the cluster ticket to be issued
	 * @throws ClusterNodeException in case of errors applying the ticket
	 */
	void issueTicket(final ClusterTicket ticket) throws ClusterNodeException;

	/**
	 * Gets the current ticket
	 * @return the current cluster ticket
	 * @throws ClusterNodeException in case of errors getting the ticket
	 */
	ClusterTicket getTicket() throws ClusterNodeException;

	/**
	 * Revokes the current ticket
	 * @throws ClusterNodeException in case of errors revoking the ticket
	 */
	void revokeTicket() throws ClusterNodeException;
}
