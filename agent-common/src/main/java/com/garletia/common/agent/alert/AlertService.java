package com.garletia.common.agent.alert;

import java.util.List;

/**
 * A service for adding, storing and querying alerts raised by the Agent.
 */
public interface AlertService {

    /**
     * Indicates if an alert has been raised
     *
     * @return true, if there are any unread alerts; false, otherwise
     * @throws Exception thrown when given client has no privileges to query the state for all watches
     */
    boolean isAlertRaised() throws Exception;

    /**
     * getAndClear is the call for draining alerts; getAlerts followed by clearAlerts can drop an
     * alert added between the two calls.
     */
    void addAlert(AlertInfo alert);

    List<AlertInfo> getAlerts();

    void clearAlerts();

    /**
     * Get and clear the existing alerts,  which must execute atomically.
     *
     * @return a list of existing alerts.
     */
    List<AlertInfo> getAndClear();

}
