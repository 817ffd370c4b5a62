/*
 * Manages alerting for the console: it stores alert definitions, deploys them to agents as watches
 * through the SLA service, and records the alerts that servers raise. Saving definitions splits
 * them into ones to undeploy and ones to deploy; each definition is resolved to a set of server
 * ids from its direct ids, server groups and clusters, grouped per online server, and sent after
 * that server id is placed in RemoteContext. Server events drive the rest: an alert event pulls
 * and clears the agent's pending alerts and stores them, a group join redeploys active
 * definitions, and unregistering removes a server's definitions and raised alerts. Type-keyed
 * transformers convert definitions into watches and alert infos into raised alerts, and
 * latestAlertTimestamp is shared between saveRaisedAlert and the per-user new-alert check.
 */
package com.garletia.console.alert;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.garletia.common.agent.alert.AlertInfo;
import com.garletia.common.agent.alert.WatchInfo;
import com.garletia.common.agent.sla.SLA;
import com.garletia.common.agent.sla.SLAService;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.common.server.GroupMembershipEvent;
import com.garletia.common.server.ServerUnregisteredEvent;
import com.garletia.common.util.Exceptions;
import com.garletia.mmc.ClusterManager;
import com.garletia.mmc.Server;
import com.garletia.mmc.ServerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.event.EventManager;
import org.mule.galaxy.event.annotation.Async;
import org.mule.galaxy.event.annotation.BindToEvents;
import org.mule.galaxy.event.annotation.OnEvent;
import org.mule.galaxy.query.QueryException;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.User;
import org.mule.galaxy.security.UserManager;
import org.mule.galaxy.util.GalaxyUtils;
import org.mule.galaxy.util.SecurityUtils;

@BindToEvents({ServerAlertEvent.class, ServerUnregisteredEvent.class, GroupMembershipEvent.class})
public abstract class AbstractAlertManagerImpl<T extends SLA> implements AlertManager {
    private final Log logger = LogFactory.getLog(getClass());
    // Key under which the timestamp of a user's last check for new alerts is kept in that user's
    // properties map.
    private static final String LAST_CHECKED = "AlertManager.LastChecked";

    private com.garletia.common.agent.alert.AlertService alertService;
    private SLAService<T> slaService;

    private RaisedAlertDao raisedAlertDao;

    private EventManager eventManager;
    private UserManager userManager;
    private ServerManager serverManager;
    private ClusterManager clusterManager;
    // Highest timestamp among new raised alerts saved by this instance; it stays 0 until the first
    // new alert is saved, and getNewRaisedAlertsForUser treats 0 as "none seen yet".
    private long latestAlertTimestamp;

    private AlertDefinitionDao alertDefinitionDao;
    private AlertDestinationDao alertDestinationDao;
    private AlertNotificationDao alertNotificationDao;


    // Keyed by alert definition type; internalActivateAlerts uses the transformer for a
    // definition's type to turn it into the watches sent to agents.
    protected Map<String, Transformer<AlertDefinition, T>> alertTransformers = new HashMap<String, Transformer<AlertDefinition, T>>();
    // Keyed by alert info type; onServerAlertEvent skips any alert info whose type has no entry
    // here.
    protected Map<String, AlertInfoTransformer<AlertInfo, RaisedAlert>> alertInfoTransformers = new HashMap<String, AlertInfoTransformer<AlertInfo, RaisedAlert>>();

    // Consulted by isConsoleOnly to decide which definition types are kept out of agent
    // deployment.
    private Collection<AlertDefinitionType> alertDefinitionTypes;

    private AccessControlManager accessControlManager;

    // The transformer is stored with an unchecked cast to the manager's SLA type T, so the caller
    // must register transformers that produce watches of that type.
    public void registerAlertTransformer(String alert, Transformer<AlertDefinition, ? extends SLA> alertTransformer) {
        alertTransformers.put(alert, (Transformer<AlertDefinition, T>) alertTransformer);
    }

    public void registerAlertInfoTransformer(String alert, AlertInfoTransformer<AlertInfo, RaisedAlert> alertInfoTransformer) {
        alertInfoTransformers.put(alert, alertInfoTransformer);
    }

    public Collection<AlertDefinitionType> getAlertDefinitionTypes() {
        return alertDefinitionTypes;
    }

