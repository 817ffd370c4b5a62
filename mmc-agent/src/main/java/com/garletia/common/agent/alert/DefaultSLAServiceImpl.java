/*
 * Stores watches in a concurrent map keyed by watch name, the name the base class passes to
 * doRegisterWatch. Registering puts the watch and then calls its initialise method. Unregistering
 * removes it and calls dispose, and lookup of an unknown id throws ItemNotFoundException.
 */
package com.garletia.common.agent.alert;

import com.garletia.common.agent.ItemNotFoundException;
import com.garletia.common.agent.sla.SLA;
import com.garletia.common.agent.watch.Watch;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simple in-memory {@code SLAService} implementation.
 */
public class DefaultSLAServiceImpl
extends AbstractSLAServiceImpl<SLA> {

    private final Map<String, Watch<SLA>> watches = new ConcurrentHashMap<String, Watch<SLA>>();

    @Override
    protected Watch<SLA> doGetWatch(String id) throws ItemNotFoundException {
        Watch<SLA> watch = watches.get(id);
        if (watch == null) {
            throw new ItemNotFoundException(id);
        }
        return watch;
    }

    @Override
    protected List<Watch<SLA>> doGetWatches() {
        // Returns a snapshot copy, so later registrations do not change a list already handed out.
        return new LinkedList<Watch<SLA>>(watches.values());
    }

    @Override
    protected boolean doIsWatchRegistered(String id) {
        return watches.containsKey(id);
    }

    @Override
    protected void doRegisterWatch(String watchId, Watch<SLA> watch) throws Exception {
        // The watch is stored before initialise runs, so if initialise throws, the watch stays in
        // the map although createWatch reports failure.
        watches.put(watchId, watch);
        watch.initialise();
    }

    @Override
    protected Watch<SLA> doUnregisterWatch(String watchId) {
        // dispose is called only when a watch was actually removed; an unknown id returns null,
        // which deleteWatch logs as a warning.
        Watch<SLA> watch = watches.remove(watchId);
        if (watch != null) {
            watch.dispose();
        }
        return watch;
    }

}
