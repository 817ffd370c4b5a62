/*
 * Manages server clusters: creating them, adding and removing nodes, restarting, stopping and
 * deleting them, and listing them with per-cluster flow counts. Create, add-node and remove-node
 * calls follow one pattern: check permissions and node health, change the Cluster's node list,
 * rewrite deployments and group membership so the affected nodes start clean, set a cluster status
 * string on each server, save, then issue or revoke cluster tickets and restart nodes. Every
 * ClusterNodeService call is preceded by setting the target node's id in RemoteContext, shared
 * state that the call depends on. The lifecycle methods (create, add and remove nodes, restart,
 * stop, delete, save) are synchronized on this instance, so those changes never interleave here.
 * The listing methods filter clusters by SERVER_VIEW permission and fill in flow counts before
 * returning them.
 */
package com.garletia.mmc.cluster;

import com.garletia.common.remoting.RemoteContext;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertManager;
import com.garletia.mmc.ClusterManager;
import com.garletia.mmc.DeploymentException;
import com.garletia.mmc.DeploymentManager;
import com.garletia.mmc.FavoriteManager;
import com.garletia.mmc.Flow;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.FlowManager;
import com.garletia.mmc.FlowStatus;
import com.garletia.mmc.Server;
import com.garletia.mmc.ServerDownException;
import com.garletia.mmc.ServerManager;
import com.garletia.mmc.agent.v3.exception.ClusterNodeException;
import com.garletia.mmc.agent.v3_1.dto.ClusterNodeAddress;
import com.garletia.mmc.agent.v3_1.dto.ClusterTicket;
import com.garletia.mmc.agent.v3_1.service.ClusterNodeService;
import com.garletia.mmc.util.MmcServerUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.GalaxyException;
import org.mule.galaxy.ItemModifiedException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Registry;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.ee.common.dto.Cluster;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.DeploymentStatus;
import org.mule.galaxy.ee.common.dto.DeploymentVersion;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.type.TypeManager;
import org.mule.galaxy.util.SecurityUtils;
import org.semver.Version;
import org.springframework.remoting.RemoteConnectFailureException;
import org.springmodules.jcr.SessionFactory;

/**
 * Collaborators are injected through the setters at the end of the class and none is checked for
 * null, so each must be set before any operation that uses it; initialize does no work.
 */
public class ClusterManagerImpl implements ClusterManager {

 /**
  * Logger used for this class
  */
 protected final Log logger = LogFactory.getLog(getClass());

 private AccessControlManager accessControlManager;
 private ServerManager serverManager;
 private TypeManager typeManager;
 private FlowManager flowManager;
 private FavoriteManager favoriteManager;
 private Registry registry;
 private ClusterDAO clusterDAO;
 private DeploymentManager deploymentManager;
 private AlertManager alertManager;
 /**
  * Remote endpoint for per-node cluster operations (entitlement check, ticket issue and revoke);
  * the node it talks to is whatever server id was last placed in RemoteContext.
  */
 private ClusterNodeService clusterNodeService;
 private SessionFactory sessionFactory;

 /**
  * Source of every user-facing exception message in this class, looked up by key; a missing key
  * makes getString throw MissingResourceException instead of the intended exception.
  */
 private static final ResourceBundle res = 
                            PropertyResourceBundle.getBundle("MmcServerResourceBundle");

 /**
  * Size bounds: the maximum is checked against the full requested node list by createCluster and
  * against existing plus new nodes by addNodesToExistingCluster, the minimum against the nodes
  * left after removal. For example, 6 existing plus 3 new makes 9 > 8 and is refused before any
  * validation or remote call.
  */
 private static final int MIN_NODES_IN_CLUSTER = 1;
 private static final int MAX_NODES_IN_CLUSTER = 8;
 /**
  * Lowest runtime version that can run a cluster without multicast; supportMulticastDisabled
  * compares cluster versions against it, and issueTickets only then sends explicit node addresses.
  */
 private Version unicastVersion = Version.parse("3.4.1");

 public void initialize() {
 }
 
 
 /**
  * This determines whether a server supports Runtime version >= '3.3'
  * @param server
  * @return true if the server version is at least 3.3
  * @throws IOException 
  * @throws RegistryException 
  * @throws NotFoundException 
  */
 private boolean isServerGoodForDynamicAdditionToCluster(Server server) throws IOException, NotFoundException, RegistryException {
   try {
     // A version parsed as 3.4.0 compares at or above 3.3 and returns true; 3.2.2 returns false; a
     // string that makes Version.parse throw IllegalArgumentException is treated as too old rather
     // than failing the caller.
     Version serverVersion = Version.parse(server.getVersion());
     if (serverVersion.compareTo(Version.parse("3.3")) >= 0) {
       return true;
     }
   } catch (IllegalArgumentException e) {
     // version string could not be parsed
     return false;
   }
   return false;
 }
 
 /**
  * Runs its checks in order and skips the rest once one fails: not already tagged with a cluster
  * status, version match, health "ok", then either the 3.3 version floor (adding to an existing
  * cluster) or isClusterable (new cluster), and finally the remote entitlement. The remote
  * entitlement call comes last, so it is made only for servers that passed every local check.
  */
 private boolean isServerGoodForClustering(String serverId,
                                           boolean checkEntitlement,
                                           String matchVersion,
                                           boolean checkDynamicAddition) throws IOException, NotFoundException, RegistryException {
     boolean isGood = true;
     // Loaded without attachments; a server that is already a cluster member carries a non-null
     // cluster status, set by markServerTags, and is rejected by the next check.
     Server server = serverManager.getServer(serverId, false);
     
     if (isGood && server.getClusterStatus() != null) {
         isGood = false;
     }
     if (isGood) {
       isGood = matchesVersion(matchVersion, server);
     }
     if (isGood) {
         String status = server.getHealth().getLastStatus();
         if (!"ok".equalsIgnoreCase(status)) {
             isGood = false;
         }
     }
     if (isGood) {
       // The two branches differ: dynamic addition only needs version 3.3 or later and does not
       // consult isClusterable, while a fresh cluster needs isClusterable and no version floor.
       if (checkDynamicAddition) {
         // checkDynamicAddition means that we are adding nodes to an
         // existing cluster -- in this case, we require 
         // a version stamp of 3.3 or greater
         if (!isServerGoodForDynamicAdditionToCluster(server)) {
           isGood = false;
         }
       } else {
         // otherwise the server must be clusterable
        if (!server.isClusterable()) {
          isGood = false;
        }
       }
     }
     // RemoteContext must point at this server before hasClusterEntitlement, because the
     // entitlement answer comes from whichever node is set there.
     if (isGood && checkEntitlement) {
         RemoteContext.setServerId(server.getId());
         isGood = hasClusterEntitlement(server.getVersion());
     }
     return isGood;
 }

 /**
  * A null matchVersion accepts any server; otherwise the comparison is exact string equality, not
  * a semantic version comparison, so two spellings of the same version do not match.
  */
 private boolean matchesVersion(String matchVersion, Server server) {
   return matchVersion == null || matchVersion.equals(server.getVersion());
 }
 
 /**
  * Returns true at the first available node that is healthy, clusterable and entitled, so remote
  * entitlement calls stop at the first success; a null or empty node list returns false without
  * any remote call.
  */
 @Override
 public boolean canCreateCluster() throws QueryException, AccessException, RegistryException, NotFoundException {
     boolean result = false;
     List<Server> servers = clusterDAO.getAvailableNodes();
     if (null != servers && ! servers.isEmpty()) {
         for (Server server : servers) {
             String status = server.getHealth().getLastStatus();
             if ("ok".equalsIgnoreCase(status) && server.isClusterable()) {
                 RemoteContext.setServerId(server.getId());
                 if (hasClusterEntitlement(server.getVersion())) {
                     result = true;
                     break;
                 }
             }
         }
     }
     return result;
 }

 /**
  * The answer comes from the remote node currently selected in RemoteContext, so every caller sets
  * the server id immediately before calling.
  */
 private boolean hasClusterEntitlement(String version) {
   return clusterNodeService.hasClusterEntitlement();
 }
 
 
 /**
  * Both rights are required because creating or changing a cluster also touches alert definitions;
  * assertAccess raises AccessException on the first right the user lacks.
  */
 private void validateCreateClusterPermissions() {
     accessControlManager.assertAccess("SERVER_CREATE_CLUSTER");
     accessControlManager.assertAccess("MANAGE_ALERT_DEFINITIONS");
 }
 
