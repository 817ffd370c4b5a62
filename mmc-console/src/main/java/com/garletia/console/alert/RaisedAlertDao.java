/*
 * Declares the storage contract for raised alerts on top of the generic Dao: get, save and delete
 * by id, counts and finds by a single property or a criteria map, paged and sorted queries, pages
 * by time or by server group, and bulk mark-as-read and delete.
 */
package com.garletia.console.alert;

import java.util.List;
import java.util.Map;

import org.mule.galaxy.Dao;
import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.Results;

public interface RaisedAlertDao extends Dao<RaisedAlert> {

    RaisedAlert get(String id) throws NotFoundException;

    void save(RaisedAlert alert) throws DuplicateItemException, NotFoundException;

    void delete(String id);

    long count(Map<String, Object> criteria);

    List<RaisedAlert> find(String property, String query);

    List<RaisedAlert> find(Map<String, Object> criteria);

    /**
     * start and pageSize select one page of the matches; the longer overload also takes a name and
     * an ascending flag.
     */
    Results<RaisedAlert> find(Map<String, Object> criteria, int start, int pageSize);

    Results<RaisedAlert> find(Map<String, Object> criteria, String name, boolean asc, int start,
                              int pageSize);

    Results<RaisedAlert> getRaisedAlertsSince(final long since, final int start, int limit);

    Results<RaisedAlert> getRaisedAlertsForServerGroups(final List<String> serverGroupIds, final int start, final int limit);

    /**
     * Like the overload above, but further narrowed by the criteria map.
     */
    Results<RaisedAlert> getRaisedAlertsForServerGroups(final List<String> serverGroupIds, final Map<String, Object> criteria, final int start, final int limit);

    void markAllRaisedAlertsAsRead();

    void deleteAll();

    /**
     * Removes every alert that matches the criteria, whereas delete(String) removes a single alert
     * by id.
     */
    void delete(Map<String, Object> criteria);

}
