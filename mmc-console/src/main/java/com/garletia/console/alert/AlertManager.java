package com.garletia.console.alert;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.Results;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.security.User;

/**
 * Console operations on raised alerts, alert definitions, destinations and notifications.
 */
public interface AlertManager {
    
    /**
     * startOffset and limit page through the results, here and in the other paged queries.
     */
    Results<RaisedAlert> getRaisedAlerts(String agentId, int startOffset, int limit);
    
    Results<RaisedAlert> getUnreadRaisedAlerts(int startOffset, int limit);
    
    AlertStatistics getAlertStatistics(List<String> serverIds);
    
    Results<RaisedAlert> getRaisedAlertsForGroups(List<String> groupIds, int startOffset, int limit);
    
    Results<RaisedAlert> getNewRaisedAlertsForUser(User user, int startOffset, int limit);
    
    /**
     * Varargs: a call with no ids passes an empty array.
     */
    void markRaisedAlertsAsRead(String... ids);
    
    void deleteRaisedAlerts(String... ids);
    
    void saveRaisedAlert(RaisedAlert notification) throws DuplicateItemException, NotFoundException;
    
    void markAllRaisedAlertsAsRead();
    
    void deleteAllRaisedAlerts();

    /**
     * Returns one alert despite the plural name; an unknown id throws NotFoundException.
     */
    RaisedAlert getRaisedAlerts(String id) throws NotFoundException;
    
    /**
     * Same operation as the definition overload, keyed by id.
     */
    void activateAlerts(String... ids) throws NotFoundException, DuplicateItemException;
    
    void activateAlerts(AlertDefinition... defs) throws NotFoundException, DuplicateItemException;

    /**
     * Per-definition failures come back in the returned nested map.
     */
    Map<String, Map<String, Exception>> saveAlertDefinitions(AlertDefinition... defs) throws DuplicateItemException, NotFoundException;
    
    void deployActiveAlertsForServer(String serverId) throws NotFoundException, DuplicateItemException;
    
    List<AlertDefinition> getAlertDefinitions() throws AccessException, RegistryException, NotFoundException;

    AlertDefinition getAlertDefinition(String id) throws NotFoundException;

    /**
     * Remove alert definition
     * @param ids ids of the alert definitions to be deleted
     */
    void deleteAlertDefinitions(String... ids) throws NotFoundException;
    
    /**
     * Same operation as the id overload, given the definitions themselves.
     */
    void disableAlerts(AlertDefinition... defs) throws DuplicateItemException, NotFoundException;
    
    void disableAlerts(String... ids) throws NotFoundException, DuplicateItemException;

    /**
     * Retrieves the AlertDestination with <id>
     * @param id id of the AlertDestination to retrieve
     * @return the retrieved AlertDestination
     * @throws NotFoundException if there is no AlertDestination with <id>
     */
    AlertDestination getAlertDestination(String id) throws NotFoundException;

    /**
     * List all registered AlertDestinations
     * @return the list of alert destinations
     */
    List<AlertDestination> getAlertDestinations();

    /**
     * Update or create an AlertDestination
     * @param alertDestination the AlertDestination to update or create
     * @throws DuplicateItemException if creating and an AlertDestination with that name already exists
     * @throws NotFoundException if updating an AlertDestination that no longer exists
     */
    void saveAlertDestination(AlertDestination alertDestination) throws DuplicateItemException, NotFoundException;

    /**
     * Delete the AlertDestination with the given <id>
     * @param id the id of the AlertDestination to delete
     */
    void deleteAlertDestination(String id);

    /**
     * Retrieves the AlertNotification with <id>
     * @param id id of the AlertNotification to retrieve
     * @return the retrieved AlertNotification
     */
    AlertNotification getAlertNotification(String id) throws NotFoundException;

    /**
     * List all registered AlertNotifications
     * @return the list of all registered AlertNotifications
     */
    List<AlertNotification> getAlertNotifications();

    /**
     * Update or create an AlertNotification
     * @param alertNotification the AlertNotification to update or create
     * @throws DuplicateItemException if creating and an AlertNotification with that name already exists
     * @throws NotFoundException if updating an AlertNotification that no longer exists
     */
    void saveAlertNotification(AlertNotification alertNotification) throws DuplicateItemException, NotFoundException;

    /**
     * Delete the AlertNotification with the given <id>
     * @param id the id of the AlertNotification to delete
     */
    void deleteAlertNotification(String id);

    /**
     * List all known AlertDefinitionTypes
     * @return the list of all known AlertDefinitionTypes
     */
    Collection<AlertDefinitionType> getAlertDefinitionTypes();
}
