/*
 * Declares the remote operations for alerts: paged views of raised alerts by server, by server
 * group or for the current user; marking or deleting them one at a time or all at once; and get,
 * list, save and delete for alert definitions, destinations and notifications. Every method
 * reports failure as RPCException.
 */
package com.garletia.console.alert;

import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.util.List;
import java.util.Map;

import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemExistsException;

public interface AlertService {

    /**
     * start is the offset of the requested page and limit its size.
     */
    PagingLoadResult<RaisedAlert> getRaisedAlerts(String serverId, final int start, int limit) throws RPCException;

    PagingLoadResult<RaisedAlert> getRaisedAlertsForGroups(List<String> groupIds, final int start, int limit) throws RPCException;

    /**
     * The summary pairs an unread count with one page of alerts.
     */
    AlertSummary getRaisedAlertSummaryForUser(int start, int limit) throws RPCException;
    
    void markRaisedAlertsAsRead(String[] ids) throws RPCException;

    void markAllRaisedAlertsAsRead() throws RPCException;
    
    void deleteRaisedAlerts(String[] ids) throws RPCException;

    void deleteAllRaisedAlerts() throws RPCException;

    /**
     * A name clash is reported as ItemExistsException; the result maps strings to maps of
     * exceptions.
     */
    Map<String, Map<String, Exception>> saveAlertDefinition(AlertDefinition alert) throws RPCException, ItemExistsException;

    List<AlertDefinition> getAlertDefinitions() throws RPCException;

    AlertDefinition getAlertDefinition(String alertId) throws RPCException;

    void deleteAlertDefinitions(List<String> ids) throws RPCException;

    void activateAlerts(List<String> alertIds) throws RPCException;

    void disableAlerts(List<String> alertIds)throws RPCException;

    AlertDestination getAlertDestination(String id) throws RPCException;

    List<AlertDestination> getAlertDestinations() throws RPCException;

    void saveAlertDestination(AlertDestination alertDestination) throws RPCException;

    void deleteAlertDestination(String id) throws RPCException;

    AlertNotification getAlertNotification(String id) throws RPCException;

    List<AlertNotification> getAlertNotifications() throws RPCException;

    void saveAlertNotification(AlertNotification alertNotification) throws RPCException;

    void deleteAlertNotification(String id) throws RPCException;

    /**
     * Combines statistics for the given groups with one page of their raised alerts.
     */
    AlertPortletInfo getAlertPortletInfo(List<String> serverGroupIds, int start, int limit) throws RPCException;
}
