/*
 * Declares the synchronous alert RPC interface. It covers paged queries over raised alerts, bulk
 * marking as read and deleting, and getting, saving and deleting alert definitions, destinations
 * and notifications, plus activating and disabling definitions. Extending XsrfProtectedService
 * makes GWT expect an XSRF token on each call, so client code sets one on the async service before
 * every request, as the list panel does.
 */
package com.garletia.console.client.alert;

import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.XsrfProtectedService;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDestination;
import com.garletia.console.alert.AlertNotification;
import com.garletia.console.alert.AlertPortletInfo;
import com.garletia.console.alert.AlertSummary;
import com.garletia.console.alert.RaisedAlert;

import java.util.List;
import java.util.Map;

import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemExistsException;

/**
 * The alerts service as the web client calls it: raised alerts, alert definitions, destinations and notifications.
 */
public interface RemoteAlertService extends XsrfProtectedService {

    /** The raised alerts of a server (all alerts when the server id is null), one page of them. */
    PagingLoadResult<RaisedAlert> getRaisedAlerts(String serverId, int start, int limit) throws RPCException;

    /**
     * Paged by start and limit like getRaisedAlerts, but it takes a list of server group ids
     * instead of one server id.
     */
    PagingLoadResult<RaisedAlert> getRaisedAlertsForGroups(List<String> serverGroupIds, int start, int limit)
        throws RPCException;

    /**
     * Takes the same group id list as getRaisedAlertsForGroups, together with a separate limit on
     * raised alerts and an int scope.
     */
    AlertPortletInfo getAlertPortletInfo(List<String> serverGroupIds, int raisedAlertsLimit, int scope)
        throws RPCException;

    AlertSummary getRaisedAlertSummaryForUser(int limit, int unreadLimit) throws RPCException;

    /**
     * Takes an array of raised alert ids, such as the ids of the rows the list panel has selected.
     */
    void markRaisedAlertsAsRead(String[] raisedAlertIds) throws RPCException;

    /**
     * Takes no ids, unlike markRaisedAlertsAsRead.
     */
    void markAllRaisedAlertsAsRead() throws RPCException;

    /**
     * Takes the same kind of id array as markRaisedAlertsAsRead.
     */
    void deleteRaisedAlerts(String[] raisedAlertIds) throws RPCException;

    void deleteAllRaisedAlerts() throws RPCException;

    /**
     * Returns a map whose values are maps of exceptions by name, rather than one result, and also
     * declares ItemExistsException.
     */
    Map<String, Map<String, Exception>> saveAlertDefinition(AlertDefinition alert)
        throws RPCException, ItemExistsException;

    List<AlertDefinition> getAlertDefinitions() throws RPCException;

    AlertDefinition getAlertDefinition(String alertId) throws RPCException;

    /**
     * Definitions are deleted, activated and disabled in batches, by a list of ids.
     */
    void deleteAlertDefinitions(List<String> ids) throws RPCException;

    void activateAlerts(List<String> alertIds) throws RPCException;

    void disableAlerts(List<String> alertIds) throws RPCException;

    AlertDestination getAlertDestination(String id) throws RPCException;

    List<AlertDestination> getAlertDestinations() throws RPCException;

    void saveAlertDestination(AlertDestination alert) throws RPCException;

    void deleteAlertDestination(String id) throws RPCException;

    AlertNotification getAlertNotification(String id) throws RPCException;

    List<AlertNotification> getAlertNotifications() throws RPCException;

    void saveAlertNotification(AlertNotification alert) throws RPCException;

    void deleteAlertNotification(String id) throws RPCException;
}
