/*
 * Keeps deployments, each a versioned registry record naming applications and the servers, server
 * groups and clusters to run them on, and carries out create, update, deploy, redeploy, undeploy
 * and delete against the servers' agents. Public operations check a permission, enter privileged
 * mode, expand targets to concrete server and node ids, build a map of server id to application
 * name to artifact stream, drop incapable or down servers, and hand the map to a
 * DeploymentStrategy. While work runs the status is IN_PROGRESS; it ends as the requested status
 * or FAILED, and finally blocks turn a leftover IN_PROGRESS into FAILED. Synchronized event
 * handlers reconcile deployments when servers are unregistered, change health, or join or leave
 * groups, and when applications start or restart. Collaborators other than the constructor's five
 * arrive through setters and must be set before any method that uses them.
 */
package com.garletia.mmc.deployment;

import static org.mule.galaxy.activity.ActivityManager.EventType.INFO;
import static org.mule.galaxy.activity.ActivityManager.EventType.WARNING;
import static org.mule.galaxy.ee.common.dto.DeploymentStatus.DELETING;
import static org.mule.galaxy.ee.common.dto.DeploymentStatus.DEPLOYED;
import static org.mule.galaxy.ee.common.dto.DeploymentStatus.FAILED;
import static org.mule.galaxy.ee.common.dto.DeploymentStatus.IN_PROGRESS;
import static org.mule.galaxy.ee.common.dto.DeploymentStatus.UNDEPLOYED;

import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.garletia.common.deployment.strategy.DeploymentStrategy;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.common.server.GroupMembershipEvent;
import com.garletia.common.server.ServerHealthEvent;
import com.garletia.common.server.ServerUnregisteredEvent;
import com.garletia.mmc.Application;
import com.garletia.mmc.DeploymentException;
import com.garletia.mmc.DeploymentManager;
import com.garletia.mmc.Server;
import com.garletia.mmc.ServerManager;
import com.garletia.mmc.agent.v3.dto.ApplicationInfo;
import com.garletia.mmc.agent.v3.service.ApplicationService;
import com.garletia.mmc.application.ApplicationManagerImpl;
import com.garletia.mmc.application.ApplicationRestartedEvent;
import com.garletia.mmc.application.ApplicationStartedEvent;
import com.garletia.mmc.application.ApplicationStoppedEvent;
import com.garletia.mmc.client.MmcServiceImpl;
import com.garletia.mmc.cluster.ClusterDAO;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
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
import java.util.Map.Entry;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.Item;
import org.mule.galaxy.ItemModifiedException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Registry;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.TreeItem;
import org.mule.galaxy.activity.ActivityManager;
import org.mule.galaxy.artifact.Artifact;
import org.mule.galaxy.ee.common.dto.ApplicationDescriptor;
import org.mule.galaxy.ee.common.dto.Cluster;
import org.mule.galaxy.ee.common.dto.Deployment;
import org.mule.galaxy.ee.common.dto.DeploymentStatus;
import org.mule.galaxy.ee.common.dto.DeploymentVersion;
import org.mule.galaxy.ee.common.dto.RunningApplication;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;
import org.mule.galaxy.event.annotation.Async;
import org.mule.galaxy.event.annotation.BindToEvents;
import org.mule.galaxy.event.annotation.OnEvent;
import org.mule.galaxy.impl.tree.TreeItemDao;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.User;
import org.mule.galaxy.util.SecurityUtils;
import org.springframework.remoting.RemoteAccessException;

@BindToEvents({ServerUnregisteredEvent.class, ServerHealthEvent.class, ApplicationStartedEvent.class,
               ApplicationStoppedEvent.class, ApplicationRestartedEvent.class, GroupMembershipEvent.class})
public class DeploymentManagerImpl implements DeploymentManager
{

    private static final Log logger = LogFactory.getLog(DeploymentManagerImpl.class.getName());

    // The five final collaborators come from the constructor, which rejects null for each, so they
    // are available from construction onward.
    private final ApplicationService applicationService;
    private final ApplicationDAO applicationDAO;
    private final DeploymentDAO deploymentDAO;
    // Injected by setClusterDAO after construction; listByCluster, getAllServerIds, update and
    // listRunningApplications dereference it without a null check.
    private ClusterDAO clusterDAO;
    private final DeploymentStrategy defaultDeploymentStrategy;
    private final ActivityManager activityManager;
    // Both flags default to false and are passed as the deployApplications argument of
    // updateDeploymentsOnServerAppearanceAndUpdatedStatus; when false, a server joining a group or
    // coming up only gets its deployments' statuses recomputed and no missing applications are
    // pushed to it.
    private boolean enableAutomaticReconciliationOnGroupModification;
    private boolean enableAutomaticReconciliationOnServerStartup;

    // Set through setters rather than the constructor and never null-checked, so they must be set
    // before the permission checks, the registry and tree lookups in update and updateVersion, and
    // any server lookup run.
    private AccessControlManager accessControlManager;
    private Registry registry;
    private TreeItemDao treeItemDao;
    private ServerManager serverManager;

    // Lets performDeployAction share one code path for deploy and redeploy: execute forwards the
    // server-to-application-stream map to the matching strategy method, and logAction supplies the
    // verb used in its activity messages.
    private enum DeploymentActions
    {
        DEPLOY
        {
            @Override
            public Map<String, Map<String, Exception>> execute(final DeploymentStrategy deploymentStrategy,
                                                               final Map<String, Map<String, InputStream>> deployment)
            {
                return deploymentStrategy.deploy(deployment);
            }

            @Override
            public String logAction()
            {
                return "Deploying";
            }

        },
        REDEPLOY
        {
            @Override
            public Map<String, Map<String, Exception>> execute(final DeploymentStrategy deploymentStrategy,
                                                               final Map<String, Map<String, InputStream>> deployment)
            {
                return deploymentStrategy.redeploy(deployment);
            }

            @Override
            public String logAction()
            {
                return "Redeploying";
            }

        };

        /**
         * Verb such as "Deploying" that performDeployAction puts in front of its skip message and
         * passes to logDeploymentActivity.
         */
        public abstract String logAction();

        /**
         * Receives a map keyed by server id whose values map application full names to artifact
         * streams, and returns the strategy's per-server map of application name to exception,
         * which callers treat as a failure wherever the exception is non-null.
         */
        public abstract Map<String, Map<String, Exception>> execute(
            final DeploymentStrategy deploymentStrategy,
            final Map<String, Map<String, InputStream>> deployment);
    }

    // Fails fast with a NullPointerException naming the first null argument, checked in parameter
    // order, so a wiring mistake surfaces at construction rather than at the first deployment.
    public DeploymentManagerImpl(final ApplicationService applicationService,
                                 final ApplicationDAO applicationDAO,
                                 final DeploymentDAO deploymentDAO,
                                 final DeploymentStrategy defaultDeploymentStrategy,
                                 final ActivityManager activityManager)
    {

        super();

        if (applicationService == null)
        {
            throw new NullPointerException("null applicationService");
        }
        if (applicationDAO == null)
        {
            throw new NullPointerException("null applicationDAO");
        }
        if (deploymentDAO == null)
        {
            throw new NullPointerException("null deploymentDAO");
        }
        if (defaultDeploymentStrategy == null)
        {
            throw new NullPointerException("null defaultDeploymentStrategy");
        }
        if (activityManager == null)
        {
            throw new NullPointerException("null activityManager");
        }
        this.applicationService = applicationService;
        this.applicationDAO = applicationDAO;
        this.deploymentDAO = deploymentDAO;
        this.defaultDeploymentStrategy = defaultDeploymentStrategy;
        this.activityManager = activityManager;
    }

    // Extension point for choosing a strategy per deployment; here the id is ignored and every
    // deployment gets the default strategy. performDeployAction and performUndeploy go through
    // this method, while the event-driven reconciliation methods call getDefaultDeploymentStrategy
    // directly.
    protected DeploymentStrategy getDeploymentStrategy(final String deploymentId)
    {
        return getDefaultDeploymentStrategy();
    }

    // Final, so a subclass that overrides getDeploymentStrategy still cannot change the strategy
    // used by reconciliation.
    protected final DeploymentStrategy getDefaultDeploymentStrategy()
    {
        return this.defaultDeploymentStrategy;
    }

    /* (non-Javadoc)
	 * @see com.garletia.mmc.DeploymentManager#list()
	 */
    public List<Deployment> list() throws NotFoundException, RegistryException
    {
        // The permission is asserted before privileged mode starts, so it is checked against the
        // caller's own rights; endDoPrivileged sits in finally so privileged mode is left even
        // when the DAO throws.
        accessControlManager.assertAccess("DEPLOYMENT_READ");
        try
        {
            SecurityUtils.startDoPrivileged();

            return deploymentDAO.list();
        }
        finally
        {
            SecurityUtils.endDoPrivileged();
        }
    }

    // For a server id, one containing "$", a deployment matches when its latest version's targets,
    // with groups and clusters expanded by getAllServerIds, include that server; for a group or
    // cluster id it matches only when the id is listed directly in the version's server ids.
    // Example: server "local$s1" belongs to group G and a deployment targets only G, so
    // getAllServerIds([G]) yields "local$s1" and the deployment is returned.
    public List<Deployment> list(final String serverId) throws NotFoundException, RegistryException
    {
        accessControlManager.assertAccess("DEPLOYMENT_READ");
        try
        {
            SecurityUtils.startDoPrivileged();

            final List<Deployment> deployments = deploymentDAO.list();
            final List<Deployment> filteredDeployments = new ArrayList<Deployment>(deployments.size());

            for (final Deployment deployment : deployments)
            {

                // The && short-circuits, so the expansion with its cluster and group lookups runs
                // only when serverId is a server.
                final boolean serverDeployment =
                    isServer(serverId) && getAllServerIds(deployment.getLatest().getServerIds()).contains(serverId);
                final boolean groupDeployment =
                    !isServer(serverId) && deployment.getLatest().getServerIds().contains(serverId);

                if (serverDeployment || groupDeployment)
                {
                    filteredDeployments.add(deployment);
                }

            }
            return filteredDeployments;
        }
        finally
        {
            SecurityUtils.endDoPrivileged();
        }
    }

    // A deployment matches when its latest version names the cluster in its cluster ids, or names
    // in its server ids a group that the cluster's record lists in getGroupIds.
    @Override
    public List<Deployment> listByCluster(String clusterId) throws NotFoundException, RegistryException
    {
        accessControlManager.assertAccess("DEPLOYMENT_READ");
        try
        {
            SecurityUtils.startDoPrivileged();

            final List<Deployment> deployments = deploymentDAO.list();
            final List<Deployment> filteredDeployments = new ArrayList<Deployment>(deployments.size());

            Cluster cluster = clusterDAO.getClusterById(clusterId);
            List<String> clusterGroups = cluster.getGroupIds();

            for (final Deployment deployment : deployments)
            {
                if (deployment.getLatest().getClusterIds().contains(clusterId))
                {
                    filteredDeployments.add(deployment);
                }
                for (String groupId : clusterGroups)
                {
                    if (deployment.getLatest().getServerIds().contains(groupId))
                    {
                        filteredDeployments.add(deployment);
                    }
                }

            }
            return filteredDeployments;
        }
        finally
        {
            SecurityUtils.endDoPrivileged();
        }
    }

