package com.garletia.common.agent.sla;

import com.garletia.common.agent.ItemNotFoundException;
import com.garletia.common.agent.alert.WatchInfo;

import java.util.List;

/**
 * The interface to be implemented by a service that watches an SLA of a given type in order to
 * evaluate whether it is operating within an acceptable SLA.
 * <p/>
 * Note: an SLAService implementation, as with most Agent services, must be thread-safe.
 *
 * @param <T> the type of sla to watch
 */
public interface SLAService<T extends SLA> {

    /**
     * Keyed by application id, the same key getWatch uses, so a true result here is the check to
     * make before getWatch.
     */
    boolean isWatchRegistered(String applicationId);

    /**
     * Get the watch with the given application id.
     *
     * @param applicationId the application to get the watch for
     * @return the associated watchInfo with the given application id
     */
    WatchInfo<T> getWatch(String applicationId) throws ItemNotFoundException;

    /**
     * Get a list of all configured watches for this service.
     *
     * @return a list of existing watches.
     */
    List<WatchInfo<T>> getWatches();

    /**
     * Create a new watch with an auto-generated id.
     *
     * @param watch the WatchInfo for the watch to create.
     * @return the auto-generated id assigned to the new watch
     */
    String createWatch(WatchInfo<T> watch);

    /**
     * Create or replace a watch. This is an "upsert" (update
     * or insert) operation
     *
     * @param watch the WatchInfo of the watch to add.
     * @return the id assigned to the watch.
     */
    String saveOrUpdateWatch(WatchInfo<T> watch);

    /**
     * Delete the watch with the given id.
     *
     * @param siteId the id of the watch to delete.
     */
    void deleteWatch(String siteId);

}
