/*
 * Declares GWT message templates for the server and group screens; each {0} is filled with the
 * method's argument when the message is built.
 */
package com.garletia.mmc.client.ui;

import com.google.gwt.i18n.client.Messages;

public interface ServerMessages extends Messages {

    @DefaultMessage("Are you sure you want to delete the {0} group? ")
    @Key("servers_DeleteGroupConf")
    String servers_DeleteGroupConf(String group);
    
    @DefaultMessage("An error occurred while performing the operation: {0}")
    @Key("servers_Error")
    String servers_Error(String message);
    
    /**
     * With no default text given, these texts come only from the localized properties, under the
     * method name.
     */
    String clusterAlreadyContainsMaxNumOfNodes(int maxNumberOfNodes);
    
    String clusterMayNotContainMoreThanNodes(int maxNumberOfNodes);
    
    String groupNameServers(String name);
    
}
