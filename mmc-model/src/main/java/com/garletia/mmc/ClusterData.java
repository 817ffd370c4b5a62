/*
 * Describes one cluster for the console: its id, name and version, its server groups, deployments,
 * agent locations, service counts by state, the servers that act as its nodes, and a rolled-up
 * status. The id lists and the deployment set start empty rather than null. setGroupIds and
 * setNodeServerIds reject null, while setDeployments and setAgentLocations store whatever they are
 * given. getStatus builds a readable summary from nodesUpCount and the size of nodeServerIds, and
 * equality and hashing depend only on id.
 */
package com.garletia.mmc;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.galaxy.ee.common.dto.ServerGroup;

public class ClusterData implements Serializable, BeanModelTag
{
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String version;

    /**
     * groupIds holds ids while groups holds ServerGroup objects; each is set on its own, and
     * nothing here keeps the two in step.
     */
    private List<String> groupIds = new ArrayList<String>();
    private List<ServerGroup> groups;

    /**
     * As a HashSet, adding the same deployment id twice keeps one entry, and iteration order is
     * undefined.
     */
    private Set<String> deployments = new HashSet<String>();

    private List<String> agentLocations = new ArrayList<String>();
    
    /**
     * These counts are independent fields; nothing here checks that running, paused and stopped
     * add up to totalServices.
     */
    private long runningServices;
    private long pausedServices;
    private long stoppedServices;
    private long totalServices;
    
    private List<String> nodeServerIds = new ArrayList<String>();

    /**
     * Read by getNodeId; a server with no entry here yields -1.
     */
    private Map<String, Integer> serverIdNodeIdMap = new HashMap<String, Integer>();

    /**
     * 120000 ms is two minutes.
     */
    public static final long STARTUP_TIMEOUT_MS = 120000L;    


    // the 'rolled up' status of all nodes in the cluster
    private ClusterStatus clusterStatus;

    // the timestamp of the most recent restart
    private Date lastRestarted;

    /**
     * Set separately from nodeServerIds rather than derived from it; getStatus reports it against
     * that list's size.
     */
    private long nodesUpCount;

    /**
     * @return id's of servers which are nodes in the cluster
     */
    public List<String> getNodeServerIds()
    {
        return nodeServerIds;
    }

    public int getNodeId(String serverId)
    {
        // A null server id is rejected before the lookup, because a HashMap would otherwise accept
        // null as a key and return null.
        if(null == serverId)
        {
            throw new IllegalArgumentException("Node id list must not be null");
        }

        final Integer idObj = serverIdNodeIdMap.get(serverId);
        // -1 marks a server that has no node number in the map.
        int result = -1;

        if(null != idObj)
        {
            result = idObj.intValue();
        }

        return result;
    }

    public void setNodeServerIds(List<String> ndIds)
    {
        if(null == ndIds)
        {
            throw new IllegalArgumentException("Node id list must not be null");
        }

        // The list is kept as passed, not copied, so later changes by the caller show through
        // getNodeServerIds.
        this.nodeServerIds = ndIds;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public List<String> getGroupIds()
    {
        return groupIds;
    }

    public void setGroupIds(List<String> grpIds)
    {
        if(null == grpIds)
        {
            throw new IllegalArgumentException("Group id list must not be null");
        }

        this.groupIds = grpIds;
    }

    public Set<String> getDeployments()
    {
        return deployments;
    }

    public void setDeployments(Set<String> deployments)
    {
        this.deployments = deployments;
    }

    public void addDeployment(String deploymentId)
    {
        if(null == deploymentId || "".equals(deploymentId))
        {
            throw new IllegalArgumentException("deploymentId must not be null and must be a valid deploymentId");
        }
        // Set.add ignores an id that is already present, so a repeated deployment is recorded
        // once.
        deployments.add(deploymentId);
    }

    public void removeDeployment(String deploymentId)
    {
        if(null == deploymentId || "".equals(deploymentId))
        {
            throw new IllegalArgumentException("deploymentId must not be null and must be a valid deploymentId");
        }
        // Removing an absent id leaves the set unchanged and raises no error.
        deployments.remove(deploymentId);
    }


    public String getStatus()
    {
        String result = "Offline";

        if(!this.nodeServerIds.isEmpty())
        {
            // For example, nodesUpCount of 2 with three node ids gives "2 of 3 nodes online".
            result = this.getNodesUpCount() + " of " + this.nodeServerIds.size() + " nodes online";
        }
        else
        {
            // An empty node list always yields this message, whatever nodesUpCount holds.
            result = "Cluster has no nodes!";
        }

        return result;
    }

    public int hashCode()
    {
        // The hash depends on id alone, matching equals, so id must be non-null before the object
        // goes into a hash-based collection.
        return id.hashCode();
    }

    public boolean equals(Object o)
    {
        if(!(o instanceof ClusterData))
        {
            return false;
        }
        if(this == o)
        {
            return true;
        }

        ClusterData that = (ClusterData)o;
        // Two instances with null ids are never equal, even when every other field matches; only
        // the same reference counts as equal, through the check above.
        if(null == this.id)
        {
            return false;
        }

        return id.equals(that.getId());
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public ClusterStatus getClusterStatus()
    {
        return clusterStatus;
    }

    public void setClusterStatus(ClusterStatus clusterStatus)
    {
        this.clusterStatus = clusterStatus;
    }

    public Date getLastRestarted()
    {
        return lastRestarted;
    }

    public void setLastRestarted(Date lastRestarted)
    {
        this.lastRestarted = lastRestarted;
    }

    public long getNodesUpCount()
    {
        return nodesUpCount;
    }

    public void setNodesUpCount(long nodesUpCount)
    {
        this.nodesUpCount = nodesUpCount;
    }

    public List<ServerGroup> getGroups()
    {
        return groups;
    }

    public void setGroups(List<ServerGroup> groups)
    {
        this.groups = groups;
    }

    public long getRunningServices()
    {
        return runningServices;
    }

    public void setRunningServices(long runningServices)
    {
        this.runningServices = runningServices;
    }

    public long getTotalServices()
    {
        return totalServices;
    }

    public void setTotalServices(long totalServices)
    {
        this.totalServices = totalServices;
    }

    public List<String> getAgentLocations()
    {
        return agentLocations;
    }

    public void setAgentLocations(List<String> agentLocations)
    {
        this.agentLocations = agentLocations;
    }

    public long getPausedServices()
    {
        return pausedServices;
    }

    public void setPausedServices(long pausedServices)
    {
        this.pausedServices = pausedServices;
    }

    public long getStoppedServices()
    {
        return stoppedServices;
    }

    public void setStoppedServices(long stoppedServices)
    {
        this.stoppedServices = stoppedServices;
    }

    /**
     * Implements Serializable for Java serialization and IsSerializable for GWT RPC, so the status
     * can be sent over either.
     */
    public static enum ClusterStatus implements Serializable, IsSerializable
    {
        UNKNOWN,
        STOPPED,
        WAITING_FOR_RESTART,
        STARTING,
        OK,
        WARN,
        ERROR;
    }
}
