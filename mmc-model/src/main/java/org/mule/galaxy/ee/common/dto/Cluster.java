package org.mule.galaxy.ee.common.dto;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A cluster of servers with locally assigned numeric node ids. Removing a server does not lower
 * lastNodeIdAssigned, so its id is not handed out again unless setServerIdNodeIdMap resets the
 * counter.
 */
public class Cluster {
    private String id;
    private long lastNodeIdAssigned = 0L;
    private String name;
    private String version;
    private List<String> groupIds = new ArrayList<String>();
    private Set<String> deployments = new HashSet<String>();
    private boolean multicastEnabled = true;
    private Map<String ,String> serverIdToClusterIP = new HashMap<String, String>();
    
    /**
     * The service counts start at SERVICES_UNKNOWN (-1), so -1 means not yet reported rather than
     * zero services.
     */
    public final static int SERVICES_UNKNOWN = -1;
    private long pausedServices = -1;
    private long stoppedServices = -1;
    private long runningServices = -1;
    private long totalServices = -1;

    private List<String> nodeServerIds = new ArrayList<String>();
    private Map<String, Long> serverIdNodeIdMap = new HashMap<String, Long>();
    /**
     * 240000 ms is four minutes.
     */
    public final static long STARTUP_TIMEOUT_MS =  240000L;
    
    private ClusterStatus clusterStatus;
    private Calendar lastRestarted;
    private long nodesUpCount;

    
    /**
     * These are the operational states.  These states are used
     * to tell the health of each cluster.
     *
     */
    public static enum ClusterStatus {
        /**
         * Unknown cluster status.  This will happen if there
         * is some communication error.
         */
        UNKNOWN,

        /**
         * Cluster is down.
         */
        STOPPED,

        /**
         * Some cluster feature thinks the cluster should
         * be up, and is waiting.
         *
         * Change to STOPPED when the timeout expires, or
         * the timeout is reset by another portlet.
         */
        WAITING_FOR_RESTART,

        /**
         * The timeout for WAITING_FOR_RESTART has expired.
         * We are stopped with STARTUP_TIMEOUT_MS elapsed
         * and the cluster is trending towards being healthy.
         * 
         * There will not be a lot of delta between the number
         * of nodes running, as soon as we go to zero we
         * hide this state.
         */
        STARTING,

        /**
         * Either the Cluster heathly, and all nodes are up,
         * or the cluster is stopped outside of the timeout window.
         * 
         * This does not include disconnected nodes, or any
         * sanity checks. 
         */
        OK,

        /**
         * One or more servers are either disconnected
         * or failing a sanity check.  There are some nodes up
         * and running.
         */
        WARN,

        ERROR
    };
    
    /**
     * This is a read-only view. Changes go through the set, add and remove methods so that the
     * node id map is updated with them.
     */
    public List<String> getNodeServerIds() {
        return Collections.unmodifiableList(nodeServerIds);
    }
    
    // Avoid using this method, for now members added to the private
    // map will hang around. If they are part of a cluster that gets deleted
    // and then created with a different ip, this code will
    // still return the old node id.
    // Something has to go in the cluster backend that 
    // prunes this map.
    public long getNodeId(String serverId) {
        if (null == serverId) {
            throw new IllegalArgumentException("Node id list must not be null");
        }
        Long idObj = serverIdNodeIdMap.get(serverId);
        long result = -1L;
        if (null != idObj) {
            result = idObj.longValue();
        }
        return result;
    }

    /**
     * Keeps the given list itself, not a copy, so later add and remove calls change the caller's
     * list too. Ids are assigned only when the map is empty. Otherwise the existing ids stay as
     * they are.
     */
    public void setNodeServerIds(List<String> ndIds) {
        if (null == ndIds) {
            throw new IllegalArgumentException("Node id list must not be null");
        }
        nodeServerIds = ndIds;
        if ((null == serverIdNodeIdMap) ||  (serverIdNodeIdMap.isEmpty())) {
            assignNodeIds();
        }
    }
    
    // This is useful when we are updating the client 
    // with a cached instance of this object, however
    // we cannot recreate the ids from scratch we
    // should copy over cached ids on client side.
    public Map<String, Long> getServerIdNodeIdMap() {
        // This is a read-only view. Replace the whole map through setServerIdNodeIdMap.
        return Collections.unmodifiableMap(serverIdNodeIdMap);
    }
    
    //Add this method for consistency, but only call when you want to totally
    //replace the map. This will set the lastNodeIdAssigned based on hightest node
    //value found in map.
    public void setServerIdNodeIdMap(Map<String, Long> serverIdNodeIdMap) {
        // Stores the given map itself. Example: values 3, 7 and 5 set the counter to 7, so the
        // next server added gets 8. An empty map resets the counter to 0.
        this.serverIdNodeIdMap = serverIdNodeIdMap;
        long maxId = 0L;
        for (long assignedId : serverIdNodeIdMap.values()) {
            if (assignedId > maxId) {
                maxId = assignedId;
            }
        }
        lastNodeIdAssigned = maxId;
    }

    /**
     * There is no duplicate check. A server already present is listed twice and gets a fresh node
     * id that replaces its old one.
     */
    public void addNodeServerIds(List<String> ndIds) {
        if (null == ndIds) {
            throw new IllegalArgumentException("Node id list must not be null");
        }
        nodeServerIds.addAll(ndIds);
        assignAdditionalNodeIds(ndIds);
    }
    