    /**
     * @param serverIds Include the serverIds of server and groups
     * @return The list of all serverIds including the serverIds of groups
     */
    protected final List<String> getAllServerIds(final List<String> serverIds) throws QueryException, RegistryException
    {

        List<String> allServerIds = new LinkedList<String>();
        for (final String serverId : serverIds)
        {
            if (isServer(serverId))
            {
                allServerIds.add(serverId);
                continue;
            }
            try
            {
                // If getClusterById throws NotFoundException, the empty catch below swallows it
                // and that id contributes nothing to the result.
                Cluster cluster = clusterDAO.getClusterById(serverId);
                //It's a node. Add all its reference servers and all its cluster servers.
                if (cluster.getNodeServerIds().size() == 0)
                {
                    // Member servers are requested with start 0, count -1 and a null last
                    // argument, and only their ids are kept.
                    for (final Server server : serverManager.getServersForGroups(Collections.singletonList(serverId), 0, -1, null).getData())
                    {
                        allServerIds.add(server.getId());
                    }

                    for (final Cluster groupCluster : clusterDAO.getClustersForGroup(serverId))
                    {
                        allServerIds.addAll(groupCluster.getNodeServerIds());
                    }
                }
                //It's a cluster. Add all its nodeServerIds.
                else
                {
                    allServerIds.addAll(cluster.getNodeServerIds());
                }
            }
            catch(NotFoundException e) //Should never happen, the serverId is either a server, a node of a cluster or a group
            {

            }
        }
        return allServerIds;

    }

    /* (non-Javadoc)
	 * @see com.garletia.mmc.DeploymentManager#listApplications(int, int)
	 */
    public PagingLoadResult<ApplicationDescriptor> listApplications(final int start, final int count)
        throws NotFoundException, RegistryException
    {
        // Same permission and privileged-mode pattern as list(); start and count are handed
        // unchanged to the DAO, which does the paging.
        accessControlManager.assertAccess("DEPLOYMENT_READ");

        try
        {
            SecurityUtils.startDoPrivileged();
            final PagingLoadResult<ApplicationDescriptor> applications = applicationDAO.list(start, count);
            return applications;
        }
        finally
        {
            SecurityUtils.endDoPrivileged();
        }
    }

    // Chooses the destination shown for a row: a non-null group wins, then a non-null cluster,
    // else a plain server destination. When listRunningApplications passes both a group and a
    // cluster name for a cluster inside a group, the row gets the group form and the cluster name
    // is not recorded.
    private void fillDestination(final RunningApplication runningApplication,
                                 final String group, final String cluster, final String serverId)
    {
        if (group != null)
        {
            runningApplication.setDestination(new ServerTypeDestination(serverId, group, true));
        }
        else if (cluster != null)
        {
            ServerTypeDestination destination = new ServerTypeDestination(serverId, ServerTypeDestination.DestinationType.CLUSTER);
            destination.setName(cluster);

            runningApplication.setDestination(destination);
        }
        else
        {
            runningApplication.setDestination(new ServerTypeDestination(serverId));
        }
    }

    // Produces one row per pair of server and application in the deployment's latest version, so
    // two servers and three applications give six rows. The row id joins group, cluster,
    // deployment id, server id and the application's full name, with String.valueOf turning a null
    // group or cluster into the text "null"; for group null, cluster "C", deployment "D1" and
    // server "s1" the prefix is "nullCD1s1". Only servers whose agent answers get serverStatus
    // true and a looked-up application status.
    private List<RunningApplication> createForServerIds(
        final Collection<String> serverIds, final Deployment deployment, final Item deploymentItem, String group, String cluster)
        throws RegistryException, NotFoundException
    {
        final List<RunningApplication> runningApplications = new LinkedList<RunningApplication>();
        for (final String serverId : serverIds)
        {
            final String serverName = resolveServerName(serverId);

            final String baseId =
                String.valueOf(group) + String.valueOf(cluster) + deployment.getId() + serverId;
            if (isServerUp(serverId))
            {
                try
                {
                    // RemoteContext.setServerId must come before applicationService.list so that
                    // the agent call is made against this server.
                    RemoteContext.setServerId(serverId);
                    final Set<ApplicationInfo> applicationInfos = applicationService.list();
                    for (final ApplicationDescriptor application : deployment.getLatest().getApplications())
                    {
                        final String fullApplicationName = ApplicationDAOImpl.fromLongApplicationName(application);
                        final RunningApplication runningApplication = new RunningApplication();
                        runningApplication.setId(String.valueOf(baseId) + fullApplicationName);
                        runningApplication.setServerStatus(true);
                        runningApplication.setServerName(serverName);
                        runningApplication.setDeploymentId(deployment.getId());
                        runningApplication.setDeployment(deployment.getName());
                        runningApplication.setApplicationDescriptor(application);
                        // Statuses are matched by exact full application name as produced by
                        // ApplicationDAOImpl.fromLongApplicationName; an application the agent
                        // does not report gets a null status.
                        final Optional<ApplicationInfo> optionalApplicationInfo =
                            Iterables.tryFind(applicationInfos, new Predicate<ApplicationInfo>()
                        {
                            public boolean apply(final ApplicationInfo input)
                            {
                                return input.getName().equals(fullApplicationName);
                            }
                        });
                        if (optionalApplicationInfo.isPresent())
                        {
                            runningApplication.setApplicationStatus(ApplicationManagerImpl.toDTO(optionalApplicationInfo.get().getStatus()));
                        }
                        else
                        {
                            runningApplication.setApplicationStatus(null);
                        }
                        fillDestination(runningApplication, group, cluster, serverId);
                        runningApplications.add(runningApplication);
                    }
                }
                catch (final RemoteAccessException e)
                {
                    for (final ApplicationDescriptor application : deployment.getLatest().getApplications())
                    {
                        final String fullApplicationName = ApplicationDAOImpl.fromLongApplicationName(application);
                        final RunningApplication runningApplication = new RunningApplication();
                        runningApplication.setId(String.valueOf(baseId) + fullApplicationName);
                        runningApplication.setServerName(serverName);
                        runningApplication.setDeploymentId(deployment.getId());
                        runningApplication.setDeployment(deployment.getName());
                        runningApplication.setApplicationDescriptor(application);
                        fillDestination(runningApplication, group, cluster, serverId);
                        runningApplications.add(runningApplication);
                    }
                }
            }
            else
            {
                for (final ApplicationDescriptor application : deployment.getLatest().getApplications())
                {
                    final String fullApplicationName = ApplicationDAOImpl.fromLongApplicationName(application);
                    final RunningApplication runningApplication = new RunningApplication();
                    runningApplication.setId(String.valueOf(baseId) + fullApplicationName);
                    runningApplication.setServerName(serverName);
                    runningApplication.setDeploymentId(deployment.getId());
                    runningApplication.setDeployment(deployment.getName());
                    runningApplication.setApplicationDescriptor(application);
                    fillDestination(runningApplication, group, cluster, serverId);
                    runningApplications.add(runningApplication);
                }
            }
        }
        return runningApplications;
    }

    /* (non-Javadoc)
	 * @see com.garletia.mmc.DeploymentManager#listRunningApplications(int, int)
	 */
    public PagingLoadResult<RunningApplication> listRunningApplications(final int start,
                                                                        final int count,
                                                                        final String sortField,
                                                                        final boolean inverse)
        throws NotFoundException, RegistryException
    {

        final List<RunningApplication> runningApplications = new LinkedList<RunningApplication>();
        for (final Deployment deployment : deploymentDAO.list())
        {
            final Item deploymentItem = deploymentDAO.getDeploymentAsItem(deployment.getId());

            // Status is read through the item id returned by getDeploymentAsItem rather than
            // through the Deployment's own id.
            if (DeploymentStatus.UNDEPLOYED.equals(deploymentDAO.getStatus(deploymentItem.getId())))
            {
                continue;
            }

            //THe deployment is a cluster:
            for (final String clusterId : deployment.getLatest().getClusterIds())
            {
                // Cluster nodes are listed with the cluster's name and no group, so
                // fillDestination gives their rows the cluster form.
                runningApplications.addAll(createForServerIds(clusterDAO.getClusterById(clusterId).getNodeServerIds(), deployment, deploymentItem, null, clusterDAO.get(clusterId).getName()));
            }

            //THe deployment is a list of servers
            final Collection<String> serverIds = Collections2.filter(deployment.getLatest().getServerIds(), new Predicate<String>()
            {
                public boolean apply(final String serverId)
                {
                    return isServer(serverId);
                }
            });
            runningApplications.addAll(createForServerIds(serverIds, deployment, deploymentItem, null, null));

            //The deployment is a TreeItem
            final Collection<String> groupIds =
                Collections2.filter(deployment.getLatest().getServerIds(), new Predicate<String>()
            {
                public boolean apply(final String serverId)
                {
                    return !isServer(serverId);
                }
            });

            for (final String groupId : groupIds)
            {
                // The transform is also a lazy view; each Server is mapped to its id only when
                // iterated.
                Collection<String> serverIdsFromGroup = Collections2.transform(serverManager.getServersForGroup(groupId, 0, -1, null).getData(), new Function<Server, String>()
                {
                    @Override
                    public String apply(final Server input)
                    {
                        return input.getId();
                    }
                });
                List<Cluster> clustersFromGroup = clusterDAO.getClustersForGroup(groupId);

                for (Cluster cluster : clustersFromGroup)
                {
                    // The group name is looked up for each cluster and passed together with the
                    // cluster name, and fillDestination then prefers the group.
                    runningApplications.addAll(createForServerIds(cluster.getNodeServerIds(), deployment, deploymentItem, serverManager.getServerGroup(groupId).getName(), cluster.getName()));
                }
                runningApplications.addAll(createForServerIds(serverIdsFromGroup, deployment, deploymentItem, serverManager.getServerGroup(groupId).getName(), null));
            }
        }

        //Sort the application by the proper column.
        // - If the column is 'applicationStatus', 'applicationName', 'applicationVersion', 'serverName',
        //   'group', 'cluster', 'deployment', then we should sort by those columns
        // - If no sort is being displayed, we sort by name.
        Collections.sort(runningApplications, new Comparator<RunningApplication>()
        {
            public int compare(RunningApplication application1, RunningApplication application2)
            {
                if ("applicationStatus".equals(sortField))
                {
                    // A null status sorts before any non-null one and two nulls compare equal;
                    // statuses [X, null] become [null, X].
                    if (application1.getApplicationStatus() == null || application2.getApplicationStatus() == null)
                    {
                        return application1.getApplicationStatus() == null
                            ? (application2.getApplicationStatus() == null ? 0 : -1) : 1;
                    }
                    return application1.getApplicationStatus().compareTo(application2.getApplicationStatus());
                }
                if ("applicationName".equals(sortField))
                {
                    return application1.getApplicationDescriptor().getName().compareTo(application2.getApplicationDescriptor().getName());
                }
                if ("applicationVersion".equals(sortField))
                {
                    return application1.getApplicationDescriptor().getVersion().compareTo(application2.getApplicationDescriptor().getVersion());
                }
                if ("serverName".equals(sortField))
                {
                    return application1.getServerName().compareTo(application2.getServerName());
                }
                if ("group".equals(sortField))
                {
                    // Rows whose destination is not a group compare as the empty string, so they
                    // sort before every named group; the cluster column below works the same way.
                    String group1 = (application1.getDestination().isGroup()) ? application1.getDestination().getName() : "";
                    String group2 = (application2.getDestination().isGroup()) ? application2.getDestination().getName() : "";
                    return group1.compareTo(group2);
                }
                if ("cluster".equals(sortField))
                {
                    String cluster1 = (application1.getDestination().isCluster()) ? application1.getDestination().getName() : "";
                    String cluster2 = (application2.getDestination().isCluster()) ? application2.getDestination().getName() : "";
                    return cluster1.compareTo(cluster2);
                }
                if ("deployment".equals(sortField))
                {
                    return application1.getDeployment().compareTo(application2.getDeployment());
                }
                return application1.getApplicationDescriptor().getName().compareTo(application2.getApplicationDescriptor().getName());
            }
        });

        // Reversing after the sort gives descending order; rows that compared equal are reversed
        // as well.
        if (inverse)
        {
            Collections.reverse(runningApplications);
        }

        // The page is cut from the sorted list by MmcServiceImpl.page, while the full list size is
        // reported as the total so the client can render its pager.
        return new BasePagingLoadResult<RunningApplication>(MmcServiceImpl.page(start, count, runningApplications), start,
                                                            runningApplications.size());
    }

