/*
 * Keeps the records of servers stored under /Provisioning/Servers in the registry and turns them
 * into Server objects. It covers registering a server by pairing with its agent over HTTP,
 * unregistering it, group membership, restart and stop, and refreshing the metadata reported by
 * the remote agent. Heartbeat events write status properties to each server item, update the
 * in-memory up/down map serverState, and fire ServerHealthEvent when a known server's state flips.
 * Most registry access runs between SecurityUtils.startDoPrivileged and endDoPrivileged, or inside
 * executeAsPrivelegedTransaction, with permission checks placed around it. initialize must run
 * before any HTTP work, because it creates the shared client.
 */
package com.garletia.mmc.server;

import com.google.common.base.Throwables;
import com.garletia.common.agent.Update;
import com.garletia.common.agent.alert.UpdateType;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.common.security.KeyService;
import com.garletia.common.security.TlsConfiguration;
import com.garletia.common.server.GroupMembershipEvent;
import com.garletia.common.server.ServerHealthEvent;
import com.garletia.common.server.ServerRegisteredEvent;
import com.garletia.common.server.ServerRestartEvent;
import com.garletia.common.server.ServerUnregisteredEvent;
import com.garletia.common.server.restart.RestartNowStrategy;
import com.garletia.common.server.restart.RestartStrategy;
import com.garletia.common.time.PrettierTime;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertManager;
import com.garletia.console.alert.ServerAlertEvent;
import com.garletia.console.client.alert.renderer.AlertDefinitionTypes;
import com.garletia.discovery.DiscoveryEngine;
import com.garletia.discovery.ServerIdentifier;
import com.garletia.mmc.Agent;
import com.garletia.mmc.DeploymentManager;
import com.garletia.mmc.Flow;
import com.garletia.mmc.FlowManager;
import com.garletia.mmc.FlowStatus;
import com.garletia.mmc.HAMode;
import com.garletia.mmc.MightBePairedException;
import com.garletia.mmc.MuleServerTypeDestination;
import com.garletia.mmc.MuleTargetId;
import com.garletia.mmc.Server;
import com.garletia.mmc.ServerDownException;
import com.garletia.mmc.ServerManager;
import com.garletia.mmc.adaptor.MuleContextServiceAdaptor;
import com.garletia.mmc.agent.v3.MuleUpdateType;
import com.garletia.mmc.agent.v3.dto.AgentInfo;
import com.garletia.mmc.agent.v3.dto.MuleContextInfo;
import com.garletia.mmc.agent.v3.exception.WrapperNotEnabledException;
import com.garletia.mmc.agent.v3.service.WrapperManagerService;
import com.garletia.mmc.events.ServerStatusChangedEvent;
import com.garletia.mmc.heartbeat.PingFailedEvent;
import com.garletia.mmc.heartbeat.PingSucceedEvent;
import com.garletia.mmc.tracking.EventGeneratedEvent;
import com.garletia.mmc.tracking.LocalTransactionStore;
import com.garletia.mmc.util.Versions;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.text.MessageFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NoHttpResponseException;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.GalaxyException;
import org.mule.galaxy.Item;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.PropertyException;
import org.mule.galaxy.Registry;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.TreeItem;
import org.mule.galaxy.ee.common.dto.AlreadyPairedException;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.PairingException;
import org.mule.galaxy.ee.common.dto.ServerGroup;
import org.mule.galaxy.ee.common.dto.ServerHealth;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.event.EventManager;
import org.mule.galaxy.event.annotation.BindToEvents;
import org.mule.galaxy.event.annotation.OnEvent;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.impl.tree.TreeItemDao;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.query.OpRestriction;
import org.mule.galaxy.query.Query;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.query.SearchResults;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.User;
import org.mule.galaxy.type.Type;
import org.mule.galaxy.type.TypeManager;
import org.mule.galaxy.util.BundleUtils;
import org.mule.galaxy.util.Message;
import org.mule.galaxy.util.SecurityUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.remoting.RemoteAccessException;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

@BindToEvents({ ServerHealthEvent.class, PingSucceedEvent.class, PingFailedEvent.class })
public class ServerManagerImpl implements ServerManager, ApplicationContextAware
{

    // PAIRABLE and PAIRED are keys that registerServer writes into the server configuration map.
    // ALREADY_PAIRED, PAIRING_NOT_ENABLED and PAIRING_ERROR are the prefixes that pair(String)
    // matches against a non-200 response body.
    private static final String PAIRABLE = "pairable";
    private static final String PAIRED = "paired";
    private static final String ALREADY_PAIRED = "ALREADY_PAIRED";
    private static final String PAIRING_NOT_ENABLED = "PAIRING_NOT_ENABLED";
    private static final String PAIRING_ERROR = "PAIRING_ERROR";
    public static final String SERVERS_PATH = "/Provisioning/Servers";

    private KeyService keyService;
    private TlsConfiguration tlsConfiguration;
    private TypeManager typeManager;
    private DiscoveryEngine<ServerIdentifier> discoveryEngine;
    private MuleContextServiceAdaptor muleContextServiceAdaptor;
    private FlowManager flowManager;
    private DeploymentManager deploymentManager;
    private WrapperManagerService wrapperManagerService;
    private HttpClient client;
    // The connect timeout (30 s) and the socket read timeout (15 s) are applied to the shared
    // connection manager in initialize. refreshServerMetadata sets its own 60-second timeout
    // through RemoteContext instead.
    private static final int DEFAULT_CONNECTION_TIMEOUT = 30000;
    private static final int DEFAULT_SO_CONNECTION_TIMEOUT = 15000;
    private AlertManager alertManager;
    // Loaded once per class. It supplies every user-facing message used here (errors for
    // registration, pairing, restart and stop), looked up by key.
    private static final ResourceBundle res = PropertyResourceBundle.getBundle("MmcServerResourceBundle");

    public static final String SERVER_GROUPS_PROPERTY = "server.groups";

    // Maps a server id to its last known up state. A missing key means the server is unknown;
    // isServerUp reports false for it, and the ping handlers fire no health event for it. The map
    // is synchronized for single calls only: the containsKey and get pair in isServerUp are two
    // separate calls.
    private Map<String, Boolean> serverState = Collections.synchronizedMap(new HashMap<String, Boolean>());

    // Returns false both for a server marked down and for one never seen, such as right after
    // startup or after unregister removed its entry.
    public boolean isServerUp(String serverId)
    {
        if (serverState.containsKey(serverId))
        {
            return serverState.get(serverId);
        }
        else
        {
            return false;
        }
    }

    // Only the down-to-up transition triggers onServerUp. An unknown server counts as down, so the
    // first up event for it refreshes metadata and deploys alerts. An up-to-up event only rewrites
    // the map.
    @OnEvent
    public void onServerHealthEvent(ServerHealthEvent event) throws Exception
    {
        String serverId = event.getServerId();
        boolean wasUp = isServerUp(serverId);
        setServerUp(serverId, event.isUp());
        if (!wasUp && event.isUp())
        {
            onServerUp(serverId);
        }
    }

    // Refreshes the server's stored metadata from the agent and then deploys its active alerts. On
    // a first failure it waits one second and tries once more. A RuntimeException or IOException
    // from the retry is swallowed, so the alerts are still deployed. Any other exception type from
    // the sleep or the retry leaves the method, and the alerts are then not deployed.
    protected void onServerUp(String serverId) throws Exception
    {
        try {
            refreshServerMetadata(serverId);
        } catch (Exception e) {
            try {
                Thread.sleep(1000);
                refreshServerMetadata(serverId);
            } catch (RuntimeException e2) {

            } catch (IOException e2) {

            }
        }
        alertManager.deployActiveAlertsForServer(serverId);
    }

    protected void setServerUp(String serverId, boolean up)
    {
        serverState.put(serverId, up);
    }

    protected final Log log = LogFactory.getLog(getClass());
    protected EventManager eventManager;
    protected Registry registry;
    private RestartStrategy restartStrategy = new RestartNowStrategy();
    private SessionFactory sessionFactory;
    protected TreeItemDao treeItemDao;
    protected AccessControlManager accessControlManager;
    protected ApplicationContext applicationContext;

    // Removes the entry from serverState before unpairing, so heartbeat handlers that run
    // meanwhile see the server as unknown and fire no health events. Unpairing is only attempted
    // when the server was marked up.
    public void unregister(final Item server) throws RegistryException, AccessException, IOException
    {
        final String serverId = server.getId();
        try
        {
            boolean isServerUp = isServerUp(serverId);
            serverState.remove(serverId);
            if (isServerUp)
            {
                unpair(server);
            }
        }
        catch (ConnectException e)
        {
            throw new IOException("Could not connect to server.");
        }
        catch (IOException e)
        {
            log.error(e);
            throw e;
        }
        finally
        {
            try
            {
                eventManager.fireEvent(new ServerUnregisteredEvent(serverId));
            }
            finally
            {
                try
                {
                    server.delete();
                }
                catch (PolicyException e)
                {
                    log.error("Could not delete server object as it was against the policy.", e);
                }
            }
        }
    }