    public void removeNodeServerIds(List<String> ndIds) {
        if (null == ndIds) {
            throw new IllegalArgumentException("Node id list must not be null");
        }
        // removeAll drops every occurrence of each given id.
        nodeServerIds.removeAll(ndIds);
        //Could potentially leave an orphaned entry in the cache...
        removeExistingNodeIds(ndIds);
    }
    
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    
    public List<String> getGroupIds() {
        return groupIds;
    }
    
    public void setGroupIds(List<String> grpIds) {
        if (null == grpIds) {
            throw new IllegalArgumentException("Group id list must not be null");
        }
        this.groupIds = grpIds;
    }

    public Set<String> getDeployments() {
        return deployments;
    }

    public void setDeployments(Set<String> deployments) {
        this.deployments = deployments;
    }
    
    /**
     * Null and empty ids are rejected. Adding an id that is already there has no effect, since
     * deployments is a set.
     */
    public void addDeployment(String deploymentId) {
        if ((null == deploymentId) || ("".equals(deploymentId))) {
            throw new IllegalArgumentException("deploymentId must not be null and must be a valid deploymentId");
        }
        this.deployments.add(deploymentId);
    }
    
    public void removeDeployment(String deploymentId) {
        if ((null == deploymentId) || ("".equals(deploymentId))) {
            throw new IllegalArgumentException("deploymentId must not be null and must be a valid deploymentId");
        }
        this.deployments.remove(deploymentId);
    }
    
    /**
     * Always returns "N/A".
     */
    public String getLocation() {
        String result = "N/A";
        
        return result;
    }

    /**
     * Example: 3 nodes with nodesUpCount 2 give "2 of 3 nodes online". nodesUpCount is set
     * separately and is not checked against the list size.
     */
    public String getStatus() {
        String result = "Offline";
        if (! this.nodeServerIds.isEmpty()) {
            result = getNodesUpCount() + " of " + nodeServerIds.size() + " nodes online";
        } else {
            result = "Cluster has no nodes!";
        }
        return result;
    }
    
    /**
     * The id must be set before a cluster is hashed, because a null id throws NullPointerException
     * here.
     */
    public int hashCode(){
        //Cluster ids are assumed to be unique 
        return id.hashCode();
    }
    
    /**
     * Two clusters with null ids are equal only when they are the same instance.
     */
    public boolean equals(Object object){
        if (!(object instanceof Cluster)) {
            return false;
        }
        if (this == object){
            return true;
        }
        Cluster that = (Cluster) object;
        //Cluster ids are assumed to be unique 
        if (null == id) {
            return false;
        } else {
            return id.equals(that.getId());
        }
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public ClusterStatus getClusterStatus() {
        return clusterStatus;
    }

    public void setClusterStatus(ClusterStatus clusterStatus) {
        this.clusterStatus = clusterStatus;
    }

    public Calendar getLastRestarted() {
        return lastRestarted;
    }

    public void setLastRestarted(Calendar lastRestarted) {
        this.lastRestarted = lastRestarted;
    }

    public long getNodesUpCount() {
        return nodesUpCount;
    }

    public void setNodesUpCount(long nodesUpCount) {
        this.nodesUpCount = nodesUpCount;
    }
    
    
    /**
     * Clears the map and numbers from the current counter, so ids keep rising. For example, after
     * ids 1 to 3, reassigning two servers gives 4 and 5.
     */
    private void assignNodeIds() {
        synchronized(this) {
            serverIdNodeIdMap.clear();
            for (String serverId: nodeServerIds) {
                assignNodeId(serverId);
            }
        }
        
    }
    
    private void assignAdditionalNodeIds(List<String> newIds) {
        synchronized(this) {
            for (String serverId: newIds) {
                assignNodeId(serverId);
            }
        }
        
        
    }
    
    private void removeExistingNodeIds(List<String> remIds) {
        synchronized(this) {
            for (String serverId: remIds) {
                removeAssignedNodeId(serverId);
            }
        }
        
        
    }
    
    private void removeAssignedNodeId(String serverId) {
        serverIdNodeIdMap.remove(serverId);
    }
    
    /**
     * Pre-increments, so the first id is 1 and 0 is never assigned. This keeps -1 from getNodeId
     * distinct from any real id.
     */
    private void assignNodeId(String serverId) {
        lastNodeIdAssigned++;
        serverIdNodeIdMap.put(serverId, new Long(lastNodeIdAssigned));
    }

    public long getRunningServices() {
        return runningServices;
    }

    public void setRunningServices(long runningServices) {
        this.runningServices = runningServices;
    }

    public long getTotalServices() {
        return totalServices;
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

    public boolean isMulticastEnabled() {
        return multicastEnabled;
    }

    public void setMulticastEnabled(boolean multicastEnabled) {
        this.multicastEnabled = multicastEnabled;
    }


    public Map<String, String> getServerIdToClusterIP() {
        return serverIdToClusterIP;
    }

    public void setServerIdToClusterIP(Map<String, String> serverIdToClusterIP) {
        this.serverIdToClusterIP = serverIdToClusterIP;
    }

}