    public void setAlertDefinitionTypes(Collection<AlertDefinitionType> alertDefinitionTypes) {
        this.alertDefinitionTypes = alertDefinitionTypes;
    }

    // Only additions to a group trigger work: the joining server gets every active definition that
    // applies to it; removals are ignored, and lookup or save failures are logged, not rethrown.
    @OnEvent
    public void onGroupMembershipEvent(GroupMembershipEvent event) {
        // deploy the active alerts when a server is added to a group
        try {
            String serverId = event.getServerId();
            if (event.isAdded()) {
                deployActiveAlertsForServer(serverId);
            }
        } catch (NotFoundException e) {
            logger.error("Could not update alerts on server group change.", e);
        } catch (DuplicateItemException e) {
            logger.error("Could not update alerts on server group change.", e);
        }
    }

    // Runs asynchronously, so the agent round trip and storage of raised alerts do not block the
    // thread that fired the event.
    @Async
    @OnEvent
    public void onServerAlertEvent(ServerAlertEvent event) throws Exception {
        logger.info(String.format("Server '%s' raised an alert, checking it out", event.getServerId()));

        // The server id goes into RemoteContext before getAndClear, so the remote alert service
        // call that follows runs with that server as its context; the pending alerts it returns
        // are cleared there, so each is handled once.
        RemoteContext.setServerId(event.getServerId());
        for (AlertInfo alertInfo : alertService.getAndClear()) {
            String type = alertInfo.getAlertType();

            AlertInfoTransformer<AlertInfo, RaisedAlert> transformer = alertInfoTransformers.get(type);
            if (transformer == null) {
                if (logger.isWarnEnabled())
                    logger.warn("No transformer found for alert info type " + type + ". Available transformers: " +
                            alertInfoTransformers.keySet());
                // An alert info with an unknown type is dropped after the warning; since
                // getAndClear already cleared it, it is not fetched again.
                continue;
            }

            RaisedAlert raisedAlert = transformer.transform(event.getServerId(), alertInfo);
            raisedAlert.setType(type);
            // set the server name for easy display
            raisedAlert.setServerName(serverManager.getServer(raisedAlert.getServerId()).getName());

            // populateServer sets the server name again, falling back to "[deleted]" when the
            // server is no longer found.
            populateServer(raisedAlert);
            // The transformed alert has no id yet, so saveRaisedAlert treats it as new: it may
            // raise latestAlertTimestamp and fires a RaisedAlertEvent.
            saveRaisedAlert(raisedAlert);
        }
    }

    // Final so subclasses cannot change the cleanup done when a server leaves: each definition the
    // DAO lists for the server is deleted through deleteAlertDefinition, which fires a deletion
    // event first, then all raised alerts with that serverId are removed.
    protected final void serverRemoved(String serverId) {
        List<? extends AlertDefinition> defs = alertDefinitionDao.getAlertDefinitionsForServer(serverId);

        for (AlertDefinition d : defs) {
            deleteAlertDefinition(d.getId());
        }

        // delete raised alerts
        Map<String, Object> criteria = new HashMap<String, Object>();
        criteria.put("serverId", serverId);
        raisedAlertDao.delete(criteria);
    }

    @OnEvent
    public void onServerUnregistered(ServerUnregisteredEvent event) {
        // remove the alert definitions and raised alerts of the server
        serverRemoved(event.getServerId());
    }

    // The deletion event is fired before the DAO delete, so listeners run while the definition is
    // still stored.
    private void deleteAlertDefinition(String id) {
        eventManager.fireEvent(new AlertDefinitionDeletedEvent(id));
        alertDefinitionDao.delete(id);
    }

    // Each count is a separate query over the given groups; only the total of each result is read,
    // so the paging arguments start and count are passed as 0.
    public AlertStatistics getAlertStatistics(List<String> groupIds) {
        AlertStatistics stats = new AlertStatistics();

        // The overall total goes through getRaisedAlertsForGroups, which also checks VIEW_ALERTS
        // and fills in server names before the total is taken.
        stats.setTotal(getRaisedAlertsForGroups(groupIds, 0, 0).getTotal());
        stats.setCritical(raisedAlertDao.getRaisedAlertsForServerGroups(groupIds,
                GalaxyUtils.asMap("severity", AlertSeverity.CRITICAL), 0, 0).getTotal());
        stats.setFatal(raisedAlertDao.getRaisedAlertsForServerGroups(groupIds,
                GalaxyUtils.asMap("severity", AlertSeverity.FATAL), 0, 0).getTotal());
        stats.setUnread(raisedAlertDao.getRaisedAlertsForServerGroups(groupIds,
                GalaxyUtils.asMap("read", false), 0, 0).getTotal());
        return stats;
    }