    // Returns, per server name, a map from each application's full name to its current status. A
    // down or unreachable server maps to null rather than to an empty map, and an application the
    // agent does not report maps to null, so callers must tell these cases apart by checking for
    // null at both levels. Keys come from resolveServerName, so a server whose lookup fails
    // appears under its id.
    public Map<String, Map<String, Application.Status>> listDetails(final String deploymentId)
        throws NotFoundException, RegistryException
    {

        if (deploymentId == null)
        {
            throw new NullPointerException("null deploymentId");
        }

        final Item deploymentItem = deploymentDAO.getDeploymentAsItem(deploymentId);

        // Targets are the server and node ids the DAO resolves from the deployment item, so groups
        // and clusters are already expanded here.
        final List<String> serverIds = deploymentDAO.getAllReferencedServerAndNodeIds(deploymentItem);

        final Map<String, Map<String, Application.Status>> details = new HashMap<String, Map<String, Application.Status>>();
        for (final String serverId : serverIds)
        {
            final String serverName = resolveServerName(serverId);
            if (isServerUp(serverId))
            {
                try
                {
                    RemoteContext.setServerId(serverId);
                    final Set<ApplicationInfo> applicationInfos = applicationService.list();
                    final Deployment deployment = deploymentDAO.get(deploymentId);
                    final Map<String, Application.Status> applicationDetails = new HashMap<String, Application.Status>();
                    for (final ApplicationDescriptor application : deployment.getLatest().getApplications())
                    {
                        final String fullApplicationName = ApplicationDAOImpl.fromLongApplicationName(application);
                        final Optional<ApplicationInfo> optionalApplicationInfo =
                            Iterables.tryFind(applicationInfos, new Predicate<ApplicationInfo>()
                        {
                            public boolean apply(final ApplicationInfo input)
                            {
                                return input.getName().equals(fullApplicationName);
                            }
                        });
                        if (optionalApplicationInfo.isPresent())
                        {
                            applicationDetails.put(fullApplicationName, ApplicationManagerImpl.toDTO(optionalApplicationInfo.get()
                                    .getStatus()));
                        }
                        else
                        {
                            applicationDetails.put(fullApplicationName, null);
                        }
                    }

                    details.put(serverName, applicationDetails);
                }
                catch (final RemoteAccessException e)
                {
                    details.put(serverName, null);
                }
            }
            else
            {
                details.put(serverName, null);
            }
        }
        return details;
    }

    // This is the whole server-versus-group test: any id containing "$" is a single server and
    // every other id is a group or cluster. "local$abc" gives true and "sales" gives false; a null
    // id throws NullPointerException.
    protected final boolean isServer(final String id)
    {
        return id.contains("$");
    }

    // Every message goes to the activity manager with the prefix "[Deployment] ", the logged-in
    // user and the deployment id, which event handlers pass as null. Only WARNING and INFO events
    // are mirrored to the log, each at its own level; other event types reach the activity manager
    // alone.
    protected void logActivity(final ActivityManager.EventType eventType,
                               final String message,
                               final String deploymentId)
    {
        final User user = SecurityUtils.getLoggedInUser();
        activityManager.logActivity("[Deployment] " + message, eventType, user, deploymentId);
        if (logger.isWarnEnabled())
        {
            if (eventType.equals(WARNING))
            {
                logger.warn(message);
            }
        }
        if (logger.isInfoEnabled())
        {
            if (eventType.equals(INFO))
            {
                logger.info(message);
            }
        }
    }

    // Requires a name and a latest version, and rejects a latest version that lists two
    // applications with the same name even when their versions differ: [orders 1.0, orders 2.0]
    // throws IllegalArgumentException with the message from key depMultipleTimesAppMsg. A null
    // application list passes.
    protected void validate(final Deployment deployment)
    {
        if (deployment.getName() == null)
        {
            throw new NullPointerException("null name");
        }
        if (deployment.getLatest() == null)
        {
            throw new NullPointerException("null latest");
        }
        final Set<String> applicationNames = new HashSet<String>();
        if (deployment.getLatest().getApplications() != null)
        {
            for (final ApplicationDescriptor application : deployment.getLatest().getApplications())
            {
                final String applicationName = application.getName();
                // Set.add returns false for a name already seen, which detects the duplicate in a
                // single pass.
                if (!applicationNames.add(applicationName))
                {
                    throw new IllegalArgumentException(MessageFormat.format(res.getString("depMultipleTimesAppMsg"),
                                                                            applicationName));
                }
            }
        }
    }

    // Replaces the deployment's current version with a new one holding the given applications and
    // targets, and when the deployment is not UNDEPLOYED also brings the servers in line: it
    // undeploys what left, then deploys what arrived. The Deployment passed in must carry the
    // version id and last-modified time it was loaded with; a mismatch with the stored latest
    // version throws ItemModifiedException before anything is changed. It returns the new version
    // id, and the old version item is deleted at the end.
    public final String update(final Deployment deployment,
                               final Set<String> serverIds,
                               final Set<ApplicationDescriptor> applications)
        throws NotFoundException, RegistryException, PolicyException, DuplicateItemException, ItemModifiedException,
               IOException
    {
        // deployment.getId() identifies a deployment version; its parent item is the deployment
        // itself, whose id is used for the activity log.
        final String currentDeploymentVersionId = deployment.getId();
        final Item deploymentVersionItem = registry.getItemById(currentDeploymentVersionId);
        final Item deploymentItem = deploymentVersionItem.getParent();
        final String deploymentId = deploymentItem.getId();

        final String deploymentName = deployment.getName();
        if (logger.isInfoEnabled())
        {
            logger.info("Retiring deployment version Id <" + currentDeploymentVersionId + "> of deployment <"
                        + deploymentName + ">.");
        }

        // Optimistic locking: Date.equals compares to the millisecond, so any save of the latest
        // version since this Deployment was loaded rejects the update.
        final Date lastVersionModified = deploymentItem.getLatestItem().getUpdated().getTime();

        if (!lastVersionModified.equals(deployment.getLastModified()))
        {
            throw new ItemModifiedException(lastVersionModified, deployment.getLastModified());
        }
        // The current servers and application full names are captured before the Deployment object
        // is changed below, so the diffs compare old against new.
        final Set<String> existingServers =
            new HashSet<String>(deploymentDAO.getAllReferencedServerAndNodeIds(deployment.getId()));
        final List<String> existingApps = new LinkedList<String>();
        for (final ApplicationDescriptor app : deployment.getLatest().getApplications())
        {
            existingApps.add(ApplicationDAOImpl.fromLongApplicationName(app));
        }

        final List<String> onlyServers = new LinkedList<String>();
        final List<String> onlyClusters = new LinkedList<String>();

        // Sorts the requested target ids. Server ids and cluster records without node servers,
        // which getAllServerIds and updateVersion handle as groups, go to the version's server
        // ids. Cluster records with node servers go to its cluster ids. Ids that raise
        // NotFoundException are dropped by the empty catch.
        for (String serverId: serverIds)
        {
            if (isServer(serverId))
            {
                onlyServers.add(serverId);
                continue;
            }
            try
            {
                Cluster cluster = clusterDAO.getClusterById(serverId);
                //It's a node
                if (cluster.getNodeServerIds().size() == 0)
                {
                    onlyServers.add(serverId);
                }
                else
                {
                    onlyClusters.add(serverId);
                }
            }
            catch(NotFoundException e) {}
        }


        deployment.getLatest().setApplications(new LinkedList<ApplicationDescriptor>(applications));
        deployment.getLatest().setServerIds(onlyServers);
        deployment.getLatest().setClusterIds(onlyClusters);
        // validate runs on the new application list, so duplicate names are rejected before any
        // undeploy or registry write.
        validate(deployment);

        final Set<String> apps = new HashSet<String>();
        for (final ApplicationDescriptor app : applications)
        {
            apps.add(ApplicationDAOImpl.fromLongApplicationName(app));
        }
        // Worked example: existing servers {s1, s2} and new expanded targets {s2, s3} give removed
        // {s1} and added {s3}; existing apps [a, b] and new {b, c} give removedApps {a} and
        // addedApps {c}. serverIds is expanded here because the stored lists hold groups and
        // clusters, not concrete servers.
        final Set<String> actualServerIds = new HashSet<String>(getAllServerIds(new LinkedList<String>(serverIds)));
        final Set<String> removedServers = new HashSet<String>();
        removedServers.addAll(existingServers);
        removedServers.removeAll(actualServerIds);

        final Set<String> addedServers = new HashSet<String>();
        addedServers.addAll(actualServerIds);
        addedServers.removeAll(existingServers);

        final Set<String> removedApps = new HashSet<String>();
        removedApps.addAll(existingApps);
        removedApps.removeAll(apps);

        final Set<String> addedApps = new HashSet<String>();
        addedApps.addAll(apps);
        addedApps.removeAll(existingApps);

        // A null status is only logged; since null is not UNDEPLOYED, the undeploy branch below
        // still runs.
        final DeploymentStatus status = deploymentDAO.getStatus(currentDeploymentVersionId);
        if (status == null)
        {
            if (logger.isWarnEnabled())
            {
                logger.warn("Could not determine status for deployment version <" + currentDeploymentVersionId + ">");
            }
        }
        // These undeploys run before the new version exists, so performUndeploy's buildDeployment
        // still resolves the removed applications and servers from the current version. Passing
        // false keeps them from storing IN_PROGRESS, and the status is then set to DEPLOYED
        // directly.
        if (status != UNDEPLOYED)
        {
            // Remove servers and applications which disappeared from the
            // deployment configuration
            performUndeploy(existingServers, removedApps, false, deployment.getId());
            // Every old application leaves the servers that dropped out; with the previous call,
            // in the example s1 loses a and b and s2 loses a, unless another deployed deployment
            // still references them there.
            performUndeploy(removedServers, new HashSet<String>(existingApps), false, deployment.getId());
            deploymentDAO.setStatus(currentDeploymentVersionId, DEPLOYED);
        }

        //it's needed in updateVersion.
        Item newDeploymentVersionItem = deploymentDAO.update(deployment.getId());
        updateVersion(deployment, newDeploymentVersionItem);
        final String newDeploymentVersionId = newDeploymentVersionItem.getId();

        // Deploy applications to all servers (new and old version of the
        // deployment configuration)

        if (deploymentDAO.getStatus(currentDeploymentVersionId) != UNDEPLOYED)
        {
            // New servers get every application of the new version, and then every target server
            // gets the added applications; in the example s3 receives b and c, and both s2 and s3
            // receive c.
            performDeployAction(newDeploymentVersionId, addedServers, apps, DeploymentActions.DEPLOY);
            performDeployAction(newDeploymentVersionId, actualServerIds, addedApps, DeploymentActions.DEPLOY);
        }

        // Delete old version and leave latest
        deploymentVersionItem.delete();


        logActivity(INFO, "Updated deployment <" + deploymentName + "> with latest version Id <"
                          + newDeploymentVersionId + ">.", deploymentId);
        return newDeploymentVersionId;
    }

