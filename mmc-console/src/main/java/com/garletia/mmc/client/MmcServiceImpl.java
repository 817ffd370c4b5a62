/*
 * Serves the console's remote procedure calls by passing each request to the server, cluster,
 * flow, deployment, audit, favorite, thread, pool and chart services injected through the setters,
 * and by turning their results into transfer objects and paging results the client can display.
 * Nearly every method wraps one backend call and turns its failures into RPCException, most of
 * them through translateException, which logs the failure and returns ServerDownException
 * unchanged. Methods that query one running server first put the server id on RemoteContext and
 * only then call the adaptors. Bulk operations loop over ids, carry on after a failure and return
 * the ids that failed, with their messages. Deployment listings are filtered by view permission
 * through a per-user cache held in two maps until clearDeploymentsCache empties them.
 */
package com.garletia.mmc.client;

import com.extjs.gxt.ui.client.data.BaseListLoadResult;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.garletia.common.agent.system.SystemInformation;
import com.garletia.common.agent.thread.ThreadStackElement;
import com.garletia.common.agent.thread.ThreadsService;
import com.garletia.common.charts.ChartService;
import com.garletia.common.client.AbstractServerService;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.common.util.Exceptions;
import com.garletia.discovery.ServerIdentifier;
import com.garletia.mmc.Application;
import com.garletia.mmc.AuditManager;
import com.garletia.mmc.AuditMessageHolder;
import com.garletia.mmc.AuditMessages;
import com.garletia.mmc.AuditStartedResponse;
import com.garletia.mmc.AuditStatus;
import com.garletia.mmc.ClusterData;
import com.garletia.mmc.ClusterManager;
import com.garletia.mmc.DeploymentException;
import com.garletia.mmc.DeploymentManager;
import com.garletia.mmc.Endpoint;
import com.garletia.mmc.FavoriteManager;
import com.garletia.mmc.Flow;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.FlowManager;
import com.garletia.mmc.MuleServerTypeDestination;
import com.garletia.mmc.MuleTargetId;
import com.garletia.mmc.PropertyMap;
import com.garletia.mmc.Router;
import com.garletia.mmc.Server;
import com.garletia.mmc.ServerDownException;
import com.garletia.mmc.ServerFlowId;
import com.garletia.mmc.ServerManager;
import com.garletia.mmc.ServiceFavorite;
import com.garletia.mmc.ThreadPoolInfo;
import com.garletia.mmc.adaptor.MuleContextServiceAdaptor;
import com.garletia.mmc.adaptor.PoolServiceAdaptor;
import com.garletia.mmc.adaptor.SystemServiceAdaptor;
import com.garletia.mmc.agent.v3.dto.MuleContextInfo;
import com.garletia.mmc.agent.v3.exception.AuditNotEnabledException;
import com.garletia.mmc.agent.v3.exception.ClusterNodeException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.ItemModifiedException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.ee.common.dto.AlreadyPairedException;
import org.mule.galaxy.ee.common.dto.ApplicationDescriptor;
import org.mule.galaxy.ee.common.dto.ChartDefinition;
import org.mule.galaxy.ee.common.dto.Cluster;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.PairingException;
import org.mule.galaxy.ee.common.dto.RunningApplication;
import org.mule.galaxy.ee.common.dto.RuntimeInformation;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerHealth;
import org.mule.galaxy.ee.common.dto.ServerHealthPortletInfo;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.ee.common.dto.SunThread;
import org.mule.galaxy.ee.common.dto.ThreadStackResult;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.User;
import org.mule.galaxy.util.SecurityUtils;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemExistsException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;
import org.springmodules.jcr.JcrSystemException;

/**
 * Collaborators arrive only through the setters, and no method checks them for null, so each one
 * must be set before the calls that use it.
 */
public class MmcServiceImpl extends AbstractServerService implements MmcService {

    private final Log log = LogFactory.getLog(getClass());
    private ServerManager serverManager;
    private ThreadsService threadsService;
    private AuditManager auditManager;
    private SystemServiceAdaptor systemServiceAdaptor;
    private MuleContextServiceAdaptor muleContextServiceAdaptor;
    private FavoriteManager favoriteManager;
    private PoolServiceAdaptor poolServiceAdaptor;
    private DeploymentManager deploymentManager;
    private FlowManager flowManager;
    private ClusterManager clusterManager;
    private ChartService chartService;

    /**
     * Per-user cache of the deployments the user was found allowed to view, keyed by user id.
     * filterDeploymentsWithViewPermissions replaces a user's entry on each call, and
     * clearDeploymentsCache empties the whole map.
     */
    private Map<String,List<Deployment>> cachedDeploymentsWithPermissions = new HashMap<String,List<Deployment>>();
    /**
     * Counterpart of the map above. It holds the deployments the user was found not allowed to
     * view, so those are not checked again until the cache is cleared.
     */
    private Map<String,List<Deployment>> cachedDeploymentsWithoutPermissions = new HashMap<String,List<Deployment>>();

    public ClusterManager getClusterManager() {
        return this.clusterManager;
    }

    public void setClusterManager(ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }

    public void setServerManager(ServerManager serverManager) {
        this.serverManager = serverManager;
    }

    /**
     * Returns the id of the newly registered server. A PairingException reaches the caller
     * unchanged after a hint is logged. A malformed URL becomes a fixed message and is not logged.
     * Any other failure is logged and passed on as an RPCException that carries only its message.
     */
    public String register(String name, String url, List<String> groupIds) throws RPCException, ItemNotFoundException, PairingException {
        try {
            return serverManager.register(name, url, groupIds).getId();
        } catch (PairingException e) {
            log.error("Server may have been previously registered. If so, remove <MULE_HOME>/.mule/.agent/truststore.jks and retry");
            throw e;
        } catch (DuplicateItemException e) {
            log.error(e);
            throw new RPCException(e.getMessage());
        } catch (RegistryException e) {
            log.error(e);
            throw new RPCException(e.getMessage());
        } catch (PolicyException e) {
            log.error(e);
            throw new RPCException(e.getMessage());
        } catch (MalformedURLException e) {
            throw new RPCException("Invalid URL format.");
        } catch (Exception e) {
            log.error("Could not register server.", e);
            throw new RPCException(e.getMessage());
        }
    }

    /**
     * Registers several servers in one call. The manager reports per-server failures as a map of
     * exceptions, and toWebErrors rewrites that map in place, so the map returned is the manager's
     * own map holding client-side exception types. Failures of the whole call are mapped
     * separately, and NotFoundException becomes an ItemNotFoundException with no message.
     */
    public Map<String, Exception> register(Map<String, String> idAndName,
                                           List<String> groupIds) throws RPCException, ItemNotFoundException {
        try {
            Map<String, Exception> errors = serverManager.register(idAndName, groupIds);
            // The return value is not needed, because toWebErrors changes the values of this same
            // map.
            toWebErrors(errors);
            return errors;
        } catch (RegistryException e) {
            log.error(e);
            throw new RPCException(e.getMessage());
        } catch (NotFoundException e) {
            throw new ItemNotFoundException();
        } catch (AccessException e) {
            throw translateException(e);
        }
    }

    public PagingLoadResult<Server> getServers(int start, int count) throws RPCException {
        // The cast selects the single-group overload. A null group id then reaches the list
        // overload as a null list, not as a one-element list.
        return getServers((String)null, start, count);
    }

    public Long getServersCount() {
        return serverManager.getServerCount("all");
    }

    /**
     * Logs every exception it is given and returns the client exception instead of throwing it, so
     * callers write throw translateException(e). A ServerDownException is handed back as it is and
     * keeps its type for the client. Every other exception goes through Exceptions.translate.
     */
    protected RPCException translateException(Exception exception) {
        log.error(exception);
        if (exception instanceof ServerDownException) {
            return (ServerDownException) exception;
        }
        return Exceptions.translate(exception);
    }

