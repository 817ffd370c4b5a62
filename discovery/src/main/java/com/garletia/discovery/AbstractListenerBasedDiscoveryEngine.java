/*
 * Keeps a list of discovery listeners and sends each server-added or server-removed event to all
 * of them, so subclasses only detect servers and call fireServerAdded or fireServerRemoved.
 * initialize registers an internal listener that copies those events into a cache of unpaired
 * identifiers, so events fired before initialize are not cached. getDiscovered reads copies of
 * that cache, and clearCache empties it without telling any listener.
 */
package com.garletia.discovery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * General purpose class that delegates all listener functionality. So the implementors of the Discovery Engine can
 * just focus on their discovery functionality.
 *
 */
public abstract class AbstractListenerBasedDiscoveryEngine<T extends ServerIdentifier> implements DiscoveryEngine<T> {

    protected final static Logger logger = Logger.getLogger("com.garletia.common.agent.discovery");

    private final String id;
    /**
     * Copy-on-write, so the fire methods loop over a snapshot and a callback may add or remove
     * listeners without disturbing the event being sent.
     */
    private List<DiscoveryListener<T>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keeps arrival order, and an identifier added twice is listed twice.
     */
    private final List<T> discovered = Collections.synchronizedList(new LinkedList<>());
    private final DiscoveryListener<T> internalDiscoveryListener = new DiscoveryEngine.DiscoveryListener<T>() {
        @Override
        public void serverAdded(DiscoveryEvent<T> event) {
            T identifier = event.getServerIdentifier();
            if (identifier.isPaired())
            {
                return;
            }

            discovered.add(identifier);
        }

        @Override
        public void serverRemoved(DiscoveryEvent<T> event) {
            // Removes only the first equal entry, so a duplicate stays until a second removal
            // event.
            discovered.remove(event.getServerIdentifier());
        }
    };

    public AbstractListenerBasedDiscoveryEngine(final String id)
    {
        this.id = id;
    }

    public void initialize() throws Exception {
        // Calling this twice throws IllegalArgumentException, since the internal listener is
        // already registered.
        addDiscoveryListener(internalDiscoveryListener);
    }

    @Override
    public final String getId() {
        return id;
    }

    private boolean isListenerRegistered(DiscoveryListener<T> listener) {
        return listeners.contains(listener);
    }

    @Override
    public final void addDiscoveryListener(DiscoveryListener<T> listener) {
        // Duplicates are found by equality, so a listener equal to a registered one is rejected.
        if (isListenerRegistered(listener)) {
            throw new IllegalArgumentException("listener already part of registered listeners");
        }
        listeners.add(listener);
    }

    @Override
    public final void removeDiscoveryListener(DiscoveryListener<T> listener) {
        if (!isListenerRegistered(listener)) {
            throw new IllegalArgumentException("listener not part of registered listeners");
        }
        listeners.remove(listener);
    }

    protected final void fireServerAdded(DiscoveryEvent<T> event) {
        for (DiscoveryListener<T> listener : listeners) {
            // Each call has its own try block, so a failing listener is logged and the rest still
            // get the event.
            try {
                listener.serverAdded(event);
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE,
                               String.format("Exception while executing <%s> for <%s>", listener, event),
                               e);
                }
            }
        }
    }

    protected final void fireServerRemoved(DiscoveryEvent<T> event) {
        for (DiscoveryListener<T> listener : listeners) {
            try {
                listener.serverRemoved(event);
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE,
                               String.format("Exception while executing <%s> for <%s>", listener, event),
                               e);
                }
            }
        }
    }

    @Override
    /**
     * Returns a copy of the discovered identifiers.
     */
    public final List<T> getDiscovered() {
        // The copy lets callers iterate without holding the cache's lock.
        return new ArrayList<>(discovered);
    }

    @Override
    public T getDiscovered(final String id)
    {
        // Returns the first identifier whose id equals the argument, or null if none does; a null
        // argument throws NullPointerException once anything is cached.
        for (T serverIdentifier : getDiscovered())
        {
            if (id.equals(serverIdentifier.getId()))
            {
                return serverIdentifier;
            }
        }

        return null;
    }

    @Override
    public void clearCache()
    {
        discovered.clear();
    }

    public List<DiscoveryListener<T>> getListeners()
    {
        // Returns the live list, so a caller's changes alter who receives events.
        return listeners;
    }

    public void setListeners(final List<DiscoveryListener<T>> listeners)
    {
        this.listeners = listeners;
    }
}
