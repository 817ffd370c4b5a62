/*
 * Server-side half of the alert RPC service, where every method forwards its arguments unchanged
 * to an injected AlertService and returns that service's result. No method adds validation, paging
 * arithmetic or exception translation, so RPCException and ItemExistsException reach the client
 * exactly as AlertService throws them. setAlertService must be called before any RPC method runs,
 * because each method dereferences the field without a null check.
 */
package com.garletia.console.client.alert;

import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDestination;
import com.garletia.console.alert.AlertNotification;
import com.garletia.console.alert.AlertPortletInfo;
import com.garletia.console.alert.AlertService;
import com.garletia.console.alert.AlertSummary;
import com.garletia.console.alert.RaisedAlert;

import java.util.List;
import java.util.Map;

import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemExistsException;

public class RemoteAlertServiceImpl implements RemoteAlertService {

    /**
     * Set only through setAlertService and read by every RPC method. While it is unset, any call
     * throws NullPointerException.
     */
    private AlertService alertService;

    /**
     * Paging is done entirely by AlertService: status, start and limit pass through untouched.
     */
    public PagingLoadResult<RaisedAlert> getRaisedAlerts(String status, int start, int limit)
            throws RPCException {
        return alertService.getRaisedAlerts(status, start, limit);
    }
    
    public PagingLoadResult<RaisedAlert> getRaisedAlertsForGroups(List<String> serverGroupIds, int start, int limit)
        throws RPCException {
        return alertService.getRaisedAlertsForGroups(serverGroupIds, start, limit);
    }
    
    /**
     * Forwards the group ids, a literal 0 and raisedAlertsLimit to AlertService, so the limit
     * lands in the third position of that call. The supportedVersionScope argument is not
     * forwarded.
     */
    @Override
    public AlertPortletInfo getAlertPortletInfo(List<String> serverGroupIds, int raisedAlertsLimit, int supportedVersionScope) throws RPCException {
        return alertService.getAlertPortletInfo(serverGroupIds, 0, raisedAlertsLimit);
    }
    
    public AlertSummary getRaisedAlertSummaryForUser(int limit, int unreadLimit) throws RPCException {
        return alertService.getRaisedAlertSummaryForUser(limit, unreadLimit);
    }
    
    /**
     * The id array is handed over as-is, so null or duplicate ids are handled, or rejected, by
     * AlertService.
     */
    public void deleteRaisedAlerts(String[] raisedAlertIds) throws RPCException {
        alertService.deleteRaisedAlerts(raisedAlertIds);
    }
    
    public void markAllRaisedAlertsAsRead() throws RPCException {
        alertService.markAllRaisedAlertsAsRead();
    }
    
    public void deleteAllRaisedAlerts() throws RPCException {
        alertService.deleteAllRaisedAlerts();
    }

    /**
     * ItemExistsException is declared alongside RPCException so that a duplicate-definition
     * failure from AlertService can travel back to the client as its own type.
     */
    public Map<String, Map<String, Exception>> saveAlertDefinition(AlertDefinition alert)
            throws RPCException, ItemExistsException {
        return alertService.saveAlertDefinition(alert);
    }

    /**
     * Activation and disabling both take the same list of definition ids and differ only in which
     * AlertService method they call.
     */
    public void activateAlerts(List<String> alertIds) throws RPCException {
        alertService.activateAlerts(alertIds);
    }

    public void disableAlerts(List<String> alertIds) throws RPCException {
        alertService.disableAlerts(alertIds);
    }

    public List<AlertDefinition> getAlertDefinitions() throws RPCException {
        return alertService.getAlertDefinitions();
    }

    public AlertDefinition getAlertDefinition(String alertId) throws RPCException {
        return alertService.getAlertDefinition(alertId);
    }

    public void deleteAlertDefinitions(List<String> ids) throws RPCException {
        alertService.deleteAlertDefinitions(ids);
    }

    public void markRaisedAlertsAsRead(String[] raisedAlertIds) throws RPCException {
        alertService.markRaisedAlertsAsRead(raisedAlertIds);
    }
    
    public List<AlertDestination> getAlertDestinations()
            throws RPCException {
        return alertService.getAlertDestinations();
    }

    public AlertDestination getAlertDestination(String alertId)
            throws RPCException {
        return alertService.getAlertDestination(alertId);
    }

    /**
     * Create and update go through the same call. Whether the object is new is decided by
     * AlertService, not here.
     */
    public void saveAlertDestination(AlertDestination alert)
            throws RPCException {
        alertService.saveAlertDestination(alert);
    }

    public void deleteAlertDestination(String id)
            throws RPCException {
        alertService.deleteAlertDestination(id);
    }
    
    public List<AlertNotification> getAlertNotifications()
            throws RPCException {
        return alertService.getAlertNotifications();
    }

    public AlertNotification getAlertNotification(String alertId)
            throws RPCException {
        return alertService.getAlertNotification(alertId);
    }

    public void saveAlertNotification(AlertNotification alert)
            throws RPCException {
        alertService.saveAlertNotification(alert);
    }

    public void deleteAlertNotification(String id)
            throws RPCException {
        alertService.deleteAlertNotification(id);
    }
    
    public AlertService getAlertService() {
        return alertService;
    }

    /**
     * Injection point for the delegate, typically called by the container that wires this
     * servlet-side object.
     */
    public void setAlertService(AlertService alertService) {
        this.alertService = alertService;
    }
}
