package com.garletia.mmc.flow;

import com.garletia.common.server.ServerHealthEvent;
import com.garletia.common.server.ServerUnregisteredEvent;
import com.garletia.mmc.Flow;
import com.garletia.mmc.ServerDownException;
import com.garletia.mmc.ServerManager;
import com.garletia.mmc.events.ServerStatusChangedEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.galaxy.event.annotation.Async;
import org.mule.galaxy.event.annotation.BindToEvents;
import org.mule.galaxy.event.annotation.OnEvent;

/**
 * Provides a means of caching a server's flows.
 * <p/>
 * Flows can be cached for the lifetime of a server, or until a configurable minimum refresh
 * interval has been met, whichever comes first.
 * <p/>
 * TODO: should we eventually clear cache of services that don't have any consumers?
 */
@BindToEvents({ServerHealthEvent.class, ServerUnregisteredEvent.class, ServerStatusChangedEvent.class})
public class FlowCache {

    private FlowRefresher flowRefresher;
    private ServerManager serverManager;
    
    // Each map call is synchronized on its own; a read of one map followed by a write to another
    // is not atomic.
    private Map<String, List<Flow>> serverToFlows = Collections.synchronizedMap(new HashMap<String, List<Flow>>());

    // timestamp of the last time we pulled flow info for this server
    private Map<String, Long> lastUpdated = Collections.synchronizedMap(new HashMap<String, Long>());

    // set of servers for whom we are currently retrieving flow data
    private final Set<String> refreshing = new HashSet<String>();

    // when something may be known to be dirty, put an entry here, which forces the
    // next retrieval despite the timestamp
    private Map<String, Boolean> dirtyServers = Collections.synchronizedMap(new HashMap<String, Boolean>());

    /** minimum amount of time (in ms) to wait before a refresh can take place. */
    private long minimumRefreshInterval = 10000;


    public List<Flow> getFlows(String userId, String serverId, boolean refreshStats)
            throws ServerDownException, Exception {

        // A down server raises ServerDownException before the cache is read, so its cached flows
        // are not returned.
        if (!serverManager.isServerUp(serverId)) {
            throw new ServerDownException();
        }
        
        // now hit the caches: our refresh routine will know if it needs
        // to do any dirty work
        List<Flow> flows = this.serverToFlows.get(serverId);
        
        // refreshStats only forces a refresh attempt. refreshFlows still skips it while the cache
        // is within its interval and not dirty.
        if (isOutOfDate(serverId) || refreshStats || flows == null) {
            refreshFlows(userId, serverId);
            // This can still be null if the refresh hit an IllegalStateException or a concurrent
            // clearCache removed the entry.
            flows = this.serverToFlows.get(serverId);
        }

        return flows;
        
    }


    public void refreshFlows(String userId, String serverId)
            throws Exception, ServerDownException {

        // Checked outside the lock, so two callers can both pass; the second then waits for the
        // first.
        if (!isOutOfDate(serverId)) {
            return;
        }

        synchronized(refreshing) {
            if (refreshing.contains(serverId)) {
                // One monitor serves every server id, so waiting loops until this id is gone. A
                // waiter returns without refreshing, even if the other thread's refresh failed.
                do {
                    refreshing.wait();
                } while (refreshing.contains(serverId));
                return;
            }
            refreshing.add(serverId);
        }

        try {

            List<Flow> flows;

            // a server that is down has no flows
            if (!serverManager.isServerUp(serverId)) {
                // An empty list is cached and timestamped like a real result, so it is served
                // until the interval passes.
                flows = new LinkedList<Flow>();
            }
            else {
                flows = flowRefresher.getRemoteFlows(userId, serverId);
            }


            //update the cache
            serverToFlows.put(serverId, flows);
            // A setDirty call made while the fetch was running is overwritten here.
            dirtyServers.put(serverId, false);
            lastUpdated.put(serverId, System.currentTimeMillis());
            

        } catch(IllegalStateException e) {
            // IllegalStateException is swallowed and the cache is left as it was.
            synchronized(refreshing) {
                refreshing.remove(serverId);
                refreshing.notifyAll();
            }
            
            return;
            
        } catch (Throwable e) {

            synchronized(refreshing) {
                refreshing.remove(serverId);
                refreshing.notifyAll();
            }

            // Every exit path must drop serverId and wake the waiters, or they block forever.
            throw e;
        }

        synchronized(refreshing) {
            refreshing.remove(serverId);
            refreshing.notifyAll();
        }

    }

    private boolean isOutOfDate(String serverId) {
        Long last = lastUpdated.get(serverId);
        if (last == null) return true;
        // Example: with an update at 1000 ms and an interval of 10000, the flows stay fresh
        // through 11000 ms; the comparison is strict.
        boolean outOfDate = last + minimumRefreshInterval < System.currentTimeMillis();
        // The dirty entry is put before the timestamp and never removed. So one exists whenever a
        // timestamp does, and unboxing does not see null.
        if (outOfDate || dirtyServers.get(serverId)) {
            return true;
        }

        return false;


    }

    /**
     * Forces the next refresh of the server's flows regardless of the refresh interval.
     *
     * @param serverId the server whose cached flows are out of date
     */
    public void setDirty(String serverId) {
        // For a server with no timestamp this only matters later, since it is already out of date.
        dirtyServers.put(serverId, true);
    }
    
    @Async
    @OnEvent
    public void onServerHealthEvent(ServerHealthEvent event)
            throws Exception {
        
        //refresh cache for the given server
        String serverId = event.getServerId();
        if (event.isUp()) {
            // Event-driven refreshes pass a null userId to FlowRefresher.
            refreshFlows(null, serverId);
        } else {
            // The dirty flag survives clearing. The missing timestamp alone forces the next
            // refresh.
            clearCache(serverId);
        }
    }

    @Async
    @OnEvent
    public void onServerStatusChangedEvent(ServerStatusChangedEvent event)
            throws Exception {

        //refresh cache for the given server
        String serverId = event.getServerId();
        refreshFlows(null, serverId);
    }

    @Async
    @OnEvent
    public void onServerDeletedEvent(ServerUnregisteredEvent event)
            throws Exception {

        // clear cache for the given server
        String serverId = event.getServerId();
        clearCache(serverId);
    }
    
    private void clearCache(String serverId) {
        serverToFlows.remove(serverId);
        lastUpdated.remove(serverId);
    }

    public void setFlowRefresher(FlowRefresher serviceRefresher) {
        flowRefresher = serviceRefresher;
    }
    
    public void setServerManager(ServerManager serverManager) {
        this.serverManager = serverManager;
    }
    
    public void setMinimumRefreshInterval(long minimumRefreshInterval) {
        this.minimumRefreshInterval = minimumRefreshInterval;
    }
}
