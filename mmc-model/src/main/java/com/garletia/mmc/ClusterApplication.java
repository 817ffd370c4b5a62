package com.garletia.mmc;

/**
 * An application deployed to a cluster: its status over the nodes (STARTED on every node, INITIALISED on some,
 * STOPPED on none) and the nodes it runs on.
 */
public class ClusterApplication extends Application
{
    private static final long serialVersionUID = 1L;

    private String clusterId;
    private String clusterName;
    private String nodesRunning;

    public ClusterApplication()
    {
    }

    /**
     * @param application the application on one node, whose name and settings are copied
     */
    public ClusterApplication(Application application)
    {
        // The application must not be null; its fields are read one by one.
        setName(application.getName());
        // This is the one node's status, not yet the status over all nodes that the class comment
        // describes.
        setStatus(application.getStatus());
        setServerId(application.getServerId());
        setServerName(application.getServerName());
        setEncoding(application.getEncoding());
        setDomain(application.getDomain());
        // The array and the map are shared with the node's application, not copied, so a change
        // through either object shows in both.
        setConfigResources(application.getConfigResources());
        setAppProperties(application.getAppProperties());
        setRedeploymentEnabled(application.isRedeploymentEnabled());
    }

    public String getClusterId()
    {
        return clusterId;
    }

    public void setClusterId(String clusterId)
    {
        this.clusterId = clusterId;
    }

    public String getClusterName()
    {
        return clusterName;
    }

    public void setClusterName(String clusterName)
    {
        this.clusterName = clusterName;
    }

    /**
     * @return the names of the nodes the application runs on, as "[node1,node2]"
     */
    public String getNodesRunning()
    {
        return nodesRunning;
    }

    public void setNodesRunning(String nodesRunning)
    {
        this.nodesRunning = nodesRunning;
    }
}
