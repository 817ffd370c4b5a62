/*
 * Servlet context attribute names read by MuleAwareContextLoader; the class holds only constants
 * and cannot be instantiated.
 */
package com.garletia.mmc.agent.web;

public class ServletContextConstants {

    private ServletContextConstants(){
    }

    public static final String MULE_CONTEXT_KEY = "muleContext";
    public static final String DEPLOYMENT_SERVICE_KEY = "deploymentService";
    public static final String CLUSTER_CORE_EXTENSION_KEY = "clusterCoreExtension";
}