    // Writes the Deployment's name and its latest version's application, server, cluster and group
    // references onto the given version item. Server ids containing "$" are resolved as registry
    // items and all others as tree items, which become group references; null lists leave the
    // matching reference list empty.
    protected void updateVersion(final Deployment deployment, final Item version)
        throws RegistryException, NotFoundException, PolicyException
    {
        final DeploymentVersion newVersion = deployment.getLatest();
        final List<Item> servers = new ArrayList<Item>();
        final List<TreeItem> groups = new ArrayList<TreeItem>();

        if (newVersion.getServerIds() != null)
        {
            for (final String serverId : newVersion.getServerIds())
            {
                if (isServer(serverId))
                {
                    servers.add(registry.getItemById(serverId));
                }
                else
                {
                    groups.add(treeItemDao.get(serverId));
                }
            }
        }

        final List<Item> applications = new ArrayList<Item>();

        if (newVersion.getApplications() != null)
        {
            for (final ApplicationDescriptor app : newVersion.getApplications())
            {
                applications.add(registry.getItemById(app.getId()));
            }
        }

        final List<Item> clusters = new ArrayList<Item>();

        if (newVersion.getClusterIds() != null)
        {
            for(final String clusterId : newVersion.getClusterIds())
            {
                String id = clusterId;
                // Cluster ids are stored in registry form: an id without the substring "local"
                // anywhere gets the prefix "local$", so "c1" becomes "local$c1" while "local$c1"
                // is used as is.
                if (id.indexOf("local") < 0)
                {
                    id = "local$" + clusterId;
                }
                Item cluster = registry.getItemById(id);
                clusters.add(cluster);
            }
        }

        deploymentDAO.setName(version.getId(), deployment.getName());

        deploymentDAO.setReferencedApplications(version, applications);
        deploymentDAO.setReferencedServers(version, servers);
        deploymentDAO.setReferencedClusters(version, clusters);
        deploymentDAO.setReferencedServerGroups(version, groups);
    }

    // Creates the deployment record in UNDEPLOYED status with its references written, and pushes
    // nothing to any server; the returned id is the new version item's id.
    public String create(final Deployment deployment)
        throws NotFoundException, RegistryException, DuplicateItemException, ItemModifiedException, PolicyException,
               IOException
    {

        accessControlManager.assertAccess("DEPLOYMENT_CREATE");
        try
        {
            SecurityUtils.startDoPrivileged();
            validate(deployment);

            final Item newDeploymentVersionItem = deploymentDAO.create(deployment.getName());
            logActivity(INFO, "Created deployment <" + deployment.getName() + "> with deployment version ID <"
                              + newDeploymentVersionItem.getId() + ">", newDeploymentVersionItem.getId());

            updateVersion(deployment, newDeploymentVersionItem);
            final String newDeploymentVersionId = newDeploymentVersionItem.getId();

            deploymentDAO.setStatus(newDeploymentVersionId, UNDEPLOYED);

            return newDeploymentVersionId;
        }
        finally
        {
            SecurityUtils.endDoPrivileged();
        }
    }

    // Changes only the targets: the current application list is passed back into update, so
    // applications stay and only servers are undeployed from or deployed to. It needs the
    // DEPLOYMENT_CREATE permission and wraps update in privileged mode.
    public String changeDeploymentServers(final Deployment deployment,
                                          final Set<String> serverIds)
        throws NotFoundException, RegistryException, DuplicateItemException, ItemModifiedException, PolicyException,
               IOException
    {

        accessControlManager.assertAccess("DEPLOYMENT_CREATE");
        try
        {
            SecurityUtils.startDoPrivileged();

            return update(deployment, serverIds, new HashSet<ApplicationDescriptor>(deployment.getLatest()
                .getApplications()));
        }
        finally
        {
            SecurityUtils.endDoPrivileged();
        }
    }

    // Loading requires DEPLOYMENT_CREATE rather than DEPLOYMENT_READ.
    public Deployment load(final String deploymentId)
        throws NotFoundException, RegistryException
    {

        accessControlManager.assertAccess("DEPLOYMENT_CREATE");
        try
        {
            SecurityUtils.startDoPrivileged();

            return deploymentDAO.get(deploymentId);
        }
        finally
        {
            SecurityUtils.endDoPrivileged();
        }
    }

   // For each id, marks the deployment DELETING, undeploys all its applications from all its
   // servers, and deletes the record only when no application reported an exception and either
   // nothing was attempted or at least one application was undeployed. Otherwise the deployment
   // stays in DELETING and a warning asks for a server restart. Example: every server down gives
   // an empty result and the record is deleted; one failed application among ten keeps it.
   public void delete(final List<String> deploymentIds)
        throws NotFoundException, RegistryException,
               PolicyException, AccessException, IOException,
               DeploymentException
    {
        accessControlManager.assertAccess("DEPLOYMENT_DELETE");
        try
        {
            SecurityUtils.startDoPrivileged();
            for (final String deploymentId : deploymentIds)
            {
                final String deploymentName = deploymentDAO.get(deploymentId).getName();
                // The parent of the deployment item is captured before undeploying, since that
                // parent, not the item, is what gets deleted at the end.
                final Item deploymentParentItem = deploymentDAO.getDeploymentAsItem(deploymentId).getParent();
                // performUndeploy is called with false, so it does not overwrite DELETING with
                // IN_PROGRESS, and its finally step leaves DELETING alone because it only acts on
                // IN_PROGRESS.
                deploymentDAO.setStatus(deploymentId, DELETING);

                logActivity(INFO, "delete() attempting to undeploy <" + deploymentName + "> with ID <" + deploymentId
                                  + ">", deploymentId);
                boolean undeploySuccessful = false;
                boolean undeployFailed = false;

                // The result is keyed by deployment id, then server name, then application name,
                // with a non-null value for each failed application.
                final Map<String, Map<String, Map<String, Exception>>> result = performUndeploy(new HashSet<String>(deploymentDAO.getAllReferencedServerAndNodeIds(deploymentId)),
                                                                                                getApplications(deploymentId).keySet(), false, deploymentId);

                for (final Map.Entry<String, Map<String, Map<String, Exception>>> entry : result.entrySet())
                {

                    if (logger.isInfoEnabled())
                    {
                        logger.info("Processing undeploy results for deployment " + deploymentName);
                    }

                    for (final Map.Entry<String, Map<String, Exception>> entry2 : entry.getValue().entrySet())
                    {
                        final String serverName = entry2.getKey();
                        for (final Map.Entry<String, Exception> entry3 : entry2.getValue().entrySet())
                        {
                            final String applicationName = entry3.getKey();
                            final Exception exception = entry3.getValue();
                            if (exception != null)
                            {
                                logActivity(WARNING, "delete() got exception while undeploying <" + applicationName
                                                     + "> from <" + serverName + ">: " + exception.toString()
                                                     + ". Will not delete <" + deploymentName
                                                     + ">. Please, restart the mule server and try again.",
                                            deploymentId);
                                undeployFailed = true;
                                continue;
                            }

                            if (logger.isInfoEnabled())
                            {
                                logger.info("Application <" + applicationName + "> was undeployed successfully from <"
                                            + serverName + ">");
                            }
                            undeploySuccessful = true;
                        }
                    }
                }

                // A non-empty result with neither successes nor failures, such as one server whose
                // application map came back empty, does not delete the record.
                if (!undeployFailed && (result.isEmpty() || undeploySuccessful))
                {
                    deploymentParentItem.delete();
                    logActivity(INFO, "Successfully deleted deployment <" + deploymentName + "> with ID <"
                                      + deploymentId + ">", deploymentId);
                }
            }
        }
        catch (final RuntimeException e)
        {
            // Runtime exceptions are logged with their full stack trace and rethrown, so
            // deployments later in the list are not processed.
            logger.error("Exception thrown: " + ExceptionUtils.getFullStackTrace(e));
            throw e;
        }
        finally
        {
            SecurityUtils.endDoPrivileged();
        }
    }

    // Removes the given applications everywhere: first undeploys them from the servers of every
    // deployment that references them, then drops them from each deployment's references and
    // recomputes its status, and finally deletes the application records. The undeploy must come
    // first because it reads the references that the loop below removes.
    public void deleteApplications(final List<String> applicationIds)
        throws NotFoundException, RegistryException, PolicyException,
               AccessException, IOException
    {
        final List<Item> deployments = new LinkedList<Item>();
        for (final String applicationId : applicationIds)
        {
            deployments.addAll(deploymentDAO.getDeploymentsReferencingApplicationById(applicationId));
        }
        updateDeploymentsOnApplicationDisappearance(applicationIds, deployments);
        for (final Item deployment : deployments)
        {

            final List<Item> filteredApplications = deploymentDAO.getReferencedApplications(deployment);

            final Iterator<Item> iterator = filteredApplications.iterator();
            while (iterator.hasNext())
            {
                final Item item = iterator.next();

                for (final String applicationId : applicationIds)
                {
                    if (applicationId.equals(item.getId()))
                    {
                        iterator.remove();
                    }
                }

            }
            // The filtered list is written back whole, so references to other applications are
            // kept.
            deploymentDAO.setReferencedApplications(deployment, filteredApplications);
            // Status is recomputed from the trimmed references.
            deploymentDAO.updateStatus(deployment.getId());
        }
        for (final String applicationId : applicationIds)
        {
            applicationDAO.delete(applicationId);
        }

    }

    // Reads the "artifact" property of an application item and casts it; a property of another
    // type throws ClassCastException.
    protected final Artifact extractArtifact(final Item application)
    {
        return (Artifact) application.getProperty("artifact");
    }

    // Keeps only servers that pass isServerCapable; an exception from looking up a server
    // propagates and aborts the whole operation.
    protected final Set<String> filterNonApplicableServer(final Set<String> serverIds)
        throws RegistryException, NotFoundException, IOException
    {
        final Set<String> filteredDeploymentServers = new HashSet<String>();
        for (final String serverId : serverIds)
        {
            final Server server = getServer(serverId);

            if (!isServerCapable(server))
            {
                continue;
            }

            // TODO log skip (debug)
            filteredDeploymentServers.add(serverId);
        }
        return filteredDeploymentServers;
    }

    // Drops servers that serverManager reports as down; the input set is not changed.
    protected final Set<String> filterDownServer(final Set<String> deployments)
    {
        final Set<String> filteredDeployments = new HashSet<String>();
        for (final String serverId : deployments)
        {
            if (!isServerUp(serverId))
            {
                // TODO log skip as server is down (debug)
                continue;
            }
            filteredDeployments.add(serverId);
        }
        return filteredDeployments;
    }

    // A safe guard to assert caller returned only the results for all servers
    // of the deployment.
    protected final <T> Map<String, T> filterOnlyGivenServers(final Map<String, T> deployments,
                                                              final Set<String> serverIds)
    {
        // Entries whose key is not in serverIds are dropped and the rest are copied unchanged into
        // a new map.
        final Map<String, T> filteredDeployments = new HashMap<String, T>();
        for (final Map.Entry<String, T> entry : deployments.entrySet())
        {
            final String serverId = entry.getKey();
            if (!serverIds.contains(serverId))
            {
                // TODO log exclude (debug)
                continue;
            }
            filteredDeployments.put(serverId, entry.getValue());
        }
        return filteredDeployments;
    }

    // True when no application on any server carries an exception; an empty map, as passed when
    // every server was skipped, counts as success.
    protected final boolean isOperationSuccessful(final Map<String, Map<String, Exception>> allDeploymentStatuses)
    {
        for (final Map.Entry<String, Map<String, Exception>> deploymentStatuses : allDeploymentStatuses.entrySet())
        {
            for (final Map.Entry<String, Exception> deploymentStatus : deploymentStatuses.getValue().entrySet())
            {
                if (deploymentStatus.getValue() != null)
                {
                    return false;
                }
            }
        }

        return true;
    }