    // The permission is checked as the calling user before privileges are raised. The lookup and
    // the unregister then run privileged, and endDoPrivileged in the finally keeps start and end
    // balanced even if the id is not found.
    public void unregister(String serverId) throws RegistryException, AccessException, IOException, NotFoundException
    {
        accessControlManager.assertAccess("SERVER_UNREGISTER");
        try
        {
            SecurityUtils.startDoPrivileged();
            unregister(registry.getItemById(serverId));
        }
        finally
        {
            SecurityUtils.endDoPrivileged();
        }
    }

    // Hands the whole list to the configured RestartStrategy, a RestartNowStrategy unless a setter
    // replaced it. The strategy runs inside a privileged JCR transaction and receives this manager
    // so it can call back into it.
    public void restartServers(final List<String> serverIds)
    {
        Runnable restarter = new Runnable()
        {
            public void run()
            {
                restartStrategy.restartServers(ServerManagerImpl.this, serverIds);
            }
        };
        executeAsPrivelegedTransaction(restarter);
    }

    // Runs the runnable with elevated rights inside a JCR transaction from the session factory.
    // Because Runnable cannot throw checked exceptions, callers wrap registry failures in
    // RuntimeException inside their runnables. Those exceptions then leave this method unchecked.
    protected void executeAsPrivelegedTransaction(final Runnable runnable)
    {
        SecurityUtils.doPrivileged(new Runnable()
        {
            public void run()
            {
                JcrUtil.doInTransaction(sessionFactory, new JcrCallback()
                {
                    public Object doInJcr(Session session) throws IOException, RepositoryException
                    {
                        runnable.run();
                        return null;
                    }
                });
            }
        });
    }

    // Checks SERVER_RESTART and fires ServerRestartEvent before any remote call. Every SERVER_UP
    // or SERVER_DOWN alert definition that lists this server gets the property alert.restarting
    // set to true and is saved before doRestart runs. Failures are logged rather than thrown, so
    // the caller cannot tell whether the restart succeeded.
    public void restartServerNow(String serverId) throws AccessException
    {
        accessControlManager.assertAccess("SERVER_RESTART");
        eventManager.fireEvent(new ServerRestartEvent(serverId));

        try
        {
            List<AlertDefinition> alertDefinitions = alertManager.getAlertDefinitions();
            for (AlertDefinition alertDefinition : alertDefinitions)
            {
                if (alertDefinition.getServerIds().contains(serverId) && (alertDefinition.getType().equals(AlertDefinitionTypes.SERVER_UP.getId()) || alertDefinition.getType().equals(AlertDefinitionTypes.SERVER_DOWN.getId())))
                {
                    alertDefinition.getProperties().put("alert.restarting", "true");
                    alertManager.saveAlertDefinitions(alertDefinition);
                }
            }

            doRestart(serverId);
        }
        catch (RemoteAccessException e)
        {
            // a missing HTTP response is not reported as a restart error
            if (!(e.getCause() instanceof NoHttpResponseException))
            {
                logServerRestartError(serverId, e);
            }
        }
        catch (Exception e)
        {
            logServerRestartError(serverId, e);
        }
    }

    // Looking up the name calls getServer, which needs the registry and SERVER_VIEW access. If
    // that lookup throws, the error is logged without the name, so a broken lookup cannot hide the
    // restart error.
    private void logServerRestartError(String serverId, Exception e)
    {
        try
        {
            log.error("Could not restart server " + getServerName(serverId) + ".", e);
        }
        catch (Exception e1)
        {
            log.error("Could not restart server.", e);
        }
    }