 /**
  * Uniqueness is established only by NotFoundException from the DAO lookup: a blank name raises
  * IllegalArgumentException, more than one match raises IllegalStateException, and a lookup that
  * returns without that exception ends in DuplicateItemException.
  */
 private void validateClusterName(String name) throws DuplicateItemException, 
                                                         RegistryException {
     if (StringUtils.isBlank(name)) {
         throw new IllegalArgumentException(res.getString("clusterNamesMustNotBeEmpty"));
     }
     boolean unique = false;
     // Exceptions thrown inside this try other than NotFoundException, including the
     // IllegalStateException for several matches, pass straight out; only NotFoundException marks
     // the name as free.
     try {
         List<Cluster> clusters = clusterDAO.getClustersByName(name);
         if (clusters.size() > 1) {
             throw new IllegalStateException(MessageFormat.format(res.getString("clusterNamesMustBeUnique"), name));
         }
     } catch (NotFoundException e) {
         // this is good
         unique = true;
     }
     if (! unique) {
         throw new DuplicateItemException(name);
     }
 }
 
 /**
  * MmcServerUtil.verifyServerStatus returns the ids it treats as unresponsive; each is reloaded to
  * build a space-separated "name@host" list for the message, e.g. two down servers a and b give
  * "a@hostA b@hostB".
  */
 private void validateNodesUp(String name, List<String> nodeServerIds) throws NotFoundException, 
                                                              RegistryException, 
                                                              ClusterNodeException {
   List<String> idsUnresponsive = 
                          MmcServerUtil.verifyServerStatus(nodeServerIds, 
                                                                serverManager);
   if (null != idsUnresponsive && !idsUnresponsive.isEmpty()) {
     StringBuilder sb = new StringBuilder();
     int size = idsUnresponsive.size();
     for (String id : idsUnresponsive) {
       Server server = serverManager.getServer(id);
       sb.append(server.getName()).append("@").append(server.getHostIp());
       // Counting size down puts a separator after every entry but the last, so the list never
       // ends in a trailing space.
       if (--size > 0) {
         sb.append(" ");
       }
     }
     throw new ClusterNodeException(MessageFormat.format(res.getString("createClusterWithServersDown"), name, sb.toString()));
   }
 }

  /**
   * Collects every server below runtime 3.3 before failing, so the single ClusterNodeException
   * names all of them rather than only the first one found.
   */
  private void validateDynamicAdditionToClusterCapabilities(String clusterName, 
                                                            List<String> nodeServerIds) throws NotFoundException, 
                                                                                                       RegistryException, 
                                                                                                       ClusterNodeException,
                                                                                                       IOException {
    boolean serversNotGood = false;
    StringBuilder sb = new StringBuilder();
    for (String serverId : nodeServerIds) {
      Server server = serverManager.getServer(serverId, false);
      if (!isServerGoodForDynamicAdditionToCluster(server)) {
        // The separator is written before each entry after the first, which is why the flag is
        // tested before it is set.
        if (serversNotGood) {
          sb.append(" ");
        }
        serversNotGood = true;
        sb.append(server.getName()).append("@").append(server.getHostIp());
      }
    }
    if (serversNotGood) {
      throw new ClusterNodeException(
                                      MessageFormat.format(res.getString("serversPriorToDynamicClusterFeature"), 
                                                           clusterName, 
                                                           sb.toString()));
    }
  }

 /**
  * Order matters: cheap local checks (permissions, name) run before health polling and the
  * per-server remote entitlement calls made by validateNodesGoodForClustering, whose last argument
  * false selects the fresh-cluster rules.
  */
 private void validateCreateCluster(String name, 
                                    List<String> nodeServerIds, 
                                    String version) throws DuplicateItemException, 
                                                                 AccessException, 
                                                                 NotFoundException, 
                                                                 RegistryException, 
                                                                 ClusterNodeException,
                                                                 ServerDownException,
                                                                 IOException {
     validateCreateClusterPermissions();
     validateClusterName(name);
     validateNodesUp(name, nodeServerIds);
     validateNodesGoodForClustering(name, nodeServerIds, version, false);
 }

 private void validateUpdateCluster(String name,
                                    String serversVersion,
                                    List<String> oldNodeServerIds,
                                    List<String> newNodeServerIds) throws NotFoundException, 
                                        RegistryException, 
                                        IOException, 
                                        ClusterNodeException {
   // The existing members must be up and on 3.3 or later to accept new peers; the candidates are
   // then checked against the cluster's version with checkDynamic true, which also requires
   // entitlement on each candidate.
   validateCreateClusterPermissions();
   // verify that the existing nodes are up and able to accept new members,
   // then that the new candidates are good for clustering
   validateNodesUp(name, oldNodeServerIds);
   validateDynamicAdditionToClusterCapabilities(name, oldNodeServerIds);
   validateNodesGoodForClustering(name, newNodeServerIds, serversVersion, true);
 }
 /**
  * Builds the in-memory Cluster only; nothing is stored until save, so the id logged here is
  * whatever a new Cluster carries before persistence.
  */
 private Cluster newClusterDefinition(String name, 
                                      String version,
                                      List<String> nodeServerIds) throws DuplicateItemException, 
                                                             NotFoundException 
 {
     Cluster result = new Cluster();
     result.setName(name);
     result.setVersion(version);
     result.setNodeServerIds(nodeServerIds);
     logger.debug(String.format("Created cluster \"%s\" with id %s", result.getName(), 
                                                                 result.getId()));
     
     return result;
 }

 /**
  * Only mutates the in-memory Cluster; the caller must save it for the new members to persist.
  */
 private void updateClusterDefinition(Cluster cluster, List<String> newNodeServerIds) {
   cluster.addNodeServerIds(newNodeServerIds);
   logger.debug(String.format("Updated cluster \"%s\" with id %s", cluster.getName(), 
       cluster.getId()));
 }

 /**
  * In-memory only, like updateClusterDefinition; removeNodesFromExistingCluster saves afterwards.
  */
 private void updateClusterDefinitionRemoval(Cluster cluster, List<String> removeNodeServerIds) {
   cluster.removeNodeServerIds(removeNodeServerIds);
   logger.debug(String.format("Updated cluster \"%s\" with id %s for removal", cluster.getName(), 
    cluster.getId()));
 }

 /**
  * Prepares nodes for a new cluster: deployments targeting the nodes directly or through their
  * groups are undeployed whole, the node ids are dropped from those deployments' latest server
  * lists, and the nodes leave their groups.
  */
 private void renewDeployments(List<String> nodeServerIds) throws Exception {
     List<Deployment> deployments = getDeploymentsWithNodesAsTargets(nodeServerIds);
     forceUndeploy(deployments);
     removeFromDeployments(nodeServerIds, deployments);
     // Detaching from groups must precede clearing them, because undeployFromGroups reads each
     // server's current group list; reversing the two would leave nothing to detach.
     undeployFromGroups(nodeServerIds);
     removeFromGroups(nodeServerIds);
 }

 /**
  * Unlike renewDeployments, deployments are not undeployed: each deployment that reaches these
  * nodes is re-targeted to its other clusters and servers, then the nodes' group lists are emptied
  * and saved.
  */
 private void makeServersResetToFactoryState(List<String> nodeServerIds) throws NotFoundException, RegistryException, PolicyException, IOException, ItemModifiedException, DuplicateItemException, ClusterNodeException {
     List<Deployment> deployments = getDeploymentsWithNodesAsTargets(nodeServerIds);
     for (Deployment deployment : deployments) {
       DeploymentVersion latestVersion = deployment.getLatest();
       logger.info("Removing target <" + nodeServerIds + "> from Deployment <" + deployment.getName() + ">");
       // Example: latest version targets clusters {c1} and servers {s1, s2}; for nodes [s2] the
       // new target set is {c1, s1}. Group ids that matched only through a node's groups stay in
       // the set.
       Set<String> otherTargets = new HashSet<String>(latestVersion.getClusterIds());
       otherTargets.addAll(latestVersion.getServerIds());
       otherTargets.removeAll(nodeServerIds);
       deploymentManager.changeDeploymentServers(deployment, otherTargets);
     }
     try {
       // Only GalaxyException is converted to ClusterNodeException here; earlier deployment
       // changes are not rolled back if a later server save fails.
       for (String serverId : nodeServerIds) {
         Server server = serverManager.getServer(serverId);
         server.setGroups(Collections.EMPTY_LIST);
         serverManager.saveServerOnly(server);
       }
    } catch (GalaxyException e) {
      logger.warn("Exception attempting to remove node servers from groups when resetting server to factory state", e);
      throw new ClusterNodeException(e.getMessage());
    }
 }

 /**
  * Sets WAITING_FOR_RESTART and stamps lastRestarted with the current time; createCluster relies
  * on this status not being ERROR to go on to issue tickets.
  */
 private void markClusterRestart(Cluster result) {
     result.setClusterStatus(Cluster.ClusterStatus.WAITING_FOR_RESTART); // start the clock
     Calendar now = Calendar.getInstance();
     now.setTime(new Date());
     result.setLastRestarted(now);
 }

 /**
  * A non-null mark tags the server as a cluster member and null clears it; that value is what
  * isServerGoodForClustering rejects and isServerGoodForClusterRemove requires. Each save goes
  * through the retrying saveClusterStatus.
  */
 private void markServerTags(List<Server> servers, String mark) throws Exception {
   for (Server server : servers) {
       server.setClusterStatus(mark);
       saveClusterStatus(server);
   }
 }

