/*
 * Extends the generic Galaxy Dao with two queries for alert definitions that refer to a server.
 */
package com.garletia.console.alert;

import com.garletia.mmc.Server;

import java.util.List;

import org.mule.galaxy.Dao;

public interface AlertDefinitionDao extends Dao<AlertDefinition> {

    List<AlertDefinition> getAlertDefinitionsForServer(String id);
    
    List<AlertDefinition> getDefinitionsForServer(Server server, String type);
    
}
