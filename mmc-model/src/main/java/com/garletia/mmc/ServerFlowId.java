/*
 * Identifies one flow on one server, with the server's display name, last start time and a user
 * count attached. Equality and hashing use only the server id and flow id. Entries that differ
 * only in name, start time or count are therefore the same key in sets and maps.
 */
package com.garletia.mmc;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.Date;

public class ServerFlowId implements Serializable, BeanModelTag {

    private static final long serialVersionUID = -6357757297327070479L;
	
    private String serverId, serverName;
    private FlowId flowId;
    private long lastStarted;
    private short userCount;

    /**
     * Fills both identity fields with placeholder values so hashCode and equals can run on a fresh
     * instance; serverName stays null.
     */
    public ServerFlowId() {
    	this.serverId = "no server";
    	this.flowId = new FlowId("no app","no flow");
    }

    public ServerFlowId(String serverId, FlowId flowId, long lastStarted, short userCount) {
        this.serverId = serverId;
        this.flowId = flowId;
        this.lastStarted = lastStarted;
        this.userCount = userCount;
    }

    public String getServerId() { return this.serverId; }
    public FlowId getFlowId() { return this.flowId; }

    public void setServerId(String serverId) {
    	this.serverId = serverId;
    }
    
    public void setFlowId(FlowId flowId) {
    	this.flowId = flowId;
    }
    
    public void setServerName(String serverName) {
    	this.serverName = serverName;
    }
    
    public String getServerName() {
    	return this.serverName;
    }
    
    public void setLastStarted(long lastStarted) {
        this.lastStarted = lastStarted;
    }
    
    public long getLastStarted() {
        return lastStarted;
    }
    
    /**
     * Treats lastStarted as milliseconds since the epoch and builds a new Date on each call.
     */
    public Date getLastStartedAsDate() {
        return new Date(lastStarted);
    }
    
    public void setUserCount(short userCount) {
        this.userCount = userCount;
    }
    
    public short getUserCount() {
        return userCount;
    }
    
    @Override
    public int hashCode() {
        // Hashing uses the same two fields that equals compares, so equal instances always get
        // equal hash codes.
        return this.serverId.hashCode() + this.flowId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ServerFlowId))
			return false;
		ServerFlowId castedObj = (ServerFlowId) obj;
		return this.serverId.equals(castedObj.serverId) 
        	   && this.flowId.equals(castedObj.flowId);
	}

    @Override
    public String toString() {
    	// Joins serverName and the flow id's string form in brackets, giving "node1[" plus that
    	// form plus "]" for a server named node1. StringBuilder prints a null name as "null".
    	return new StringBuilder().append(this.serverName).append("[").append(this.flowId.toString()).append("]").toString();
    }
    
    public String getFullName() {
    	return toString();
    }
}
