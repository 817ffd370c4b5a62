/*
 * Turns server up and down health events into raised alerts for servers that belong to a cluster.
 * Each event is handled asynchronously: the server and its cluster are looked up, servers outside
 * any cluster are ignored, and the active SERVER_UP or SERVER_DOWN definitions attached to the
 * cluster or any of its groups are collected. One RaisedAlert per matching definition is then
 * saved through the alert manager, describing the node coming online or going offline. All four
 * collaborators come from setters and must be set before events arrive.
 */
package com.garletia.mmc.alert;

import com.garletia.common.server.ServerHealthEvent;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionDao;
import com.garletia.console.alert.AlertManager;
import com.garletia.console.alert.RaisedAlert;
import com.garletia.mmc.ClusterManager;
import com.garletia.mmc.Server;
import com.garletia.mmc.ServerDownException;
import com.garletia.mmc.ServerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.ee.common.dto.Cluster;
import org.mule.galaxy.event.annotation.Async;
import org.mule.galaxy.event.annotation.BindToEvent;
import org.mule.galaxy.event.annotation.OnEvent;
import org.mule.galaxy.security.AccessException;

/**
 * Listens to Health events for servers and raises appropriate alerts
 */
@BindToEvent(ServerHealthEvent.class)
public class ClusterHealthAlerter {
  private AlertDefinitionDao alertDefinitionDao;
  private AlertManager alertManager;
  private ClusterManager clusterManager;
  private ServerManager serverManager;

  @Async
  @OnEvent
  public void onServerHealthEvent(ServerHealthEvent event) throws Exception {
    Server server = serverManager.getServer(event.getServerId());
    Cluster cluster = clusterManager.getClusterHavingNodeId(event.getServerId());
    // Only cluster membership triggers alerts, so a standalone server's health change returns here
    // with nothing saved.
    if (null == cluster) {
      return;
    }

    String type;
    // The type string is later compared case-insensitively against each definition's type, so it
    // selects only definitions of the matching kind.
    if (event.isUp()) {
      type = "SERVER_UP";
    } else {
      type = "SERVER_DOWN";
    }
    // check alert definitions for this cluster
    List<AlertDefinition> defs = getAlertDefinitions(cluster, type);
    String msg;

    // raise them
    for (AlertDefinition d : defs) {
      // Severity, name and type come from the definition, while source and server fields come from
      // the event's server, so two matching definitions produce two alerts for one event.
      RaisedAlert raisedAlert = new RaisedAlert();
      raisedAlert.setSeverity(d.getSeverity());
      raisedAlert.setName(d.getName());
      raisedAlert.setTimestamp(System.currentTimeMillis());
      raisedAlert.setSource(server.getName());
      raisedAlert.setServerId(event.getServerId());
      raisedAlert.setServerName(serverManager.getServer(event.getServerId()).getName());
      raisedAlert.setType(d.getType());
      if (event.isUp()) {
        msg = String.format("Node \"%s\" in cluster \"%s\" came online", server.getName(), cluster.getName());
        raisedAlert.setDescription(msg);
      } else {
        msg = String.format("Node \"%s\" in cluster \"%s\" went offline", server.getName(), cluster.getName());
        raisedAlert.setDescription(msg);
      }
      alertManager.saveRaisedAlert(raisedAlert);
    }
  }

  private List<AlertDefinition> getAlertDefinitions(Cluster cluster, String type) throws AccessException, NotFoundException, RegistryException, ServerDownException, IOException {
    List<AlertDefinition> result = new ArrayList<AlertDefinition>();
    // A HashSet keeps a definition that is returned for both the cluster and one of its groups
    // only once, if the two are equal, so it raises a single alert.
    Set<AlertDefinition> unfiltered = new HashSet<AlertDefinition>();
    // The DAO is queried with the cluster id and then with each group id, so definitions attached
    // at either level apply to every node.
    List<AlertDefinition> defs = alertDefinitionDao.getAlertDefinitionsForServer(cluster.getId());
    unfiltered.addAll(defs);

    List<String> groupIds = cluster.getGroupIds();
    for (String groupId : groupIds) {
      List<AlertDefinition> groupDefs = alertDefinitionDao.getAlertDefinitionsForServer(groupId);
      unfiltered.addAll(groupDefs);
    }

    result.clear();
    for (AlertDefinition def : unfiltered) {
      // Inactive definitions are dropped here; when nothing matches, the list is empty and the
      // caller saves nothing.
      if (type.equalsIgnoreCase(def.getType()) && def.isActive()) {
        result.add(def);
      }
    }

    return result;
  }

  public void setAlertDefinitionDao(AlertDefinitionDao alertDefinitionDao) {
    this.alertDefinitionDao = alertDefinitionDao;
  }

  public ClusterManager getClusterManager() {
    return clusterManager;
  }

  public void setClusterManager(ClusterManager clusterManager) {
    this.clusterManager = clusterManager;
  }

  public ServerManager getServerManager() {
    return serverManager;
  }

  public void setServerManager(ServerManager serverManager) {
    this.serverManager = serverManager;
  }

  public AlertManager getAlertManager() {
    return alertManager;
  }

  public void setAlertManager(AlertManager alertManager) {
    this.alertManager = alertManager;
  }

  public AlertDefinitionDao getAlertDefinitionDao() {
    return alertDefinitionDao;
  }

}
