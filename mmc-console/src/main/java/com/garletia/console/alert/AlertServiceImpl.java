/*
 * Implements the alert RPC interface as a thin layer over an injected AlertManager, reshaping its
 * results and exceptions for the client. Query results become GXT paging results that carry the
 * requested offset and the manager's long total narrowed to int. Duplicate and not-found errors
 * from definition calls map to ItemExistsException or RPCException. Destination and notification
 * calls send any exception through translateException, which logs it and delegates to
 * Exceptions.translate. SNMP destinations are trial-built before saving, so bad addresses are
 * rejected before they are stored.
 */
package com.garletia.console.alert;

import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.garletia.common.util.Exceptions;
import com.garletia.console.alert.builder.SnmpAction;
import com.garletia.console.alert.builder.SnmpActionBuilder;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.util.SecurityUtils;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemExistsException;

public class AlertServiceImpl implements AlertService {
    private AlertManager alertManager;
    private final Log log = LogFactory.getLog(getClass());

    public PagingLoadResult<RaisedAlert> getRaisedAlerts(final String serverId,
                                                         final int start,
                                                         final int limit) throws RPCException {
        Results<RaisedAlert> results = alertManager.getRaisedAlerts(serverId, start, limit);
        // start is echoed back so the client can position the page; the total is cast from long to
        // int.
        return new BasePagingLoadResult<RaisedAlert>(results.getData(), start, (int) results.getTotal());
    }

    public PagingLoadResult<RaisedAlert> getRaisedAlertsForGroups(final List<String> groupIds,
                                                                  final int start,
                                                                  final int limit) throws RPCException {
        Results<RaisedAlert> results = alertManager.getRaisedAlertsForGroups(groupIds, start, limit);
        return new BasePagingLoadResult<RaisedAlert>(results.getData(), start, (int) results.getTotal());
    }

    public AlertPortletInfo getAlertPortletInfo(List<String> serverGroupIds, int start, int limit) throws RPCException {
        AlertStatistics stats = alertManager.getAlertStatistics(serverGroupIds);
        // The page comes from the same method the RPC exposes directly, so both return the same
        // paging result.
        PagingLoadResult<RaisedAlert> alerts = getRaisedAlertsForGroups(serverGroupIds, start, limit);
        return new AlertPortletInfo(stats, alerts);
    }

    public AlertSummary getRaisedAlertSummaryForUser(int start, int limit) throws RPCException {
        // The (0, 0) query is made only for its total, which becomes the unread count; the second
        // query pages the current user's new alerts.
        Results<RaisedAlert> unread = alertManager.getUnreadRaisedAlerts(0, 0);
        Results<RaisedAlert> results = alertManager.getNewRaisedAlertsForUser(SecurityUtils.getCurrentUser(), start, limit);
        return new AlertSummary(unread.getTotal(), new BasePagingLoadResult<RaisedAlert>(results.getData(), start, (int) results.getTotal()));
    }

    public void deleteRaisedAlerts(String[] ids) throws RPCException {
        alertManager.deleteRaisedAlerts(ids);
    }

    public void markAllRaisedAlertsAsRead() throws RPCException {
        alertManager.markAllRaisedAlertsAsRead();
    }

    public void deleteAllRaisedAlerts() throws RPCException {
        alertManager.deleteAllRaisedAlerts();
    }

    public Map<String, Map<String, Exception>> saveAlertDefinition(AlertDefinition alert) throws RPCException,
            ItemExistsException {
        try {
            // A duplicate becomes an ItemExistsException with no message; a missing definition
            // becomes an RPCException carrying the cause.
            return alertManager.saveAlertDefinitions(alert);
        } catch (DuplicateItemException e) {
            throw new ItemExistsException();
        } catch (NotFoundException e) {
            throw new RPCException("Could not find alert definition. Perhaps it has been deleted?", e);
        }
    }

    public void activateAlerts(List<String> alertIds) throws RPCException {
        try {
            // The ids are copied into an array for the manager; a DuplicateItemException keeps
            // only its message, not its cause.
            alertManager.activateAlerts(alertIds.toArray(new String[alertIds.size()]));
        } catch (NotFoundException e) {
            throw new RPCException("Could not find alert definition. Perhaps it has been deleted?", e);
        } catch (DuplicateItemException e) {
            throw new RPCException(e.getMessage());
        }
    }

