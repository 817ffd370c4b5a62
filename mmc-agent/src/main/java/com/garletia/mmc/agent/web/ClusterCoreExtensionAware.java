package com.garletia.mmc.agent.web;

import com.garletia.mule.cluster.boot.ClusterCoreExtension;

/**
 * A bean of the agent's web application that wants the runtime's clustering extension.
 */
public interface ClusterCoreExtensionAware {

    /**
     * Called before the bean is initialised, and only when the runtime has a clustering extension.
     */
    void setClusterCoreExtension(ClusterCoreExtension clusterCoreExtension);
}
