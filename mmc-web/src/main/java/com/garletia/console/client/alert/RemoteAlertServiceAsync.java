/*
 * Client-side asynchronous view of the alert RPC service, covering raised alerts, alert
 * definitions, destinations, notifications and portlet data. Each method takes the same arguments
 * as its server-side counterpart, returns void, and delivers the result or failure to the
 * AsyncCallback passed last. Extending XsrfProtectedServiceAsync means the generated proxy is
 * meant to carry GWT's XSRF token with every call.
 */
package com.garletia.console.client.alert;

import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.XsrfProtectedServiceAsync;
import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDestination;
import com.garletia.console.alert.AlertNotification;
import com.garletia.console.alert.AlertPortletInfo;
import com.garletia.console.alert.AlertSummary;
import com.garletia.console.alert.RaisedAlert;

import java.util.List;
import java.util.Map;

public interface RemoteAlertServiceAsync extends XsrfProtectedServiceAsync {
    /**
     * start is the zero-based offset of the first alert and limit is the page size, so start 40
     * with limit 20 asks for the third page. The PagingLoadResult can feed a GXT paging loader
     * directly.
     */
    void getRaisedAlerts(String status, int start, int limit, AsyncCallback<PagingLoadResult<RaisedAlert>> callback);

    void getRaisedAlertsForGroups(List<String> serverGroupIds,
                                  int start,
                                  int limit,
                                  AsyncCallback<PagingLoadResult<RaisedAlert>> callback);

    /**
     * The summary arrives through the callback named async, which plays the same role as
     * rpcCallback in the other methods.
     */
    void getRaisedAlertSummaryForUser(int limit, int unreadLimit, AsyncCallback<AlertSummary> async);

    /**
     * Void callbacks carry no data and only report whether the server call finished or threw.
     */
    void markRaisedAlertsAsRead(String[] alertIds, AsyncCallback<Void> rpcCallback);

    void markAllRaisedAlertsAsRead(AsyncCallback<Void> rpcCallback);

    void deleteRaisedAlerts(String[] raisedAlertIds, AsyncCallback<Void> rpcCallback);

    void deleteAllRaisedAlerts(AsyncCallback<Void> rpcCallback);

    /**
     * On success the callback receives the server's nested map of String keys to per-key Exception
     * maps rather than Void.
     */
    void saveAlertDefinition(AlertDefinition alert, AsyncCallback<Map<String, Map<String, Exception>>> callback);

    void getAlertDefinitions(AsyncCallback<List<AlertDefinition>> callback);

    void getAlertDefinition(String id, AsyncCallback<AlertDefinition> callback);

    void deleteAlertDefinitions(List<String> alertIds, AsyncCallback<Void> rpcCallback);

    void activateAlerts(List<String> alertIds, AsyncCallback<Void> rpcCallback);

    void disableAlerts(List<String> alertIds, AsyncCallback<Void> rpcCallback);

    void getAlertDestination(String id, AsyncCallback<AlertDestination> callback);

    void getAlertDestinations(AsyncCallback<List<AlertDestination>> callback);

    void saveAlertDestination(AlertDestination alert, AsyncCallback<Void> callback);

    void deleteAlertDestination(String id, AsyncCallback<Void> callback);
    
    void getAlertNotification(String id, AsyncCallback<AlertNotification> callback);

    void getAlertNotifications(AsyncCallback<List<AlertNotification>> callback);

    void saveAlertNotification(AlertNotification alert, AsyncCallback<Void> callback);

    void deleteAlertNotification(String id, AsyncCallback<Void> callback);

    /**
     * The three scalar arguments are passed through as given, and the server decides how to use
     * them.
     */
    void getAlertPortletInfo(List<String> serverGroupIds, int raisedAlertsLimit, int scope, AsyncCallback<AlertPortletInfo> callback);
}
