/*
 * Builds a destination entry for either a single Mule server or a cluster. It copies identity,
 * groups, version and agent details from the source object and maps the source's raw status text
 * or cluster state onto the DestinationStatus enum. Each of the two source constructors ends by
 * copying the service counters, which otherwise stay at -1. The static isStandalone helper lets
 * callers holding only the base ServerTypeDestination ask the standalone question without casting.
 */
package com.garletia.mmc;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;

public class MuleServerTypeDestination extends ServerTypeDestination {

	private static final long serialVersionUID = 1L;

	/**
	 * Neither source constructor ever chooses STOPPED, so that value only appears through
	 * setStatus.
	 */
	public static enum DestinationStatus implements Serializable, IsSerializable	{UNKNOWN, STOPPED, OK, WARN, INPROGRESS, ERROR}
	
	/**
	 * Returns false for null and for any destination that is not this subtype, since instanceof
	 * fails for both; otherwise it defers to the instance flag.
	 */
	public static boolean isStandalone(ServerTypeDestination serverTypeDestination) {
		if (!(serverTypeDestination instanceof MuleServerTypeDestination))
			return false;
		
		MuleServerTypeDestination muleServerTypeDestination = (MuleServerTypeDestination) serverTypeDestination;
		
		return (muleServerTypeDestination.isStandalone());
	}
	
	private boolean standalone;
    /**
     * Starts as UNKNOWN so an instance built with the no-argument constructor has a status before
     * setStatus is called.
     */
    private DestinationStatus status = DestinationStatus.UNKNOWN;
	/**
	 * Raw status text from the source, kept beside the mapped enum; a server health status of "OK"
	 * is stored here as-is while status becomes OK.
	 */
	private String statusForDisplay;
	private List<ServerGroup> groups;
	private String flows;
	private String agentUrl;
	private String agentVersion;
	private List<String> agentLocations;
	private String muleServerId;
	
	/**
	 * A value of -1 marks a counter not yet filled; both source constructors overwrite all four
	 * through updateServiceStatus.
	 */
	private long runningServices = -1L;
	private long pausedServices = -1L;
	private long stoppedServices = -1L;
	private long totalServices = -1L;

	
	public MuleServerTypeDestination() {
		super();
	}

    public MuleServerTypeDestination(Server server) {
        super();

        setDestinationType(DestinationType.SERVER);
        setId(server.getId());
        setName(server.getName());
        setGroups(server.getGroups());
        setStatusForDisplay(server.getHealth().getLastStatus());
        setStandalone(server.isStandalone());
        setVersion(server.getVersion());
        setMuleServerId(server.getMuleServerId());
        setAgentUrl(server.getAgentUrl());
        setAgentVersion(server.getAgentVersion());
        // Arrays.asList gives a fixed-size list, so callers must not add to or remove from a
        // server destination's agent locations.
        setAgentLocations(Arrays.asList(server.getHostIp()));

        // The comparison ignores case and is made on the literal, so a null status text falls
        // through to ERROR, as does any other text such as "down".
        if ("ok".equalsIgnoreCase(server.getHealth().getLastStatus())) {
            status = DestinationStatus.OK;
        } else {
            status = DestinationStatus.ERROR;
        }  
        
        updateServiceStatus(server);
    }
    
    public MuleServerTypeDestination(ClusterData cluster) {
        super();

        setDestinationType(DestinationType.CLUSTER);
        setId(cluster.getId());
        setName(cluster.getName());
        setGroups(cluster.getGroups());
        setStatusForDisplay(cluster.getStatus());
        // Cluster entries are always marked standalone, and the server-only identifiers below are
        // set to empty strings rather than left null.
        setStandalone(true);
        setVersion(cluster.getVersion());
        setMuleServerId("");
        setAgentUrl("");
        setAgentVersion("");
        setAgentLocations(cluster.getAgentLocations());

        // OK, WARN and ERROR carry over by name, and STARTING and WAITING_FOR_RESTART both become
        // INPROGRESS. Any other value, including null, becomes UNKNOWN because each equals call is
        // made on the constant.
        ClusterData.ClusterStatus clusterStatus = cluster.getClusterStatus();
        
        if (ClusterData.ClusterStatus.OK.equals(clusterStatus)) {
            status = DestinationStatus.OK;
        } else if (ClusterData.ClusterStatus.WARN.equals(clusterStatus)){
            status = DestinationStatus.WARN;
        } else if (ClusterData.ClusterStatus.ERROR.equals(clusterStatus)) {
            status = DestinationStatus.ERROR;
        } else if (ClusterData.ClusterStatus.STARTING.equals(clusterStatus) 
                || ClusterData.ClusterStatus.WAITING_FOR_RESTART.equals(clusterStatus)){
            status = DestinationStatus.INPROGRESS;
        }else {
            status = DestinationStatus.UNKNOWN;
        }  
        
        updateServiceStatus(cluster);
    }	
	
	public boolean isStandalone() {
		return standalone;
	}

	public void setStandalone(boolean standalone) {
		this.standalone = standalone;
	}
	
	public String getStatusForDisplay() {
		return statusForDisplay;
	}

	public void setStatusForDisplay(String status) {
		this.statusForDisplay = status;
	}

	public List<ServerGroup> getGroups() {
		return groups;
	}

	public void setGroups(List<ServerGroup> groups) {
		this.groups = groups;
	}

	public String getFlows() {
		return flows;
	}

	public void setFlows(String flows) {
		this.flows = flows;
	}

	/**
	 * The total is summed rather than read, so 3 running, 1 paused and 2 stopped give 6. The sum
	 * calls the getters a second time instead of using the fields just set.
	 */
	private void updateServiceStatus(Server server) {
		this.runningServices = server.getRunningServices();
		this.pausedServices = server.getPausedServices();
		this.stoppedServices = server.getStoppedServices();
        this.totalServices = server.getRunningServices()
            + server.getPausedServices()
            + server.getStoppedServices();
	}

	/**
	 * Unlike the server version, the total comes straight from the cluster, so it need not equal
	 * running plus paused plus stopped.
	 */
	private void updateServiceStatus(ClusterData cluster) {
		this.runningServices = cluster.getRunningServices();
		this.pausedServices = cluster.getPausedServices();
		this.stoppedServices = cluster.getStoppedServices();
        this.totalServices = cluster.getTotalServices();
	}

	public long getRunningServices() {
		return runningServices;
	}
	
	public long getTotalServices() {
		return totalServices;
	}
    public String getAgentUrl() {
        return agentUrl;
    }

    public void setAgentUrl(String agentUrl) {
        this.agentUrl = agentUrl;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public List<String> getAgentLocations() {
        return agentLocations;
    }

    public void setAgentLocations(List<String> locations) {
        this.agentLocations = locations;
    }
    public String getMuleServerId() {
        return muleServerId;
    }

    public void setMuleServerId(String muleServerId) {
        this.muleServerId = muleServerId;
    }

    public DestinationStatus getStatus() {
        return status;
    }

    public void setStatus(DestinationStatus status) {
        this.status = status;
    }

	/**
	 * The counter setters change one value each, and none of them recomputes totalServices.
	 */
	public void setRunningServices(long runningServices) {
		this.runningServices = runningServices;
	}

	public void setTotalServices(long totalServices) {
		this.totalServices = totalServices;
	}

	public long getPausedServices() {
		return pausedServices;
	}

	public void setPausedServices(long pausedServices) {
		this.pausedServices = pausedServices;
	}

	public long getStoppedServices() {
		return stoppedServices;
	}

	public void setStoppedServices(long stoppedServices) {
		this.stoppedServices = stoppedServices;
	}

}