 /**
  * Loads every node with a deep retrieve and tags it; the first failed save propagates, leaving
  * earlier nodes already tagged.
  */
 private void markClusterTags(Cluster cluster, String mark) throws AccessException, 
                                                            NotFoundException, 
                                                            RegistryException, 
                                                            MalformedURLException, 
                                                            PolicyException, 
                                                                        Exception {
     List<Server> servers = getNodes(cluster);
     markServerTags(servers, mark);
 }

 /**
  * Every ticket reports the size of the list passed in, so callers pass the full membership, e.g.
  * addNodesToExistingCluster passes old plus new nodes and each of 5 nodes receives numNodes 5.
  */
 private void issueTickets(Cluster cluster, List<String> nodeServerIds)  throws ClusterNodeException, 
                                                           NotFoundException, 
                                                           RegistryException, IOException {
     int numNodes = nodeServerIds.size();
     List<ClusterNodeAddress> clusterNodesIps = null;
     // Explicit node addresses are sent only when the cluster's version supports running without
     // multicast and multicast is off; otherwise the ticket carries null addresses.
     if (supportMulticastDisabled(cluster.getVersion()) && !cluster.isMulticastEnabled()) {
       clusterNodesIps = getNodesIPs(nodeServerIds);     
     }
     for (String serverId : nodeServerIds) {
         logger.debug(String.format("Issuing ticket to server %s to join cluster \"%s\" (cluster id=%s)", serverId, 
                                                                      cluster.getName(), cluster.getId()));
         ClusterTicket ticket = new ClusterTicket();
         ticket.setClusterName(cluster.getName());
         ticket.setClusterId(cluster.getId());
         ticket.setNodeAddresses(clusterNodesIps);
         // A negative id means the cluster has no node slot for this server; the exception can
         // occur after earlier nodes in the list already received tickets.
         int nodeId = (int) cluster.getNodeId(serverId);
         if (nodeId < 0) {
             throw new ClusterNodeException(
                                            MessageFormat.format(res.getString("couldNotFindAValidNodeId"), 
                                                    cluster.getId()));
         }
         ticket.setNodeId(nodeId);
         ticket.setNumNodes(numNodes);
         ticket.setMulticastEnabled(cluster.isMulticastEnabled());
         // Points the remote call at this node; the service reads the target from RemoteContext,
         // not from the ticket.
         RemoteContext.setServerId(serverId);
         clusterNodeService.issueTicket(ticket);
     }
 }

 /**
  * Restarts nodes one at a time in list order. In the default mode it sleeps 15 seconds between
  * restarts but not after the last, e.g. 3 servers give 2 sleeps, 30 seconds. With serialized
  * restarts it instead polls each server through a down-and-up cycle.
  */
 private void restartServers(List<String> serverIds) throws AccessException, 
                                                       NotFoundException, 
                                                       RegistryException 
 {
     accessControlManager.assertAccess("SERVER_RESTART");
     int cnt = serverIds.size();
     for (String serverId : serverIds) {
         serverManager.restartServerNow(serverId);
         if (requiresWaitForRestart()) {
             waitForServerRestart(serverId);
         } else if (--cnt > 0) {
             // restart is async, so sleep 15s between server restarts
             try { Thread.sleep(15000); } catch (InterruptedException e) {}
         }
     }
 }

 /**
  * Boolean.valueOf yields true only for "true" in any letter case; any other value or an absent
  * property gives false, so restarts default to the fixed-delay mode.
  */
 private boolean requiresWaitForRestart() {
     String defaultVal = "false";
     String val = System.getProperty("mule.mmc.cluster.serializerestart", defaultVal);
     try {
         Boolean bool = Boolean.valueOf(val);
         return bool;
     } catch (Exception e) {
         if (null != val) {
             logger.warn("Invalid value \"" + val + "\" for mule.mmc.serializerestart.  Valid values are \"true\" or \"false\".");
         }
         return Boolean.valueOf(defaultVal);
     }
 }

 /**
  * Two polling phases of up to 120 seconds each: first every 500 ms until health leaves "ok", then
  * every 100 ms until it returns to "ok". Interrupts during sleep are swallowed and polling
  * continues.
  */
 private boolean waitForServerRestart(String serverId) throws AccessException, 
                                                             NotFoundException, 
                                                             RegistryException 
 {
     boolean result = false;
     Server server = serverManager.getServer(serverId);
     String status = server.getHealth().getLastStatus();
     long startTime = System.currentTimeMillis();
     long currTime = System.currentTimeMillis();
     long maxTime = 120000;
     // If the server never reports anything but "ok" within the window, the method returns false
     // without entering the second phase.
     while (  "ok".equalsIgnoreCase(status)) {
         try { Thread.sleep(500); } catch (InterruptedException e) {}
         server = serverManager.getServer(serverId);
         status = server.getHealth().getLastStatus();
         currTime = System.currentTimeMillis();
         if (currTime - startTime > maxTime) {
             break;
         }
     }
     boolean restarting = ! "ok".equalsIgnoreCase(status);
     if (! restarting) {
         return false;
     }
     startTime = System.currentTimeMillis();
     currTime = System.currentTimeMillis();
     // Returns whether the final status read is "ok", which is false when the second window
     // expires first.
     while ( ! "ok".equalsIgnoreCase(status)) {
         // sleep a bit
         try { Thread.sleep(100); } catch (InterruptedException e) {}
         server = serverManager.getServer(serverId);
         status = server.getHealth().getLastStatus();
         currTime = System.currentTimeMillis();
         if (currTime - startTime > maxTime) {
             break;
         }
     }
     result = "ok".equalsIgnoreCase(status);
     return result;
 }

 /**
  * restartServers asserts SERVER_RESTART again; the returned result carries no result code here.
  */
 @Override
 public synchronized ClusterActionResult restartCluster(String clusterId) 
                                                        throws AccessException, 
                                                               NotFoundException, 
                                                               RegistryException {
     accessControlManager.assertAccess("SERVER_RESTART");
     ClusterActionResult result = new ClusterActionResult();
     Cluster cluster = clusterDAO.getClusterById(clusterId);
     restartServers(cluster.getNodeServerIds());
     return result;
 }

 
 /**
  * Order: size limit, validation, build definition, then in one try renewDeployments,
  * markClusterRestart, markClusterTags and save, with any failure wrapped in RuntimeException.
  * Only after the cluster is saved, and its status is not ERROR, are tickets issued to every node
  * and the nodes restarted.
  */
 @Override
 public synchronized Cluster createCluster(String name, 
                                           String version, 
                                           List<String> nodeServerIds,
                                           boolean multicast) 
         throws RegistryException, 
                NotFoundException, 
                PolicyException, 
                DuplicateItemException, 
                                      ClusterNodeException, 
                                      AccessException, 
                                      IOException, ServerDownException {
   // Checked before any permission or validation work, so an oversized request fails with no
   // remote calls.
   if (nodeServerIds.size() > MAX_NODES_IN_CLUSTER) {
     throw new ClusterNodeException(MessageFormat.format(res.getString("clusterMayNotContainMoreThanNodes"), Integer.toString(MAX_NODES_IN_CLUSTER)));
   }
     validateCreateCluster(name, nodeServerIds, version);
     Cluster result = newClusterDefinition(name, version, nodeServerIds);
     result.setMulticastEnabled(multicast);
     // Deployment and group changes made before a failure are not undone when the RuntimeException
     // is thrown.
     try {
         renewDeployments(nodeServerIds);
         markClusterRestart(result);
         markClusterTags(result, "clustered");
         save(result);
     } catch (Exception e) {
         throw new RuntimeException(e);
     }
     // TODO:  This will need some exception handling surrounding the 
     // ticket issue and restart
     if (!Cluster.ClusterStatus.ERROR.equals(result.getClusterStatus())) {
         issueTickets(result, nodeServerIds);
         restartCluster(result.getId());
     } // else, an exception has occurred, so we are not issuing tickets
     return result;
 }
 
 private List<Server> getServers(List<String> nodeServerIds) throws NotFoundException, 
                                                                      RegistryException, 
                                                                      IOException {
   List<Server> servers = new ArrayList<Server>();
   for (String serverId : nodeServerIds) {
       Server server = serverManager.getServer(serverId, false);
       servers.add(server);
    }
   return servers;
 }

 /**
  * Returns one address per node in the order given, built from each server's host IP with the
  * second field left null.
  */
 private List<ClusterNodeAddress> getNodesIPs(List<String> nodeServerIds) 
                                                              throws NotFoundException, 
                                                                     RegistryException,
                                                                     IOException {
   List<ClusterNodeAddress> nodeIPs = new ArrayList<ClusterNodeAddress>();
   for (String serverId : nodeServerIds) {
      Server server = serverManager.getServer(serverId, false);
      nodeIPs.add(new ClusterNodeAddress(server.getHostIp(), null));
   }
    return nodeIPs;
}