    // The registry read runs privileged inside a JCR transaction, and the access check runs after
    // privileges end, against the loaded server and its groups. retrievePackages is passed to
    // toServer as its flows flag, so true also fetches flow counts from the agent.
    public Server getServer(final String id, final boolean retrievePackages) throws NotFoundException, RegistryException, AccessException
    {
        Server server;
        try
        {
            SecurityUtils.startDoPrivileged();
            try
            {
                server = (Server) JcrUtil.doInTransaction(sessionFactory, new JcrCallback()
                {
                    public Object doInJcr(Session session) throws IOException, RepositoryException
                    {
                        try
                        {

                            Item item = registry.getItemById(id);
                            return toServer(item, retrievePackages);
                        } catch (Exception e)
                        {
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
            catch (RuntimeException e)
            {
                Throwable cause = e.getCause();

                Throwables.propagateIfInstanceOf(cause, NotFoundException.class);
                Throwables.propagateIfInstanceOf(cause, RegistryException.class);
                Throwables.propagateIfInstanceOf(cause, AccessException.class);

                throw e;
            }
        }
        finally
        {
            SecurityUtils.endDoPrivileged();
        }

        assertAccess("SERVER_VIEW", server);

        return server;
    }

    // Adapts a single group id to the list form. A null id becomes a null list, which the list
    // version treats as all servers.
    protected SearchResults getServersResultsForGroup(String serverGroupId, int start, int count, String name)
            throws RegistryException, QueryException
    {
        List<String> ids = serverGroupId != null ? Arrays.asList(serverGroupId) : null;
        return getServersResultsForGroup(ids, start, count, name);
    }

    // When the caller lacks global SERVER_VIEW, the query falls back to the groups this user may
    // view, as found by getAuthorizedServerGroups. Example: a user allowed to view only group g1
    // who asks for all servers gets a query limited to server.groups.id in [g1].
    public SearchResults getServersResultsForGroup(List<String> ids, int start, int count, String name) throws RegistryException, QueryException {
        OpRestriction groupRestriction = null;
        try
        {
            accessControlManager.assertAccess("SERVER_VIEW");
        }
        catch (AccessException e)
        {
            groupRestriction = OpRestriction.in("server.groups.id", getAuthorizedServerGroups());
        }

        try
        {
            SecurityUtils.startDoPrivileged();
            Query q = new Query().fromPath("/Provisioning/Servers");
            q.setMaxResults(count);
            q.setStart(start);

            if (name != null && name.length() > 0)
            {
                q.add(OpRestriction.like("name", name));
            }

            // A null list, an empty list or one containing "all" means no explicit group filter,
            // and only then is the fallback restriction added. With explicit ids the fallback is
            // not applied. getServersForGroups and getServerIdsForGroups assert SERVER_VIEW on
            // each id before they call this.
            if (ids == null || ids.size() == 0 || ids.contains("all"))
            {
                if (groupRestriction != null)
                {
                    q.add(groupRestriction);
                }
            }
            else
            {
                q.add(OpRestriction.in("server.groups.id", ids));
            }
            // Runs last, so every result from this method also excludes clustered servers.
            addCustomServerGroupQueryRestrictions(q);
            return registry.search(q);
        }
        finally
        {
            SecurityUtils.endDoPrivileged();
        }
    }

    public void addCustomServerGroupQueryRestrictions(Query q)
    {
        addStandAloneRestriction(q);
    }

    // The group is loaded before the access check, so an unknown group id fails with
    // NotFoundException even for a caller without MANAGE_SERVER_GROUPS. Servers are handled one at
    // a time, and a failure partway leaves the earlier servers updated.
    public void addServersToGroup(Collection<String> serverIds, String groupId) throws NotFoundException,
            RegistryException, AccessException, PropertyException, PolicyException
    {
        TreeItem group = treeItemDao.get(groupId);


        accessControlManager.assertAccess("MANAGE_SERVER_GROUPS");

        try
        {
            SecurityUtils.startDoPrivileged();

            for (String serverId : serverIds)
            {
                Item server = registry.getItemById(serverId);
                List<TreeItem> groups = (List<TreeItem>) server.getProperty(SERVER_GROUPS_PROPERTY);
                if (groups == null)
                {
                    groups = new ArrayList<TreeItem>();
                }

                // Membership is compared by group id, not object identity. Example: adding group
                // g1 to a server already in [g1, g2] skips the save and the event, so a repeated
                // call has no effect.
                boolean exists = false;
                for (TreeItem existing : groups)
                {
                    if (existing.getId().equals(group.getId()))
                    {
                        exists = true;
                        break;
                    }
                }

                if (!exists)
                {
                    groups.add(group);
                    server.setProperty(SERVER_GROUPS_PROPERTY, groups);
                    registry.save(server);

                    eventManager.fireEvent(new GroupMembershipEvent(serverId, groupId, true));
                }
            }
        }
        finally
        {
            SecurityUtils.endDoPrivileged();
        }
    }

    // The mirror of addServersToGroup. A server not in the group, or with no groups property, is
    // left untouched and fires no event.
    public void removeServersFromGroup(Collection<String> serverIds, String groupId) throws NotFoundException,
            RegistryException, AccessException, PropertyException, PolicyException
    {
        accessControlManager.assertAccess("MANAGE_SERVER_GROUPS");

        try
        {
            SecurityUtils.startDoPrivileged();

            for (String serverId : serverIds)
            {
                Item server = registry.getItemById(serverId);
                List<TreeItem> groups = (List<TreeItem>) server.getProperty(SERVER_GROUPS_PROPERTY);
                if (groups == null)
                {
                    groups = new ArrayList<TreeItem>();
                }

                boolean exists = false;
                for (TreeItem existing : groups)
                {
                    if (existing.getId().equals(groupId))
                    {
                        exists = true;
                        // The break right after removing is what keeps this safe. Continuing the
                        // for-each over a list just modified would throw
                        // ConcurrentModificationException on the next step.
                        groups.remove(existing);
                        break;
                    }
                }

                if (exists)
                {
                    server.setProperty(SERVER_GROUPS_PROPERTY, groups);
                    registry.save(server);

                    eventManager.fireEvent(new GroupMembershipEvent(serverId, groupId, false));
                }
            }
        }
        finally
        {
            SecurityUtils.endDoPrivileged();
        }
    }
    
    // Converts the stored tree items into flat ServerGroup objects holding only id and name.
    // Unlike toServerGroup, it does not copy children. A missing property gives an empty list.
    protected List<ServerGroup> getGroups(Item i)
    {
        List<TreeItem> groups = (List<TreeItem>) i.getProperty(SERVER_GROUPS_PROPERTY);
        if (groups == null)
        {
            return new ArrayList<ServerGroup>();
        }

        List<ServerGroup> grps = new ArrayList<ServerGroup>();
        for (TreeItem item : groups)
        {
            ServerGroup s = new ServerGroup(item.getId(), item.getName());

            grps.add(s);
        }
        return grps;
    }

    // Lists the direct children of the "Server Groups" tree item. Groups the user may not view are
    // skipped silently rather than reported. With calculateCounts set, each group costs one extra
    // registry query.
    public List<ServerGroup> getServerGroups(boolean calculateCounts)
    {
        TreeItem treeItem = treeItemDao.getTreeItem("Server Groups");

        List<ServerGroup> groups = new ArrayList<ServerGroup>();
        for (TreeItem i : treeItem.getChildren())
        {
            try
            {
                accessControlManager.assertAccess("SERVER_VIEW", i.getId());
            }
            catch (AccessException e)
            {
                continue;
            }

            ServerGroup serverGroup = toServerGroup(i);
            if (calculateCounts)
            {
                serverGroup.setServerCount((int) getServerCount(serverGroup.getId()));
            }
            groups.add(serverGroup);
        }

        // Sorted with ServerGroup's natural ordering, so output order does not depend on the tree
        // item's child set order.
        Collections.sort(groups);

        return groups;
    }

    // Counts are still calculated (true), and the child lists are replaced with empty ones so
    // callers get a flat list.
    public List<ServerGroup> getServerGroupsWithoutChildren()
    {
        List<ServerGroup> serverGroups = getServerGroups(true);
        for (ServerGroup serverGroup : serverGroups)
        {
            serverGroup.setChildren(new ArrayList<ServerGroup>());
        }
        return serverGroups;
    }

    // ServerGroup.isEmpty is evaluated after getServerGroups(true) has filled in the counts.
    // Groups the user cannot view never get here.
    public List<ServerGroup> getEmptyServerGroups()
    {
        List<ServerGroup> serverGroups = getServerGroups(true);
        List<ServerGroup> emptyGroups = new ArrayList<ServerGroup>();
        for (ServerGroup serverGroup : serverGroups)
        {
            if (serverGroup.isEmpty())
            {
                emptyGroups.add(serverGroup);
            }
        }
        return emptyGroups;
    }

    // Looks up by tree path "Server Groups/" + name, so only direct children of the root group
    // match. A missing item is reported as NotFoundException carrying the name, and is checked
    // before access.
    public ServerGroup getServerGroupByName(String name) throws NotFoundException, AccessException
    {
        TreeItem item = treeItemDao.getTreeItem("Server Groups/" + name);
        if (item == null)
        {
            throw new NotFoundException(name);
        }
        accessControlManager.assertAccess("SERVER_VIEW", item.getId());
        return toServerGroup(item);
    }

    // Matches with String.contains, so the match is case-sensitive and an empty name matches every
    // group. This overload makes no per-group access check.
    public List<ServerGroup> getServerGroups(String name, boolean calculateCounts)
    {
        TreeItem treeItem = treeItemDao.getTreeItem("Server Groups");
        List<ServerGroup> groups = new ArrayList<ServerGroup>();
        for (TreeItem i : treeItem.getChildren())
        {
            if (i.getName().contains(name))
            {
                ServerGroup serverGroup = toServerGroup(i);
                if (calculateCounts)
                {
                    serverGroup.setServerCount((int) getServerCount(serverGroup.getId()));
                }
                groups.add(serverGroup);
            }
        }

        Collections.sort(groups);

        return groups;
    }

    // Creating a group (null id) needs the global MANAGE_SERVER_GROUPS permission. Updating needs
    // it on the group id, unless the id is "all". The name is validated only after access is
    // granted.
    public String saveServerGroup(ServerGroup group) throws DuplicateItemException, NotFoundException, AccessException
    {
        String id = group.getId();

        if (id == null)
        {
            accessControlManager.assertAccess("MANAGE_SERVER_GROUPS");
        }
        else
        {
            assertServerGroupAccess("MANAGE_SERVER_GROUPS", id);
        }

        if (StringUtils.isEmpty(group.getName()))
        {
            throw new IllegalArgumentException("Group name cannot be null.");
        }

        // A new tree item gets its id when treeItemDao.save runs, so id is read afterwards. Both
        // the return value and group.setId carry it back to the caller.
        if (id == null)
        {
            TreeItem item = new TreeItem();
            item.setName(group.getName());
            item.setParent(treeItemDao.getTreeItem("Server Groups"));
            treeItemDao.save(item);
            id = item.getId();
        }
        else
        {
            TreeItem item = treeItemDao.get(group.getId());
            item.setName(group.getName());
            treeItemDao.save(item);
        }
        group.setId(id);
        return id;
    }

    // Groups the caller may not view are dropped from the result without error. A
    // NotFoundException for any id ends the whole call.
    public List<ServerGroup> getServerGroups(List<String> groupIds) throws NotFoundException, AccessException
    {
        List<ServerGroup> result = new ArrayList<ServerGroup>();
        for (String groupId : groupIds)
        {
            try{
                ServerGroup serverGroup = getServerGroup(groupId);
                result.add(serverGroup);
            }
            catch (AccessException ae)
            {

            }
        }
        return result;
    }

    // The access check receives the TreeItem itself rather than the id, so isAllGroup skips the
    // check only when the item is null. The server count follows the same rules as
    // getServersResultsForGroup.
    public ServerGroup getServerGroup(String id) throws NotFoundException, AccessException
    {
        TreeItem item = treeItemDao.get(id);
        assertServerGroupAccess("SERVER_VIEW", item);
        ServerGroup group = toServerGroup(item);
        group.setServerCount((int) getServerCount(id));
        return group;
    }

    // For a null id or "all", assertServerGroupAccess makes no check at all, and the delete is
    // passed straight to treeItemDao.
    public void deleteServerGroup(String id) throws AccessException
    {
        assertServerGroupAccess("MANAGE_SERVER_GROUPS", id);
        treeItemDao.delete(id);
    }

    // Recurses through all nested child items, so the returned ServerGroup mirrors the whole
    // subtree below the given item. A null child set leaves children unset rather than empty.
    private ServerGroup toServerGroup(TreeItem i)
    {
        ServerGroup group = new ServerGroup();
        group.setId(i.getId());
        group.setName(i.getName());

        Set<TreeItem> childItems = i.getChildren();
        if (childItems != null)
        {
            List<ServerGroup> children = new ArrayList<ServerGroup>();
            for (TreeItem childItem : childItems)
            {
                ServerGroup child = toServerGroup(childItem);
                children.add(child);
            }
            group.setChildren(children);
        }

        return group;
    }

    // null and "all" stand for the whole server set and skip the check here. Callers that need a
    // rule for that case check it themselves; getServersResultsForGroup does so through the global
    // SERVER_VIEW assertion.
    protected void assertServerGroupAccess(String permission, Object serverGroup) throws AccessException
    {
        if (!isAllGroup(serverGroup))
        {
            accessControlManager.assertAccess(permission, serverGroup);
        }
    }

    protected boolean isAllGroup(Object serverGroup)
    {
        return serverGroup == null || "all".equals(serverGroup);
    }

    // Relies on getServerGroups(false) having already filtered out groups without SERVER_VIEW.
    // Counts are skipped to avoid one query per group.
    protected List<String> getAuthorizedServerGroups()
    {
        ArrayList<String> ids = new ArrayList<String>();
        for (ServerGroup g : getServerGroups(false))
        {
            ids.add(g.getId());
        }
        return ids;
    }

    // Asserts view access on each requested group before searching. Flow counts are loaded for
    // each server, and the servers are sorted by name. The total comes from the search, not from
    // data.size(), because toServers drops servers whose conversion failed.
    public Results<Server> getServersForGroups(List<String> ids, int start, int count, String name)
            throws RegistryException, NotFoundException, AccessException
    {
        if (ids == null || ids.size() == 0)
        {
            assertServerGroupAccess("SERVER_VIEW", null);
        }
        else
        {
            for (String id : ids)
            {
                assertServerGroupAccess("SERVER_VIEW", id);
            }
        }

        SearchResults result = getServersResultsForGroup(ids, start, count, name);

        List<Server> data = toServers(result, true);

        // Throws ClassCastException on a null entry. toServers never adds null, so this is only
        // reached if that changes.
        Collections.sort(data, new Comparator<Server>(){
            public int compare(Server o1, Server o2)
            {
                if (o1 == null || o2 == null)
                {
                    throw new ClassCastException("Server passed in as null");
                }

                return o1.getName().compareTo(o2.getName());
            }
        });

        return new Results<Server>(data, result.getTotal());
    }

    // Same access rules as getServersForGroups, but it returns only ids in search order and never
    // contacts the servers. A server that would fail conversion is still listed.
    public List<String> getServerIdsForGroups(List<String> ids, int start, int count, String name)
            throws RegistryException, AccessException
    {
        if (ids == null || ids.size() == 0)
        {
            assertServerGroupAccess("SERVER_VIEW", null);
        }
        else
        {
            for (String id : ids)
            {
                assertServerGroupAccess("SERVER_VIEW", id);
            }
        }

        List<String> serverIds = new LinkedList<String>();
        SearchResults result = getServersResultsForGroup(ids, start, count, name);
        for (Item server : result.getResults())
        {
            serverIds.add(server.getId());
        }

        return serverIds;
    }

    // A single-worker pool whose thread is named FlowLister. The thread is non-daemon, so the JVM
    // cannot exit while the pool is alive until it is shut down.
    final ExecutorService executor = Executors.newFixedThreadPool(1, new ThreadFactory()
    {
        public Thread newThread(Runnable runnable)
        {
            Thread thread = new Thread(runnable, "FlowLister");
            thread.setDaemon(false);
            return thread;
        }
    });

    // Converts each search hit. A server whose conversion throws is logged at warn level and left
    // out, so the list can be shorter than the hit list.
    protected List<Server> toServers(SearchResults result, boolean includeFlows) throws NotFoundException,
            RegistryException, AccessException
    {
        List<Server> data = new ArrayList<Server>();
        for (Item i : result.getResults())
        {

            try
            {
                data.add(toServer(i, includeFlows));
            }
            catch (Exception e)
            {
                if (log.isWarnEnabled())
                {
                    log.warn(String.format("Failed to retrieve details for Server <%s>", i.getName()), e);
                }
            }
        }
        return data;
    }

    // Passes if the user holds the permission globally. Otherwise it passes for a clustered
    // server, or when any of the server's groups grants the permission. Example: a user with
    // SERVER_VIEW only on group g2, and a server in [g1, g2], fails on g1 and succeeds on g2. A
    // server with no groups fails.
    public void assertAccess(String permission, Server server) throws AccessException
    {
        boolean canAccess = false;
        try
        {
            accessControlManager.assertAccess(permission);
        }
        catch (AccessException e)
        {
            if (server.isClustered())
            {
                canAccess = true;
            }
            else
            {
                List<ServerGroup> groups = server.getGroups();
                if (groups != null)
                {
                    for (ServerGroup group : groups)
                    {
                        try
                        {
                            accessControlManager.assertAccess(permission, group);
                            canAccess = true;
                            break;
                        }
                        catch (AccessException e1)
                        {


                        }
                    }
                }
            }

            if (!canAccess)
            {
                throw new AccessException();
            }
        }
    }

    // Loads the server through getServer(serverId), which already asserts SERVER_VIEW and fetches
    // flow counts. A caller checking another permission therefore also needs view access, and pays
    // for a remote flow listing.
    public void assertAccess(String permission, String serverId) throws AccessException, NotFoundException, RegistryException
    {
        assertAccess(permission, getServer(serverId));
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
    {
        this.applicationContext = applicationContext;
    }

    public RestartStrategy getRestartStrategy()
    {
        return restartStrategy;
    }

    public void setRestartStrategy(RestartStrategy restartStrategy)
    {
        this.restartStrategy = restartStrategy;
    }

    public EventManager getEventManager()
    {
        return eventManager;
    }

    public void setEventManager(EventManager eventManager)
    {
        this.eventManager = eventManager;
    }

    public Registry getRegistry()
    {
        return registry;
    }

    public void setRegistry(Registry registry)
    {
        this.registry = registry;
    }

    public void setSessionFactory(SessionFactory sessionFactory)
    {
        this.sessionFactory = sessionFactory;
    }

    public void setTreeItemDao(TreeItemDao treeItemDao)
    {
        this.treeItemDao = treeItemDao;
    }

    public void setAccessControlManager(AccessControlManager accessControlManager)
    {
        this.accessControlManager = accessControlManager;
    }

    // Optional. While it stays null, EVENT_GENERATED updates from pings are ignored.
    private LocalTransactionStore localTransactionStore = null;

    public void setLocalTransactionStore(LocalTransactionStore localTransactionStore)
    {
        this.localTransactionStore = localTransactionStore;
    }

    // Writes status "ok" plus the last-checked and last-seen times in a privileged transaction.
    // Any failure, including an unknown server, is rethrown as RuntimeException before the
    // in-memory state is touched.
    @OnEvent
    public void onPingSucceedEvent(PingSucceedEvent event) throws Exception
    {
        final String serverId = event.getServerId();
        executeAsPrivelegedTransaction(new Runnable()
        {
            public void run()
            {
                try
                {
                    final Item server = registry.getItemById(serverId);

                    final Calendar now = Calendar.getInstance();

                    server.setProperty("server.status.last", "ok");
                    server.setProperty("server.status.last.checked", now);
                    server.setProperty("server.status.last.seen", now);

                    registry.save(server);
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
        });
        // The health event fires only for a server already in the map and marked down. A server
        // seen for the first time is just marked up, with no event. Because the map is updated
        // after the event fires, a ServerHealthEvent delivered straight back to
        // onServerHealthEvent still sees the server as down and triggers onServerUp.
        boolean wasUp = isServerUp(serverId);
        if (!wasUp && serverState.containsKey(serverId))
        {
            eventManager.fireEvent(new ServerHealthEvent(serverId, true));
        }
        serverState.put(serverId, true);

        // Each update type in the ping is turned into its own event. Example: a ping carrying
        // ALERT_RAISED and STATUS_CHANGED fires ServerAlertEvent and ServerStatusChangedEvent for
        // the same server id.
        Set<Update> updates = event.getUpdates();
        if (!updates.isEmpty())
        {
            if (updates.contains(UpdateType.ALERT_RAISED))
            {
                eventManager.fireEvent(new ServerAlertEvent(serverId));
            }

            if (updates.contains(UpdateType.EVENT_GENERATED))
            {
                // checkCanServiceRequestAndMarkServicing is evaluated only when a store is set.
                // The event fires only when that call reports the server can be serviced, and it
                // marks the server as being serviced.
                if (localTransactionStore != null && localTransactionStore.checkCanServiceRequestAndMarkServicing(serverId))
                {
                    log.trace("Firing event handler for server " + serverId + " and mark as servicing");
                    eventManager.fireEvent(new EventGeneratedEvent(serverId));
                }
            }

            if (updates.contains(MuleUpdateType.STATUS_CHANGED))
            {
                eventManager.fireEvent(new ServerStatusChangedEvent(serverId));
            }
        }
    }

    // Records status "fail" and a new last-checked time but leaves last seen alone, so last seen
    // keeps the time of the last successful ping. An unknown server is only warned about, because
    // it may have been unregistered while the ping was in flight.
    @OnEvent
    public void onPingFailedEvent(final PingFailedEvent event) throws Exception
    {
        executeAsPrivelegedTransaction(new Runnable()
        {
            public void run()
            {
                try
                {
                    final Item server = registry.getItemById(event.getServerId());

                    server.setProperty("server.status.last", "fail");
                    server.setProperty("server.status.last.checked", Calendar.getInstance());

                    registry.save(server);
                }
                catch (Exception e)
                {
                    if (e instanceof NotFoundException)
                    {
                        log.warn("Could not access <" + event.getServerId() + ">. It probably has been unregistered.");
                    }
                    else
                    {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
        // The down event fires only on an up-to-down transition of a known server. The server is
        // then marked down regardless, which also adds an unknown server to the map as down.
        boolean wasUp = isServerUp(event.getServerId());
        if (wasUp && serverState.containsKey(event.getServerId()))
        {
            eventManager.fireEvent(new ServerHealthEvent(event.getServerId(), false));
        }
        serverState.put(event.getServerId(), false);
    }

    // Must be called before register, pair or unpair, which use client directly. The
    // multi-threaded connection manager lets concurrent calls share one client.
    public void initialize()
    {
        client = new HttpClient();
        client.setHttpConnectionManager(new MultiThreadedHttpConnectionManager());

        client.getHttpConnectionManager().getParams().setConnectionTimeout(DEFAULT_CONNECTION_TIMEOUT);
        client.getHttpConnectionManager().getParams().setSoTimeout(DEFAULT_SO_CONNECTION_TIMEOUT);
    }

    // Turns the three checked lookup failures into RuntimeException, so callers treat a missing or
    // unreadable servers root as fatal.
    public Item getServersItem()
    {
        try
        {
            return registry.getItemByPath(SERVERS_PATH);
        }
        catch (NotFoundException e)
        {
            throw new RuntimeException(e);
        }
        catch (RegistryException e)
        {
            throw new RuntimeException(e);
        }
        catch (AccessException e)
        {
            throw new RuntimeException(e);
        }
    }
    
    // Runs privileged and returns the first match on instanceId. The conversion loads deployments
    // but not flow counts. An empty result is reported as NotFoundException carrying the id.
    public Server getServerByDiscoveryId(String id) throws RegistryException, NotFoundException
    {
        try {
            SecurityUtils.startDoPrivileged();
            Query q = new Query().fromPath(SERVERS_PATH);
            q.setMaxResults(1);
            q.add(OpRestriction.eq("instanceId", id));
            SearchResults result = registry.search(q);
            if (result.getTotal() <= 0)
            {
                throw new NotFoundException(id);
            }
            return toServer(result.getResults().iterator().next(), false, true);
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    // Unlike the neighbouring lookups, this search is not wrapped in startDoPrivileged. Any
    // failure from the search, including RegistryException, is rethrown as RuntimeException, and
    // no match gives NotFoundException host:port.
    public Item getServerItemByHostPort(String host, int port) throws RegistryException, NotFoundException
    {
        Query q = new Query().fromPath(SERVERS_PATH);
        q.setMaxResults(1);
        q.add(OpRestriction.eq("server.location", host));
        q.add(OpRestriction.eq("server.port", port));

        SearchResults result;
        try
        {
            result = registry.search(q);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        if (result.getTotal() > 0)
        {
            return result.getResults().iterator().next();
        }

        throw new NotFoundException(host + ":" + port);
    }

    // Matches on the exact stored agent URL, so a URL differing only by a trailing slash does not
    // match. register strips that slash before storing.
    public Item getServerItemByAgentUrl(String agentUrl) throws RegistryException, NotFoundException
    {
        try {
            SecurityUtils.startDoPrivileged();
            Query q = new Query().fromPath(SERVERS_PATH);
            q.setMaxResults(1);
            q.add(OpRestriction.eq("server.agent.url", agentUrl));
            SearchResults result = registry.search(q);
            if (result.getTotal() <= 0)
            {
                throw new NotFoundException(agentUrl);
            }
            return result.getResults().iterator().next();
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }
    
    public Server getServerByAgentUrl(String agentUrl) throws RegistryException, NotFoundException
    {
        return toServer(getServerItemByAgentUrl(agentUrl), false, true);
    }

    // The single-group form of getServersForGroups. A null or "all" id skips the access check, and
    // the search then limits a user without global view to the groups they may view.
    public Results<Server> getServersForGroup(String serverGroupId, int start, int count, String name)
            throws RegistryException, NotFoundException, AccessException
    {
        assertServerGroupAccess("SERVER_VIEW", serverGroupId);

        SearchResults result = getServersResultsForGroup(serverGroupId, start, count, name);

        List<Server> data = toServers(result, true);

        Collections.sort(data, new Comparator<Server>()
        {
            public int compare(Server o1, Server o2)
            {
                if (o1 == null || o2 == null)
                {
                    throw new ClassCastException(res.getString("serverPassedInAsNull"));
                }

                return o1.getName().compareTo(o2.getName());
            }
        });

        return new Results<Server>(data, result.getTotal());
    }

    // Lists discovered servers that have no registry entry with the same host and port. Each
    // candidate costs one registry query in alreadyRegistered.
    public List<ServerIdentifier> getDiscoveredServers(int start, int max) throws AccessException
    {
        accessControlManager.assertAccess("SERVER_REGISTER");

        List<ServerIdentifier> servers = new ArrayList<ServerIdentifier>();

        List<ServerIdentifier> discovered = discoveryEngine.getDiscovered();
        for (ServerIdentifier serverIdentifier : discovered)
        {
            if (alreadyRegistered(serverIdentifier))
            {
                continue;
            }

            servers.add(serverIdentifier);
            if (servers.size() > max)
            {
                break;
            }
        }

        return servers;
    }

    // Searches the whole registry on location and port, with no path restriction, and needs only
    // one hit. Query failures become RuntimeException.
    private boolean alreadyRegistered(ServerIdentifier server)
    {
        try
        {
            Query query = new Query().add(OpRestriction.eq("server.location", server.getHost()))
                    .add(OpRestriction.eq("server.port", server.getPort()));
            SearchResults results = registry.search(query);
            return results.getTotal() > 0;
        }
        catch (QueryException e)
        {
            throw new RuntimeException(e);
        }
        catch (RegistryException e)
        {
            throw new RuntimeException(e);
        }
    }

    // A null list stays null, and registerServer then writes no groups property. An unknown group
    // id throws NotFoundException.
    private List<TreeItem> getGroups(List<String> groupIds) throws NotFoundException
    {
        List<TreeItem> groups = null;
        if (groupIds != null)
        {
            groups = new ArrayList<TreeItem>();
            for (String groupId : groupIds)
            {
                groups.add(treeItemDao.get(groupId));
            }
        }
        return groups;
    }

    private String replaceHost(String managerUrl, String hostUrl)
    {
        try
        {
            URL manager = new URL(managerUrl);
            String host;
            if (hostUrl.startsWith("http"))
            {
                host = new URL(hostUrl).getHost();    
            }
            else
            {
                host = hostUrl;
            }
            return new URL(manager.getProtocol(), host, manager.getPort(), manager.getFile()).toString();
        }
        catch (MalformedURLException e)
        {
            if (log.isWarnEnabled())
            {
                log.warn(String.format("Failed to replace <%s> in <%s>", hostUrl, managerUrl), e);
            }
        }
        return managerUrl;
    }

    // Any failure, including access or registry errors, counts as not existing. The duplicate
    // check in register therefore passes whenever the lookup itself fails.
    private boolean exists(String name)
    {
        try
        {
            getServerByName(name, false);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // Validation happens first: the permission, a name without '/', and a name not already in use.
    // Then the server's version is fetched from url/metadata, the console pairs with url, and the
    // item is created with the agent URL returned by pairing.
    public Server register(String name, String url, List<String> groupIds) throws DuplicateItemException,
            RegistryException, PolicyException, PairingException, IOException, AccessException
    {
        accessControlManager.assertAccess("SERVER_REGISTER");

        if (name.contains("/"))
        {
            throw new IllegalArgumentException(res.getString("serverNameCanNotContainSlash"));
        }

        if (exists(name))
        {
            throw new IllegalArgumentException(res.getString("serverExists"));
        }

        try
        {
            
            Map<String, String> configuration = new HashMap<String, String>();
            // The version is best effort. A non-200 status or a parse failure only logs a warning
            // and leaves "type" unset. A missing HTTP response means the agent may already be
            // paired, and a refused connection is reported as IOException.
            final GetMethod metadataMethod = new GetMethod(url + "/metadata");
            try
            {
                client.executeMethod(metadataMethod);
                if (HttpStatus.SC_OK == metadataMethod.getStatusCode())
                {
                    configuration.put("type", Versions.extractFromMetadata(metadataMethod.getResponseBodyAsString()));
                }
                else
                {
                    log.warn("Failed to extract version from /metadata. Got status code: " + metadataMethod.getStatusCode());
                }
            } catch (NoHttpResponseException e)
            {
                throw new MightBePairedException();
            } catch (ConnectException e)
            {
                throw new IOException(res.getString("connectionRefusedByRemoteMuleServer"));
            } catch (Exception e) {
                log.warn("Failed to extract version from /metadata", e);
            } finally {
                metadataMethod.releaseConnection();
            }

            try {
                SecurityUtils.startDoPrivileged();
                // Pairing returns the instance id and the agent URL as the agent sees it. The host
                // of that URL is replaced with the host from the registration URL, so the stored
                // URL uses the address the console reached. The location stored is the agent URL's
                // host, and the port comes from the original url, which is -1 when url names no
                // port.
                Map.Entry<String, String> instanceIdAndUrl = pair(url);
                String agentUrl = replaceHost(instanceIdAndUrl.getValue(), url);
                configuration.put("instanceId", instanceIdAndUrl.getKey());
                
                if (agentUrl.endsWith("/"))
                {
                    agentUrl = agentUrl.substring(0, agentUrl.length() - 1);
                }
                return toServer(registerServer(name, agentUrl, new URL(agentUrl).getHost(), new URL(url).getPort(), getGroups(groupIds), configuration), false);
            } finally {
                SecurityUtils.endDoPrivileged();
            }
        }
        catch (PropertyException e)
        {
            throw new RuntimeException(e);
        }
        catch (AccessException e)
        {
            throw new RuntimeException(e);
        }
        catch (NotFoundException e)
        {
            throw new RegistryException(new Message("NO_SERVER_TYPE", BundleUtils.getBundle(getClass())));
        }
    }

    // Registers discovered servers by id with the given names, all in the same groups, resolved
    // once. Per-server failures of the listed checked types are collected by id. A server no
    // longer advertised throws and ends the loop, and servers registered before it stay
    // registered.
    public Map<String, Exception> register(Map<String, String> id2Name, List<String> groupIds)
            throws NotFoundException, RegistryException, AccessException
    {
        accessControlManager.assertAccess("SERVER_REGISTER");

        Map<String, Exception> errors = new HashMap<String, Exception>();

        try {
            SecurityUtils.startDoPrivileged();
            List<TreeItem> groups = getGroups(groupIds);

        for (Map.Entry<String, String> entry : id2Name.entrySet())
        {
            ServerIdentifier s = getDiscoveredServer(entry.getKey());
            if (s == null)
            {
                throw new IllegalArgumentException(MessageFormat.format(res
                        .getString("serverIsNoLongerAdvertised"), entry.getKey()));
            }

            try
            {
                String agentUrl = pair(s, entry.getValue());
                agentUrl = replaceHost(agentUrl, s.getHost());
                if (agentUrl.endsWith("/"))
                {
                    agentUrl = agentUrl.substring(0, agentUrl.length() - 1);
                }

                String name = entry.getValue();
                Map<String, String> config = s.getConfiguration();
                toServer(registerServer(name, agentUrl, s.getHost(), s.getPort(), groups, config), false);
            }
            catch (IOException e)
            {
                errors.put(entry.getKey(), e);
            }
            catch (PropertyException e)
            {
                errors.put(entry.getKey(), e);
            }
            catch (AccessException e)
            {
                errors.put(entry.getKey(), e);
            }
            catch (DuplicateItemException e)
            {
                errors.put(entry.getKey(), e);
            }
            catch (PolicyException e)
            {
                errors.put(entry.getKey(), e);
            }
            catch (PairingException e)
            {
                errors.put(entry.getKey(), e);
            }

        }
        } finally {
            SecurityUtils.endDoPrivileged();
        }
        return errors;
    }

    public ServerIdentifier getDiscoveredServer(String id) throws AccessException
    {
        accessControlManager.assertAccess("SERVER_REGISTER");

        return discoveryEngine.getDiscovered(id);
    }

    // Fails with NO_SERVER_TYPE when no "Server" type exists. Note that config is modified:
    // pairable and paired are written into the caller's map, which for discovered servers is the
    // identifier's own configuration.
    private Item registerServer(String name, String agentUrl, String location, Integer port, List<TreeItem> groups,
            Map<String, String> config) throws RegistryException, DuplicateItemException, PropertyException, AccessException,
            PolicyException, PairingException, IOException
    {

        Type type;
        try
        {
            type = typeManager.getTypeByName("Server");
        }
        catch (NotFoundException e)
        {
            throw new RegistryException(new Message("NO_SERVER_TYPE", BundleUtils.getBundle(getClass())));
        }

        Map<String, Object> props = new HashMap<String, Object>();
        props.put("server.agent.url", agentUrl);
        props.put("server.location", location);
        props.put("server.port", port);
        props.put("mule.version", config.get("type"));
        if (groups != null)
        {
            props.put(SERVER_GROUPS_PROPERTY, groups);
        }
        config.put(PAIRABLE, Boolean.toString(false));
        config.put(PAIRED, Boolean.toString(true));

        props.put("server.status.last.seen", Calendar.getInstance());
        props.put("server.status.last", "ok");
        props.put("instanceId", config.get("instanceId"));

        // The item is saved before the metadata refresh and again after it. If the refresh throws
        // IOException, the first save has already created the item, yet the server is not marked
        // up and no registered event fires.
        final Item server = getServersItem().newItem(name, type, props).getItem();
        registry.save(server);
        try
        {
            refreshServerMetadata(server);
            registry.save(server);
        }
        catch (IOException e)
        {
            if (log.isWarnEnabled())
            {
                log.warn(String.format("Failed to refresh metadata for <%s>", server), e);
            }
            throw e;
        }
        setServerUp(server.getId(), true);

        eventManager.fireEvent(new ServerRegisteredEvent(server.getId()));

        return server;
    }

    // Two-flag form with deployments off. getServices becomes the flows flag.
    protected Server toServer(Item i, boolean getServices) throws NotFoundException, RegistryException
    {
        return toServer(i, getServices, false);
    }

    // Copies the stored properties into a Server inside a privileged transaction. It then
    // optionally asks the agent for flow counts and the deployment manager for deployments. The
    // current user is read before the privileged block, and its id is what listFlows receives.
    protected Server toServer(final Item i, boolean getFlows, boolean getDeployments) throws NotFoundException, RegistryException
    {
        final Server server = new Server();

        final User user = SecurityUtils.getCurrentUser();
        executeAsPrivelegedTransaction(new Runnable()
        {
            public void run()
            {
                String agentUrl = (String) i.getProperty("server.agent.url");

                server.setId(i.getId());
                server.setAgentUrl(agentUrl);
                server.setGroups(getGroups(i));
                server.setName(i.getName());
                Boolean standalone = (Boolean) i.getProperty("mule.standalone");
                if (standalone == null) {
                    standalone = false;
                }
                server.setStandalone(standalone);

                // A blank or missing clusterStatus is normalised to null. When flows are loaded,
                // it can be overwritten later by the HA mode of the first flow.
                String clusterStatus = (String) i.getProperty("clusterStatus");
                if (StringUtils.isNotBlank(clusterStatus))
                {
                    server.setClusterStatus(clusterStatus);
                }
                else
                {
                    server.setClusterStatus(null);
                }

                List<Agent> agentDtos = new ArrayList<Agent>();
                Map<String, String> agentInfo = (Map<String, String>) i.getProperty("mule.agents");
                if (agentInfo != null)
                {
                    for (Iterator<Map.Entry<String, String>> iterator = agentInfo.entrySet().iterator(); iterator
                            .hasNext();)
                    {
                        Map.Entry<String, String> e = iterator.next();
                        Agent agentDto = new Agent();
                        agentDto.setName(e.getKey());
                        agentDto.setDescription(e.getValue());
                        agentDtos.add(agentDto);
                    }
                }
                server.setAgents(agentDtos);

                ServerHealth health = new ServerHealth();
                Calendar lastSeen = (Calendar) i.getProperty("server.status.last.seen");

                // Both pretty strings are relative to the same reference time, taken once per
                // conversion. Example: last seen 3 minutes before it reads roughly "3 minutes ago"
                // in PrettierTime's format.
                PrettierTime prettyTime = new PrettierTime();
                prettyTime.setReference(Calendar.getInstance().getTime());

                if (lastSeen != null)
                {
                    Date lastSeenDate = lastSeen.getTime();
                    health.setLastSeen(lastSeenDate);
                    health.setLastSeenPrettyString(prettyTime.format(lastSeenDate));
                }

                Calendar lastChecked = (Calendar) i.getProperty("server.status.last.checked");
                if (lastChecked != null)
                {
                    Date lastCheckedDate = lastChecked.getTime();
                    health.setLastChecked(lastCheckedDate);
                    health.setLastCheckedPrettyString(prettyTime.format(lastCheckedDate));
                }

                health.setLastStatus((String) i.getProperty("server.status.last"));
                server.setHealth(health);
                server.setInstanceId((String) i.getProperty("instanceId"));
                server.setHostIp((String) i.getProperty("mule.ip"));
                server.setVersion((String) i.getProperty("mule.version"));
                server.setAgentVersion((String) i.getProperty("mule.agent-version"));
                server.setMuleServerId((String) i.getProperty("mule.server.id"));
                server.setLicense((String) i.getProperty("mule.license"));
                server.setStarted((String) i.getProperty("mule.started"));
            }
        });


        if (getFlows)
        {
            try
            {
                List<Flow> flows = flowManager.listFlows(user.getId(), MuleTargetId.standAloneInstance(server.getId()), false);

                int running = 0;
                int paused = 0;
                int stopped = 0;
                // Any status other than RUNNING or PAUSED is counted as stopped. Example: flows
                // RUNNING, PAUSED, RUNNING and one with another status give 2 running, 1 paused
                // and 1 stopped.
                for (Flow flow : flows)
                {
                    if (flow.getStatus().equals(FlowStatus.RUNNING))
                    {
                        running++;
                    }
                    else if (flow.getStatus().equals(FlowStatus.PAUSED))
                    {
                        paused++;
                    }
                    else
                    {
                        stopped++;
                    }
                }
                if (!flows.isEmpty())
                {
                    HAMode haMode = flows.iterator().next().getHAMode();
                    if (haMode != null)
                    {
                        server.setClusterStatus(haMode.toString());
                    }
                }

                server.setRunningServices(running);
                server.setPausedServices(paused);
                server.setStoppedServices(stopped);
            }
            catch (ServerDownException e)
            {
                // flow counts stay unset while the server is down
            }
            catch (Exception e)
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Failed to access Flows states", e);
                }
            }
        }

        if (getDeployments)
        {
            try
            {
                List<Deployment> result = deploymentManager.list(i.getId());
                Map<String, String> deployments = new HashMap<String, String>();
                for (Deployment d : result)
                {
                    deployments.put(d.getId(), d.getName());
                }
                server.setDeployments(deployments);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        return server;
    }

    // Excludes items whose clusterStatus equals "clustered". It is applied to every group search
    // and, optionally, to suggestions.
    private void addStandAloneRestriction(Query q)
    {
        q.add(OpRestriction.not(OpRestriction.eq("clusterStatus", "clustered")));
    }

    // Suggests servers whose name is like text, restricted to the "Server" type and capped at
    // limit. It then appends every group whose name contains text with % wildcards on both sides.
    // limit is not applied to the groups, and they get no access check here.
    public List<ServerTypeDestination> suggestServers(String text, int limit, boolean includeNodes)
            throws QueryException, RegistryException, NotFoundException
    {
        Query q = new Query().fromPath(SERVERS_PATH);
        q.setMaxResults(limit);
        q.setStart(0);
        q.add(OpRestriction.like("name", text));
        q.add(OpRestriction.eq("type", typeManager.getTypeByName("Server").getId()));
        if (!includeNodes) {
            addStandAloneRestriction(q);
        }

        SearchResults result = registry.search(q);

        List<ServerTypeDestination> servers = new ArrayList<ServerTypeDestination>();
        for (Item i : result.getResults())
        {
            MuleServerTypeDestination s = new MuleServerTypeDestination();
            s.setId(i.getId());
            s.setName(i.getName());
            String version = (String) i.getProperty("mule.version");
            s.setVersion(version);
            Boolean standalone = (Boolean) i.getProperty("mule.standalone");
            if (standalone != null) {
                s.setStandalone(standalone);
            }
            s.setDestinationType(ServerTypeDestination.DestinationType.SERVER);
            servers.add(s);
        }

        List<TreeItem> groups = treeItemDao.find("name", "%" + text + "%");
        for (TreeItem group : groups)
        {
            // skip items without a parent
            if (group.getParent() != null)
            {
                ServerTypeDestination s = new ServerTypeDestination();
                s.setId(group.getId());
                s.setName(group.getName());
                s.setDestinationType(ServerTypeDestination.DestinationType.GROUP);
                servers.add(s);
            }
        }

        return servers;
    }

    // Loads flow counts as well, so each call contacts the server's agent.
    public Server getServer(String id) throws NotFoundException, RegistryException, AccessException
    {
        return getServer(id, true);
    }
    
    // Looks up a direct child of the servers root by name. A missing name surfaces as the
    // exception from getItem, which exists() treats as false.
    public Server getServerByName(String name, boolean retreivePackages) throws NotFoundException, RegistryException, AccessException,
            IOException
    {
        return toServer(getServersItem().getItem(name), retreivePackages);
    }

    // Returns the ids of every direct child of the servers root, read with privileges and without
    // any access filtering.
    public Set<String> getServerIds()
    {
        try
        {
            SecurityUtils.startDoPrivileged();
            List<Item> items = getServersItem().getItems();
            Set<String> ids = new HashSet<String>(items.size());
            for (Item item : items)
            {
                ids.add(item.getId());
            }
            return ids;
        }
        catch (RegistryException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            SecurityUtils.endDoPrivileged();
        }
    }

    // Overwrites name, agent URL, clusterStatus and the whole groups list from the DTO. A null
    // group list in the server stores an empty list, removing the server from all groups. An
    // unknown group id throws before anything is saved.
    private final Item saveServerInternal(Server server) throws NotFoundException, RegistryException, AccessException, PropertyException, PolicyException {
        Item i = registry.getItemById(server.getId());
        i.setName(server.getName());

        i.setProperty("server.agent.url", server.getAgentUrl());

        List<ServerGroup> groups = server.getGroups();

        List<TreeItem> internalGroups = new ArrayList<TreeItem>();
        if (groups != null)
        {
            for (ServerGroup g : groups)
            {
                TreeItem internalGroup = treeItemDao.get(g.getId());
                internalGroups.add(internalGroup); 
            }
        }

        i.setProperty(SERVER_GROUPS_PROPERTY, internalGroups);

        String clusterStatus = server.getClusterStatus();
        i.setProperty("clusterStatus", clusterStatus);


        registry.save(i);
        return i;        
    }
    
    // Constructing the URL only validates agentUrl: a malformed value throws MalformedURLException
    // before any write. A metadata refresh failure after saving is logged at debug level and the
    // save stands. The result is reloaded with flows.
    public Server saveServer(Server server) throws NotFoundException, RegistryException, AccessException, PropertyException,
            PolicyException, MalformedURLException
    {
        new URL(server.getAgentUrl());
        Item i = saveServerInternal(server);

        try
        {
            refreshServerMetadata(i);
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled())
            {
                log.debug("Could not update server metadata.", e);
            }
        }

        server = toServer(i, true);

        return server;
    }

    // Updates only clusterStatus and groups, in a privileged transaction, leaving name and agent
    // URL as stored. Every failure leaves the method as RuntimeException.
    public void saveServerOnly(final Server server) throws GalaxyException, PolicyException {
       executeAsPrivelegedTransaction(new Runnable() {

           public void run() {
               try {
                   Item item = registry.getItemById(server.getId());

                   item.setProperty("clusterStatus", server.getClusterStatus());
                   List<ServerGroup> groups = server.getGroups();

                   List<TreeItem> internalGroups = new ArrayList<TreeItem>();
                   if (groups != null)
                   {
                       for (ServerGroup g : groups)
                       {
                           TreeItem internalGroup = treeItemDao.get(g.getId());
                           internalGroups.add(internalGroup);
                       }
                   }

                   item.setProperty(SERVER_GROUPS_PROPERTY, internalGroups);

                   registry.save(item);

               } catch (Exception e) {
                   throw new RuntimeException(e);
               }
           }
       });
    }

    // Returns the refreshed server with flow counts, which means a second round of remote calls
    // after the metadata fetch.
    public Server refreshServerMetadata(String id) throws NotFoundException, RegistryException, AccessException,
            PropertyException, PolicyException, IOException
    {
        Item item = registry.getItemById(id);

        refreshServerMetadata(item);

        return toServer(item, true);
    }

    // The adaptor calls take no server argument. The target server and a 60-second socket timeout
    // are set through RemoteContext first. Any failure from either call is wrapped in IOException
    // with the original cause.
    public void refreshServerMetadata(Item item) throws PropertyException, AccessException,
            PolicyException, IOException, RegistryException
    {
        RemoteContext.setSoTimeout(60 * 1000);
        RemoteContext.setServerId(item.getId());

        MuleContextInfo info;
        List<AgentInfo> agents;

        try
        {
            info = muleContextServiceAdaptor.getInfo();
            agents = muleContextServiceAdaptor.getAgentsRunning();
        }
        catch (Exception cause)
        {
            IOException ex = new IOException();
            ex.initCause(cause);
            throw ex;
        }

        item.setProperty("mule.server.id", info.getServerId());
        item.setProperty("mule.version", info.getVersion());
        item.setProperty("mule.agent-version", info.getAgentVersion());
        item.setProperty("mule.ip", info.getHostIp());
        item.setProperty("mule.started", info.getStartTime());
        item.setProperty("mule.license", info.getLicense());
        item.setProperty("mule.standalone", info.isStandalone());

        // The agents property is rebuilt from scratch on each refresh, so agents that stopped
        // running drop out. Agents sharing a name keep the last description listed.
        Map<String, String> agentMap = new HashMap<String, String>();

        for (AgentInfo a : agents)
        {
            agentMap.put(a.getName(), a.getDescription());
        }

        item.setProperty("mule.agents", agentMap);
        registry.save(item);
    }

    // Runs the group search with a page size of 0 and uses only the reported total. The count
    // therefore follows the same access and clustered-server restrictions as listing does.
    public long getServerCount(String id)
    {
        try
        {
            SearchResults result = getServersResultsForGroup(id, 0, 0, null);
            return result.getTotal();
        }
        catch (QueryException e)
        {
            throw new RuntimeException(e);
        }
        catch (RegistryException e)
        {
            throw new RuntimeException(e);
        }
    }

    protected String pair(ServerIdentifier serverIdentifier, String friendlyServerName) throws PairingException, IOException
    {
        return pair("http://" + serverIdentifier.getHost() + ":" + serverIdentifier.getPort() + "/mmc-support").getValue();
    }

    // POSTs the console's PEM certificate to url/pair. The instance id is read from the
    // X-InstanceID response header, which may be absent and then gives null. The rest of the
    // method maps the response to a result or an exception.
    protected AbstractMap.SimpleEntry<String, String> pair(String url) throws PairingException, IOException
    {
        String pairUrl = url + "/pair";

        int statusCode = -1;
        String responseString = "";
        String instanceId;

        ByteArrayRequestEntity clientCert = new ByteArrayRequestEntity(keyService.getPEMCertificate());

        PostMethod httpPostMethod = null;
        try
        {
            httpPostMethod = new PostMethod(pairUrl);
            httpPostMethod.setRequestEntity(clientCert);
            client.executeMethod(httpPostMethod);
            statusCode = httpPostMethod.getStatusCode();
            instanceId = httpPostMethod.getResponseHeader("X-InstanceID") == null ? null : httpPostMethod.getResponseHeader("X-InstanceID").getValue();
            responseString = httpPostMethod.getResponseBodyAsString();
        }
        catch (HttpException e)
        {
            // An HttpException whose message says the server did not give a valid HTTP response is
            // treated as MightBePairedException. Any other HttpException is logged and rethrown
            // unchecked.
            if (e.getMessage().contains("failed to respond with a valid HTTP response"))
            {
                throw new MightBePairedException();
            }
            else
            {
                log.error("Could not pair server.", e);
                throw new RuntimeException(e.getMessage());
            }
        }
        catch (ConnectException e)
        {
            // On a refused connection it first tries an unpair against the same base URL and only
            // logs if that fails. Either way, the caller gets an IOException with the
            // connection-refused message.
            try
            {
                unpair(url);
            }
            catch (Exception ee)
            {
                log.error("Failed to unpair after a ConnectException.", ee);
            }
            throw new IOException(res.getString("connectionRefusedByRemoteMuleServer"));
        }
        catch (IOException e)
        {
            log.error("Could not pair server.", e);
            throw new RuntimeException(e.getMessage());
        }
        finally
        {
            if (httpPostMethod != null)
            {
                httpPostMethod.releaseConnection();
            }
        }

        // Non-200 responses are told apart by body prefix first and by status second. A 404 with
        // none of the known prefixes means the agent endpoint was not found. Any other status
        // becomes a RuntimeException carrying the code.
        if (statusCode != HttpStatus.SC_OK)
        {
            if (responseString.startsWith(ALREADY_PAIRED))
            {
                throw new AlreadyPairedException();
            }
            else if (responseString.startsWith(PAIRING_NOT_ENABLED))
            {
                // With the base class's alreadyRegistered, PAIRING_NOT_ENABLED is accepted: the
                // result holds an empty instance id and the URL as given.
                if (alreadyRegistered(url))
                {
                    throw new AlreadyPairedException();
                }
                else
                {
                    return new AbstractMap.SimpleEntry<String, String>("", url);
                }
            }
            else if (responseString.startsWith(PAIRING_ERROR))
            {
                throw new PairingException(res.getString("errorDuringPairing"));
            }
            else if (statusCode == 404)
            {
                throw new PairingException(res.getString("muleAgentCouldNotBeFound"));
            }
            else
            {
                throw new RuntimeException(MessageFormat.format(res.getString("couldNotPairServers"), statusCode));
            }
        }
        else
        {
            if (responseString.startsWith("OK") && responseString.length() > 3)
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }

                // After one second, a TCP connection to the pairing host and port is tried up to
                // 20 times, one second apart. The wait is about 21 seconds at most. An interrupt
                // stops the wait early and restores the interrupt flag.
                URL pingUrl = new URL(url);
                int attemptsLeft = 20;

                // wait until the agent accepts connections again
                while (attemptsLeft != 0)
                {
                    Socket s = null;
                    try
                    {
                        s = new Socket(pingUrl.getHost(), pingUrl.getPort());
                        break;
                    }
                    catch (Throwable t)
                    {
                        --attemptsLeft;
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e)
                        {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    finally
                    {
                        if (s != null)
                        {
                            s.close();
                        }
                    }
                }
                return new AbstractMap.SimpleEntry<String, String>(instanceId, responseString.substring(3));
            }
            else
            {
                return null;
            }
        }
    }

    // Returns false in this class, so pair(String) never turns PAIRING_NOT_ENABLED into
    // AlreadyPairedException here.
    protected boolean alreadyRegistered(String url)
    {
        return false;
    }

    // Sends an empty POST to the path of url over HTTPS, using the TLS socket factory and the
    // URL's port. The client's default host configuration is copied, so it is not changed. A
    // non-200 response is only logged.
    protected void unpair(final String url) throws IOException
    {
        PostMethod pair = null;
        try
        {

            URL invokeURL = new URL(url);

            pair = new PostMethod(invokeURL.getFile());

            ProtocolSocketFactory socketFactory = tlsConfiguration.getSocketFactory();

            Protocol protocol = new Protocol("https", socketFactory, invokeURL.getPort());

            HostConfiguration hostConfig = new HostConfiguration(client.getHostConfiguration());
            hostConfig.setHost(invokeURL.getHost(), invokeURL.getPort(), protocol);

            // The retry handler is set on the shared client's parameters rather than on this
            // method. From here on, every request made through client runs with zero retries.
            client.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
            client.executeMethod(hostConfig, pair);

            if (pair.getStatusCode() != HttpStatus.SC_OK)
            {
                log.error("Could not unpair server. Status code: " + pair.getStatusCode() + ". Response: " + pair.getResponseBodyAsString());
            }
        }
        finally
        {
            if (pair != null)
            {
                pair.releaseConnection();
            }
        }
    }

    // Posts to the stored agent URL plus "/unpair". Unregister calls it only for servers marked
    // up.
    protected void unpair(Item server) throws IOException
    {
        String url = getManagerUrl(server) + "/unpair";
        unpair(url);
        if (log.isDebugEnabled())
        {
            log.debug("Unpaired the server");
        }
    }

    // Static so it can read the stored agent URL from any server item without a manager instance.
    public static String getManagerUrl(Item server)
    {
        return (String) server.getProperty("server.agent.url");
    }

    // Loads every item before unregistering any, so one unknown id throws NotFoundException and
    // leaves all servers untouched. After that, each unregister failure is collected by id, and
    // the discovery cache is cleared. The method returns null when everything succeeded, not an
    // empty map.
    public Map<String, Exception> unregisterServers(Collection<String> ids) throws NotFoundException, RegistryException,
            AccessException
    {
        accessControlManager.assertAccess("SERVER_UNREGISTER");

        try {
            SecurityUtils.startDoPrivileged();

            List<Item> servers = new ArrayList<Item>();
            Map<String, Exception> exceptions = new HashMap<String, Exception>();


            for (String id : ids)
            {
                Item server = registry.getItemById(id);
                servers.add(server);
            }

            for (Item server : servers)
        {
            final String serverId = server.getId();

            try
            {
                unregister(server);
            }
            catch (Exception e)
            {
                exceptions.put(serverId, e);
            }
        }
            
        discoveryEngine.clearCache();
        
        if (exceptions.size() > 0)
        {
            return exceptions;
        }
        else
        {
            return null;
        }
        } finally {
            SecurityUtils.endDoPrivileged();
        }

    }

    // Goes through getServer, so it needs SERVER_VIEW and also contacts the agent for flow counts.
    protected String getServerName(String serverId) throws GalaxyException
    {
        return getServer(serverId).getName();
    }

    // The target server is chosen through RemoteContext before the wrapper call. A server without
    // the wrapper enabled gets the localized "could not restart" Exception. Any other failure
    // propagates to restartServerNow, which logs it.
    protected void doRestart(String serverId) throws Exception
    {
        try
        {
            RemoteContext.setServerId(serverId);
            wrapperManagerService.restart();
        }
        catch (WrapperNotEnabledException e)
        {
            throw new Exception(res.getString("couldNotRestartTheServer"));
        }
    }

    // Works like doRestart but stops the server. It makes no access check and fires no event, and
    // the localized "could not stop" message replaces WrapperNotEnabledException.
    public void stop(String serverId) throws Exception
    {

        try
        {
            RemoteContext.setServerId(serverId);
            wrapperManagerService.stop();
        }
        catch (WrapperNotEnabledException e)
        {
            throw new Exception(res.getString("couldNotStopTheServer"));
        }
    }

    public void setWrapperManagerService(WrapperManagerService wrapperManagerService)
    {
        this.wrapperManagerService = wrapperManagerService;
    }

    public void setMuleContextServiceAdaptor(MuleContextServiceAdaptor contextServiceAdaptor)
    {
        muleContextServiceAdaptor = contextServiceAdaptor;
    }

    public void setDiscoveryEngine(DiscoveryEngine<ServerIdentifier> discoveryEngine)
    {
        this.discoveryEngine = discoveryEngine;
    }

    public void setKeyService(KeyService keyService)
    {
        this.keyService = keyService;
    }

    public void setTlsConfiguration(TlsConfiguration tlsConfiguration)
    {
        this.tlsConfiguration = tlsConfiguration;
    }

    public void setTypeManager(TypeManager typeManager)
    {
        this.typeManager = typeManager;
    }

    public void setFlowManager(FlowManager flowManager)
    {
        this.flowManager = flowManager;
    }

    public void setAlertManager(AlertManager alertManager)
    {
        this.alertManager = alertManager;
    }

    public void setDeploymentManager(DeploymentManager deploymentManager)
    {
        this.deploymentManager = deploymentManager;
    }

    public AlertManager getAlertManager()
    {
        return alertManager;
    }
}