    // Runs in the finally blocks of performDeployAction and performUndeploy and acts only when the
    // stored status is IN_PROGRESS. After a normal run with status saving, deploymentFinished has
    // already replaced IN_PROGRESS, so only an operation that threw midway is moved to FAILED.
    protected void markAsFailedIfInProgress(final String deploymentId)
        throws NotFoundException, RegistryException, PolicyException
    {
        if (isOperationInProgress(deploymentId))
        {
            markAsFailed(deploymentId);

            logActivity(WARNING, "Deployment <" + deploymentId
                                 + "> moved to <FAILED> status as current action has been interrupted",
                        deploymentId);
        }
    }

    protected void markAsFailed(final String deploymentId)
        throws NotFoundException, RegistryException, PolicyException
    {
        deploymentDAO.setStatus(deploymentId, FAILED);
    }

    protected boolean isOperationInProgress(final String deploymentId)
        throws NotFoundException, RegistryException, PolicyException
    {
        return deploymentDAO.getStatus(deploymentId) == IN_PROGRESS;
    }

    protected void deploymentInitiated(final String deploymentId)
        throws NotFoundException, RegistryException, PolicyException
    {
        // Convenience form that stores IN_PROGRESS.
        deploymentInitiated(deploymentId, true);
    }

    // Logs the start with the deployment's name and, when saveDeploymentStatus is true, stores
    // IN_PROGRESS; with false only the activity is logged.
    protected void deploymentInitiated(final String deploymentId, final boolean saveDeploymentStatus)
        throws NotFoundException, RegistryException, PolicyException
    {

        logActivity(INFO, "Deployment operation for <" + deploymentDAO.get(deploymentId).getName() + "> is in progress",
                    deploymentId);

        if (saveDeploymentStatus)
        {
            deploymentDAO.setStatus(deploymentId, IN_PROGRESS);
        }
    }

    protected void deploymentFinished(final String deploymentId,
                                      final Set<String> target,
                                      final Set<String> deployedTo,
                                      final Map<String, Map<String, Exception>> result,
                                      final DeploymentStatus successStatus)
        throws NotFoundException, RegistryException, PolicyException
    {
        deploymentFinished(deploymentId, target, deployedTo, result, successStatus, true);
    }