 /**
  * For each deployment bound to this cluster that is not UNDEPLOYED, the latest version's cluster
  * and server targets are combined and passed back to changeDeploymentServers; any failure there
  * becomes DeploymentException with a fixed message.
  */
 private void addClusterDeploymentsToNewNodes(Cluster cluster, Set<String> serverIds) throws RegistryException,
         NotFoundException, PolicyException, IOException, DeploymentException {
   List<Deployment> deployments = deploymentManager.listByCluster(cluster.getId());
   for (Deployment deployment : deployments) {
     DeploymentVersion latestVersion = deployment.getLatest();
     logger.info("Adding <" + serverIds + "> to cluster <" + 
                     cluster.getName() + "> in Deployment <" + deployment.getId() + "> " + 
                     "with status <" + deployment.getStatus() + ">");
     if (deployment.getStatus() != DeploymentStatus.UNDEPLOYED) {
       List<String> deploymentServers = latestVersion.getServerIds();
       List<String> deploymentClusters = latestVersion.getClusterIds();

       Set<String> deploymentTargets = new HashSet<String>(deploymentClusters);
       deploymentTargets.addAll(deploymentServers);

       try {
         deploymentManager.changeDeploymentServers(deployment, deploymentTargets);
       } catch (Exception e) {
        throw new DeploymentException("Could not deploy to new nodes");
      }
     }
   }
 }

 /**
  * Requires the cluster in OK status and at most 8 members in total, then validates, adds the ids,
  * resets the new nodes, tags and saves them, updates deployments, issues tickets to all members
  * and restarts only the new nodes. The cluster is re-read at the end so the returned copy carries
  * fresh flow counts.
  */
 @Override
 public synchronized Cluster addNodesToExistingCluster(String clusterId, 
     List<String> newNodeServerIds) throws RegistryException, NotFoundException, PolicyException, ClusterNodeException, IOException, ServerDownException, DeploymentException, AccessException, DuplicateItemException, ItemModifiedException {
   Cluster cluster = getClusterById(clusterId);
   // A cluster still waiting for restart or in error is refused, so membership changes only start
   // from a settled cluster.
   if (cluster.getClusterStatus() != Cluster.ClusterStatus.OK) {
     throw new ClusterNodeException(res.getString("clusterIsNotOK"));
   }
   // Duplicates are not removed, so an id already in the cluster and passed again counts twice
   // towards the limit.
   List<String> allNodeServerIds = new ArrayList<String>();
   allNodeServerIds.addAll(cluster.getNodeServerIds());
   allNodeServerIds.addAll(newNodeServerIds);
   if (allNodeServerIds.size() > MAX_NODES_IN_CLUSTER) {
     throw new ClusterNodeException(MessageFormat.format(res.getString("clusterMayNotContainMoreThanNodes"), Integer.toString(MAX_NODES_IN_CLUSTER)));
   }
   String clusterName = cluster.getName();
   // The existing member ids are read before updateClusterDefinition adds the new ones, so
   // validation sees old and new lists separately.
   validateUpdateCluster(clusterName, cluster.getVersion(), cluster.getNodeServerIds(), newNodeServerIds);
   updateClusterDefinition(cluster, newNodeServerIds);
   // Deployments and groups of the new nodes are cleared before they are tagged and the cluster is
   // saved; a failure here leaves the in-memory definition changed but unsaved.
   makeServersResetToFactoryState(newNodeServerIds);
   
   try {
    // The newly added nodes are loaded with a deep retrieve and tagged "clustered"; any failure is
    // logged and rethrown as ClusterNodeException with the original message.
    markServerTags(serverIdsToServers(newNodeServerIds), "clustered");
   } catch (Exception e) {
    logger.error("Exception attempting to mark cluster tag on newly added node", e);
    throw new ClusterNodeException(e.getMessage());
   }
   save(cluster);
   Set<String> newNodeIds = new HashSet<String>(newNodeServerIds);
   // Runs after save, so the deployment changes see the saved membership.
   addClusterDeploymentsToNewNodes(cluster, newNodeIds);
   if (!Cluster.ClusterStatus.ERROR.equals(cluster.getClusterStatus())) {
     // Every member, old and new, gets a new ticket with the new node count, but only the new
     // nodes are restarted.
     issueTickets(cluster, allNodeServerIds);
     restartServers(newNodeServerIds);
   } // else, we have encountered an error, so we don't do either
   // Re-reading by id returns the stored cluster with fresh flow counts rather than the instance
   // mutated above.
   cluster = getClusterById(cluster.getId());
   return cluster;
 }
 
  /**
   * A node is removable only if it carries a cluster status, is listed in this cluster, reports
   * "ok" health and runs 3.3 or later; checks stop at the first failure.
   */
  private boolean isServerGoodForClusterRemove(Cluster cluster, String serverId) throws IOException, NotFoundException, RegistryException {
    boolean isGood = true;
    // Note: don't load attachments
    Server server = serverManager.getServer(serverId, false);
    if (isGood) {
      // A null status means the server is not tagged as any cluster's member.
      isGood = server.getClusterStatus() != null;
    }
    if (isGood) {
      List<String> clusterServerIds = cluster.getNodeServerIds();
      isGood = clusterServerIds.contains(serverId);
    }
    if (isGood) {
        String status = server.getHealth().getLastStatus();
        if (!"ok".equalsIgnoreCase(status)) {
            isGood = false;
        }
    }
    if (isGood) {
        // at the very least the server should be be >= 3.3
        if (!isServerGoodForDynamicAdditionToCluster(server)) {
          isGood = false;
        }
    }
    return isGood;
}
 /**
  * Gathers every failing server into one space-separated "name@host" list and then throws a single
  * ClusterNodeException.
  */
 private void validateNodesGoodForClusterRemove(Cluster cluster, List<String> removeNodeServerIds) throws IOException, NotFoundException, RegistryException, ClusterNodeException {
   // validate the conditions are such that we can can proceed with removing the nodes
   // from the existing cluster
   
   // must be 3.3 or greater
   // we only validate the serverIds -- valid & status 
     boolean serversNotGood = false;
     StringBuilder sb = new StringBuilder();
     for (String serverId : removeNodeServerIds) {
         if (!isServerGoodForClusterRemove(cluster, serverId)) {
             if (serversNotGood) {
                 sb.append(" ");
             }
             serversNotGood = true;
             Server server = serverManager.getServer(serverId, false);
             sb.append(server.getName()).append("@").append(server.getHostIp());
         }
     }
     if (serversNotGood) {
         throw new ClusterNodeException(MessageFormat.format(res.getString("removeNodesFromClusterServersNotGood"), cluster.getName(), sb.toString()));
     }
 }
 
  /**
   * Same pair as for creation but with the disband right, because removal also affects alert
   * definitions and cluster membership.
   */
  private void validateRemoveClusterPermissions() {
      accessControlManager.assertAccess("SERVER_DISBAND_CLUSTER");
      accessControlManager.assertAccess("MANAGE_ALERT_DEFINITIONS");
  }
 
  /**
   * The remaining nodes must be up and on 3.3 or later to continue as a cluster; the nodes being
   * removed must be healthy members.
   */
  private void validateUpdateClusterForNodeRemoval(Cluster cluster, 
   List<String> keepNodeServerIds,
                                                   List<String> removeNodeServerIds) throws NotFoundException, 
      RegistryException, 
      IOException, 
      ClusterNodeException {
    validateRemoveClusterPermissions();
    // verify that the remaining nodes are up and capable, then that
    // the nodes to remove are in good standing
    validateNodesUp(cluster.getName(), keepNodeServerIds);
    validateDynamicAdditionToClusterCapabilities(cluster.getName(), keepNodeServerIds);
    validateNodesGoodForClusterRemove(cluster, removeNodeServerIds);
  }
  
  /**
   * For each deployment bound to this cluster that is not UNDEPLOYED, the given node ids are
   * removed from the latest version's combined server and cluster targets and the rest are
   * resubmitted; a failure becomes DeploymentException with a fixed message.
   */
  private void removeClusterDeploymentsFromNodes(Cluster cluster, Set<String> serverIds) throws RegistryException,
      NotFoundException, PolicyException, IOException, DeploymentException {
    List<Deployment> deployments = deploymentManager.listByCluster(cluster.getId());
    for (Deployment deployment : deployments) {
      DeploymentVersion latestVersion = deployment.getLatest();
      logger.info("Removing <" + serverIds + "> from cluster <" + 
                      cluster.getName() + "> in Deployment <" + deployment.getId() + "> " + 
                      "with status <" + deployment.getStatus() + ">");
      if (deployment.getStatus() != DeploymentStatus.UNDEPLOYED) {
         // Example: servers {s1, s2} plus cluster {c1}, removing {s2}, gives {s1, c1}.
         Set<String> deploymentTargets = new HashSet<String>(latestVersion.getServerIds());
         deploymentTargets.addAll(latestVersion.getClusterIds());

         deploymentTargets.removeAll(serverIds);

        try {
          deploymentManager.changeDeploymentServers(deployment, deploymentTargets);
        } catch (Exception e) {
         throw new DeploymentException("Could not undeploy from nodes");
       }
      }
    }
  }
  