    public void disableAlerts(List<String> alertIds) throws RPCException {
        try {
            alertManager.disableAlerts(alertIds.toArray(new String[alertIds.size()]));
        } catch (NotFoundException e) {
            throw new RPCException("Could not find alert definition. Perhaps it has been deleted?", e);
        } catch (DuplicateItemException e) {
            throw new RPCException(e.getMessage());
        }
    }

    public List<AlertDefinition> getAlertDefinitions() throws RPCException {
        try {
            return alertManager.getAlertDefinitions();
        } catch (AccessException e) {
            // Access and registry errors are wrapped directly without logging, whereas not-found
            // errors go through translateException and are logged.
            throw new RPCException(e.getMessage(), e);
        } catch (RegistryException e) {
            throw new RPCException(e.getMessage(), e);
        } catch (NotFoundException e) {
            throw translateException(e);
        }
    }

    public AlertDefinition getAlertDefinition(String alertId) throws RPCException {
        try {
            return alertManager.getAlertDefinition(alertId);
        } catch (NotFoundException e) {
            throw translateException(e);
        }
    }

    public void deleteAlertDefinitions(List<String> ids) throws RPCException {
        try {
            alertManager.deleteAlertDefinitions(ids.toArray(new String[ids.size()]));
        } catch (NotFoundException e) {
            throw translateException(e);
        }
    }

    public void markRaisedAlertsAsRead(final String[] ids) throws RPCException {
        alertManager.markRaisedAlertsAsRead(ids);
    }

    public List<AlertDestination> getAlertDestinations() throws RPCException {
        try {
            return alertManager.getAlertDestinations();
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public AlertDestination getAlertDestination(String alertId) throws RPCException {
        try {
            return alertManager.getAlertDestination(alertId);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public void saveAlertDestination(AlertDestination alertDestination) throws RPCException {
        try {
            // An SNMP destination is checked by building and initializing a throwaway action from
            // its two addresses, with a fixed oid since only the addresses are under test.
            if (alertDestination.getType().equals(AlertDestinationType.SNMP)) {
                String local = alertDestination.getProperty("localAddress");
                String target = alertDestination.getProperty("targetAddress");
                try {
                    SnmpActionBuilder builder = new SnmpActionBuilder()
                        .oid("1.3.6")
                        .localAddress(local)
                        .targetAddress(target);
                    SnmpAction action = builder.build();
                    action.initialize();
                } catch (IllegalArgumentException e) {
                    // This RPCException is still inside the outer try, so it too passes through
                    // translateException, and the client receives whatever Exceptions.translate
                    // makes of it.
                    throw new RPCException("Please verify the local and target addresses.  They should be of the form udp:127.0.0.1/40162");
                }
            }
            // Reached only after the SNMP check passes; any failure there skips the save.
            alertManager.saveAlertDestination(alertDestination);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public void deleteAlertDestination(String id) throws RPCException {
        try {
            alertManager.deleteAlertDestination(id);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public List<AlertNotification> getAlertNotifications() throws RPCException {
        try {
            return alertManager.getAlertNotifications();
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public AlertNotification getAlertNotification(String alertId) throws RPCException {
        try {
            return alertManager.getAlertNotification(alertId);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public void saveAlertNotification(AlertNotification alertNotification) throws RPCException {
        try {
            alertManager.saveAlertNotification(alertNotification);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    public void deleteAlertNotification(String id) throws RPCException {
        try {
            alertManager.deleteAlertNotification(id);
        } catch (Exception e) {
            throw translateException(e);
        }
    }

    protected RPCException translateException(Exception exception) {
        // The full stack trace is logged at error level before translation, so every failure
        // routed here is recorded on the server.
        log.error(exception.getMessage(), exception);

        return Exceptions.translate(exception);
    }

    public void setAlertManager(AlertManager alertManager) {
        this.alertManager = alertManager;
    }
}