    // Returns alerts raised since the user's stored LAST_CHECKED value, then moves that value
    // forward and persists it, so the next call with the same user returns only later alerts.
    public Results<RaisedAlert> getNewRaisedAlertsForUser(User user, int start, int count) {
        accessControlManager.assertAccess("VIEW_ALERTS");

        Map<String, Object> properties = user.getProperties();
        // A user without properties gets a fresh map, attached to the user so the LAST_CHECKED
        // value written below ends up on it.
        if (properties == null) {
            properties = new HashMap<String, Object>();
            user.setProperties(properties);
        }

        Long lastChecked = (Long) properties.get(LAST_CHECKED);
        if (lastChecked == null) {
            // With no stored value the check starts at 0, so the first call for a user returns
            // every raised alert the DAO has since time 0.
            lastChecked = 0L;
        }
        Results<RaisedAlert> since = raisedAlertDao.getRaisedAlertsSince(lastChecked, start, count);

        populateServers(since);

        // Example: lastChecked is 100, nothing new has been saved since startup, and the page
        // holds alerts at 150 and 120; the loop sets lastChecked to 150. Only the alerts on the
        // current page are examined.
        if (latestAlertTimestamp == 0 && since.getTotal() > 0) {
            // no alert raised since startup: take the latest timestamp of the obtained alerts
            for (RaisedAlert a : since.getData())
                if (a.getTimestamp() > lastChecked)
                    lastChecked = a.getTimestamp();
        }
        // Once a new alert has been saved by this instance its timestamp wins, e.g. with
        // latestAlertTimestamp 200 the stored value becomes 200 whatever the page contained.
        if (latestAlertTimestamp != 0) {
            lastChecked = latestAlertTimestamp;
        }

        properties.put(LAST_CHECKED, lastChecked);

        try {
            // The user is reloaded from the UserManager and only its properties are replaced
            // before saving; checked lookup or save failures are rethrown unchecked.
            User u = userManager.get(user.getId());
            u.setProperties(user.getProperties());
            userManager.save(u);
        } catch (DuplicateItemException e) {
            throw new RuntimeException(e);
        } catch (NotFoundException e) {
            throw new RuntimeException(e);
        }

        return since;
    }

    public Results<RaisedAlert> getRaisedAlerts(String serverId, int start, int count) {
        accessControlManager.assertAccess("VIEW_ALERTS");

        Map<String, Object> criteria = new HashMap<String, Object>();
        // A null serverId leaves the criteria empty, so alerts of all servers are returned, newest
        // first by timestamp.
        if (serverId != null) {
            criteria.put("serverId", serverId);
        }
        Results<RaisedAlert> alerts = raisedAlertDao.find(criteria, "timestamp", false, start, count);

        // if we don't have a server specified...
        if (serverId == null) {
            // Server names are filled in only for the unfiltered query.
            populateServers(alerts);
        }

        return alerts;
    }

    // Leaves the name unset when the alert has no server id; a missing server yields "[deleted]",
    // and a registry failure is rethrown unchecked. An AccessException is not caught here and
    // reaches the caller.
    private void populateServer(RaisedAlert alert) {
        // add serverName
        try {
            if (alert.getServerId() != null)
                alert.setServerName(serverManager.getServer(alert.getServerId()).getName());
        } catch (NotFoundException e) {
            alert.setServerName("[deleted]");
        } catch (RegistryException e) {
            throw new RuntimeException(e);
        }
    }