 /**
  * Requires an OK cluster and at least one remaining node, validates both lists, drops the ids,
  * clears the removed nodes' tags, saves, strips deployments and groups, then revokes tickets on
  * removed nodes, reissues tickets to the rest and restarts the removed nodes. Unreachable nodes
  * are reported only after all of that has run.
  */
 @Override
 public synchronized Cluster removeNodesFromExistingCluster(String clusterId, List<String> removeNodeServerIds) throws
 NotFoundException, RegistryException, ServerDownException, IOException, ClusterNodeException, PolicyException, DeploymentException, DuplicateItemException, ItemModifiedException {
   Cluster cluster = getClusterById(clusterId);
   if (cluster.getClusterStatus() != Cluster.ClusterStatus.OK) {
    throw new ClusterNodeException(res.getString("clusterIsNotOK"));
   }

   // Example: members [a, b, c] minus [c] keeps [a, b]; removing [a, b, c] keeps none and is
   // refused. Ids not in the cluster leave the kept list unchanged and fail later in
   // validateNodesGoodForClusterRemove.
   List<String> keepNodeServerIds = new ArrayList<String>();
   keepNodeServerIds.addAll(cluster.getNodeServerIds());
   keepNodeServerIds.removeAll(removeNodeServerIds);
   if (keepNodeServerIds.size() < MIN_NODES_IN_CLUSTER) {
     throw new ClusterNodeException(MessageFormat.format(res.getString("clusterMayNotContainLessThanNodes"), Integer.toString(MIN_NODES_IN_CLUSTER)));
   }
   // validate that both lists are in good shape
   validateUpdateClusterForNodeRemoval(cluster, keepNodeServerIds, removeNodeServerIds);
   // The ids are dropped from the in-memory cluster before the servers are untagged and the
   // cluster is saved.
   updateClusterDefinitionRemoval(cluster, removeNodeServerIds);
       
   // from a server reset standpoint, a removal node cleanup is just like
   // a fresh addition to a new cluster --
   // deployments must be removed, groups must be removed, and finally,
   // cluster tags of which there is only one, must be removed from both
   // nodes and the cluster
  
   try {
    // A null mark clears the membership tag, which later lets these servers pass
    // isServerGoodForClustering again.
    markServerTags(serverIdsToServers(removeNodeServerIds), null);
   } catch (Exception e) {
    logger.error("Exception attempting to mark cluster tag on removed node", e);
    throw new ClusterNodeException(e.getMessage());
   }
   save(cluster);
   // remove deployments from the cluster
   Set<String> removeNodeIds = new HashSet<String>(removeNodeServerIds);
   // Runs after save, so the deployment changes follow the stored membership.
   removeClusterDeploymentsFromNodes(cluster, removeNodeIds);

   // Deployments targeting the removed nodes directly or through their groups are re-targeted away
   // from them, and their groups are cleared.
   makeServersResetToFactoryState(removeNodeServerIds);
   
   List<String> failedToRevoke = null;
   // Revocation failures are only collected here; tickets still go to the kept nodes, and the
   // removed nodes are restarted, before the failures are reported.
   if (!Cluster.ClusterStatus.ERROR.equals(cluster.getClusterStatus())) {
     failedToRevoke = revokeServerTickets(removeNodeServerIds);
     // and issue new tickets to the remaining servers
     issueTickets(cluster, keepNodeServerIds);
     // and restart
     restartServers(removeNodeServerIds);
   } // else, we have encountered error, so we won't execute ticket-revok or server restart

   // The message lists each unreachable node as "name@host", separated by single spaces with none
   // trailing.
   if (null != failedToRevoke && !failedToRevoke.isEmpty()) {
     StringBuilder sb = new StringBuilder();
     int size = failedToRevoke.size();
     for (String id : failedToRevoke) {
       Server server = serverManager.getServer(id);
       sb.append(server.getName()).append("@").append(server.getHostIp());
       if (--size > 0) {
         sb.append(" ");
       }
     }
     throw new ClusterNodeException(MessageFormat.format(res.getString("notAllNodesCouldBeReached"), cluster.getName(), sb.toString()));
   }
      cluster = getClusterById(cluster.getId());
      return cluster;
 }

 /**
  * Each candidate must pass isServerGoodForClustering with the entitlement check on, the given
  * version and the chosen add mode; all failures are gathered into one ClusterNodeException naming
  * every rejected server.
  */
 private void validateNodesGoodForClustering(String clusterName, List<String> newNodeServerIds,  String serversVersion, boolean checkDynamic) throws IOException, NotFoundException, RegistryException, ClusterNodeException {
   // must all be of the same version & must all be clusterable
   // this simply checks that all servers
   // are OK to join in the new cluster
   boolean serversNotGood = false;
   StringBuilder sb = new StringBuilder();
   for (String serverId : newNodeServerIds) {
     if (!isServerGoodForClustering(serverId, true, serversVersion, checkDynamic)) {
       if (serversNotGood) {
         sb.append(" ");
       }
       serversNotGood = true;
       Server server = serverManager.getServer(serverId, false);
       sb.append(server.getName()).append("@").append(server.getHostIp());
     }
   }
   if (serversNotGood) {
       throw new ClusterNodeException(MessageFormat.format(res.getString("addNodesToClusterServersNotGood"), clusterName, sb.toString()));
   }
}

private void disassociateAlertDefs(List<String> nodeServerIds) throws AccessException,
         RegistryException, NotFoundException {
     List<AlertDefinition> alertDefs = alertManager.getAlertDefinitions();
     for (AlertDefinition alertDef : alertDefs) {
         List<String> serverIdsForAlert = alertDef.getServerIds();
         for (String alertingServerId : serverIdsForAlert) {
             if (nodeServerIds.contains(alertingServerId)) {
                 if (serverIdsForAlert.size() > 1) {
                     List<ServerTypeDestination> serverDestinations = alertDef.getServerTypeDestinations();
                     ServerTypeDestination targetDest = null;
                     for (ServerTypeDestination dest : serverDestinations) {
                         if (null != alertingServerId && alertingServerId.equals(dest.getId())) {
                             targetDest = dest;
                             break;
                         }
                     }
                     if (null != targetDest) {
                         serverDestinations.remove(targetDest);
                         alertDef.setServerTypeDestinations(serverDestinations);
                     }
                 } else if (1 == serverIdsForAlert.size()) {
                     alertManager.deleteAlertDefinitions(alertDef.getId());
                 }
             }
         }
     }
 }
 
 /**
  * to be called last at the conclusion of all other changes
  * in effect, a single transaction with respect to the server
  * artifact
  * @param server
  * @throws Exception 
  */
 private synchronized void saveClusterStatus(Server server) throws Exception {
   // Up to 10 attempts with a 100 ms sleep after each failure, including the last, so total
   // waiting is at most about 1 second before the last exception is rethrown; the first successful
   // save ends the loop.
   int retries = 10;
   int sleep = 100;
   Exception lastException = null;
   while (retries-- > 0) {
       try {
           lastException = null;
           serverManager.saveServerOnly(server);
           break;
       } catch (Exception e) {
           lastException = e;
           try {
               Thread.sleep(sleep);
           } catch (Exception e2) {}
       }
   }
   if (null != lastException) {
       throw lastException;
   }
 }
 
 /**
  * Rejects a null cluster with IllegalArgumentException before the DAO is called; on a new cluster
  * this is where it gets the id that createCluster later uses for tickets and restart.
  */
 @Override
 public synchronized void save(Cluster cluster) throws NotFoundException, DuplicateItemException {
     if (null == cluster) {
         throw new IllegalArgumentException(res.getString("clusterIsNull"));
     }
     clusterDAO.save(cluster);
 }
 
 /**
  * Counts only the clusters the user may view, and listAll also computes flow counts, so any
  * permission or lookup failure makes the count 0 instead of an exception.
  */
 @Override
 public long getCount() {
     try {
         return listAll().size();
     } catch (Exception e) {
         // ok
     }
     return 0;
 }
 
 /**
  * Converts the AccessException from assertAccess into false, so a missing global SERVER_VIEW only
  * moves the check on to per-group access.
  */
 private boolean userHasServerViewPermissionsForAllServerGroups() {
     try {
         accessControlManager.assertAccess("SERVER_VIEW");
         return true;
     } catch (AccessException ae) {
         return false;
     }        
 }

 /**
  * Global SERVER_VIEW shows every cluster; otherwise a cluster is shown only if it has at least
  * one group and the user has SERVER_VIEW on every one of them. Any exception from the group
  * lookup or the check hides the cluster.
  */
 private boolean clusterWithViewPermissions(Cluster cluster) {
     if (userHasServerViewPermissionsForAllServerGroups()) {
         return true;
     }
     if (cluster.getGroupIds().isEmpty()) {
         return false;
     }

     for (String serverGroupId : cluster.getGroupIds()) {
         try {
             accessControlManager.assertAccess("SERVER_VIEW", serverManager.getServerGroup(serverGroupId));
         } catch (Exception ae) {
             return false;
         }       
     }
     return true;
 }