    /**
     * The total given to the paging result is the manager's full count, not the size of this page,
     * so the client can work out how many pages exist.
     */
    private PagingLoadResult<Server> getServers(List<String> serverGroupIds, int start, int count) throws RPCException {
        try {
            Results<Server> results = serverManager.getServersForGroups(serverGroupIds, start, count, null);
            return new BasePagingLoadResult<Server>(results.getData(), start, (int) results.getTotal());
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    /**
     * Returns only the ids for one page of the groups' servers. getDeploymentPortlet uses it to
     * choose the servers whose deployments it collects.
     */
    private List<String> getServerIds(List<String> serverGroupIds, int start, int count) throws RPCException {
        try {
            return serverManager.getServerIdsForGroups(serverGroupIds, start, count, null);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public PagingLoadResult<Server> getServers(String serverGroupId, int start, int count) throws RPCException {
        List<String> ids = serverGroupId != null ? Arrays.asList(serverGroupId) : null;
        return getServers(ids, start, count);
    }

    /**
     * Merges the servers and clusters of the given groups into one list sorted by name, then pages
     * that list here. The merged order is known only after sorting, so servers are fetched from
     * offset 0 up to start + count, and all clusters are fetched. Example: start 20 and count 10
     * load the first 30 servers plus every cluster, sort them, and keep entries 20 to 29. The
     * total is the full server count plus the number of clusters.
     */
    public PagingLoadResult<MuleServerTypeDestination> getDestinations(List<String> groupIds, int start, int count) throws RPCException {
        try {
            // A count of zero or less is passed through unchanged, and page() below then keeps
            // every entry from start onwards.
            Results<Server> servers = serverManager.getServersForGroups(groupIds, 0, count > 0 ? start + count : count, null);
            List<Cluster> clusters = clusterManager.getClustersForGroups(groupIds);

            List<MuleServerTypeDestination> destinations = new ArrayList<MuleServerTypeDestination>();
            for(Server server : servers.getData()){
                destinations.add(new MuleServerTypeDestination(server));
            }
            for(Cluster cluster : clusters){
                ClusterData clusterData = toClusterDTO(cluster);
                destinations.add(new MuleServerTypeDestination(clusterData));
            }

            //Sort the destinations rather merged from servers and clusters by name
            Collections.sort(destinations, new Comparator<MuleServerTypeDestination>() {
                // A null name sorts before a named destination. Other names are compared ignoring
                // case, so "alpha" comes before "Beta".
                public int compare(MuleServerTypeDestination d1, MuleServerTypeDestination d2) {
                    String name1 = d1.getName();
                    String name2 = d2.getName();
                    if (null == name1) return -1;
                    if (null == name2) return 1;
                    return name1.compareToIgnoreCase(name2);
            }});
            return new BasePagingLoadResult<MuleServerTypeDestination>(page(start, count, destinations), start, (int) servers.getTotal() + clusters.size());
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    /**
     * Returns null, not an empty map, when every server was unregistered. Otherwise it returns the
     * failures keyed by server id, after toWebErrors has rewritten them.
     */
    public Map<String, Exception> unregisterServers(Collection<String> ids) throws RPCException {
        Map<String, Exception> exceptions;
        try {
            exceptions = serverManager.unregisterServers(ids);
        } catch (Exception e) {
            throw translateException(e);
        }
        if (exceptions != null && exceptions.size() > 0) {
            return toWebErrors(exceptions);
        }
        return null;
    }

    /**
     * A NotFoundException becomes an ItemNotFoundException with no message and is not logged.
     * Other failures go through translateException.
     */
    public void addToGroup(Collection<String> serverIds, String groupId) throws ItemNotFoundException, RPCException {
        try {
            serverManager.addServersToGroup(serverIds, groupId);
        } catch (NotFoundException e) {
            throw new ItemNotFoundException();
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    /**
     * Adds the servers as nodes of an existing cluster and returns the updated cluster as a
     * ClusterData. Each listed checked exception becomes an RPCException that carries only its
     * message and is not logged. Unchecked exceptions pass through unchanged.
     */
    public ClusterData addToCluster(List<String> serverIds, String clusterId) throws RPCException {
        Cluster cluster = null;
        ClusterData result = null;
        try {
            cluster = clusterManager.addNodesToExistingCluster(clusterId, serverIds);
            result = toClusterDTO(cluster);
            return result;
        } catch (DeploymentException e) {
            throw new RPCException(e.getMessage());
        } catch (IOException e) {
            throw new RPCException(e.getMessage());
        } catch (RegistryException e) {
            throw new RPCException(e.getMessage());
        } catch (NotFoundException e) {
            throw new RPCException(e.getMessage());
        } catch (PolicyException e) {
            throw new RPCException(e.getMessage());
        } catch (ClusterNodeException e) {
            throw new RPCException(e.getMessage());
        } catch (AccessException e) {
            throw new RPCException(e.getMessage());
        } catch (ServerDownException e) {
            throw new RPCException(e.getMessage());
        } catch (DuplicateItemException e) {
            throw new RPCException(e.getMessage());
        } catch (ItemModifiedException e) {
            throw new RPCException(e.getMessage());
        }

    }

    /**
     * Mirror of addToCluster: removes the nodes from the cluster and maps the same exceptions in
     * the same way.
     */
    public ClusterData removeFromCluster(List<String> serverIds, String clusterId) throws RPCException {
        Cluster cluster = null;
        ClusterData result = null;
        try {
            cluster = clusterManager.removeNodesFromExistingCluster(clusterId, serverIds);
            result = toClusterDTO(cluster);
            return result;
        } catch (DeploymentException e) {
            throw new RPCException(e.getMessage());
        } catch (IOException e) {
            throw new RPCException(e.getMessage());
        } catch (RegistryException e) {
            throw new RPCException(e.getMessage());
        } catch (NotFoundException e) {
            throw new RPCException(e.getMessage());
        } catch (PolicyException e) {
            throw new RPCException(e.getMessage());
        } catch (ClusterNodeException e) {
            throw new RPCException(e.getMessage());
        } catch (AccessException e) {
            throw new RPCException(e.getMessage());
        } catch (ServerDownException e) {
            throw new RPCException(e.getMessage());
        } catch (DuplicateItemException e) {
            throw new RPCException(e.getMessage());
        } catch (ItemModifiedException e) {
            throw new RPCException(e.getMessage());
        }
    }

    /**
     * Passes the cluster ids and the group id to the cluster manager unchanged. Every failure goes
     * through translateException.
     */
    public void addClustersToGroup(Collection<String> clusterIds, String groupId) throws RPCException {
        try {
            clusterManager.addClustersToGroup(clusterIds, groupId);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    /**
     * Same mapping as addToGroup: a missing item becomes ItemNotFoundException, and anything else
     * is translated and logged.
     */
    public void removeFromGroup(Collection<String> serverIds, String groupId) throws ItemNotFoundException, RPCException {
        try {
            serverManager.removeServersFromGroup(serverIds, groupId);
        } catch (NotFoundException e) {
            throw new ItemNotFoundException();
        } catch(Exception e){
            throw translateException(e);
        }
    }


    public void removeClustersFromGroup(Collection<String> clusterIds, String groupId) throws RPCException {
        try {
            clusterManager.removeClustersFromGroup(clusterIds, groupId);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    /**
     * Rewrites the exception values of the map in place and returns the same map.
     * AlreadyPairedException is kept, so the client can tell that case apart.
     * DuplicateItemException becomes ItemExistsException. Anything else is logged and replaced by
     * an RPCException that carries only the original message.
     */
    private Map<String, Exception> toWebErrors(Map<String, Exception> errors) {
        for (Map.Entry<String, Exception> e : errors.entrySet()) {
            Exception value = e.getValue();
            if (!(value instanceof AlreadyPairedException)) {
                if (value instanceof DuplicateItemException) {
                    value = new ItemExistsException();
                } else {
                    log.error(e);
                    value = new RPCException(value.getMessage());
                }
            }
            // Entry.setValue replaces only the value during iteration and leaves the keys alone,
            // so changing the map inside this loop does not disturb the iteration.
            e.setValue(value);
        }
        return errors;
    }

    /**
     * Deletes a server group after first taking every cluster out of it. If that step fails, the
     * group is not deleted. The method returns true whenever it completes without an exception.
     */
    public boolean deleteServerGroup(String id) throws RPCException {
        try {
            List<Cluster> clusters = clusterManager.getClustersForGroup(id);
            List<String> clusterIds = new ArrayList<String>();
            for(Cluster cluster : clusters) {
                clusterIds.add(cluster.getId());
            }
            // Runs before the group is deleted, so the group is removed only after its clusters
            // have been taken out of it.
            clusterManager.removeClustersFromGroup(clusterIds, id);

            serverManager.deleteServerGroup(id);
            return true;
        } catch (AccessException e) {
            throw translateException(e);
        } catch (NotFoundException e) {
            throw translateException(e);
        } catch (RegistryException e) {
            throw translateException(e);
        } catch (IOException e) {
            throw translateException(e);
        } catch (RepositoryException e) {
            throw translateException(e);
        }
    }

    /**
     * Server counts come from the server manager. When counts are requested, the cluster manager
     * then calculates cluster counts on the same group objects. With calculateCounts false, both
     * counting steps are skipped.
     */
    public List<ServerGroup> getServerGroups(boolean calculateCounts) throws RPCException {
        try {
            List<ServerGroup> result = serverManager.getServerGroups(calculateCounts);
            if (calculateCounts) clusterManager.calculateGroupCounts(result);
            return result;
        } catch(Exception e) {
            throw translateException(e);
        }
    }

    public List<ServerGroup> getServerGroupsWithoutChildren() throws RPCException {
        try {
            return serverManager.getServerGroupsWithoutChildren();
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public String saveServerGroup(ServerGroup group) throws ItemNotFoundException, RPCException {
        try {
            return serverManager.saveServerGroup(group);
        } catch (NotFoundException e) {
            throw new ItemNotFoundException();
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public Server getServer(String id) throws ItemNotFoundException, RPCException {
        try {
            return serverManager.getServer(id);
        } catch (NotFoundException e) {
            throw new ItemNotFoundException();
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    /**
     * Converts each discovered server identifier with toWeb. The total given to the paging result
     * is the size of this page, not the number of all discovered servers, so the client sees no
     * further pages. Only AccessException is caught here.
     */
    public PagingLoadResult<Server> getDiscoveredServers(int start, int count) throws RPCException {
        List<Server> smodels = new ArrayList<Server>();
        try {
            for (ServerIdentifier ws : serverManager.getDiscoveredServers(start, count)) {
                Server sm = toWeb(ws);
                smodels.add(sm);
            }
        } catch (AccessException e) {
            throw translateException(e);
        }
        return new BasePagingLoadResult<Server>(smodels, start, smodels.size());
    }

    /**
     * Assembles the agent URL as plain HTTP from the identifier's host and port, with a fixed
     * path. The identifier's type is stored as the server version. The instance id is read from
     * the configuration map only when that map exists.
     */
    private Server toWeb(ServerIdentifier ws) {
        Server s = new Server(ws.getId(), ws.getName());
        s.setHostIp(ws.getHost());
        s.setAgentUrl("http://" + ws.getHost() + ":" + ws.getPort() + "/mmc-support");
        s.setVersion(ws.getType());
        String agentVersion = ws.getAgentVersion();
        s.setAgentVersion(agentVersion);
        
        Map<String, String> conf = ws.getConfiguration();
        if (conf != null) {
            String instanceId = conf.get("instanceId");
            s.setInstanceId(instanceId);
        }
        return s;
    }

    /**
     * Collects four groups of name/value pairs for one server, each tagged with its group label:
     * environment variables, system properties, JVM startup arguments and context properties, in
     * that order. The server id is set on RemoteContext before any adaptor call. A failure in any
     * group fails the whole call.
     */
    public List<PropertyMap> listAllServerProperties(String serverId) throws RPCException {

        RemoteContext.setServerId(serverId);
        List<PropertyMap> dtos = new ArrayList<PropertyMap>();

        try {
            Map<String, String> envVar = systemServiceAdaptor.getEnvironmentVariables();
            Map<String, String> sysVar = systemServiceAdaptor.getSystemProperties();
            Map<String, String> jvmVar = systemServiceAdaptor.getJvmStartupArgs();
            dtos.addAll(toDto(envVar, "Environment Properties"));
            dtos.addAll(toDto(sysVar, "System Properties"));
            dtos.addAll(toDto(jvmVar, "JVM Arguments"));

            // listMuleContextProperties sets the same server id again and wraps its own failures.
            // Those failures arrive here already as RPCException and pass through
            // translateException a second time, so they are logged twice.
            dtos.addAll(listMuleContextProperties(serverId));
            return dtos;
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public List<PropertyMap> listMuleContextProperties(String serverId) throws RPCException {
        RemoteContext.setServerId(serverId);
        try {
            MuleContextInfo context = muleContextServiceAdaptor.getInfo();
            return toDto(context);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private List<PropertyMap> toDto(MuleContextInfo context) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        BeanUtilsBean beanUtil = new BeanUtilsBean();
        Map<String,String> beanMap = beanUtil.describe(context);
        return toDto(beanMap, "Mule Context Properties");
    }

    /**
     * Wraps each map entry as a PropertyMap carrying the given group label. The order follows the
     * map's iteration order, and an empty map gives an empty list.
     */
    private List<PropertyMap> toDto(Map<String, String> map, String type) {
        List<PropertyMap> dtos = new ArrayList<PropertyMap>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            dtos.add(new PropertyMap(name, value, type));
        }
        return dtos;
    }

    /**
     * Copies each pool reported by the server into the console's ThreadPoolInfo. Sizes and counts
     * come from the pool itself. Limits, TTL, wait timeout and the exhausted action come from its
     * threading profile, which must be present for every pool.
     */
    public List<ThreadPoolInfo> getThreadPools(String serverId) throws RPCException {
        RemoteContext.setServerId(serverId);
        List<ThreadPoolInfo> dtos = new ArrayList<ThreadPoolInfo>();
        try {

            for (com.garletia.mmc.agent.v3.dto.ThreadPoolInfo pool : poolServiceAdaptor.getThreadPools()) {
                ThreadPoolInfo dto = new ThreadPoolInfo();
                dto.setName(pool.getName());
                dto.setApplicationName(pool.getApplicationName());
                dto.setPoolSize(pool.getPoolSize());
                dto.setCorePoolSize(pool.getCorePoolSize());
                dto.setMaxBufferSize(pool.getThreadingProfile().getMaxBufferSize());
                dto.setCurrentQueueSize(pool.getCurrentQueueSize());
                dto.setActiveTasksCount(pool.getActiveTasksCount());
                dto.setMaxActive(pool.getThreadingProfile().getMaxThreadsActive());
                dto.setMaxIdle(pool.getThreadingProfile().getMaxThreadsIdle());
                dto.setPoolExhaustedAction(pool.getThreadingProfile().getPoolExhaustedAction());
                dto.setTtl(pool.getThreadingProfile().getThreadTTL());
                dto.setWaitTimeout(pool.getThreadingProfile().getThreadWaitTimeout());
                dtos.add(dto);
            }
            return dtos;
        } catch (Exception e) {
            throw translateException(e);
        }
    }


    /**
     * Same mapping as the server-wide overload, limited to the pools of one application by passing
     * its name to the adaptor.
     */
    public List<ThreadPoolInfo> getThreadPools(String serverId, String applicationNanme) throws RPCException {
        RemoteContext.setServerId(serverId);
        List<ThreadPoolInfo> dtos = new ArrayList<ThreadPoolInfo>();
        try {

            for (com.garletia.mmc.agent.v3.dto.ThreadPoolInfo pool : poolServiceAdaptor.getThreadPools(applicationNanme)) {
                ThreadPoolInfo dto = new ThreadPoolInfo();
                dto.setName(pool.getName());
                dto.setApplicationName(pool.getApplicationName());
                dto.setPoolSize(pool.getPoolSize());
                dto.setCorePoolSize(pool.getCorePoolSize());
                dto.setMaxBufferSize(pool.getThreadingProfile().getMaxBufferSize());
                dto.setCurrentQueueSize(pool.getCurrentQueueSize());
                dto.setActiveTasksCount(pool.getActiveTasksCount());
                dto.setMaxActive(pool.getThreadingProfile().getMaxThreadsActive());
                dto.setMaxIdle(pool.getThreadingProfile().getMaxThreadsIdle());
                dto.setPoolExhaustedAction(pool.getThreadingProfile().getPoolExhaustedAction());
                dto.setTtl(pool.getThreadingProfile().getThreadTTL());
                dto.setWaitTimeout(pool.getThreadingProfile().getThreadWaitTimeout());
                dtos.add(dto);
            }
            return dtos;
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    /**
     * Checks the POOL_MODIFY permission before anything is sent, so a user without it changes
     * nothing. Only max active threads, thread TTL, wait timeout and the exhausted action are
     * copied into the new profile, and the other ThreadPoolInfo fields are not sent. The pool is
     * addressed by its application name and pool name.
     */
    public void updateThreadingProfile(String serverId, ThreadPoolInfo info) throws RPCException {
        accessControlManager.assertAccess("POOL_MODIFY");
        RemoteContext.setServerId(serverId);
        com.garletia.mmc.agent.v3.dto.ThreadPoolInfo.ThreadingProfile profile = new com.garletia.mmc.agent.v3.dto.ThreadPoolInfo.ThreadingProfile();
        profile.setMaxThreadsActive(info.getMaxActive());
        profile.setThreadTTL(info.getTtl());
        profile.setThreadWaitTimeout(info.getWaitTimeout());
        profile.setPoolExhaustedAction(info.getPoolExhaustedAction());
        try {
            poolServiceAdaptor.updateThreadingProfile(info.getApplicationName(), info.getName(), profile);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    /**
     * Copies the operating-system and JVM figures of one server into the console's
     * RuntimeInformation. Heap figures are not set here; listSysInformation is the variant that
     * adds them.
     */
    public RuntimeInformation listRuntimeInformation(String serverId) throws RPCException {
        RemoteContext.setServerId(serverId);
        RuntimeInformation runtimeInfo = new RuntimeInformation();
        try {
            com.garletia.common.agent.system.RuntimeInformation info = systemServiceAdaptor.getRuntimeInfo();
            runtimeInfo.setCommittedVirtualMemorySize(info.getCommittedVirtualMemorySize());
            runtimeInfo.setFreePhysicalMemorySize(info.getFreePhysicalMemorySize());
            runtimeInfo.setFreeSwapSpaceSize(info.getFreeSwapSpaceSize());
            runtimeInfo.setOsName(info.getOsName());
            runtimeInfo.setOsVersion(info.getOsVersion());
            runtimeInfo.setProcessCpuTime(info.getProcessCpuTime());
            runtimeInfo.setStartTime(info.getStartTime());
            runtimeInfo.setTotalPhysicalMemorySize(info.getTotalPhysicalMemorySize());
            runtimeInfo.setTotalSwapSpaceSize(info.getTotalSwapSpaceSize());
            runtimeInfo.setUptime(info.getUptime());
            runtimeInfo.setVmVendor(info.getVmVendor());
            runtimeInfo.setCommittedVirtualMemorySize(info.getCommittedVirtualMemorySize());
            return runtimeInfo;
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    /**
     * Like listRuntimeInformation, but reads a SystemInformation that also carries heap figures
     * (free, max and total memory) and takes the runtime part from it. The health and overview
     * portlets use it.
     */
    private RuntimeInformation listSysInformation(String serverId) throws RPCException {
        RemoteContext.setServerId(serverId);
        RuntimeInformation runtimeInfo = new RuntimeInformation();
        try {
            SystemInformation sysInfo = systemServiceAdaptor.getSysInfo();
            com.garletia.common.agent.system.RuntimeInformation info = sysInfo.getRuntimeInformation();
            runtimeInfo.setFreeMemory(sysInfo.getFreeMemory());
            runtimeInfo.setMaxMemory(sysInfo.getMaxMemory());
            runtimeInfo.setTotalMemory(sysInfo.getTotalMemory());
            runtimeInfo.setCommittedVirtualMemorySize(info.getCommittedVirtualMemorySize());
            runtimeInfo.setFreePhysicalMemorySize(info.getFreePhysicalMemorySize());
            runtimeInfo.setFreeSwapSpaceSize(info.getFreeSwapSpaceSize());
            runtimeInfo.setOsName(info.getOsName());
            runtimeInfo.setOsVersion(info.getOsVersion());
            runtimeInfo.setProcessCpuTime(info.getProcessCpuTime());
            runtimeInfo.setStartTime(info.getStartTime());
            runtimeInfo.setTotalPhysicalMemorySize(info.getTotalPhysicalMemorySize());
            runtimeInfo.setTotalSwapSpaceSize(info.getTotalSwapSpaceSize());
            runtimeInfo.setUptime(info.getUptime());
            runtimeInfo.setVmVendor(info.getVmVendor());
            runtimeInfo.setCommittedVirtualMemorySize(info.getCommittedVirtualMemorySize());
            return runtimeInfo;
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    /**
     * Converts the thread list of one server. Each thread's execution point goes through toDto,
     * which keeps a missing execution point as null.
     */
    public List<SunThread> listThreads(String serverId) throws RPCException {
        RemoteContext.setServerId(serverId);
        ArrayList<SunThread> dtos = new ArrayList<SunThread>();
        try {

            List<com.garletia.common.agent.thread.SunThread> threads = threadsService.getThreads();
            for (com.garletia.common.agent.thread.SunThread t : threads) {

                SunThread dto = new SunThread();
                dto.setBlockedCount(t.getBlockedCount());
                dto.setId(t.getId());
                dto.setDeadlocked(t.isDeadlocked());
                dto.setExecutionPoint(toDto(t.getExecutionPoint()));
                dto.setInNative(t.isInNative());
                dto.setLockName(t.getLockName());
                dto.setLockOwnerName(t.getLockOwnerName());
                dto.setName(t.getName());
                dto.setState(t.getState());
                dto.setSuspended(t.isSuspended());
                dto.setWaitedCount(t.getWaitedCount());
                dtos.add(dto);
            }
            return dtos;
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    /**
     * The thread id arrives as text and is parsed to a long, so a non-numeric id fails with
     * NumberFormatException, which is translated like any other failure. The stack is requested
     * with a null second argument and a depth of 100 frames.
     */
    public ThreadStackResult getThreadStackResult(String serverId, String threadId) throws RPCException {
        RemoteContext.setServerId(serverId);
        ThreadStackResult dto = new ThreadStackResult();

        try {
            long id = Long.parseLong(threadId);
            com.garletia.common.agent.thread.ThreadStackResult result = threadsService.getThreadStack(id, null, 100);
            dto.setThreadName(result.getThreadName());
            dto.setThreadStack(toDtoList(result.getThreadStack()));
            return dto;
        } catch (Exception e) {
            throw translateException(e);
        }

    }

    /**
     * Unlike getThreadStackResult, this method passes the id on as text without parsing it.
     */
    public void killThread(String serverId, String threadId) throws RPCException {
        RemoteContext.setServerId(serverId);
        try {

            threadsService.killThread(threadId);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private List<org.mule.galaxy.ee.common.dto.ThreadStackElement> toDtoList(List<ThreadStackElement> e) {
        List<org.mule.galaxy.ee.common.dto.ThreadStackElement> list = new ArrayList<org.mule.galaxy.ee.common.dto.ThreadStackElement>();
        for (ThreadStackElement t : e) {
            list.add(toDto(t));
        }
        return list;
    }

    private org.mule.galaxy.ee.common.dto.ThreadStackElement toDto(ThreadStackElement e) {
        if (e == null) return null;
        org.mule.galaxy.ee.common.dto.ThreadStackElement dto = new org.mule.galaxy.ee.common.dto.ThreadStackElement();
        dto.setClassName(e.getClassName());
        dto.setFileName(e.getFileName());
        dto.setLineNumber(e.getLineNumber());
        dto.setMethodName(e.getMethodName());
        dto.setNativeMethod(e.isNativeMethod());
        return dto;
    }

    /**
     * Stops each server in turn through stop(). A failure is logged and recorded with its message
     * under the server id, and the loop carries on, so an empty map means every stop succeeded.
     */
    public Map<String, String> stopServers(List<String> servers) {
        Map<String, String> couldNotStop = new HashMap<String, String>();
        for (String serverId : servers) {
            try {
                stop(serverId);
            } catch (Exception e) {
                couldNotStop.put(serverId, e.getMessage());
                log.error(e.getMessage(), e);
            }

        }
        return couldNotStop;
    }
    
    /**
     * Same pattern as stopServers, but calls restart() for each server.
     */
    public Map<String, String> restartServers(List<String> servers) {
        Map<String, String> couldNotRestart = new HashMap<String, String>();
        for (String serverId : servers) {
            try {
                restart(serverId);
            } catch (Exception e) {
                couldNotRestart.put(serverId, e.getMessage());
                log.error(e.getMessage(), e);
            }

        }
        return couldNotRestart;
    }

    /**
     * Routers are read for the flow on the given target. Every failure goes through
     * translateException.
     */
    public List<Router> getRouters(MuleTargetId muleTargetId, FlowId flowId) throws RPCException {
        try {
            return flowManager.getRouters(muleTargetId, flowId);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public List<Endpoint> getEndpoints(MuleTargetId muleTargetId, FlowId flowId) throws RPCException {
        try {
            return flowManager.getEndpoints(muleTargetId, flowId);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    /**
     * When auditing is not enabled on the server, an empty AuditMessages is returned instead of an
     * error.
     */
    public AuditMessages getAuditMessages(String serverId, FlowId flowId, long since) {
        try {
            return auditManager.getMessages(serverId, flowId, since);
        } catch (AuditNotEnabledException e) {
            return new AuditMessages();
        }
    }
    
    /**
     * Fetches messages for several flows, each with its own since value. If auditing is not
     * enabled, the result is an empty map, logged only at debug level.
     */
    public Map<FlowId, AuditMessages> getAuditMessages(String serverId, Map<FlowId, Long> flowIds) {
        try {
            return auditManager.getMessages(serverId, flowIds);
        } catch (AuditNotEnabledException e) {
            log.debug("AuditManager error | Audit Not enabled |", e);
            return new HashMap<FlowId, AuditMessages>();
        }
    }

    /**
     * Returns null when auditing is not enabled, so callers must handle a null holder.
     */
    public AuditMessageHolder getAuditMessage(String serverId, FlowId flowId, String messageId) {
        try {
            return auditManager.getMessage(serverId, flowId, messageId);
        } catch (AuditNotEnabledException e) {
            return null;
        }
    }

    /**
     * Has no exception handling, so anything unchecked that the audit manager throws reaches the
     * caller.
     */
    public AuditStatus getAuditStatus(String serverId, FlowId flowId) {
        return auditManager.getStatus(serverId, flowId);
    }

    /**
     * Purges audit messages flow by flow, using the target id as the server id. A flow on a server
     * without auditing is skipped silently and is not reported. Any other failure is logged, and
     * the flow is added to the returned list.
     */
    public List<FlowId> clearAuditMessages(Map<MuleTargetId, List<FlowId>> flowIds) {
        List<FlowId> couldNotStop = new ArrayList<FlowId>();
        for (Map.Entry<MuleTargetId, List<FlowId>> entry : flowIds.entrySet()) {
            for (FlowId flowId : entry.getValue()) {
                try {
                    auditManager.purgeMessages(entry.getKey().getId(), flowId);
                } catch (AuditNotEnabledException e) {
                } catch (Exception e) {
                    couldNotStop.add(flowId);
                    log.error(e.getMessage(), e);
                }
            }
        }
        return couldNotStop;
    }

    /**
     * Same loop as clearAuditMessages, but pauses auditing. The returned list holds the flows that
     * could not be paused.
     */
    public List<FlowId> pauseAuditing(Map<MuleTargetId, List<FlowId>> flowIds) {
        List<FlowId> couldNotStop = new ArrayList<FlowId>();
        for (Map.Entry<MuleTargetId, List<FlowId>> entry : flowIds.entrySet()) {
            for (FlowId flowId : entry.getValue()) {
                try {
                    auditManager.pause(entry.getKey().getId(), flowId);
                } catch (AuditNotEnabledException e) {
                } catch (Exception e) {
                    // Never started
                    couldNotStop.add(flowId);
                    log.error(e.getMessage(), e);
                }
            }
        }
        return couldNotStop;
    }

    /**
     * Same loop again, but resumes auditing. Failures other than auditing not being enabled are
     * returned.
     */
    public List<FlowId> continueAuditing(Map<MuleTargetId, List<FlowId>> flowIds) {
        List<FlowId> couldNotStop = new ArrayList<FlowId>();
        for (Map.Entry<MuleTargetId, List<FlowId>> entry : flowIds.entrySet()) {
            for (FlowId flowId : entry.getValue()) {
                try {
                    auditManager.continueAudit(entry.getKey().getId(), flowId);
                } catch (AuditNotEnabledException e) {
                } catch (Exception e) {
                    // Never paused
                    couldNotStop.add(flowId);
                    log.error(e.getMessage(), e);
                }
            }
        }
        return couldNotStop;
    }

    /**
     * Unlike the other audit loops, this one has no separate case for auditing not enabled, so
     * such flows are reported as failures too.
     */
    public List<FlowId> captureNextAuditBatch(Map<MuleTargetId, List<FlowId>> flowIds) {
        List<FlowId> couldNotCapture = new ArrayList<FlowId>();
        for (Map.Entry<MuleTargetId, List<FlowId>> entry : flowIds.entrySet()) {
            for (FlowId flowId : entry.getValue()) {
                try {
                    auditManager.captureNextBatch(entry.getKey().getId(), flowId);
                } catch (Exception e) {
                    couldNotCapture.add(flowId);
                    log.error(e.getMessage(), e);
                }
            }
        }
        return couldNotCapture;
    }
    
    /**
     * Starts auditing on every flow with the given TTL. Session ids are collected only for flows
     * that started, so neither the id list nor the failure list lines up with the input. With
     * three flows of which one fails, two session ids and one failed flow come back.
     */
    public AuditStartedResponse startAuditing(Map<MuleTargetId, List<FlowId>> flowIds, long ttl) {
        List<FlowId> couldNotCapture = new ArrayList<FlowId>();
        List<Integer> auditSessionIds = new ArrayList<Integer>();
        for (Map.Entry<MuleTargetId, List<FlowId>> entry : flowIds.entrySet()) {
            for (FlowId flowId : entry.getValue()) {
                try {
                    Integer auditSessionId = auditManager.start(entry.getKey().getId(), flowId, ttl);
                    auditSessionIds.add(auditSessionId);
                } catch (Exception e) {
                    couldNotCapture.add(flowId);
                    log.error(e.getMessage(), e);
                }
            }
        }
        AuditStartedResponse response = new AuditStartedResponse();
        response.setFlowsNotCaptured(couldNotCapture);
        response.setAuditSessionIds(auditSessionIds);
        return response;
    }
    
    /**
     * Cancels the scheduled timers of the given audit sessions first, whether or not the stops
     * below succeed, and then stops each flow. A server without auditing is logged at debug level
     * and not reported. Other failures are returned.
     */
    public List<FlowId> stopAuditing(Map<MuleTargetId, List<FlowId>> flowIds, List<Integer> auditSesionIdsToCancel, boolean forceStop) {
        List<FlowId> couldNotStop = new ArrayList<FlowId>();
        
        if (auditSesionIdsToCancel != null) {
            auditManager.cancelScheduledTimers(auditSesionIdsToCancel);
        }
        
        for (Map.Entry<MuleTargetId, List<FlowId>> entry : flowIds.entrySet()) {
            for (FlowId flowId : entry.getValue()) {
                try {
                    auditManager.stop(entry.getKey().getId(), flowId, forceStop);
                } catch (AuditNotEnabledException e) {
                    log.debug("Auditing was not enabled on server, flow " + entry.getKey().getId() + ", " + flowId.getFullName() + " so stop command was ignored", e);
                } catch (Exception e) {
                    // Never started
                    couldNotStop.add(flowId);
                    log.error(e.getMessage(), e);
                }
            }
        }
        return couldNotStop;
    }
    
    /**
     * Resolves each audited flow's server id to the server's name. When the server cannot be found
     * or read, the id is kept as the name, and other exceptions are not caught. The flow objects
     * from the audit manager are changed in place and returned.
     */
    public List<ServerFlowId> getAuditedFlows() {
        List<ServerFlowId> auditedFlows = auditManager.getAuditedFlows();
        for (ServerFlowId serverFlowId : auditedFlows) {
            String serverName = serverFlowId.getServerId();
            try {
                Server server = serverManager.getServer(serverFlowId.getServerId());
                serverName = server.getName();
            } catch (NotFoundException e) {
                log.warn("Server id could not be resolved to server name when getting list of audited flows. Showing id instead.", e);
            } catch (RegistryException e) {
                log.warn("Server id could not be resolved to server name when getting list of audited flows. Showing id instead.", e);
            }
            serverFlowId.setServerName(serverName);
        }
        return auditedFlows;
    }

    /**
     * Marks the server as dirty in the flow manager before storing the favorite. The favorite is
     * keyed by the current user's id.
     */
    public void setFavorite(String serverId, boolean cluster, FlowId flowId, String type, boolean enabled) throws RPCException {
        flowManager.setDirtyServer(serverId);
        favoriteManager.setFavorite(SecurityUtils.getCurrentUser().getId(), serverId, cluster, flowId, type, enabled);
    }

    /**
     * Builds a Flow for each favorite of the current user and addresses every one as a stand-alone
     * instance by its stored server id. Only the target, flow id and type are set.
     */
    public List<Flow> listFavoriteFlows() throws RPCException, ServerDownException {
        List<Flow> dtos = new ArrayList<Flow>();
        List<ServiceFavorite> favorites = favoriteManager.getFavoriteServices(SecurityUtils.getCurrentUser().getId());
        for (ServiceFavorite fav : favorites) {
            Flow s = new Flow();
            s.setMuleTargetId(MuleTargetId.standAloneInstance(fav.getServerId()));
            s.setFlowId(new FlowId(fav.getApplicationName(), fav.getServiceName()));
            s.setType(fav.getType());
            dtos.add(s);
        }
        return dtos;
    }

    public void saveServer(Server server) throws RPCException {
        try {
            serverManager.saveServer(server);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public List<? extends ServerTypeDestination> suggestServers(String text, int limit) throws RPCException {
        // Servers only, without nodes, then topped up with clusters by suggestServersImpl.
        List<? extends ServerTypeDestination> result = suggestServersImpl(text, limit, false);
        return result;
    }
    
    public List<? extends ServerTypeDestination> suggestServersAndNodes(String text, int limit) throws RPCException {
        // Same as suggestServers, but lets the server manager include nodes in its matches.
        List<? extends ServerTypeDestination> result = suggestServersImpl(text, limit, true);
        return result;
    }    
    
    /**
     * Fills up to limit suggestions, servers first and clusters after. Example: a limit of 10 with
     * 7 matching servers asks for at most 3 clusters, and 10 matching servers means no clusters
     * are fetched. A negative limit is treated as no limit, and the negative remainder is passed
     * on to suggestClusters. Failures are logged and wrapped here without translateException.
     */
    private List<? extends ServerTypeDestination> suggestServersImpl(String text, int limit, boolean includeNodes) throws RPCException {
        try {
            List<? extends ServerTypeDestination> result = serverManager.suggestServers(text, limit, includeNodes);
            int newLimit = limit - result.size();
            if(newLimit > 0 || limit < 0){
                List<? extends ServerTypeDestination> clusters = clusterManager.suggestClusters(text, newLimit);
                // The clusters are appended to the list returned by the server manager itself, so
                // that list must be modifiable. The unchecked cast is needed because a
                // wildcard-typed list cannot accept additions.
                @SuppressWarnings("unchecked") List<ServerTypeDestination> temp = (List<ServerTypeDestination>)result;
                temp.addAll(clusters);
            }
            return result;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage());
        }
    }    

    /**
     * Restarts the server at once through the manager. stopServers, restartServers and the
     * destination methods call this per server.
     */
    public void restart(String serverId) throws RPCException {
        try {
            serverManager.restartServerNow(serverId);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public void stop(String serverId) throws RPCException {
        try {
            serverManager.stop(serverId);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public void pauseService(String serverId, FlowId flowId) throws RPCException {
        try {
            flowManager.pauseFlow(serverId, flowId);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public void startEndpoints(MuleTargetId muleTargetId, FlowId flowId, List<String> endpointNames) throws RPCException {
        try {
            flowManager.startEndpoints(muleTargetId, flowId, endpointNames);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public void stopEndpoints(MuleTargetId muleTargetId, FlowId flowId, List<String> endpointNames) throws RPCException {
        try {
            flowManager.stopEndpoints(muleTargetId, flowId, endpointNames);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public void clearRouterStatistics(MuleTargetId muleTargetId, FlowId flowId) throws RPCException {
        try {

            // The flow manager takes a list of flows, so the single flow is wrapped in a
            // one-element list.
            List<FlowId> flowIds = new LinkedList<FlowId>();
            flowIds.add(flowId);
            flowManager.clearRouterStatistics(muleTargetId, flowIds);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    /**
     * Returns whatever id string the deployment manager gives for the new deployment.
     */
    public String create(Deployment deployment) throws RPCException {
        try {
            return deploymentManager.create(deployment);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    /**
     * Replaces the deployment's target servers and applications with the given sets. The result
     * string comes from the manager unchanged.
     */
    public String update(Deployment deployment, Set<String> serverIds,
                         Set<ApplicationDescriptor> applications) throws RPCException {
        try {
            return deploymentManager.update(deployment, serverIds, applications);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public Deployment load(String deploymentId) throws RPCException {
        try {
            return deploymentManager.load(deploymentId);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public void delete(List<String> ids) throws RPCException {
        try {
            deploymentManager.delete(ids);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public void deleteApplications(List<String> ids) throws RPCException {
        try {
            deploymentManager.deleteApplications(ids);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    /**
     * Rebuilds the three-level result map into new HashMaps and replaces each non-null exception
     * with its client form through translateException, which also logs it. Null values stay null,
     * and the input map is not changed.
     */
    protected final Map<String, Map<String, Map<String, Exception>>> toSerializable(Map<String, Map<String, Map<String, Exception>>> result) {
        Map<String, Map<String, Map<String, Exception>>> serializableResult = new HashMap<String, Map<String, Map<String, Exception>>>();
        for(Map.Entry<String, Map<String, Map<String, Exception>>> entry : result.entrySet()) {
            Map<String, Map<String,Exception>> serializableEntry2 = new HashMap<String, Map<String,Exception>>();
            for(Map.Entry<String, Map<String,Exception>> entry2 : entry.getValue().entrySet()) {
                Map<String,Exception> serializableEntry3 = new HashMap<String,Exception>();
                for(Map.Entry<String,Exception> entry3 : entry2.getValue().entrySet()) {
                    Exception ex = entry3.getValue();
                    if(ex != null){
                        ex = translateException(ex);
                    }
                    serializableEntry3.put(entry3.getKey(), ex);
                }
                serializableEntry2.put(entry2.getKey(), serializableEntry3);
            }
            serializableResult.put(entry.getKey(), serializableEntry2);
        }
        return serializableResult;
    }

    public Map<String, Map<String, Map<String, Exception>>> deploy(List<String> ids) throws RPCException {
        try {
            // The manager's nested result is converted by toSerializable before it is returned.
            // redeploy and undeploy below follow the same pattern.
            return toSerializable(deploymentManager.deploy(ids));
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public Map<String, Map<String, Map<String, Exception>>> redeploy(List<String> ids) throws RPCException {
        try {
            return toSerializable(deploymentManager.redeploy(ids));
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public Map<String, Map<String, Map<String, Exception>>> undeploy(List<String> ids) throws RPCException {
        try {
            return toSerializable(deploymentManager.undeploy(ids));
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    /**
     * Returns a copy of the slice that starts at start; a count of zero or less means no upper
     * bound. Example: 25 elements, start 20 and count 10 give a limit of min(30, 25) = 25, so five
     * elements come back. A start greater than the list size makes subList throw
     * IndexOutOfBoundsException. The copy keeps the result independent of the source list.
     */
    public static <T> List<T> page(int start, int count, List<T> elements) {
        int limit = elements.size();
        if (count > 0) {
            limit = Math.min(start+count, limit);
        }
        return new ArrayList<T>(elements.subList(start, limit));
    }
    
    /**
     * Returns true when the user holds the permission on at least one target of the deployment's
     * latest version. Server ids are checked first and cluster ids after. Any failure on a target
     * moves on to the next target, and false means no target granted access.
     */
    private boolean hasPermissionsForDeployment(Deployment deployment, String permission) {
        // With both target lists empty there is nothing to check against, so the deployment counts
        // as permitted.
        if (deployment.getLatest().getServerIds().isEmpty() && deployment.getLatest().getClusterIds().isEmpty()) return true;
        
        for (String serverId : deployment.getLatest().getServerIds()) {
            try {
                Server server = serverManager.getServer(serverId);
                serverManager.assertAccess(permission, server);
                // access to one target of the deployment is enough
                return true;
            } catch (NotFoundException nfe) {
                // An id that is not a known server is looked up as a server group, so a group
                // listed among the server ids can also grant access.
                try {
                    ServerGroup serverGroup = serverManager.getServerGroup(serverId);
                    accessControlManager.assertAccess(permission, serverGroup);
                    return true;
                } catch (Exception e) {
                    // not found as a group either, or no access: no permission on this target
                }
            } catch (Exception e) {
                // no permission on this target
            }
        }
        
        for (String clusterId : deployment.getLatest().getClusterIds()) {
            try {
                Cluster cluster = clusterManager.getClusterById(clusterId);
                accessControlManager.assertAccess(permission, cluster);
                return true;
            } catch (Exception e) {
                // no permission on this target
            }
        }
        
        return false;
    }
    
    /**
     * Returns only the deployments the current user may view, with SERVER_VIEW checked through
     * hasPermissionsForDeployment. For users other than the system user, a deployment already in
     * one of the user's cached lists keeps that verdict, and only deployments not yet in the cache
     * are checked.
     */
    private List<Deployment> filterDeploymentsWithViewPermissions(List<Deployment> allDeployments) {
        
        User currentUser = SecurityUtils.getCurrentUser();
        String currentUserId = currentUser.getId();
        // The system user skips both the checks and the cache and gets the input list itself.
        if (currentUser.equals(SecurityUtils.SYSTEM_USER)) return allDeployments;
        
        List<Deployment> deploymentsWithPermissions = new ArrayList<Deployment>();
        List<Deployment> deploymentsWithoutPermissions = new ArrayList<Deployment>();

        List<Deployment> usersDeploymentsWithPermissions = cachedDeploymentsWithPermissions.get(currentUserId);
        List<Deployment> usersDeploymentsWithoutPermissions = cachedDeploymentsWithoutPermissions.get(currentUserId);
        
        for (Deployment deployment : allDeployments) {
            if (usersDeploymentsWithPermissions != null && usersDeploymentsWithPermissions.contains(deployment)) {
                deploymentsWithPermissions.add(deployment);
            } else if (usersDeploymentsWithoutPermissions != null && usersDeploymentsWithoutPermissions.contains(deployment)) {
                deploymentsWithoutPermissions.add(deployment);
            } else {
                if (hasPermissionsForDeployment(deployment, "SERVER_VIEW")) {
                    deploymentsWithPermissions.add(deployment);
                } else {
                    deploymentsWithoutPermissions.add(deployment);
                }
            }
            
        }

        // Each call rebuilds both lists from the current deployments, so a deployment the manager
        // no longer lists drops out of the cache. Verdicts for deployments still listed stay until
        // clearDeploymentsCache is called.
        cachedDeploymentsWithPermissions.put(currentUserId, deploymentsWithPermissions);
        cachedDeploymentsWithoutPermissions.put(currentUserId, deploymentsWithoutPermissions);

        
        return deploymentsWithPermissions;
    }

    /**
     * Sorts the visible deployments by the requested field, or by name when the field is unknown
     * or null. It reverses the order when inverse is set and then pages the result. The total is
     * the number of visible deployments, not the page size.
     */
    public PagingLoadResult<Deployment> list(int start, int count, final String sortField, final boolean inverse) throws RPCException {
        try {
            List<Deployment> deployments = filterDeploymentsWithViewPermissions(deploymentManager.list());
            // The list from the filter is sorted in place. For the system user, that is the list
            // the deployment manager returned.
            Collections.sort(deployments, new Comparator<Deployment>() {
                public int compare(Deployment d1, Deployment d2) {
                    if ("status".equals(sortField)) {
                        return d1.getStatus().compareTo(d2.getStatus());
                    }
                    else if ("name".equals(sortField)) {
                        return d1.getName().compareTo(d2.getName());
                    }
                    else if ("latest.targetNames".equals(sortField)) {
                        // Builds one comparison string per deployment by joining sorted name lists
                        // from its latest version with commas. Those name lists are sorted in
                        // place on the deployments themselves.
                        List<String> d1ServerNames = d1.getLatest().getServerNames();
                        Collections.sort(d1ServerNames);
                        List<String> d1ClusterNames = d1.getLatest().getServerNames();
                        Collections.sort(d1ClusterNames);
                        List<String> d2ServerNames = d2.getLatest().getServerNames();
                        Collections.sort(d2ServerNames);
                        List<String> d2ClusterNames = d2.getLatest().getServerNames();
                        Collections.sort(d2ClusterNames);

                        String d1TargetNames = StringUtils.join(d1ServerNames, ',');
                        d1TargetNames += ", " + StringUtils.join(d1ClusterNames, ',');
                        String d2TargetNames = StringUtils.join(d2ServerNames, ',');
                        d2TargetNames += ", " + StringUtils.join(d2ClusterNames, ',');

                        return d1TargetNames.compareTo(d2TargetNames);
                    }
                    else if ("latest.applications".equals(sortField)) {

                        // Compares the sorted application names of the two latest versions, joined
                        // with commas, as plain strings. For example, "a,b" sorts before "a,c".
                        List<String> d1Applications = new LinkedList<String>();
                        for (ApplicationDescriptor application : d1.getLatest().getApplications()) {
                            d1Applications.add(application.getName());
                        }
                        Collections.sort(d1Applications);

                        List<String> d2Applications = new LinkedList<String>();
                        for (ApplicationDescriptor application : d2.getLatest().getApplications()) {
                            d2Applications.add(application.getName());
                        }
                        Collections.sort(d2Applications);

                        String d1ApplicationNames = StringUtils.join(d1Applications, ',');
                        String d2ApplicationNames = StringUtils.join(d2Applications, ',');

                        return d1ApplicationNames.compareTo(d2ApplicationNames);
                    }
                    else if ("latest.date".equals(sortField)) {
                        return d1.getLatest().getDate().compareTo(d2.getLatest().getDate());
                    }
                    else {
                        return d1.getName().compareTo(d2.getName());
                    }
                }
            });
            // Reversing after the sort gives descending order for every field, including the name
            // fallback.
            if (inverse) Collections.reverse(deployments);
            return new BasePagingLoadResult<Deployment>(page(start, count, deployments), start, deployments.size());
        } catch (Throwable e) {
            throw translateException((Exception)e);
        }
    }

    public List<Deployment> list(String serverId) throws RPCException {
        try {
            return deploymentManager.list(serverId);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    /**
     * Lists the deployments that target one cluster. getClusterDeploymentPortlet is its only
     * caller.
     */
    private  List<Deployment> listByClusters(String clusterId) throws RPCException {
        try {
            return deploymentManager.listByCluster(clusterId);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public PagingLoadResult<ApplicationDescriptor> listApplications(int start, int count) throws RPCException {
        try {
            return deploymentManager.listApplications(start, count);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public PagingLoadResult<RunningApplication> listRunningApplications(int start, int count, String sortField, boolean inverse) throws RPCException {
        try {
            return deploymentManager.listRunningApplications(start, count, sortField, inverse);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public Map<String, Map<String, Application.Status>> listDetails(String deploymentId) throws RPCException {
        try {
            return deploymentManager.listDetails(deploymentId);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    /**
     * The true argument is passed to the flow manager unchanged, just as listFlows does.
     */
    public Flow getFlow(MuleTargetId muleTargetId, FlowId flowId) throws RPCException, ServerDownException {
        try {
            return flowManager.getFlow(muleTargetId, flowId, true);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    /**
     * Sorts the flows of one target by the requested field and pages them. An unknown or null
     * field sorts by the flow's full name. The favorite sort puts non-favorites first before any
     * reversal, because false compares lower than true. Numeric counters are compared as Long
     * values.
     */
    public PagingLoadResult<Flow> listFlows(int start, int count, MuleTargetId muleTargetId, final String sortField, final boolean inverse) throws RPCException, ServerDownException {
        try {
            List<Flow> flows = flowManager.listFlows(muleTargetId, true);
            Collections.sort(flows, new Comparator<Flow>() {
                public int compare(Flow flow1, Flow flow2) {
                    if ("favorite".equals(sortField))
                    {
                        return new Boolean(flow1.isFavorite()).compareTo(new Boolean(flow2.isFavorite()));
                    }
                    else if ("status".equals(sortField))
                    {
                        return flow1.getStatus().compareTo(flow2.getStatus());
                    }
                    else if ("name".equals(sortField))
                    {
                        return flow1.getFlowId().getFullName().compareTo(flow2.getFlowId().getFullName());
                    }
                    else if ("type".equals(sortField))
                    {
                        return flow1.getType().compareTo(flow2.getType());

                    }
                    else if ("application".equals(sortField))
                    {
                        return flow1.getFlowId().getApplication().compareTo(flow2.getFlowId().getApplication());
                    }
                    else if ("muleTargetName".equals(sortField))
                    {
                        return flow1.getMuleTargetName().compareTo(flow2.getMuleTargetName());
                    }
                    else if ("processedEvents".equals(sortField))
                    {
                        return new Long(flow1.getProcessedEvents()).compareTo(new Long(flow2.getProcessedEvents()));
                    }
                    else if ("totalEventsReceived".equals(sortField))
                    {
                        return new Long(flow1.getTotalEventsReceived()).compareTo(new Long(flow2.getTotalEventsReceived()));
                    }
                    else if ("averageProcessingTime".equals(sortField))
                    {
                        return new Long(flow1.getAverageProcessingTime()).compareTo(new Long(flow2.getAverageProcessingTime()));
                    }
                    else if ("totalProcessingTime".equals(sortField))
                    {
                        return new Long(flow1.getTotalProcessingTime()).compareTo(new Long(flow2.getTotalProcessingTime()));
                    }
                    return flow1.getFlowId().getFullName().compareTo(flow2.getFlowId().getFullName());

                }
            });
            if (inverse) Collections.reverse(flows);
            return new BasePagingLoadResult<Flow>(page(start, count, flows), start, flows.size());
        } catch (Exception e) {
            throw translateException(e);
        }

    }

    /**
     * Same sort and paging as listFlows, over the flows of all targets in one server group.
     */
    public PagingLoadResult<Flow> listFlowsForGroup(int start, int count, String groupId, final String sortField, final boolean inverse) throws RPCException, ItemNotFoundException {
        try {
            List<Flow> flows = flowManager.listFlowsForGroup(groupId, true);
            Collections.sort(flows, new Comparator<Flow>() {
                public int compare(Flow flow1, Flow flow2) {
                    if ("favorite".equals(sortField))
                    {
                        return new Boolean(flow1.isFavorite()).compareTo(new Boolean(flow2.isFavorite()));
                    }
                    if ("status".equals(sortField))
                    {
                        return flow1.getStatus().compareTo(flow2.getStatus());
                    }
                    else if ("name".equals(sortField))
                    {
                        return flow1.getFlowId().getFullName().compareTo(flow2.getFlowId().getFullName());
                    }
                    else if ("type".equals(sortField))
                    {
                        return flow1.getType().compareTo(flow2.getType());

                    }
                    else if ("application".equals(sortField))
                    {
                        return flow1.getFlowId().getApplication().compareTo(flow2.getFlowId().getApplication());
                    }
                    else if ("muleTargetName".equals(sortField))
                    {
                        return flow1.getMuleTargetName().compareTo(flow2.getMuleTargetName());
                    }
                    else if ("processedEvents".equals(sortField))
                    {
                        return new Long(flow1.getProcessedEvents()).compareTo(new Long(flow2.getProcessedEvents()));
                    }
                    else if ("totalEventsReceived".equals(sortField))
                    {
                        return new Long(flow1.getTotalEventsReceived()).compareTo(new Long(flow2.getTotalEventsReceived()));
                    }
                    else if ("averageProcessingTime".equals(sortField))
                    {
                        return new Long(flow1.getAverageProcessingTime()).compareTo(new Long(flow2.getAverageProcessingTime()));
                    }
                    else if ("totalProcessingTime".equals(sortField))
                    {
                        return new Long(flow1.getTotalProcessingTime()).compareTo(new Long(flow2.getTotalProcessingTime()));
                    }
                    return flow1.getFlowId().getFullName().compareTo(flow2.getFlowId().getFullName());

                }
            });
            if (inverse) Collections.reverse(flows);
            return new BasePagingLoadResult<Flow>(page(start, count, flows), start, flows.size());
        } catch (Exception e) {
            throw translateException(e);
        }

    }

    public List<FlowId> startFlows(Map<MuleTargetId, List<FlowId>> flowIds, long ttl) throws RPCException {
        try {
            return flowManager.startFlows(flowIds, ttl);
        } catch (Exception e) {
            throw translateException(e);
        }

    }

    public List<FlowId> pauseFlows(Map<MuleTargetId, List<FlowId>> flowIds) throws RPCException {
        try {
            return flowManager.pauseFlows(flowIds);
        } catch (Exception e) {
            throw translateException(e);
        }

    }

    public List<FlowId> stopFlows(Map<MuleTargetId, List<FlowId>> flowIds) throws RPCException {
        try {
            return flowManager.stopFlows(flowIds);
        } catch (Exception e) {
            throw translateException(e);
        }
    }


    /**
     * Returns the flows whose statistics could not be cleared, as reported by the flow manager.
     */
    public List<FlowId> clearFlowStatistics(Map<MuleTargetId, List<FlowId>> flowIds) throws RPCException {
        try {
            List<FlowId> couldNotClear = flowManager.clearFlowStatistics(flowIds);
            return couldNotClear;
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    /**
     * Loads one page of the groups' servers and adds heap and system figures to each server that
     * the manager reports as up. A failure for one server is logged only at debug level, and that
     * server is returned without runtime information, so one unreachable server does not fail the
     * portlet.
     */
    public ServerHealthPortletInfo getServerHealthPortlet(List<String> groupIds, int start, int count) throws RPCException {
        try {
            PagingLoadResult<Server> servers = getServers(groupIds, start, count);
            for (Server server : servers.getData()) {
                String id = server.getId();
                if (serverManager.isServerUp(id)) {
                    try {
                        server.setRuntimeInfo(listSysInformation(id));

                    } catch (Exception e) {
                        if (log.isDebugEnabled()) {
                            log.debug("Failed to retrieve details for <" + id + ">", e);
                        }
                    }
                }
            }
            ServerHealthPortletInfo info = new ServerHealthPortletInfo();
            info.setServers(servers);
            return info;

        } catch (AccessException e) {
            throw translateException(e);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage());
        }

    }

    /**
     * With group ids, takes one page of server ids for the groups and collects all deployments of
     * each server, so a deployment on several of those servers appears once per server. Without
     * groups, it lists every deployment the user may view, sorted by name because no sort field is
     * given.
     */
    public PagingLoadResult<Deployment> getDeploymentPortlet(List<String> groupIds, int start, int count) throws RPCException {
        try {

            List<Deployment> deployments = new LinkedList<Deployment>();

            if (groupIds != null) {

                List<String> serverIds = getServerIds(groupIds, start, count);

                for (String serverId : serverIds) {
                    deployments.addAll(getServerDeploymentPortlet(serverId, start, count).getData());
                }

            } else {
                // Offset 0 with a count of Integer.MAX_VALUE returns every visible deployment in
                // one page.
                deployments.addAll(list(0, Integer.MAX_VALUE, null, false).getData());
            }
            return new BasePagingLoadResult<Deployment>(deployments);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage());
        }
    }

    public PagingLoadResult<Deployment> getServerDeploymentPortlet(String serverId, int start, int count) throws RPCException {
        try {
            // start and count are not used here, so every deployment of the server is returned.
            return new BasePagingLoadResult<>(list(serverId));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage());
        }
    }

    public PagingLoadResult<Deployment> getClusterDeploymentPortlet(String clusterId) throws RPCException {
        try {
            return new BasePagingLoadResult<>(listByClusters(clusterId));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage());
        }
    }    
    

    /**
     * Adds runtime figures only when the server's last health status is "ok". A server with no
     * health record or another status is returned as stored.
     */
    public Server getServerOverviewPortlet(String serverId) throws RPCException {
        try {
            Server server = getServer(serverId);
            
            ServerHealth h = server.getHealth();

            if (h != null) {
                if ("ok".equals(h.getLastStatus())) {
                    server.setRuntimeInfo(listSysInformation(serverId));
                }
            }
            return server;
        } catch (AccessException e) {
            throw translateException(e);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage());
        }
    }

    public void setFavoriteManager(FavoriteManager favoriteManager) {
        this.favoriteManager = favoriteManager;
    }

    public void setThreadsService(ThreadsService threadsService) {
        this.threadsService = threadsService;
    }


    public void setAuditManager(AuditManager auditManager) {
        this.auditManager = auditManager;
    }

    public void setSystemServiceAdaptor(SystemServiceAdaptor systemServiceAdaptor) {
        this.systemServiceAdaptor = systemServiceAdaptor;
    }


    public void setMuleContextServiceAdaptor(MuleContextServiceAdaptor muleContextServiceAdaptor) {
        this.muleContextServiceAdaptor = muleContextServiceAdaptor;
    }

    /**
     * Sets the same flowManager field as setFlowManager, so whichever of the two setters runs last
     * decides the value.
     */
    public void setServiceManager(FlowManager serviceManager) {
        this.flowManager = serviceManager;
    }

    public void setPoolServiceAdaptor(PoolServiceAdaptor poolServiceAdaptor) {
        this.poolServiceAdaptor = poolServiceAdaptor;
    }


    public void setDeploymentManager(DeploymentManager deploymentManager) {
        this.deploymentManager = deploymentManager;
    }

    public void setFlowManager(FlowManager flowManager) {
        this.flowManager = flowManager;
    }

    /**
     * The primitive result is boxed for the remote interface. Each listed checked failure becomes
     * an RPCException that carries its message.
     */
    public Boolean canCreateCluster() throws RPCException {
        boolean bool;
        try {
            bool = clusterManager.canCreateCluster();
        } catch (QueryException e) {
            throw new RPCException(e.getMessage());
        } catch (AccessException e) {
            throw new RPCException(e.getMessage());
        } catch (RegistryException e) {
            throw new RPCException(e.getMessage());
        } catch (NotFoundException e) {
            throw new RPCException(e.getMessage());
        }
        return new Boolean(bool);
    }
    
    public Boolean supportMulticastDisabled(String version) {
    	return clusterManager.supportMulticastDisabled(version);
    }

    /**
     * Creates a cluster from the given servers and returns it as ClusterData. The version and
     * multicast flag are passed to the manager unchanged. Each listed checked failure becomes an
     * RPCException that carries only its message.
     */
    public ClusterData createCluster(String clusterName, String version, List<String> serverIds, boolean multicast) throws RPCException {
        Cluster cluster = null;
        ClusterData result = null;
        try {
            cluster = clusterManager.createCluster(clusterName, version, serverIds, multicast);
            result = toClusterDTO(cluster);
            return result;
        } catch (IOException e) {
            throw new RPCException(e.getMessage());
        } catch (DuplicateItemException e) {
            throw new RPCException(e.getMessage());
        } catch (RegistryException e) {
            throw new RPCException(e.getMessage());
        } catch (NotFoundException e) {
            throw new RPCException(e.getMessage());
        } catch (PolicyException e) {
            throw new RPCException(e.getMessage());
        } catch (ClusterNodeException e) {
            throw new RPCException(e.getMessage());
        } catch (AccessException e) {
            throw new RPCException(e.getMessage());
        } catch (ServerDownException e) {
            throw new RPCException(e.getMessage());
        }
    }

    /**
     * Converts every cluster with toClusterDTO. Each conversion makes further manager calls, so
     * the cost grows with the number of clusters.
     */
    public List<ClusterData> getClusters() throws RPCException {
        try {
            return toClusterDTOs(clusterManager.listAll());
        } catch (AccessException e) {
            throw new RPCException(e.getMessage());
        } catch (NotFoundException e) {
            throw new RPCException(e.getMessage());
        } catch (RegistryException e) {
            throw new RPCException(e.getMessage());
        } catch (ServerDownException e) {
            throw new RPCException(e.getMessage());
        } catch (IOException e) {
            throw new RPCException(e.getMessage());
        }
    }

    public ClusterData getClusterById(String clusterId) throws RPCException {
        Cluster cluster = null;
        ClusterData result = null;
        try {
            cluster = clusterManager.getClusterById(clusterId);
            result = toClusterDTO(cluster);
            return result;
        } catch (NotFoundException e) {
            throw new RPCException(e.getMessage());
        } catch (JcrSystemException e) {
            throw new RPCException(e.getMessage());
        } catch (AccessException e) {
            throw new RPCException(e.getMessage());
        } catch (RegistryException e) {
            throw new RPCException(e.getMessage());
        } catch (ServerDownException e) {
            throw new RPCException(e.getMessage());
        } catch (IOException e) {
            throw new RPCException(e.getMessage());
        }
    }

    /**
     * Converts the cluster of each clustered node to ClusterData. A cluster shared by several
     * nodes is converted once per node, and each conversion queries the managers again.
     */
    public Map<Server, ClusterData> getClusteredNodes() throws RPCException {

        Map<Server, ClusterData> result = new HashMap<Server, ClusterData>();
        try {
            Map<Server, Cluster> backendResults = clusterManager.getClusteredNodes();
            for(Server server : backendResults.keySet()) {
                result.put(server, toClusterDTO(backendResults.get(server)));
            }
        } catch (QueryException e) {
            throw new RPCException(e.getMessage());
        } catch (AccessException e) {
            throw new RPCException(e.getMessage());
        } catch (RegistryException e) {
            throw new RPCException(e.getMessage());
        } catch (NotFoundException e) {
            throw new RPCException(e.getMessage());
        } catch (IOException e) {
            throw new RPCException(e.getMessage());
        }
        return result;
    }

    public List<Server> getAvailableNodes() throws RPCException {
        List<Server> result;
        try {
            result = clusterManager.getAvailableNodes();
        } catch (QueryException e) {
            throw new RPCException(e.getMessage());
        } catch (AccessException e) {
            throw new RPCException(e.getMessage());
        } catch (RegistryException e) {
            throw new RPCException(e.getMessage());
        } catch (NotFoundException e) {
            throw new RPCException(e.getMessage());
        }
        return result;
    }    

    public List<Server> getNodesForCluster(String clusterId) throws RPCException {
        List<Server> result;
        try {
            result = clusterManager.getNodes(clusterId);
        } catch (AccessException e) {
            throw new RPCException(e.getMessage());
        } catch (NotFoundException e) {
            throw new RPCException(e.getMessage());
        } catch (RegistryException e) {
            throw new RPCException(e.getMessage());
        }
        return result;
    }

    /**
     * Failures go straight to Exceptions.translate rather than translateException, so nothing is
     * logged here and ServerDownException gets no special case.
     */
    public void deleteCluster(String clusterId) throws RPCException {
        try {
            clusterManager.deleteCluster(clusterId);
        } catch (Exception e) {
            throw Exceptions.translate(e);
        }
    }
   
    /**
     * Returns the manager's per-cluster result map unchanged. Failures of the whole call are
     * translated without logging.
     */
    public Map<String, String> deleteClusters(List<String> clusterIds) throws RPCException {
        try {
        	return clusterManager.deleteClusters(clusterIds);
        } catch (Exception e) {
            throw Exceptions.translate(e);
        }
    }    

    /**
     * Wraps the group's clusters in a list result for the client. Each listed checked failure
     * becomes an RPCException that carries its message.
     */
    public ListLoadResult<ClusterData> getClustersForGroup(String groupId) throws RPCException {
        List<Cluster> clusters = null;
        ListLoadResult<ClusterData> result = null;
        try {
            clusters = clusterManager.getClustersForGroup(groupId);
            return new BaseListLoadResult<ClusterData>(toClusterDTOs(clusters));
        } catch (AccessException e) {
            throw new RPCException(e.getMessage());
        } catch (NotFoundException e) {
            throw new RPCException(e.getMessage());
        } catch (RegistryException e) {
            throw new RPCException(e.getMessage());
        } catch (ServerDownException e) {
            throw new RPCException(e.getMessage());
        } catch (IOException e) {
            throw new RPCException(e.getMessage());
        }
    }

    private List<ClusterData> toClusterDTOs(List<Cluster> clusters) 
        throws AccessException, NotFoundException, RPCException {
        List<ClusterData> result = new ArrayList<ClusterData>();
        for (Cluster cluster : clusters) {
            result.add(toClusterDTO(cluster));
        }
        return result;
    }

    /**
     * Copies the cluster's group ids, node ids and deployments into new collections and loads the
     * group objects for the ids. The status is carried over by enum constant name, so both enums
     * must share the same names, or valueOf throws IllegalArgumentException. A missing
     * last-restart time leaves that field unset. Agent locations are the host IPs of the cluster's
     * current nodes.
     */
    private ClusterData toClusterDTO(Cluster cluster) throws AccessException, NotFoundException, RPCException  {
        ClusterData result = new ClusterData();
        List<String> groupIds = new ArrayList<String>();
        groupIds.addAll(cluster.getGroupIds());
        result.setGroupIds(groupIds);
        List<ServerGroup> groups = serverManager.getServerGroups(groupIds);
        result.setGroups(groups);
        List<String> nodeServerIds = new ArrayList<String>();
        nodeServerIds.addAll(cluster.getNodeServerIds());
        result.setNodeServerIds(nodeServerIds);
        Set<String> deployments = new HashSet<String>();
        deployments.addAll(cluster.getDeployments());
        result.setDeployments(deployments);

        String statusString = cluster.getClusterStatus().toString();
        ClusterData.ClusterStatus status = ClusterData.ClusterStatus.valueOf(statusString);
        result.setClusterStatus(status);
        result.setId(cluster.getId());
        result.setName(cluster.getName());
        result.setNodesUpCount(cluster.getNodesUpCount());
        result.setVersion(cluster.getVersion());
        Calendar lastRestarted = cluster.getLastRestarted();
        if(null != lastRestarted) {
            Date dt = lastRestarted.getTime();
            result.setLastRestarted(dt);
        }
        result.setRunningServices(cluster.getRunningServices());
        result.setTotalServices(cluster.getTotalServices());
        List<String> agentLocations = new ArrayList<String>();
        try {
            // A RegistryException from loading the nodes is turned into an RPCException here,
            // because this method does not declare RegistryException.
            for(Server server : clusterManager.getNodes(cluster.getId())) {
                String agentLocation = server.getHostIp();
                agentLocations.add(agentLocation);
            }
        } catch (RegistryException e) {
            throw new RPCException(e.getMessage());
        }
        result.setAgentLocations(agentLocations);
        return result;
    }


    /**
     * Stops each cluster. Failure messages are collected by cluster id, and the loop carries on
     * after each failure.
     */
    public Map<String, String> stopClusters(List<String> clusterIds) {
        Map<String, String> couldNotStop = new HashMap<String, String>();
        for (String clusterId : clusterIds) {
            try {
                clusterManager.stopCluster(clusterId);
            } catch (Exception e) {
                couldNotStop.put(clusterId, e.getMessage());
                log.error(e.getMessage(), e);
            }
        }
        return couldNotStop;
    }

    public Map<String, String> stopCluster(String clusterId) {
        return null;
    }    
    
    /**
     * Stops clusters first, then servers. The returned list holds the server failures at index 0
     * and the cluster failures at index 1, the reverse of the order in which the work is done.
     */
    public List<Map<String, String>> stopDestinations(List<String> serverIds, List<String> clusterIds) {        
        Map<String, String> clustersNotStopped = new HashMap<String, String>();
        for (String clusterId : clusterIds) {
            try {
                clusterManager.stopCluster(clusterId);
            } catch (Exception e) {
                clustersNotStopped.put(clusterId, e.getMessage());
                log.error(e.getMessage(), e);
            }
        }
        Map<String, String> serversNotStopped = new HashMap<String, String>();
        for (String serverId : serverIds) {
            try {
                stop(serverId);
            } catch (Exception e) {
                serversNotStopped.put(serverId, e.getMessage());
                log.error(e.getMessage(), e);
            }
        }        
        return Arrays.asList(serversNotStopped, clustersNotStopped);
    }

    public Map<String, String> restartCluster(String clusterId) {
        return null;
    }
    
    /**
     * Restarts each cluster. Failure messages are collected by cluster id, and the loop carries on
     * after each failure.
     */
    public Map<String, String> restartClusters(List<String> clusterIds) {        
        Map<String, String> couldNotRestart = new HashMap<String, String>();
        for (String clusterId : clusterIds) {
            try {
                clusterManager.restartCluster(clusterId);
            } catch (Exception e) {
                couldNotRestart.put(clusterId, e.getMessage());
                log.error(e.getMessage(), e);
            }
        }
        return couldNotRestart;
    }

    /**
     * Restarts clusters first, then servers through restart(). As in stopDestinations, server
     * failures come back at index 0 and cluster failures at index 1.
     */
    public List<Map<String, String>> restartDestinations(List<String> serverIds, List<String> clusterIds) {
        Map<String, String> clustersNotRestarted = new HashMap<String, String>();
        for (String clusterId : clusterIds) {
            try {
                clusterManager.restartCluster(clusterId);
            } catch (Exception e) {
                clustersNotRestarted.put(clusterId, e.getMessage());
                log.error(e.getMessage(), e);
            }
        }
        Map<String, String> serversNotRestarted = new HashMap<String, String>();
        for (String serverId : serverIds) {
            try {
                restart(serverId);
            } catch (Exception e) {
                serversNotRestarted.put(serverId, e.getMessage());
                log.error(e.getMessage(), e);
            }
        }        
        return Arrays.asList(serversNotRestarted, clustersNotRestarted);
    }
   
    public long getClusterCount() {
		return clusterManager.getCount();
	}

	/**
	 * Total of clusters and servers, the servers counted through getServersCount.
	 */
	public long getTotalDestinationCount() {
		return getClusterCount() + getServersCount();
	}
			
    /**
     * A NotFoundException becomes an ItemNotFoundException. Every other failure, including those
     * from toClusterDTO, goes through translateException.
     */
    private ClusterData getCluster(String id) throws ItemNotFoundException, RPCException  {
        try {
            Cluster cluster = clusterManager.getClusterById(id);
            return toClusterDTO(cluster);
        } catch (NotFoundException e) {
            throw new ItemNotFoundException();
        } catch (Exception e) {
            throw translateException(e);
        }
    }    
    
    public ClusterData getClusterOverviewPortlet(String clusterId) throws RPCException {
        try {
            ClusterData cluster = getCluster(clusterId);
            return cluster;
        } catch (AccessException e) {
            throw translateException(e);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RPCException(e.getMessage());
        }
    }

    /**
     * Collects the node ids of the cluster and asks the chart service for their charts. Without
     * access to the cluster the id list stays empty, and the chart service is called with no
     * nodes. A missing cluster becomes an ItemNotFoundException, and a registry failure an
     * RPCException with no message.
     */
    public List<ChartDefinition> getServersCharts(String clusterId) throws RPCException, ItemNotFoundException {
        List<String> nodeIds = new ArrayList<String>();
        try {
            List<Server> nodes = clusterManager.getNodes(clusterId);
            for(Server node : nodes){
                nodeIds.add(node.getId());
            }
        } catch (AccessException e) {
            // not enough permissions, return an empty list
        } catch (NotFoundException e) {
            throw new ItemNotFoundException();
        } catch (RegistryException e) {
            throw new RPCException();
        }
        return chartService.getServersCharts(nodeIds);
    }   
   
    /**
     * Deletes the listed charts first, then saves each given chart. Nothing is rolled back, so a
     * failure part way through leaves the earlier deletes and saves in place. A null removal list
     * is allowed, but the chart list must not be null.
     */
    public void saveCharts(List<ChartDefinition> charts, List<String> removeChartIds) throws RPCException,  ItemNotFoundException {
        try {
            if (removeChartIds != null) {
                for (String id : removeChartIds) {
                    chartService.delete(id);
                }

            }
            for(ChartDefinition d : charts) {
                // The user id is overwritten on every chart, so each saved chart ends up owned by
                // the user who saves it.
                d.setUserId(SecurityUtils.getCurrentUser().getId());
                chartService.save(d);
            }
        } catch (DuplicateItemException e) {
            throw new RPCException("Could not save charts.");
        } catch (NotFoundException e) {
            throw new ItemNotFoundException();
        }
    }
    
    /**
     * Empties both permission caches for every user, so the next listing rechecks each deployment.
     */
    public void clearDeploymentsCache() {
    	cachedDeploymentsWithPermissions.clear();
    	cachedDeploymentsWithoutPermissions.clear();
    }
    
    public ChartService getChartService() {
		return chartService;
	}

	public void setChartService(ChartService chartService) {
		this.chartService = chartService;
	}
	
	public List<ServerGroup> getEmptyServerGroups(){
		return this.serverManager.getEmptyServerGroups();
	}	
}