    // Runs the lookups inside a privileged block, so server names can be read even where the
    // caller lacks access; the finally block ends the privileged block even when populateServer
    // throws.
    private void populateServers(Results<RaisedAlert> alerts) {
        // add serverNames
        try {
            SecurityUtils.startDoPrivileged();

            for (Iterator<RaisedAlert> itr = alerts.getData().iterator(); itr.hasNext(); ) {
                RaisedAlert a = itr.next();
                try {
                    populateServer(a);
                } catch (AccessException e) {
                    // ignore
                }
            }
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    public Results<RaisedAlert> getRaisedAlertsForGroups(List<String> groups, int start, int count) {
        accessControlManager.assertAccess("VIEW_ALERTS");

        Results<RaisedAlert> alerts = raisedAlertDao.getRaisedAlertsForServerGroups(groups, start, count);
        populateServers(alerts);
        return alerts;
    }

    // Unlike the other listing methods, this one does not fill in server names.
    public Results<RaisedAlert> getUnreadRaisedAlerts(int start, int count) {
        accessControlManager.assertAccess("VIEW_ALERTS");

        HashMap<String, Object> criteria = new HashMap<String, Object>();
        criteria.put("read", false);
        return raisedAlertDao.find(criteria, "timestamp", false, start, count);
    }

    public void markRaisedAlertsAsRead(String... ids) {
        accessControlManager.assertAccess("VIEW_ALERTS");

        for (String id : ids) {
            markAlertAsRead(id);
        }
    }

    // Loads the alert, sets it read and saves it; since the alert already has an id,
    // saveRaisedAlert fires no event and leaves latestAlertTimestamp alone.
    private void markAlertAsRead(String id) {
        accessControlManager.assertAccess("VIEW_ALERTS");

        try {
            RaisedAlert alert = raisedAlertDao.get(id);
            alert.setRead(true);
            saveRaisedAlert(alert);
        } catch (DuplicateItemException e) {
            throw new RuntimeException(e);
        } catch (NotFoundException e) {
            // ignore
        }
    }

    public void markAllRaisedAlertsAsRead() {
        raisedAlertDao.markAllRaisedAlertsAsRead();
    }

    public void deleteAllRaisedAlerts() {
        accessControlManager.assertAccess("VIEW_ALERTS");

        raisedAlertDao.deleteAll();
    }

    // All ids are loaded before any is changed, so a missing id throws NotFoundException and
    // nothing is activated.
    public void activateAlerts(String... ids) throws NotFoundException, DuplicateItemException {
        List<AlertDefinition> alerts = new ArrayList<AlertDefinition>();
        for (String id : ids) {
            AlertDefinition def = alertDefinitionDao.get(id);
            alerts.add(def);
        }

        activateAlerts(alerts.toArray(new AlertDefinition[alerts.size()]));
    }

    // Setting active before saveAlertDefinitions makes that method place each definition in its
    // activation list.
    public void activateAlerts(AlertDefinition... alerts) throws NotFoundException, DuplicateItemException {
        for (AlertDefinition alert : alerts) {
            alert.setActive(true);
        }
        saveAlertDefinitions(alerts);
    }

    // Returns, per server id, the watch id to exception map of failed deployments; servers with no
    // failures are left out, so an empty map means every attempted deployment succeeded.
    public Map<String, Map<String, Exception>> internalActivateAlerts(AlertDefinition... alerts) throws NotFoundException {
        MultiValueMap definitions = new MultiValueMap();

        // Organize the alerts per server id
        for (AlertDefinition alert : alerts) {
            // Resolved from direct server ids, group members and cluster nodes; the set removes
            // duplicates, so a server reached by several routes gets the definition once.
            Set<String> allServerIds = getAllServerIds(alert);

            // Inactive definitions and definitions that resolve to no server are not deployed
            // anywhere.
            if (alert.isActive() && !allServerIds.isEmpty()) {
                for (String serverId : allServerIds) {
                    if (serverManager.isServerUp(serverId)) {
                        // MultiValueMap collects several definitions under one server id, so each
                        // online server gets a single call with all of its definitions below.
                        definitions.put(serverId, alert);
                    } else {
                        if (logger.isDebugEnabled())
                            logger.debug("Server is offline, alerts won't be activated for it: " + serverId);
                    }

                }
            }
        }

        Map<String, Map<String, Exception>> exceptionsPerServer = new HashMap<String, Map<String, Exception>>();
        for (Object o : definitions.entrySet()) {
            // Each MultiValueMap entry's value is the collection of definitions stored under that
            // server id.
            Map.Entry<String, Collection<AlertDefinition>> entry = (Map.Entry) o;
            String serverId = entry.getKey();
            Collection<AlertDefinition> watches = entry.getValue();
            Map<String, Exception> exceptions = internalActivateAlerts(serverId, watches.toArray(new AlertDefinition[watches.size()]));
            if (!exceptions.isEmpty()) {
                exceptionsPerServer.put(serverId, exceptions);
            }
        }
        return exceptionsPerServer;
    }

    // Collects ids of the servers in the given groups inside a privileged block; a QueryException
    // or RegistryException is rethrown unchecked, an AccessException returns the ids collected so
    // far, and a missing group yields the ids gathered before it was hit.
    private List<? extends String> getServerIdsForGroups(List<String> serverGroupIds) {
        ArrayList<String> ids = new ArrayList<String>();
        try {
            SecurityUtils.startDoPrivileged();

            for (Server server : serverManager.getServersForGroups(serverGroupIds, 0, -1, null).getData()) {
                ids.add(server.getId());
            }

            return ids;
        } catch (QueryException e) {
            throw new RuntimeException(e);
        } catch (RegistryException e) {
            throw new RuntimeException(e);
        } catch (AccessException e) {
            return ids;
        } catch (NotFoundException e) {
            // ignore a missing server group
        } finally {
            SecurityUtils.endDoPrivileged();
        }

        return ids;
    }

    // Collects node ids of each cluster in order; a cluster whose nodes cannot be read for any
    // reason is logged and skipped, so the others are still collected.
    private List<String> getServerIdsForClusters(List<String> clusterIds) {
        List<String> ids = new LinkedList<String>();

        for (String clusterId : clusterIds) {
            try {
                // Collections2.transform gives a view that maps each node to its id; addAll copies
                // those ids into the list.
                ids.addAll(Collections2.transform(clusterManager.getNodes(clusterId), new Function<Server, String>() {
                    public String apply(Server input) {
                        return input.getId();
                    }
                }));
            } catch (Exception e) {
                logger.warn("Failed to access cluster <" + clusterId + ">");
                // ignore the inaccessible cluster
            }
        }
        return ids;
    }

    // Deploys the given definitions to one server and returns failed watch ids mapped to
    // translated exceptions; inactive, console-only and unknown-type definitions produce no watch.
    public Map<String, Exception> internalActivateAlerts(String serverId, AlertDefinition... alerts) throws NotFoundException {
        List<WatchInfo<T>> watches = new LinkedList<WatchInfo<T>>();
        for (AlertDefinition alert : alerts) {
            if (alert.isActive()) {
                String type = alert.getType();

                if (isConsoleOnly(type))
                    continue;

                Transformer<AlertDefinition, T> transformer = alertTransformers.get(type);

                if (transformer == null) {
                    if (logger.isWarnEnabled())
                        logger.warn("No activator found for alert type " + type);
                } else {
                    // One definition may expand into several watches, all of which are deployed.
                    watches.addAll(transformer.transform(alert));
                }
            }
        }

        if (logger.isDebugEnabled()) logger.debug("Deploying alerts: " + watches);

        Map<String, Exception> exceptions = new HashMap<String, Exception>();
        // The server id is set in RemoteContext before the loop, so every saveOrUpdateWatch below
        // runs with that server as its context.
        RemoteContext.setServerId(serverId);
        for (WatchInfo<T> watch : watches) {

            try{
                slaService.saveOrUpdateWatch(watch);
            } catch(Exception e) {
                logger.error(String.format("Failed to deploy alert '%s' for server '%s'", watch.getSLA().getId(), serverId), e);
                exceptions.put(watch.getId(), Exceptions.translate(e));
            }
        }
        return exceptions;
    }

    /**
     * Tells whether alerts of the given type are only handled by the console, so their
     * definitions are not sent to the agent.
     *
     * @param typeId
     * @return true when the type is console only, false when it is unknown or not console only
     */
    private boolean isConsoleOnly(String typeId) {
        for (AlertDefinitionType type : alertDefinitionTypes) {
            if (typeId.equals(type.getId())) {
                return type.isConsoleOnly();
            }
        }

        return false;
    }

    // Loads every definition first, so a missing id throws before any definition is changed.
    public void disableAlerts(String... alertIds) throws NotFoundException, DuplicateItemException {
        List<AlertDefinition> alerts = new ArrayList<AlertDefinition>();
        for (String id : alertIds) {
            AlertDefinition def = alertDefinitionDao.get(id);
            alerts.add(def);
        }

        disableAlerts(alerts.toArray(new AlertDefinition[alerts.size()]));
    }

    public void disableAlerts(AlertDefinition... alerts) throws DuplicateItemException, NotFoundException {
        for (AlertDefinition alert : alerts) {
            alert.setActive(false);
        }

        saveAlertDefinitions(alerts);
    }

    // Removes the watches of the given definitions from every online server they resolve to;
    // console-only types are skipped before their servers are resolved, since they were never sent
    // to agents.
    protected void internalDisableAlerts(AlertDefinition... alerts) {
        MultiValueMap definitions = new MultiValueMap();

        // Organize alerts per serverId
        for (AlertDefinition alert : alerts) {
            String type = alert.getType();

            if (isConsoleOnly(type))
                continue;

            Set<String> allServerIds = getAllServerIds(alert);

            if (!allServerIds.isEmpty()) {
                for (String serverId : allServerIds) {
                    if (serverManager.isServerUp(serverId)) {
                        // the name of the watch
                        definitions.put(serverId, String.format("watch(%s)", alert.getName()));
                    } else {
                        if (logger.isDebugEnabled())
                            logger.debug("Server is offline, alerts won't be disabled for it: " + serverId);
                    }
                }
            }
        }

        if (logger.isDebugEnabled()) logger.debug("Undeploying alerts: " + definitions);

        for (Object o : definitions.entrySet()) {
            Map.Entry<String, Collection<String>> entry = (Map.Entry) o;
            String serverId = entry.getKey();
            Collection<String> watchIds = entry.getValue();
            // Each server's deletes run with that server id in RemoteContext; an exception from
            // deleteWatch is not caught here and stops the remaining deletions.
            RemoteContext.setServerId(serverId);
            for (String id : watchIds) {
                slaService.deleteWatch(id);
            }
        }
    }

    // Example: server ids [a], a group holding a and b, and a cluster with node c give {a, b, c};
    // null or empty lists contribute nothing.
    protected final Set<String> getAllServerIds(AlertDefinition alertDefinition) {
        // obtain all the serverIds
        Set<String> allServerIds = new HashSet<String>();

        // server ids
        List<String> serverIds = alertDefinition.getServerIds();
        if (serverIds != null) allServerIds.addAll(serverIds);

        // server group ids
        List<String> serverGroupIds = alertDefinition.getServerGroupIds();
        if (serverGroupIds != null && !serverGroupIds.isEmpty()) {
            allServerIds.addAll(getServerIdsForGroups(serverGroupIds));
        }

        List<String> clusterIds = alertDefinition.getServerClusterIds();
        if (clusterIds != null && !clusterIds.isEmpty()) {
            allServerIds.addAll(getServerIdsForClusters(clusterIds));
        }

        return allServerIds;
    }

    // Requires MANAGE_ALERT_DEFINITIONS; inactive definitions are undeployed, active ones are
    // deployed, and each definition is stored unless a deployment of it failed; the per-server
    // failures are returned to the caller.
    public Map<String, Map<String, Exception>> saveAlertDefinitions(AlertDefinition... alerts) throws DuplicateItemException, NotFoundException {
        accessControlManager.assertAccess("MANAGE_ALERT_DEFINITIONS");

        List<AlertDefinition> toActivate = new ArrayList<AlertDefinition>();
        List<AlertDefinition> toDisable = new ArrayList<AlertDefinition>();

        for (AlertDefinition alert : alerts) {

            if (alert.isActive()) {
                if (alert.getId() != null) {
                    try {
                        // when the alert is an update to an existing active alert that doesn't reference some servers anymore,
                        //  the server shouldn't have this watch corresponding to a removed alert
                        AlertDefinition previousAlert = alertDefinitionDao.get(alert.getId());

                        // only types deployed to the agent matter for uninstalling deleted server references
                        if (!isConsoleOnly(previousAlert.getType())) {
                            // when the alert is active, we need to uninstall its deleted references at the agent
                            if (previousAlert.isActive()) {
                                // when either the previous set of servers or server groups is different (modified)
                                if (!alert.getServerIds().equals(previousAlert.getServerIds()) ||
                                        !alert.getServerGroupIds().equals(previousAlert.getServerGroupIds())) {
                                    if (logger.isInfoEnabled())
                                        logger.info("Uninstalling previous definition of <" + alert.getName() + ">" +
                                                " from no morereferenced servers.");

                                    // Disabling runs before activation, and the watch id comes
                                    // from the definition name; deleting after deploying would
                                    // remove the watch just installed.
                                    toDisable.add(previousAlert);
                                }
                            }
                        }
                    } catch (NotFoundException e) {
                        // no previous definition to uninstall
                    }
                }

                toActivate.add(alert);
            } else {
                toDisable.add(alert);
            }
        }

        internalDisableAlerts(toDisable.toArray(new AlertDefinition[toDisable.size()]));
        Map<String, Map<String, Exception>> exceptionsPerServer = internalActivateAlerts(toActivate.toArray(new AlertDefinition[toActivate.size()]));

        // alert definitions rejected by some server are not stored
        Set<String> alertsIncorrectlyActivated = new HashSet<String>();
        for (Map<String, Exception> exceptions : exceptionsPerServer.values()) {
            alertsIncorrectlyActivated.addAll(exceptions.keySet());
        }

        for (AlertDefinition alert : alerts) {
            // Failed watch ids are matched against watch(name) of each definition; a definition is
            // left unsaved only when that formatted name is among the failures, and inactive
            // definitions are saved since they never reach activation.
            if (!alertsIncorrectlyActivated.contains(String.format("watch(%s)", alert.getName())))
                saveAlertDefinition(alert);
        }

        return exceptionsPerServer;
    }

    private void saveAlertDefinition(AlertDefinition alert) throws DuplicateItemException, NotFoundException {
        alertDefinitionDao.save(alert);
        // The save event fires only after the DAO save returns, so listeners see the stored
        // definition.
        eventManager.fireEvent(new AlertDefinitionSavedEvent(alert));
    }

    // Deploys to one server every definition the DAO lists for it; failures are only logged per
    // watch, an AccessException is ignored and a RegistryException is rethrown unchecked.
    public void deployActiveAlertsForServer(String serverId) throws NotFoundException, DuplicateItemException {
        if (logger.isDebugEnabled())
            logger.debug("Server is back online, activating all alerts for it: " + serverId);

        try {
            // The null second argument is passed on to the DAO as is.
            List<? extends AlertDefinition> defs = alertDefinitionDao.getDefinitionsForServer(serverManager.getServer(serverId), null);
            Map<String, Exception> exceptions = internalActivateAlerts(serverId, defs.toArray(new AlertDefinition[defs.size()]));
            if (logger.isWarnEnabled())
                for (Map.Entry<String, Exception> exception : exceptions.entrySet()) {
                    logger.warn(String.format("Failed to activate <%s> on <%s>", exception.getKey(), serverId), exception.getValue());
                }
        } catch (AccessException e) {
            // ignore
        } catch (RegistryException e) {
            throw new RuntimeException(e);
        }
    }

    public void deleteRaisedAlerts(String... ids) {
        accessControlManager.assertAccess("VIEW_ALERTS");
        for (String id : ids) {
            raisedAlertDao.delete(id);
        }
    }

    // A null id marks a new alert: only then can latestAlertTimestamp rise and only then is a
    // RaisedAlertEvent fired, so marking an existing alert read fires nothing.
    public void saveRaisedAlert(RaisedAlert raised) throws DuplicateItemException, NotFoundException {
        boolean newAlert = raised.getId() == null;

        // mark this as the latest alert if it is later than all others...
        if (newAlert && raised.getTimestamp() > latestAlertTimestamp) {
            latestAlertTimestamp = raised.getTimestamp();
        }

        raisedAlertDao.save(raised);
        if (newAlert)
            eventManager.fireEvent(new RaisedAlertEvent(raised));
    }

    public RaisedAlert getRaisedAlerts(String raisedAlertId) throws NotFoundException {
        accessControlManager.assertAccess("VIEW_ALERTS");

        return raisedAlertDao.get(raisedAlertId);
    }

    public List<AlertDefinition> getAlertDefinitions() throws AccessException, RegistryException, NotFoundException {
        accessControlManager.assertAccess("MANAGE_ALERT_DEFINITIONS");
        List<AlertDefinition> defs = alertDefinitionDao.listAll();
        return defs;
    }

    public AlertDefinition getAlertDefinition(String alertId) throws NotFoundException {
        accessControlManager.assertAccess("MANAGE_ALERT_DEFINITIONS");

        return alertDefinitionDao.get(alertId);
    }

    // Each definition is fetched, which also checks access and throws NotFoundException for an
    // unknown id, and removed from storage inside the loop; watches are removed from agents only
    // after every id was processed, using the fetched copies.
    public void deleteAlertDefinitions(String... alertIds) throws NotFoundException {
        accessControlManager.assertAccess("MANAGE_ALERT_DEFINITIONS");

        List<AlertDefinition> alerts = new ArrayList<AlertDefinition>(alertIds.length);
        for (String id : alertIds) {
            AlertDefinition def = getAlertDefinition(id);
            alerts.add(def);
            deleteAlertDefinition(id);
        }

        // The copies fetched before deletion still hold the server references needed to find where
        // the watches run.
        internalDisableAlerts(alerts.toArray(new AlertDefinition[alerts.size()]));
    }

    public AlertDestination getAlertDestination(String alertId) throws NotFoundException {
        accessControlManager.assertAccess("MANAGE_ALERT_DESTINATIONS");

        return alertDestinationDao.get(alertId);
    }

    public List<AlertDestination> getAlertDestinations() {
        accessControlManager.assertAccess("MANAGE_ALERT_DESTINATIONS");

        return alertDestinationDao.listAll();
    }

    public void saveAlertDestination(AlertDestination alertDestination) throws DuplicateItemException, NotFoundException {
        accessControlManager.assertAccess("MANAGE_ALERT_DESTINATIONS");

        alertDestinationDao.save(alertDestination);
    }

    public void deleteAlertDestination(String id) {
        accessControlManager.assertAccess("MANAGE_ALERT_DESTINATIONS");

        alertDestinationDao.delete(id);
    }

    public AlertNotification getAlertNotification(String alertId) throws NotFoundException {
        accessControlManager.assertAccess("MANAGE_ALERT_NOTIFICATIONS");

        return alertNotificationDao.get(alertId);
    }

    public List<AlertNotification> getAlertNotifications() {
        accessControlManager.assertAccess("MANAGE_ALERT_NOTIFICATIONS");

        return alertNotificationDao.listAll();
    }

    public void saveAlertNotification(AlertNotification alertNotification) throws DuplicateItemException, NotFoundException {
        accessControlManager.assertAccess("MANAGE_ALERT_NOTIFICATIONS");

        alertNotificationDao.save(alertNotification);
    }

    public void deleteAlertNotification(String id) {
        accessControlManager.assertAccess("MANAGE_ALERT_NOTIFICATIONS");

        alertNotificationDao.delete(id);
    }

    public void setRaisedAlertDao(RaisedAlertDao raisedAlertDao) {
        this.raisedAlertDao = raisedAlertDao;
    }

    public void setAlertService(com.garletia.common.agent.alert.AlertService alertService) {
        this.alertService = alertService;
    }

    public void setEventManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public void setServerManager(ServerManager serverManager) {
        this.serverManager = serverManager;
    }

    public void setClusterManager(ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }

    public AlertDefinitionDao getAlertDefinitionDao() {
        return alertDefinitionDao;
    }

    public void setAlertDefinitionDao(AlertDefinitionDao alertDefinitionDao) {
        this.alertDefinitionDao = alertDefinitionDao;
    }

    public void setAlertDestinationDao(AlertDestinationDao alertDestinationDao) {
        this.alertDestinationDao = alertDestinationDao;
    }

    public void setAlertNotificationDao(AlertNotificationDao alertNotificationDao) {
        this.alertNotificationDao = alertNotificationDao;
    }

    public Map<String, Transformer<AlertDefinition, T>> getAlertTransformers() {
        return alertTransformers;
    }

    public void setAlertTransformers(Map<String, Transformer<AlertDefinition, T>> alertTransformers) {
        this.alertTransformers = alertTransformers;
    }

    public SLAService<T> getSlaService() {
        return slaService;
    }

    public void setSlaService(SLAService<T> slaService) {
        this.slaService = slaService;
    }

    // Left to the concrete subclass.
    public abstract void initialize() throws Exception;

    public void setAccessControlManager(AccessControlManager accessControlManager) {
        this.accessControlManager = accessControlManager;
    }
}