 /**
  * Keeps the input order and drops clusters the user may not view; the input list is not changed.
  */
 private List<Cluster> filterClustersWithViewPermissions(List<Cluster> clusters) {
     List<Cluster> clustersWithPermissions = new ArrayList<Cluster>();
     for (Cluster cluster : clusters) {
         if (clusterWithViewPermissions(cluster)) {
             clustersWithPermissions.add(cluster);
         }
     }
     return clustersWithPermissions;
 }

 @Override
 public List<Cluster> listAll() throws AccessException, 
                                                        NotFoundException, 
                                                        RegistryException, 
                                                        ServerDownException, 
                                                        IOException {
     // TODO:  post MVP, this needs to consider 
     // finer level of permissions granularity
     List<Cluster> clusters = filterClustersWithViewPermissions(clusterDAO.listAll());
     // Flow counts are filled in after filtering, so hidden clusters cost no flow lookups;
     // updateServiceStatus also asserts FLOW_LIST, so a user without it gets an exception rather
     // than a list.
     updateServiceStatus(clusters);
     return clusters;        
 }

 /**
  * Requires MANAGE_SERVER_GROUPS; the group link itself is written by the DAO.
  */
 @Override
 public void addClustersToGroup(Collection<String> clusterIds, String groupId) throws IOException, RepositoryException {
     accessControlManager.assertAccess("MANAGE_SERVER_GROUPS");
     clusterDAO.addClustersToGroup(clusterIds, groupId);
 }

 @Override
 public void removeClustersFromGroup(Collection<String> clusterIds, String groupId) throws IOException, RepositoryException {
     accessControlManager.assertAccess("MANAGE_SERVER_GROUPS");
     clusterDAO.removeClustersFromGroup(clusterIds, groupId);
 }
 
 /**
  * Maps each node server of each cluster to that cluster, without applying view filtering; a
  * server id listed by two clusters keeps whichever cluster the DAO lists later.
  */
 @Override
 public Map<Server, Cluster> getClusteredNodes() 
                                                        throws AccessException, 
                                                               NotFoundException, 
                                                               RegistryException, 
                                                               ServerDownException,
                                                               IOException 
 {
     Map<Server, Cluster> response = new HashMap<Server, Cluster>();
     for (Cluster cluster : clusterDAO.listAll()) {
         List<String> nodeServerIds = cluster.getNodeServerIds();
         // don't deep retrieve
         List<Server> nodes = serverIdsToServers(nodeServerIds, false);
         // Servers are loaded shallowly, so attachments are not fetched for this map.
         for (Server server : nodes) {
             response.put(server, cluster);
         }
     }
     return response;
 }
 
 /**
  * Same health, clusterability and remote entitlement filter as canCreateCluster, but every
  * qualifying node is collected instead of stopping at the first.
  */
 @Override
 public List<Server> getAvailableNodes() throws QueryException, AccessException, RegistryException, NotFoundException {
     List<Server> servers = clusterDAO.getAvailableNodes();
     List<Server> result = new ArrayList<Server>();
     if (null != servers && ! servers.isEmpty()) {
         for (Server server : servers) {
             String status = server.getHealth().getLastStatus();
             if ("ok".equalsIgnoreCase(status) && server.isClusterable()) {
                 RemoteContext.setServerId(server.getId());
                 if (hasClusterEntitlement(server.getVersion())) {
                     result.add(server);
                 }
             }
         }
     }
     return result;
 }
 
 @Override
 public List<Server> getNodes(String clusterId) throws AccessException, NotFoundException, RegistryException {
     Cluster cluster = clusterDAO.getClusterById(clusterId);
     List<Server> result = getNodes(cluster);
     return result;
 }

 /**
  * Defaults to a deep retrieve; the membership-tagging paths rely on this form.
  */
 private List<Server> serverIdsToServers(List<String> nodeServerIds) 
                                                              throws NotFoundException, 
                                                                     RegistryException 
 {
     return serverIdsToServers(nodeServerIds, true);
 }

 private List<Server> serverIdsToServers(List<String> nodeServerIds, 
                                      boolean deepRetrieve) 
                                                              throws NotFoundException, 
                                                                     RegistryException 
 {
     List<Server> result = new ArrayList<Server>();
     for (String serverId : nodeServerIds) {
         // don't worry about whether the user has access
         Server server = serverManager.getServer(serverId, deepRetrieve);
         // Ids for which the server manager returns null are skipped, so the result can be shorter
         // than the id list.
         if (null != server) {
             result.add(server);
         }
     }
     return result;
 }
 
 /**
  * Performs no permission check of its own; the ids come straight from the cluster definition.
  */
 private List<Server> getNodes(Cluster cluster) 
                                                                 throws AccessException, 
                                                                        NotFoundException, 
                                                                        RegistryException 
 {
     List<String> nodeServerIds = cluster.getNodeServerIds();
     List<Server> result = serverIdsToServers(nodeServerIds);
     return result;
 }

 /**
  * Filtered by view permission and filled with flow counts like listAll.
  */
 @Override
 public List<Cluster> getClustersForGroups(List<String> groupIds) throws AccessException, 
                                                           NotFoundException, 
                                                           RegistryException, ServerDownException, IOException {
     List<Cluster> result = filterClustersWithViewPermissions(clusterDAO.getClustersForGroups(groupIds));
     updateServiceStatus(result);
     return result;
 }

 @Override
 public List<Cluster> getClustersForGroup(String groupId) throws AccessException, 
         NotFoundException, 
         RegistryException, ServerDownException, IOException {
     List<Cluster> result = filterClustersWithViewPermissions(clusterDAO.getClustersForGroup(groupId));
     updateServiceStatus(result);
     return result;
 }

 /**
  * Returns every cluster the DAO finds for these nodes, with flow counts; no view filter is
  * applied.
  */
 @Override
 public List<Cluster> getClustersWithNodeIds(List<String> nodeServerIds) throws AccessException,
         NotFoundException, RegistryException, ServerDownException,
         IOException 
 {
     List<Cluster> result = clusterDAO.getClustersWithNodeIds(nodeServerIds);
     updateServiceStatus(result);
     return result;
 }
 
 /**
  * Returns the first cluster the DAO lists for this node, or null when there is none.
  */
 @Override
 public Cluster getClusterHavingNodeId(String nodeServerId) throws AccessException,
     NotFoundException, RegistryException, ServerDownException, IOException {
     List<Cluster> oneClusterList =
       getClustersWithNodeIds(Arrays.asList(new String[] {nodeServerId}));
     if (null != oneClusterList && ! oneClusterList.isEmpty()) {
       return oneClusterList.get(0);
     }
     return null;
 }


 /**
  * A failure for one group sets its count to 0 and moves on, so one bad group does not stop the
  * others; counts include only clusters the user may view.
  */
 @Override
 public void calculateGroupCounts(List<ServerGroup> serverGroups) 
                                                                   throws AccessException, NotFoundException, RegistryException 
 {
     for (ServerGroup group : serverGroups) {
         try {
             int count = getClustersForGroup(group.getId()).size();
             group.setClusterCount(count);                    
         } catch (Exception e) {
             group.setClusterCount(0);
         }
     }
 }

 public ServerManager getServerManager() {
     return serverManager;
 }

 public void setServerManager(ServerManager serverManager) {
     this.serverManager = serverManager;
 }

 public Registry getRegistry() {
     return registry;
 }

 public void setRegistry(Registry registry) {
     this.registry = registry;
 }

 public TypeManager getTypeManager() {
     return typeManager;
 }

 public void setTypeManager(TypeManager typeManager) {
     this.typeManager = typeManager;
 }

 public ClusterDAO getClusterDAO() {
     return clusterDAO;
 }

 public void setClusterDAO(ClusterDAO clusterDAO) {
     this.clusterDAO = clusterDAO;
 }

 /**
  * Loads by id and fills in flow counts; unlike the listing methods, no view filter is applied.
  */
 @Override
 public Cluster getClusterById(String clusterId) throws NotFoundException, AccessException,
         RegistryException, ServerDownException, IOException {
    Cluster result = clusterDAO.getClusterById(clusterId);
    updateServiceStatus(result);
    return result;
 }
 
 /**
  * More than one cluster with the name raises IllegalStateException; otherwise the first match is
  * returned with flow counts filled in.
  */
 @Override
 public Cluster getClusterByName(String name) throws NotFoundException, AccessException,
         RegistryException, ServerDownException, IOException {
    List<Cluster> clusters = clusterDAO.getClustersByName(name);
    if (clusters.size() > 1) {
        throw new IllegalStateException(MessageFormat.format(res.getString("clusterNamesMustBeUnique"), name));
    }
    Cluster result = clusters.get(0);
    updateServiceStatus(result);
    return result;
 }
 
