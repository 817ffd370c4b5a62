/*
 * Pairs a list of flows with a list of offline server strings; the no-argument constructor leaves
 * both null, and the other stores the lists as passed, not copied.
 */
package com.garletia.mmc;

import java.io.Serializable;
import java.util.List;

public class FlowGroupResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private List<Flow> flows;
	private List<String> offlineServers;
	
	public FlowGroupResponse() {
		
	}
	
	public FlowGroupResponse(List<Flow> flows, List<String> offlineServers) {
		this.flows = flows;
		this.offlineServers = offlineServers;
	}
	
	public List<Flow> getFlows() {
		return flows;
	}
	
	public List<String> getOfflineServers() {
		return offlineServers;
	}

}