    // Stores successStatus when every application succeeded and FAILED otherwise, if saving is
    // enabled, then logs skipped servers, one warning per failed application, and the final
    // status, which is logged even when it was not stored. Servers count as skipped when the two
    // sets differ in size, and the list shown is Sets.difference(targets, deployedTo): targets
    // {s1, s2, s3} and deployedTo {s1} log [s2, s3].
    protected void deploymentFinished(final String deploymentId,
                                      final Set<String> targets,
                                      final Set<String> deployedTo,
                                      final Map<String, Map<String, Exception>> result,
                                      final DeploymentStatus successStatus,
                                      final boolean saveDeploymentStatus)
        throws NotFoundException, RegistryException, PolicyException
    {

        final boolean operationSuccessful = isOperationSuccessful(result);
        final boolean serversSkipped = targets.size() != deployedTo.size();

        final DeploymentStatus finalStatus = operationSuccessful ? successStatus : FAILED;
        if (saveDeploymentStatus)
        {
            deploymentDAO.setStatus(deploymentId, finalStatus);
        }

        if (serversSkipped)
        {
            final Sets.SetView<String> view = Sets.difference(targets, deployedTo);
            logActivity(INFO, "Skipped down servers <" + view + ">", deploymentId);
        }

        for (final Map.Entry<String, Map<String, Exception>> entry : result.entrySet())
        {
            for (final Entry<String, Exception> exceptions : entry.getValue().entrySet())
            {
                final Exception exception = exceptions.getValue();
                if (exception != null)
                {
                    logActivity(WARNING,
                                "Got exception while deploying application <" + exceptions.getKey() + "> on server <"
                                    + entry.getKey() + ">", deploymentId);
                    // The exception and its stack trace go only to the debug log; the activity
                    // entry names just the application and server.
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Got exception while deploying application <" + exceptions.getKey()
                                     + "> on server <" + entry.getKey() + ">", exception);
                    }
                }
            }
        }

        logActivity(INFO, "Finished deployment operation for <"
                          + deploymentDAO.get(deploymentId).getName() + "> with status <" + finalStatus + ">",
                    deploymentId);

    }

    // Falls back to the id itself when the server lookup throws, so a failed name lookup does not
    // fail the surrounding operation.
    protected final String resolveServerName(final String id)
    {
        try
        {
            return getServer(id).getName();
        }
        catch (final Exception e)
        {
            return id;
        }
    }

    // Rekeys a strategy result from server ids to display names; if two ids resolve to the same
    // name, only one of their entries survives.
    protected final Map<String, Map<String, Exception>> translateToServerNames(final Map<String, Map<String, Exception>> result)
    {
        final Map<String, Map<String, Exception>> translatedResults = new HashMap<String, Map<String, Exception>>();
        for (final Entry<String, Map<String, Exception>> entry : result.entrySet())
        {
            translatedResults.put(resolveServerName(entry.getKey()), entry.getValue());
        }
        return translatedResults;
    }

    // Deploys every application of each deployment to all servers and nodes it references, merging
    // results under each deployment id. An exception for one deployment propagates, so later
    // deployments in the list are not attempted.
    public Map<String, Map<String, Map<String, Exception>>> deploy(final List<String> deploymentIds)
        throws NotFoundException, RegistryException, PolicyException, IOException,
               DeploymentException
    {
        accessControlManager.assertAccess("DEPLOYMENT_DEPLOY");

        try
        {
            SecurityUtils.startDoPrivileged();

            final Map<String, Map<String, Map<String, Exception>>> allResults =
                new HashMap<String, Map<String, Map<String, Exception>>>();
            for (final String deploymentId : deploymentIds)
            {
                allResults.putAll(performDeployAction(deploymentId, new HashSet<String>(deploymentDAO.getAllReferencedServerAndNodeIds(deploymentId)), getApplications(
                    deploymentId).keySet(), DeploymentActions.DEPLOY));
            }
            return allResults;
        }
        finally
        {
            SecurityUtils.endDoPrivileged();
        }
    }

    // Shared body of deploy, redeploy and update. It stores IN_PROGRESS, builds the
    // server-to-stream map limited to the given servers and applications, keeps only capable
    // servers that are up, runs the action, and stores DEPLOYED or FAILED. When no server remains
    // it stores DEPLOYED with an empty result and returns an empty map. deploymentInitiated runs
    // before the try, so if it throws the finally block does not run.
    private Map<String, Map<String, Map<String, Exception>>> performDeployAction(final String deploymentId,
                                                                                 final Set<String> servers,
                                                                                 final Set<String> applications,
                                                                                 final DeploymentActions deploymentAction)
        throws NotFoundException, RegistryException, PolicyException, IOException
    {

        if (deploymentId == null)
        {
            throw new IllegalArgumentException("null deploymentId");
        }

        deploymentInitiated(deploymentId);

        try
        {
            final Map<String, Map<String, Map<String, Exception>>> deploymentResults =
                new HashMap<String, Map<String, Map<String, Exception>>>();

            final Map<String, Map<String, InputStream>> deployment = buildDeployment(deploymentId, servers, applications);

            // keySet() is a live view of the map, so the retainAll below removes entries from the
            // deployment map itself; deploymentServers is read in the skip branch before that
            // happens.
            final Set<String> deploymentServers = deployment.keySet();

            final Set<String> filteredDeploymentServers =
                filterDownServer(filterNonApplicableServer(deploymentServers));

            if (filteredDeploymentServers.isEmpty())
            {
                logActivity(INFO, deploymentAction.logAction() + " of deployment <" + deploymentId
                                  + "> skipped as all servers are unreachable", deploymentId);
                deploymentFinished(deploymentId, deploymentServers, filteredDeploymentServers,
                                   Collections.<String, Map<String, Exception>> emptyMap(), DEPLOYED);
                return deploymentResults;
            }

            // Deploy only on servers that are up
            deployment.keySet().retainAll(filteredDeploymentServers);

            logDeploymentActivity(deploymentId, deployment, deploymentAction.logAction());

            // The strategy is chosen per deployment through getDeploymentStrategy.
            final Map<String, Map<String, Exception>> result =
                deploymentAction.execute(getDeploymentStrategy(deploymentId), deployment);

            // The caller gets results keyed by server name, while deploymentFinished below works
            // with the raw server ids.
            deploymentResults.put(deploymentId, translateToServerNames(result));
            // The requested server set is compared with the servers actually used, to report
            // skipped ones.
            deploymentFinished(deploymentId, servers, filteredDeploymentServers, result, DEPLOYED);
            return deploymentResults;
        }
        finally
        {
            markAsFailedIfInProgress(deploymentId);
        }

    }

    private void logDeploymentActivity(String deploymentId,
                                       Map<String, ?> filteredDeployment,
                                       final String action)
    {
        // The map's toString is embedded in the message, so it lists each server with its
        // application entries.
        final String message =
            action + " <" + filteredDeployment + "> referenced from deployment #" + " <" + deploymentId + ">";
        logActivity(INFO, message, deploymentId);
    }

    // Same as deploy but runs the strategy's redeploy; it requires DEPLOYMENT_DEPLOY as well.
    public Map<String, Map<String, Map<String, Exception>>> redeploy(final List<String> deploymentIds)
        throws NotFoundException, RegistryException,
               PolicyException, AccessException, IOException,
               DeploymentException
    {
        accessControlManager.assertAccess("DEPLOYMENT_DEPLOY");
        try
        {
            SecurityUtils.startDoPrivileged();

            final Map<String, Map<String, Map<String, Exception>>> allResults =
                new HashMap<String, Map<String, Map<String, Exception>>>();

            for (final String deploymentId : deploymentIds)
            {
                allResults.putAll(performDeployAction(deploymentId, new HashSet<String>(deploymentDAO.getAllReferencedServerAndNodeIds(deploymentId)), getApplications(
                    deploymentId).keySet(), DeploymentActions.REDEPLOY));
            }
            return allResults;
        }
        finally
        {
            SecurityUtils.endDoPrivileged();
        }
    }

    // Builds server id to application full name to artifact stream for the deployment, limited to
    // servers it references that are also in partialDeployOnlyServerIds, and to applications whose
    // full names are in partialDeployOnlyApps. Servers left with no application are omitted.
    // Example: referenced [s1, s2], servers {s2, s9}, applications a and b, apps {b} give {s2: {b:
    // stream}}. getInputStream is called once per server and application.
    protected Map<String, Map<String, InputStream>> buildDeployment(final String deploymentId,
                                                                    final Set<String> partialDeployOnlyServerIds,
                                                                    final Set<String> partialDeployOnlyApps)
        throws NotFoundException, RegistryException, IOException
    {

        final Map<String, Artifact> applications = getApplications(deploymentId);

        final Map<String, Map<String, InputStream>> deployment = new HashMap<String, Map<String, InputStream>>();

        final List<String> servers = new LinkedList<String>(deploymentDAO.getAllReferencedServerAndNodeIds(deploymentId));

        // Partially deploy new servers or disappearing applications.
        servers.retainAll(partialDeployOnlyServerIds);

        for (final String serverId : servers)
        {
            final Map<String, InputStream> serverApps = new HashMap<String, InputStream>();
            for (final Map.Entry<String, Artifact> application : applications.entrySet())
            {
                if (partialDeployOnlyApps.contains(application.getKey()))
                {
                    serverApps.put(application.getKey(), application.getValue().getInputStream());
                }
            }
            if (!serverApps.isEmpty())
            {
                deployment.put(serverId, serverApps);
            }
        }

        return deployment;
    }

    // Maps each referenced application's full name to its artifact; two applications with the same
    // full name leave only the last one read.
    protected Map<String, Artifact> getApplications(final String deploymentId)
        throws NotFoundException, RegistryException, IOException
    {

        final Map<String, Artifact> applications = new HashMap<String, Artifact>();
        for (final Item applicationItem : deploymentDAO.getReferencedApplications(deploymentId))
        {
            final ApplicationDescriptor applicationDescriptor = applicationDAO.get(applicationItem.getId());
            applications.put(ApplicationDAOImpl.fromLongApplicationName(applicationDescriptor),
                             extractArtifact(applicationItem));
        }
        return applications;
    }

    protected final Collection<Item> getDeployedDeploymentsReferencingApplication(final String serverId,
                                                                                  final String applicationId)
        throws RegistryException, NotFoundException
    {

        // Returns deployments that reference both the application and the server, matched by item
        // id, and are not UNDEPLOYED. The result is a lazy Guava view, so the status predicate
        // runs again on every iteration or size call, and a deployment whose status lookup throws,
        // including on a null status, is left out.
        final List<Item> applicationReferencingDeployments =
            deploymentDAO.getDeploymentsReferencingApplicationById(applicationId);
        final List<Item> serverReferencingDeployments = deploymentDAO.getDeploymentsReferencingServerById(serverId);
        // Not the smartest thing to do but should work.

        final Set<Item> referencingDeployments = new HashSet<Item>();

        for (final Item applicationReferencingDeployment : applicationReferencingDeployments)
        {
            for (final Item serverReferencingDeployment : serverReferencingDeployments)
            {
                if (applicationReferencingDeployment.getId().equals(serverReferencingDeployment.getId()))
                {
                    referencingDeployments.add(applicationReferencingDeployment);
                }
            }
        }

        // Filter out undeployed deployments
        final Collection<Item> deployedReferencingDeployments =
            Collections2.filter(referencingDeployments, new Predicate<Item>()
        {

            public boolean apply(final Item deployment)
            {
                try
                {
                    final DeploymentStatus status = deploymentDAO.getStatus(deployment.getId());
                    boolean b = !status.equals(UNDEPLOYED);
                    return b;
                }
                catch (final Exception e)
                {
                    return false;
                }
            }
        });

        return deployedReferencingDeployments;
    }

    // Undeploys every application of each deployment from all its servers and then stores
    // UNDEPLOYED whatever the per-application results were; performUndeploy is told not to store
    // statuses itself.
    public Map<String, Map<String, Map<String, Exception>>> undeploy(final List<String> deploymentIds)
        throws NotFoundException, RegistryException,
               PolicyException, AccessException, IOException,
               DeploymentException
    {
        accessControlManager.assertAccess("DEPLOYMENT_DEPLOY");
        try
        {
            SecurityUtils.startDoPrivileged();

            final Map<String, Map<String, Map<String, Exception>>> allResults =
                new HashMap<String, Map<String, Map<String, Exception>>>();

            for (final String deploymentId : deploymentIds)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("undeploy() executing performUndeploy() for <"
                                 + deploymentDAO.get(deploymentId).getName() + "> with ID: " + deploymentId);
                }
                allResults.putAll(performUndeploy(new HashSet<String>(deploymentDAO.getAllReferencedServerAndNodeIds(deploymentId)),
                                                  getApplications(deploymentId).keySet(), false, deploymentId));
                deploymentDAO.setStatus(deploymentId, UNDEPLOYED);

            }
            return allResults;
        }
        finally
        {
            SecurityUtils.endDoPrivileged();
        }
    }

    // Undeploys, from the given servers, those of the given applications that exactly one deployed
    // deployment references there. After building the map it keeps capable servers that are up,
    // asks filterReferencedApplications which applications qualify on each server, and intersects
    // those with the requested applications. Only the keys of the built map are used; its streams
    // are not read.
    private Map<String, Map<String, Map<String, Exception>>> performUndeploy(final Set<String> serverIds,
                                                                             final Set<String> applications,
                                                                             final boolean saveDeploymentStatus,
                                                                             final String deploymentId)
        throws NotFoundException, RegistryException, PolicyException, IOException
    {

        deploymentInitiated(deploymentId, saveDeploymentStatus);
        final Map<String, Map<String, Map<String, Exception>>> allResults =
            new HashMap<String, Map<String, Map<String, Exception>>>();
        try
        {

            final Map<String, Map<String, InputStream>> deployment =
                buildDeployment(deploymentId, serverIds, applications);

            final Set<String> deploymentServers = deployment.keySet();
            final Set<String> filteredDeploymentServers =
                filterDownServer(filterNonApplicableServer(deploymentServers));

            // A server stays in the map even when its application set ends up empty, so the
            // strategy is still called for it.
            final Map<String, Set<String>> unreferencedFilteredDeployment =
                filterReferencedApplications(deploymentId, filteredDeploymentServers);

            // retainAll narrows each server's set to the requested applications; for {a, b} on a
            // server and a request for {a}, only a is undeployed.
            for (final Entry<String, Set<String>> entry : unreferencedFilteredDeployment.entrySet())
            {
                entry.getValue().retainAll(applications);
            }

            // The map is empty only when no server survived the filters; deploymentFinished then
            // records UNDEPLOYED, if saving, with an empty result.
            if (unreferencedFilteredDeployment.isEmpty())
            {
                logActivity(INFO, "Undeployment of deployment <" + deploymentId + "> skipped as all servers are unreachable",
                            deploymentId);
                deploymentFinished(deploymentId, deploymentServers, unreferencedFilteredDeployment.keySet(),
                                   Collections.<String, Map<String, Exception>> emptyMap(), UNDEPLOYED,
                                   saveDeploymentStatus);
                return allResults;
            }

            logDeploymentActivity(deploymentId, unreferencedFilteredDeployment, "Undeploying");
            final Map<String, Map<String, Exception>> result =
                getDeploymentStrategy(deploymentId).undeploy(unreferencedFilteredDeployment);

            allResults.put(deploymentId, translateToServerNames(result));
            // The requested servers are compared with the servers actually targeted, to log
            // skipped ones.
            deploymentFinished(deploymentId, serverIds, unreferencedFilteredDeployment.keySet(), result, UNDEPLOYED,
                               saveDeploymentStatus);
            return allResults;
        }
        finally
        {
            markAsFailedIfInProgress(deploymentId);
        }
    }

    // For each server, checks every application of the deployment's latest version. When no
    // deployed deployment references it on that server it is logged as an error and skipped; when
    // exactly one does it joins the server's undeploy set; when several do it is kept and an
    // activity note is logged. UNDEPLOYED deployments are not counted, since
    // getDeployedDeploymentsReferencingApplication filters them out.
    private Map<String, Set<String>> filterReferencedApplications(final String deploymentId,
                                                                  final Set<String> filteredDeploymentServers)
        throws NotFoundException, RegistryException
    {
        final Map<String, Set<String>> unreferencedFilteredDeployment = new HashMap<String, Set<String>>();

        final List<? extends ApplicationDescriptor> referencedApplications =
            deploymentDAO.get(deploymentId).getLatest().getApplications();
        for (final String serverId : filteredDeploymentServers)
        {
            final Set<String> unreferencedFilteredApplications = new HashSet<String>();
            for (final ApplicationDescriptor application : referencedApplications)
            {
                final String applicationName = ApplicationDAOImpl.fromLongApplicationName(application);
                final Collection<Item> deployedReferencingDeployments =
                    getDeployedDeploymentsReferencingApplication(serverId, application.getId());

                if (deployedReferencingDeployments.isEmpty())
                {
                    if (logger.isErrorEnabled())
                    {
                        logger.error("Cannot find any deployment referencing <" + application + ">");
                    }
                    continue;
                }

                if (deployedReferencingDeployments.size() == 1)
                {
                    unreferencedFilteredApplications.add(applicationName);
                }
                else
                {
                    logActivity(INFO, "Do not undeploy <" + applicationName + "> still referenced by <"
                                      + deployedReferencingDeployments + ">", deploymentId);
                }
            }
            unreferencedFilteredDeployment.put(serverId, unreferencedFilteredApplications);
        }
        return unreferencedFilteredDeployment;
    }

    protected final boolean isServerUp(final String serverId)
    {
        // Delegates to serverManager, so serverManager must be set before any filtering, listing
        // or event handling.
        return serverManager.isServerUp(serverId);
    }

    protected final Server getServer(final String serverId)
        throws AccessException, RegistryException, IOException, NotFoundException
    {
        // Passes false as serverManager's second argument; failures of the lookup propagate to the
        // caller.
        return serverManager.getServer(serverId, false);
    }

    /**
     * Removes the unregistered server from every deployment referencing it.
     * Deployments left without any server, cluster or group are deleted; the
     * status of the others is refreshed.
     */
    @OnEvent
    public synchronized void onServerUnregistered(final ServerUnregisteredEvent event)
        throws AccessException, NotFoundException, RegistryException, PolicyException, IOException,
               DeploymentException
    {

        final String serverId = event.getServerId();
        final Server server = getServer(serverId);
        // Servers that fail isServerCapable are ignored, as in the other handlers.
        if (!isServerCapable(server))
        {

            return;
        }

        final List<Item> deployments = deploymentDAO.getDeploymentsReferencingServerById(serverId);
        for (final Item deployment : deployments)
        {
            logActivity(INFO, "Updating deployments <" + deployment.getId() + "> as server <" + serverId
                              + "> has been unregistered", deployment.getId());
            // Copies the deployment's server references and removes the unregistered server by
            // item id; the filtered list is written back further down.
            final List<Item> filteredServers = deploymentDAO.getReferencedServers(deployment);

            final Iterator<Item> iterator = filteredServers.iterator();
            while (iterator.hasNext())
            {
                final Item item = iterator.next();

                if (serverId.equals(item.getId()))
                {
                    iterator.remove();
                }
            }

            if (deploymentDAO.getReferencedServers(deployment).isEmpty()
                    && deploymentDAO.getReferencedClusters(deployment).isEmpty()
                    && deploymentDAO.getReferencedServerGroups(deployment).isEmpty())
            {
                final List<String> deploymentIdsList = new ArrayList<String>();
                deploymentIdsList.add(deployment.getId());
                // delete asserts DEPLOYMENT_DELETE for whoever is current when the event is
                // handled, and undeploys and removes the record before the activity note is
                // written.
                this.delete(deploymentIdsList);
                logActivity(INFO, "Deleting unreferenced deployment <" + deployment.getId() + ">", deployment.getId());
                continue;
            }

            deploymentDAO.setReferencedServers(deployment, filteredServers);
            final DeploymentStatus currentStatus = deploymentDAO.getStatus(deployment.getId());

            // UNDEPLOYED deployments keep their status; others are recomputed by the DAO and any
            // change is logged.
            if (currentStatus != UNDEPLOYED)
            {
                // TODO put the item as arg
                final DeploymentStatus newStatus = deploymentDAO.updateStatus(deployment.getId());
                if (newStatus != currentStatus)
                {
                    logActivity(INFO, "Deployment moved from status <" + currentStatus + "> to status <" + newStatus
                                      + "> after server <" + serverId + "> has been unregistered", deployment.getId());
                }
            }
        }

    }

    protected final Map<String, InputStream> asInputStream(final Map<String, Item> applications)
    {
        // Maps.transformValues returns a lazy view, so getInputStream runs each time a value is
        // read, and an IOException surfaces at that moment as a RuntimeException whose message
        // comes from the failedToAccesInputStream key with the item id.
        return Maps.transformValues(applications, new Function<Item, InputStream>()
        {
            public InputStream apply(final Item application)
            {
                try
                {
                    return extractArtifact(application).getInputStream();
                }
                catch (final IOException e)
                {
                    throw new RuntimeException(MessageFormat.format(res.getString("failedToAccesInputStream"),
                                                                    application.getId()), e);
                }
            }
        });
    }

    // Reconciles a server that appeared or came back: asks the DAO which applications of the given
    // deployment versions are missing on that server, optionally deploys them all in one call
    // through the default strategy's deployer, then recomputes the status of each deployment that
    // had something missing, skipping UNDEPLOYED ones. This path does not store IN_PROGRESS, and a
    // RemoteAccessException anywhere inside only produces a warning.
    protected final void updateDeploymentsOnServerAppearanceAndUpdatedStatus(final String serverId,
                                                                             final List<Item> deploymentVersions,
                                                                             final boolean deployApplications)
        throws NotFoundException, RegistryException, PolicyException
    {
        try
        {

            final Map<String, Map<String, Item>> missingApplicationsPerDeployment =
                deploymentDAO.fetchMissingApplications(serverId, deploymentVersions);

            final String serverName = serverManager.getServer(serverId).getName();

            if (deployApplications)
            {
                // Missing applications from all deployments are merged into one map, so a key
                // present in two deployments is deployed once, with the item from the deployment
                // merged last.
                final Map<String, Item> allMissingApplications = new HashMap<String, Item>();
                for (final Map<String, Item> missingApplications : missingApplicationsPerDeployment.values())
                {
                    allMissingApplications.putAll(missingApplications);
                }

                if (!allMissingApplications.isEmpty())
                {

                    logActivity(INFO, "Deploying missing applications <" + allMissingApplications + "> to <"
                                      + serverName + "> (newly appeared)", null);
                    // The deployer receives lazy streams from asInputStream, so artifacts are
                    // opened only as it reads them.
                    final Map<String, Exception> result =
                        getDefaultDeploymentStrategy().getDeployer().deploy(serverId,
                                                                            asInputStream(allMissingApplications));
                    for (final Entry<String, Exception> entry : result.entrySet())
                    {
                        if (entry.getValue() != null)
                        {
                            logActivity(WARNING,
                                        "Got exception while deploying <" + entry.getKey() + "> on <" + serverName + ">",
                                        null);
                        }
                    }
                }
            }

            // Refresh the status of every deployment with missing applications
            // on this server
            for (final String deploymentId : missingApplicationsPerDeployment.keySet())
            {
                final DeploymentStatus currentStatus = deploymentDAO.getStatus(deploymentId);
                if (currentStatus != UNDEPLOYED)
                {
                    final DeploymentStatus newStatus = deploymentDAO.updateStatus(deploymentId);
                    if (newStatus != currentStatus)
                    {
                        logActivity(INFO, "Deployment moved from status <" + currentStatus + "> to status <" + newStatus
                                          + "> after " + "server's <" + serverName + "> re-appearance", null);
                    }
                }
            }
        }
        catch (final RemoteAccessException e)
        {
            if (logger.isWarnEnabled())
            {
                logger.warn("Failed to connect to <" + serverId + ">");
            }
        }
    }

    // Undeploys the given applications from every server and node referenced by the given
    // deployment versions. Applications are matched by comparing each referenced item's id with
    // the entries of applicationFullNames, which deleteApplications fills with application ids.
    // Each server's list is collected without duplicate ids, turned into full names, trimmed to
    // servers that are up, and sent to the default strategy; failures are logged, not thrown.
    protected final void updateDeploymentsOnApplicationDisappearance(final List<String> applicationFullNames,
                                                                     final List<Item> deploymentVersions)
        throws NotFoundException, RegistryException, PolicyException, IOException
    {

        final Map<String, List<Item>> aggregatedApplicationsPerServer = new HashMap<String, List<Item>>();

        for (final Item deployment : deploymentVersions)
        {
            final List<Item> applicationsToMerge = deploymentDAO.getReferencedApplications(deployment);
            for (final String serverId : deploymentDAO.getAllReferencedServerAndNodeIds(deployment))
            {
                final List<Item> applications;
                if (aggregatedApplicationsPerServer.containsKey(serverId))
                {
                    applications = aggregatedApplicationsPerServer.get(serverId);
                }
                else
                {
                    applications = new LinkedList<Item>();
                    aggregatedApplicationsPerServer.put(serverId, applications);
                }

                for (final Item applicationToMerge : applicationsToMerge)
                {
                    boolean skip = false;
                    for (final Item application : applications)
                    {
                        // Ids already collected for this server, possibly from an earlier
                        // deployment, are skipped so an application is listed once per server.
                        if (applicationToMerge.getId().equals(application.getId()))
                        {
                            skip = true;
                            break;
                        }
                    }
                    if (skip)
                    {
                        continue;
                    }

                    if (applicationFullNames.contains(applicationToMerge.getId()))
                    {
                        applications.add(applicationToMerge);
                    }
                }
            }
        }

        final Map<String, Set<String>> allDeployments = new HashMap<String, Set<String>>();
        for (final Map.Entry<String, List<Item>> entry : aggregatedApplicationsPerServer.entrySet())
        {
            final Set<String> applications = new HashSet<String>();
            for (final Item application : entry.getValue())
            {
                final ApplicationDescriptor applicationDescriptor = applicationDAO.get(application.getId());
                final String applicationName = ApplicationDAOImpl.fromLongApplicationName(applicationDescriptor);
                applications.add(applicationName);
            }
            allDeployments.put(entry.getKey(), applications);
        }

        final Map<String, Set<String>> filteredDeployment = new HashMap<String, Set<String>>();
        filteredDeployment.putAll(allDeployments);

        // Servers that are down are dropped from the copy; servers with no matching application
        // stay with an empty set.
        filteredDeployment.keySet().retainAll(filterDownServer(allDeployments.keySet()));

        final Map<String, Map<String, Exception>> result = getDefaultDeploymentStrategy().undeploy(filteredDeployment);

        for (final Map.Entry<String, Map<String, Exception>> entry : result.entrySet())
        {
            for (final Entry<String, Exception> entry2 : entry.getValue().entrySet())
            {
                if (entry2.getValue() != null)
                {
                    if (logger.isWarnEnabled())
                    {
                        logger.warn("Got exception while undeploying <" + entry.getKey() + "> on <" + entry2.getKey()
                                    + ">", entry2.getValue());
                    }
                    logActivity(WARNING, "Got exception while undeploying <" + entry.getKey() + "> on <" + entry2.getKey()
                                         + ">", null);
                }
            }
        }

    }

    // TODO remove duplication
    protected final void updateDeploymentsOnApplicationAppearance(final List<String> applicationIds,
                                                                  final List<Item> deploymentVersions)
        throws NotFoundException, RegistryException, PolicyException, IOException
    {

        final Map<String, List<Item>> aggregatedApplicationsPerServer = new HashMap<String, List<Item>>();

        for (final Item deployment : deploymentVersions)
        {
            final List<Item> applicationsToMerge = deploymentDAO.getReferencedApplications(deployment);
            for (final String serverId : deploymentDAO.getAllReferencedServerAndNodeIds(deployment))
            {

                final List<Item> applications;
                if (aggregatedApplicationsPerServer.containsKey(serverId))
                {
                    applications = aggregatedApplicationsPerServer.get(serverId);
                }
                else
                {
                    applications = new LinkedList<Item>();
                    aggregatedApplicationsPerServer.put(serverId, applications);
                }

                for (final Item applicationToMerge : applicationsToMerge)
                {
                    boolean skip = false;
                    for (final Item application : applications)
                    {
                        if (applicationToMerge.getId().equals(application.getId()))
                        {
                            skip = true;
                            break;
                        }
                    }
                    if (skip)
                    {
                        continue;
                    }

                    if (applicationIds.contains(applicationToMerge.getId()))
                    {
                        applications.add(applicationToMerge);
                    }
                }
            }
        }

        final Map<String, Map<String, InputStream>> allDeployments =
            new HashMap<String, Map<String, InputStream>>();

        for (final Map.Entry<String, List<Item>> entry : aggregatedApplicationsPerServer.entrySet())
        {
            final Map<String, InputStream> applications = new HashMap<String, InputStream>();
            for (final Item application : entry.getValue())
            {
                final ApplicationDescriptor applicationDescriptor = applicationDAO.get(application.getId());
                final String applicationName = ApplicationDAOImpl.fromLongApplicationName(applicationDescriptor);
                applications.put(applicationName, extractArtifact(application).getInputStream());
            }
            allDeployments.put(entry.getKey(), applications);
        }

        final Map<String, Map<String, InputStream>> filteredDeployment =
            new HashMap<String, Map<String, InputStream>>();

        filteredDeployment.putAll(allDeployments);
        filteredDeployment.keySet().retainAll(filterDownServer(allDeployments.keySet()));

        final Map<String, Map<String, Exception>> result = getDefaultDeploymentStrategy().deploy(filteredDeployment);

        for (final Map.Entry<String, Map<String, Exception>> entry : result.entrySet())
        {
            for (final Entry<String, Exception> entry2 : entry.getValue().entrySet())
            {
                if (entry2.getValue() != null)
                {
                    if (logger.isWarnEnabled())
                    {
                        logger.warn("Got exception while undeploying <" + entry.getKey() + "> on <" + entry2.getKey()
                                    + ">", entry2.getValue());
                    }
                    logActivity(WARNING, "Got exception while undeploying <" + entry.getKey() + "> on <" + entry2.getKey()
                                         + ">", null);
                }
            }
        }
    }

    // Undeploys from one server the applications of the given deployment versions that exactly one
    // deployed deployment references there, and only when that one is the deployment being
    // examined. Example: application A referenced on the server only by D1, with D1 in the list,
    // is undeployed; referenced by D1 and D2, it is kept. Results come straight from the default
    // deployer and failures are logged, not thrown.
    protected final void updateDeploymentsOnServerDisappearance(final String serverId,
                                                                final List<Item> deploymentVersions)
        throws NotFoundException, RegistryException, PolicyException
    {
        // TODO Looks like we only need a map serverId=>Application
        final Map<String, Item> allApplications = new HashMap<String, Item>();
        for (final Item deployment : deploymentVersions)
        {
            for (final Item application : deploymentDAO.getReferencedApplications(deployment))
            {
                final Collection<Item> referencingDeployments =
                    getDeployedDeploymentsReferencingApplication(serverId, application.getId());
                if (referencingDeployments.size() == 1 && referencingDeployments.contains(deployment))
                {
                    final ApplicationDescriptor applicationDescriptor = applicationDAO.get(application.getId());
                    final String applicationName = ApplicationDAOImpl.fromLongApplicationName(applicationDescriptor);
                    allApplications.put(applicationName, application);
                }
            }
        }

        if (!allApplications.isEmpty())
        {
            if (logger.isInfoEnabled())
            {
                logger.info("Undeploying applications <" + allApplications + "> from <" + serverId + ">");
            }

            final Map<String, Exception> result =
                getDefaultDeploymentStrategy().getDeployer().undeploy(serverId, allApplications.keySet());

            for (final Entry<String, Exception> entry : result.entrySet())
            {
                if (entry.getValue() != null)
                {
                    if (logger.isWarnEnabled())
                    {
                        logger.warn("Got exception while undeploying <" + entry.getKey() + "> from <" + serverId + ">",
                                    entry.getValue());
                    }
                    logActivity(WARNING, "Got exception while undeploying <" + entry.getKey() + "> from <" + serverId + ">",
                                null);
                }
            }
        }
    }

    // Entry point for a server leaving a group outside the event path; it undeploys from that
    // server what only the group's deployments hold there and does not recompute statuses.
    public final void detachServerFromGroup(final String serverId, final String groupId)
        throws RegistryException, NotFoundException, PolicyException
    {

        final List<Item> referencedDeploymentVersions =
            deploymentDAO.getDeploymentsReferencingServerGroupById(groupId);
        updateGroupDeploymentsOnServerDisappearance(serverId, groupId, referencedDeploymentVersions);
    }

    // Undeploys from the server each application of the group's deployed versions unless some
    // deployed deployment outside groupDeploymentVersions still references it on that server.
    // Example: application A held by group deployment D1 and by D2 targeting the server directly,
    // both deployed, leaves D2 after removeAll, so A stays.
    protected final void updateGroupDeploymentsOnServerDisappearance(final String serverId,
                                                                     final String groupId,
                                                                     final List<Item> groupDeploymentVersions)
        throws NotFoundException, RegistryException, PolicyException
    {
        final Map<String, Item> allApplications = new HashMap<String, Item>();
        for (final Item deployment : groupDeploymentVersions)
        {
            final DeploymentStatus status = deploymentDAO.getStatus(deployment.getId());
            if (status.equals(UNDEPLOYED))
            {
                continue;
            }

            for (final Item application : deploymentDAO.getReferencedApplications(deployment))
            {
                // an application that another deployed deployment still holds on the server stays there
                final Collection<Item> otherDeployments =
                    new ArrayList<Item>(getDeployedDeploymentsReferencingApplication(serverId, application.getId()));
                // The lazy view was copied into an ArrayList above, so removeAll changes only that
                // snapshot.
                otherDeployments.removeAll(groupDeploymentVersions);
                if (!otherDeployments.isEmpty())
                {
                    continue;
                }
                final ApplicationDescriptor applicationDescriptor = applicationDAO.get(application.getId());
                final String applicationName = ApplicationDAOImpl.fromLongApplicationName(applicationDescriptor);
                allApplications.put(applicationName, application);
            }
        }

        if (!allApplications.isEmpty())
        {
            if (logger.isInfoEnabled())
            {
                logger.info("Undeploying applications <" + allApplications + "> from <" + groupId + ">");
            }

            final Map<String, Exception> result =
                getDefaultDeploymentStrategy().getDeployer().undeploy(serverId, allApplications.keySet());

            for (final Entry<String, Exception> entry : result.entrySet())
            {
                if (entry.getValue() != null)
                {
                    if (logger.isWarnEnabled())
                    {
                        logger.warn("Got exception while undeploying <" + entry.getKey() + "> from <" + serverId + ">",
                                    entry.getValue());
                    }
                    logActivity(WARNING, "Got exception while undeploying <" + entry.getKey() + "> from <" + serverId + ">",
                                null);
                }
            }
        }
    }

    // Deployment work only touches servers for which both isAtLeastMule3 and isStandalone hold;
    // the filters and event handlers skip all others.
    private boolean isServerCapable(final Server server)
    {
        return server.isAtLeastMule3() && server.isStandalone();
    }

    // Reacts to a server joining or leaving a group, for capable servers that are up. On join it
    // reconciles the group's deployments on that server, deploying missing applications only if
    // enableAutomaticReconciliationOnGroupModification is set. On leave it undeploys through both
    // disappearance methods and then recomputes each deployment's status, logging changes.
    @Async
    @OnEvent
    public synchronized void onGroupModified(final GroupMembershipEvent event)
        throws RegistryException, NotFoundException, PolicyException,
               IOException
    {

        final String serverId = event.getServerId();
        final String groupId = event.getGroupId();

        final Server server = getServer(serverId);

        if (!isServerCapable(server))
        {
            return;
        }

        if (!isServerUp(serverId))
        {
            return;
        }

        // TODO no need to get all version for here
        final List<Item> referencedDeploymentVersions =
            deploymentDAO.getDeploymentsReferencingServerGroupById(event.getGroupId());

        if (event.isAdded())
        {
            updateDeploymentsOnServerAppearanceAndUpdatedStatus(serverId, referencedDeploymentVersions,
                                                                enableAutomaticReconciliationOnGroupModification);
        }
        else
        {
            // Server-level removal runs first and group-level removal second, both over the same
            // deployment list; their failures are only logged.
            updateDeploymentsOnServerDisappearance(serverId, referencedDeploymentVersions);
            updateGroupDeploymentsOnServerDisappearance(serverId, groupId, referencedDeploymentVersions);

            for (final Item deployment : referencedDeploymentVersions)
            {
                final DeploymentStatus currentStatus = deploymentDAO.getStatus(deployment.getId());

                if (currentStatus != UNDEPLOYED)
                {
                    final DeploymentStatus newStatus = deploymentDAO.updateStatus(deployment.getId());
                    if (newStatus != currentStatus)
                    {
                        logActivity(INFO, "Deployment moved from status <" + currentStatus + "> to status <" + newStatus
                                          + "> after group <" + groupId + "> was modified", null);
                    }
                }

            }
        }

    }

    // On an up event it reconciles every deployment referencing the server, deploying missing
    // applications only if enableAutomaticReconciliationOnServerStartup is set. On a down event
    // only DEPLOYED deployments move to FAILED; IN_PROGRESS, FAILED and other statuses are left
    // alone.
    @Async
    @OnEvent
    public synchronized void onServerHealth(final ServerHealthEvent event)
        throws AccessException, NotFoundException, RegistryException,
               PolicyException, IOException
    {
        final String serverId = event.getServerId();
        final Server server = getServer(serverId);
        if (!isServerCapable(server))
        {
            return;
        }
        if (event.isUp())
        {
            updateDeploymentsOnServerAppearanceAndUpdatedStatus(serverId,
                                                                deploymentDAO.getDeploymentsReferencingServerById(serverId),
                                                                enableAutomaticReconciliationOnServerStartup);
        }
        else
        {
            // - Query for all deployments referencing the given server
            // - If a deployment is in DEPLOYED status, move it to FAILED
            final List<Item> deployments = deploymentDAO.getDeploymentsReferencingServerById(serverId);
            for (final Item deployment : deployments)
            {
                final String deploymentId = deployment.getId();
                final DeploymentStatus previousStatus = deploymentDAO.getStatus(deploymentId);
                if (previousStatus == DEPLOYED)
                {
                    // markAsFailed writes FAILED directly instead of recomputing through
                    // updateStatus.
                    markAsFailed(deploymentId);
                    logActivity(INFO, "Deployment moved from status <" + previousStatus
                                      + "> to status <FAILED> after server <" + serverId + "> has been shut down", null);
                }
            }
        }
    }

    // Finds deployments that reference the server and list an application with exactly this name
    // and version; a null version matches nothing and only produces an info line for each
    // application examined. The break adds each deployment at most once.
    protected final List<Item> getDeploymentsReferencingApplicationByName(final String serverId,
                                                                          final String applicationName,
                                                                          final String applicationVersion)
        throws RegistryException, NotFoundException
    {
        final List<Item> referencingDeployments = new LinkedList<Item>();
        final List<Item> deployments = deploymentDAO.getDeploymentsReferencingServerById(serverId);
        for (final Item deployment : deployments)
        {
            for (final ApplicationDescriptor application : deploymentDAO.getReferencedApplicationDescriptors(deployment))
            {
                if (applicationVersion == null && logger.isInfoEnabled())
                {
                    logger.info("Cannot access version for application <" + applicationName
                                + ">; application won't be considered");
                    // TODO should I ignore the version?
                }
                if (application.getName().equals(applicationName)
                    && (applicationVersion != null && applicationVersion.equals(application.getVersion())))
                {
                    referencingDeployments.add(deployment);
                    break;
                }
            }
        }
        return referencingDeployments;
    }

    @Async
    @OnEvent
    public synchronized void onApplicationStarted(final ApplicationStartedEvent event)
        throws RegistryException, NotFoundException, PolicyException
    {

        // Name and version are split out of the event's application name. Deployments already
        // DEPLOYED or UNDEPLOYED are left alone; any other status, such as FAILED or IN_PROGRESS,
        // is recomputed by the DAO and a change is logged.
        final String applicationName = ApplicationDAOImpl.extractName(event.getApplicationName());
        final String applicationVersion = ApplicationDAOImpl.extractVersion(event.getApplicationName());

        // Move appropriate deployments to DEPLOYED status
        for (final Item deployment : getDeploymentsReferencingApplicationByName(event.getServerId(), applicationName,
                                                                                applicationVersion))
        {
            final String deploymentId = deployment.getId();
            final DeploymentStatus status = deploymentDAO.getStatus(deploymentId);
            if (status == UNDEPLOYED || status == DEPLOYED)
            {
                continue;
            }
            final DeploymentStatus newStatus = deploymentDAO.updateStatus(deploymentId);
            if (newStatus != status)
            {
                logActivity(INFO, "Deployment moved from status <" + status + "> to status <" + newStatus
                                  + "> after application <" + applicationName + "> has been started", null);
            }
        }
    }

    @Async
    @OnEvent
    public synchronized void onApplicationRestarted(final ApplicationRestartedEvent event)
        throws RegistryException, NotFoundException, PolicyException
    {

        // Unlike the start handler, DEPLOYED deployments are recomputed as well; only UNDEPLOYED
        // ones are skipped.
        final String applicationName = ApplicationDAOImpl.extractName(event.getApplicationName());
        final String applicationVersion = ApplicationDAOImpl.extractVersion(event.getApplicationName());

        // Refresh the status of every referencing deployment
        for (final Item deployment : getDeploymentsReferencingApplicationByName(event.getServerId(), applicationName,
                                                                                applicationVersion))
        {
            final String deploymentId = deployment.getId();
            // Ignore UNDEPLOYED deployments
            final DeploymentStatus status = deploymentDAO.getStatus(deploymentId);
            if (status != UNDEPLOYED)
            {
                final DeploymentStatus newStatus = deploymentDAO.updateStatus(deploymentId);
                if (newStatus != status)
                {
                    logActivity(INFO, "Deployment moved from status <" + status + "> to status <" + newStatus
                                      + "> after application <" + applicationName + "> has been restarted", null);
                }
            }
        }
    }

    @Async
    @OnEvent
    public synchronized void onApplicationStopped(final ApplicationStoppedEvent event)
        throws RegistryException, NotFoundException, PolicyException
    {

    }

    public void setAccessControlManager(final AccessControlManager accessControlManager)
    {
        this.accessControlManager = accessControlManager;
    }

    public void setRegistry(final Registry registry)
    {
        this.registry = registry;
    }

    public void setTreeItemDao(final TreeItemDao treeItemDao)
    {
        this.treeItemDao = treeItemDao;
    }

    public void setServerManager(final ServerManager serverManager)
    {
        this.serverManager = serverManager;
    }

    // When true, a server added to a group receives the group deployments' missing applications;
    // when false, the default, only statuses are recomputed.
    public void setEnableAutomaticReconciliationOnGroupModification(boolean enableAutomaticReconciliationOnGroupModification)
    {
        this.enableAutomaticReconciliationOnGroupModification = enableAutomaticReconciliationOnGroupModification;
    }

    // Same switch for a server reported up by a health event.
    public void setEnableAutomaticReconciliationOnServerStartup(boolean enableAutomaticReconciliationOnServerStartup)
    {
        this.enableAutomaticReconciliationOnServerStartup = enableAutomaticReconciliationOnServerStartup;
    }

    public ClusterDAO getClusterDAO()
    {
        return clusterDAO;
    }

    public void setClusterDAO(ClusterDAO clusterDAO)
    {
        this.clusterDAO = clusterDAO;
    }

    // Loaded when the class is initialised and read for the depMultipleTimesAppMsg and
    // failedToAccesInputStream messages; getBundle throws MissingResourceException if the bundle
    // is absent, which fails class initialisation.
    private static final ResourceBundle res = PropertyResourceBundle
            .getBundle("MmcServerResourceBundle");
}