 /**
  * Order: undeploy the cluster's deployments, revoke every node's ticket, call setFavorite for the
  * current user on each of its flows, clear the nodes' tags, delete the record, restart the nodes
  * whose revoke succeeded, then report unreachable nodes. Failures during the middle block become
  * RuntimeException; restart failures are ignored.
  */
 @Override
 public synchronized void deleteCluster(String clusterId) throws AccessException, 
         NotFoundException, 
         RegistryException, 
         ClusterNodeException, 
                             DuplicateItemException, 
                             ItemModifiedException, 
                             PolicyException, IOException {
     accessControlManager.assertAccess("SERVER_DISBAND_CLUSTER");
     // TODO:  This gets flaky when certain subset members of the set to be deleted are not in good standing
     Cluster cluster = clusterDAO.getClusterById(clusterId);
     // Runs before revocation, so deployments are re-targeted away from the cluster while the
     // nodes still hold their tickets.
     undeployAll(cluster);
     // Never throws; nodes that could not be reached come back in this list and are excluded from
     // the restart below.
     List<String> failedToRevoke = revokeTickets(cluster);
     try {
         List<Flow> flows = flowManager.listFlowsForCluster(clusterId, false);
         for (Flow flow : flows) {
              // Flows are listed without the extra argument that updateServiceStatus sets to true,
              // and setFavorite is called with the cluster id and each flow's id.
              favoriteManager.setFavorite(SecurityUtils.getCurrentUser().getId(), clusterId, true, flow.getFlowId(), "flow", false);
         }
         List<Server> nodeServers = getNodes(cluster);
         for (Server nodeServer : nodeServers) {
             nodeServer.setClusterStatus(null);
             saveClusterStatus(nodeServer);
         }
         
         // The record is deleted only after every node is untagged; a failed tag save stops before
         // deletion and leaves the record in place.
         clusterDAO.deleteCluster(clusterId);
     } catch (AccessException e) {
         throw new RuntimeException(e);
     } catch (NotFoundException e) {
         throw new RuntimeException(e);
     } catch (RegistryException e) {
         throw new RuntimeException(e);
     } catch (Exception e) {
         throw new RuntimeException(e);
     }
     // restart the nodes whose tickets were revoked
     try {
         // Example: nodes [a, b, c] with revoke failing on b restarts [a, c] and later reports b
         // as unreachable.
         List<String> toRestart = new ArrayList<String>(cluster.getNodeServerIds());
         toRestart.removeAll(failedToRevoke);
         restartServers(toRestart);
     } catch (Throwable t) {
         // ignore
     }
     // Thrown after the record is already deleted, so the exception reports unreachable nodes
     // rather than a failed deletion.
     if (null != failedToRevoke && ! failedToRevoke.isEmpty()) {
         StringBuilder sb = new StringBuilder();
         int size = failedToRevoke.size();
         for (String id : failedToRevoke) {
             Server server = serverManager.getServer(id);
             sb.append(server.getName()).append("@").append(server.getHostIp());
             if (--size > 0) {
                 sb.append(" ");
             }
         }
         throw new ClusterNodeException(MessageFormat.format(res.getString("notAllNodesCouldBeReached"), cluster.getName(), sb.toString()));
     }
 }

 /**
  * Applies the per-cluster count to each cluster in turn; the first exception stops the rest.
  */
 private void updateServiceStatus(List<Cluster> clusters) throws AccessException,
         NotFoundException, RegistryException, ServerDownException,
         IOException {
     for (Cluster cluster : clusters) {
         updateServiceStatus(cluster);
     }
 }

 /**
  * Counts distinct flows rather than flow instances, since a flow deployed on several nodes is
  * listed once per node. The -1 values are written first, so if flow listing throws, the cluster
  * keeps -1 for total and running.
  */
 private void updateServiceStatus(Cluster cluster) throws ServerDownException,
         AccessException, NotFoundException, RegistryException, IOException {
     accessControlManager.assertAccess("FLOW_LIST");
     cluster.setTotalServices(-1);
     cluster.setRunningServices(-1);
     List<Flow> flows = flowManager.listFlowsForCluster(cluster.getId(), true);
     // Groups flow instances by FlowId, so the total is the number of distinct flows: instances A,
     // A and B give a total of 2.
     Map<FlowId, List<Flow>> uniqueFlowGroups = new HashMap<FlowId, List<Flow>>();
     for (Flow flow : flows) {
       FlowId id = flow.getFlowId();
       List<Flow> flowsForId = uniqueFlowGroups.get(id);
       if (null == flowsForId) {
         flowsForId = new ArrayList<Flow>();
         uniqueFlowGroups.put(id, flowsForId);
       }
       flowsForId.add(flow);
     }
     int totalServices = uniqueFlowGroups.size();
     int runningServices = 0;
     int pausedServices = 0;
     int stoppedServices = 0;
     for (List<Flow> flowGroup : uniqueFlowGroups.values()) {
         Iterator iterator = flowGroup.iterator();
       // Only the first instance in each group sets its state; e.g. if A is listed RUNNING then
       // STOPPED, A counts as running. STOPPING counts as stopped, and any other status aborts
       // with RuntimeException.
       if (iterator.hasNext()) {
         Flow flow = (Flow) iterator.next();
         if (flow.getStatus().equals(FlowStatus.RUNNING)) {
           runningServices++;
         } else if (flow.getStatus().equals(FlowStatus.PAUSED)) {
           pausedServices++;
         } else if (flow.getStatus().equals(FlowStatus.STOPPED)
               || flow.getStatus().equals(FlowStatus.STOPPING) ) {
           stoppedServices++;
         } else {
           throw new RuntimeException(res.getString("unhandledOrUnknownFlowStatus") + flow.getStatus());
         }
       }
     }
     cluster.setTotalServices(totalServices);
     cluster.setPausedServices(pausedServices);
     cluster.setStoppedServices(stoppedServices);
     cluster.setRunningServices(runningServices);
 }
 
 /**
  * Finds deployments whose latest version targets this cluster, comparing ids with any "local$"
  * prefix removed, then resubmits each one's targets without the cluster so it is undeployed from
  * it.
  */
 private void undeployAll(Cluster cluster) throws NotFoundException, 
               RegistryException, DuplicateItemException, ItemModifiedException, PolicyException, IOException {
     List<Deployment> allDeployments = deploymentManager.list();
     List<Deployment> clusterDeployments = new ArrayList<Deployment>();
     String clusterId = cluster.getId();
     for (Deployment deployment : allDeployments) {
         List<String> existingTargetClusterIds = deployment.getLatest().getClusterIds();
         // Both sides are stripped so that "local$c1" and "c1" count as the same cluster.
         if (stripLocalWorkspace(existingTargetClusterIds).contains(stripLocalWorkspace(clusterId))) {
             clusterDeployments.add(deployment);
         }
     }
     for (Deployment deployment : clusterDeployments) {
         Set<String> serverIds = new HashSet<String>();
         serverIds.addAll(deployment.getLatest().getClusterIds());
         serverIds.addAll(deployment.getLatest().getServerIds());
         // Removes every target equal to the cluster id after stripping, e.g. both "c1" and
         // "local$c1", while servers and other clusters stay.
         for (Iterator<String> it = serverIds.iterator(); it.hasNext();) {
             if (stripLocalWorkspace(it.next()).equals(stripLocalWorkspace(clusterId))) {
                 it.remove();
             }
         }
         deploymentManager.changeDeploymentServers(deployment, serverIds);
     }
 }

 /**
  * A deployment is included if its latest server targets contain a node id directly, or contain
  * any group id gathered from the nodes' groups so far. The group set lives outside the loop, so
  * ids found while checking one deployment are reused for later ones.
  */
 private List<Deployment> getDeploymentsWithNodesAsTargets(List<String> nodeIds) 
               throws NotFoundException, RegistryException, DuplicateItemException, PolicyException, IOException {
     List<Deployment> allDeployments = deploymentManager.list();
     List<Deployment> result = new ArrayList<Deployment>();
     // note that this is a union of any deployment that any of the nodes has
     Set<String> groupIds = new HashSet<String>();
     for (Deployment deployment : allDeployments) {
       // Breaking on a direct match skips group collection for the remaining nodes of that
       // deployment, but their groups are collected while scanning any later deployment.
       List<String> existingTargetIds = deployment.getLatest().getServerIds();
       for (String serverId : nodeIds) {
             if (existingTargetIds.contains(serverId)) {
                 result.add(deployment);
                 break; // to next deployment
             }
             Server server = serverManager.getServer(serverId);
             List<ServerGroup> groups = server.getGroups();
             for (ServerGroup group : groups) {
                 String groupId = group.getId();
                 groupIds.add(groupId);
             }
         }
         for (String groupId : groupIds) {
           // The contains check stops a deployment already added by a direct match from being
           // added a second time through a group.
           if (existingTargetIds.contains(groupId) && ! result.contains(deployment)) {
               result.add(deployment);
               break; // to next deployment
           }
         }
     }
     return result;
 }

 /**
  * Edits the latest version's server id list in place and sets it back; the deployment is not
  * saved here.
  */
 private void removeFromDeployments(List<String> nodeServerIds, 
                                    List<Deployment> deployments) throws AccessException, 
                                                                         NotFoundException, 
                                                                         RegistryException, 
                                                                         MalformedURLException, 
                                                                         PolicyException, 
                                                                         Exception {
   // strip out each of the deleted nodes from each deployment
   // - it will be undeployed
   for (Deployment deployment : deployments) {
     for (String serverId : nodeServerIds) {
       List<String> deploymentServerIds = deployment.getLatest().getServerIds();
       if (deploymentServerIds.contains(serverId)) {
         deploymentServerIds.remove(serverId);
       }
       deployment.getLatest().setServerIds(deploymentServerIds);
     }
   }
 }

 /**
  * Asks the deployment manager to detach each node from each of its current groups; it must run
  * while the servers still list their groups.
  */
 private void undeployFromGroups(List<String> nodeServerIds) throws AccessException,
         NotFoundException, RegistryException, PolicyException {
     for (String serverId : nodeServerIds) {
         Server server = serverManager.getServer(serverId);
         List<ServerGroup> groups = server.getGroups();
         for (ServerGroup group : groups) {
             String groupId = group.getId();
             deploymentManager.detachServerFromGroup(serverId, groupId);
         }
     }
 }

 /**
  * Empties and saves each node's group list; run after undeployFromGroups, which reads those
  * groups.
  */
 private void removeFromGroups(List<String> nodeServerIds) 
                                                                 throws AccessException, 
                                                                        NotFoundException, 
                                                                        RegistryException, 
                                                                        MalformedURLException, 
                                                                        PolicyException, Exception 
 {
     for (String serverId : nodeServerIds) {
         Server server = serverManager.getServer(serverId);
         server.setGroups(Collections.EMPTY_LIST);
         serverManager.saveServerOnly(server);
     }
 }
 
 /**
  * All the given deployments are undeployed in one call, by id, in the order given.
  */
 private void forceUndeploy(List<Deployment> deployments) throws NotFoundException, 
                                                                         RegistryException, 
                                                                         DuplicateItemException, 
                                                                         ItemModifiedException, 
                                                                         PolicyException, IOException, DeploymentException {
     List<String> deploymentIds = new LinkedList<String>();
     for (Deployment deployment : deployments) {
         deploymentIds.add(deployment.getId());
     }
     deploymentManager.undeploy(deploymentIds);
 }
 
 private List<String> stripLocalWorkspace(List<String> ids) {
     List<String> result = new ArrayList<String>();
     for (String id : ids) {
         result.add(stripLocalWorkspace(id));
     }
     return result;
 }
 
 /**
  * Example: "local$c1" becomes "c1"; ids without the prefix are returned unchanged.
  */
 private String stripLocalWorkspace(String id) {
     String result = id;
     String localWorkspaceScope = "local$";
     if (result.startsWith(localWorkspaceScope)) {
         result = result.substring(localWorkspaceScope.length());
     }
     return result;
 }
 
 private List<String> revokeTickets(Cluster cluster) {
   return revokeServerTickets(cluster.getNodeServerIds());
 }

 /**
  * Every node is attempted even after a failure; each node whose revoke throws anything,
  * connection failure or otherwise, is logged and returned, so callers decide how to report them.
  */
 private List<String> revokeServerTickets(List<String> serverIds) {
   List<String> result = new ArrayList<String>();
   for (String nodeId : serverIds) {
       RemoteContext.setServerId(nodeId);
       try {
           clusterNodeService.revokeTicket();
       } catch (RemoteConnectFailureException e) {
           logger.warn("Could not revoke ticket on node " + nodeId + ": " + e.getMessage());
               result.add(nodeId);
       } catch (Throwable e) {
           logger.warn("Could not revoke ticket on node " + nodeId + ": " + e.getMessage());
               result.add(nodeId);
       }
   }
   return result;
 }
 
 /**
  * Clusters are deleted in list order; an exception from one deleteCluster stops the loop, leaving
  * later ids untouched.
  */
 @Override
 public synchronized Map<String, String> deleteClusters(List<String> clusterIds) throws AccessException,
 NotFoundException, RegistryException, ClusterNodeException, DuplicateItemException, ItemModifiedException, PolicyException, IOException {
 Map<String, String> result = new HashMap<String, String>();
 for (String clusterId : clusterIds) {
   deleteCluster(clusterId);
}
 return result;
}
 
 /**
  * Looks up clusters matching the text, at most limit of them, computes their flow counts, and
  * returns CLUSTER-type destinations with id, name and version; the FLOW_LIST check inside
  * updateServiceStatus applies here too.
  */
 @Override
 public List<ServerTypeDestination> suggestClusters(String text, int limit) throws AccessException,
         NotFoundException, RegistryException, ServerDownException, IOException {
     List<ServerTypeDestination> result = new ArrayList<ServerTypeDestination>();
     List<Cluster> clusters = clusterDAO.find(text, limit);
     updateServiceStatus(clusters);
     for (Cluster cluster : clusters) {
       ServerTypeDestination destination = new ServerTypeDestination();
       destination.setDestinationType(ServerTypeDestination.DestinationType.CLUSTER);
       destination.setId(cluster.getId());
       destination.setName(cluster.getName());
       destination.setVersion(cluster.getVersion());
       result.add(destination);
     }
     return result;
 }
 
 /**
  * Attempts a stop on each node that reports "ok"; other nodes count as not succeeded. Example: 3
  * nodes with 2 stopped gives PARTIAL, 3 gives SUCCESS, 0 gives ERROR; an empty cluster has 0 of 0
  * and gives SUCCESS.
  */
 @Override
 public synchronized ClusterActionResult stopCluster(String clusterId) throws AccessException,
         NotFoundException, RegistryException {
    ClusterActionResult result = new ClusterActionResult();
    Cluster cluster = clusterDAO.getClusterById(clusterId);
    
    int numSucceeded = 0;
    int numNodes = cluster.getNodeServerIds().size();
    for (String nodeId : cluster.getNodeServerIds()) {
        Server server = serverManager.getServer(nodeId);
        // A server that is null or has no health record is not skipped here and is passed to stop.
        if (null != server                           && 
                                  null != server.getHealth()   && 
                                  ! "ok".equalsIgnoreCase(server.getHealth().getLastStatus())) {
            // no use stopping what can't be stopped
            continue;
        } 
        try {
            serverManager.stop(nodeId);
            numSucceeded++;
        } catch (Exception e) {
            // no use raising here - other servers could have still stopped
        }
    }
    if (numNodes == numSucceeded) {
        result.setResultCode(ClusterActionResult.ResultCode.SUCCESS);
    } else if (numSucceeded > 0 && numSucceeded < numNodes) {
        result.setResultCode(ClusterActionResult.ResultCode.PARTIAL);
    } else {
        result.setResultCode(ClusterActionResult.ResultCode.ERROR);
    }
    return result;
 }

 public DeploymentManager getDeploymentManager() {
     return deploymentManager;
 }

 public void setDeploymentManager(DeploymentManager deploymentManager) {
     this.deploymentManager = deploymentManager;
 }

 public SessionFactory getSessionFactory() {
     return sessionFactory;
 }

 public void setSessionFactory(SessionFactory sessionFactory) {
     this.sessionFactory = sessionFactory;
 }
 
 public FlowManager getFlowManager() {
     return flowManager;
 }

 public void setFlowManager(FlowManager flowManager) {
     this.flowManager = flowManager;
 }
 
 public FavoriteManager getFavoriteManager() {
     return favoriteManager;
 }

 public void setFavoriteManager(FavoriteManager favoriteManager) {
     this.favoriteManager = favoriteManager;
 }

 public AccessControlManager getAccessControlManager() {
     return accessControlManager;
 }

 public void setAccessControlManager(AccessControlManager accessControlManager) {
     this.accessControlManager = accessControlManager;
 }

 public AlertManager getAlertManager() {
     return alertManager;
 }

 public void setAlertManager(AlertManager alertManager) {
     this.alertManager = alertManager;
 }

public ClusterNodeService getClusterNodeService() {
  return clusterNodeService;
}

public void setClusterNodeService(ClusterNodeService clusterNodeService) {
  this.clusterNodeService = clusterNodeService;
}

/**
 * True when the version is at or above the unicast threshold: "3.4.1" and "3.5.0" give true,
 * "3.4.0" gives false; a string Version.parse cannot read raises its exception to the caller.
 */
@Override
public boolean supportMulticastDisabled(String version) {
  // return true if is in the range of versions that support unicast deployment
  return unicastVersion.compareTo(Version.parse(version)) <= 0;
}
}
