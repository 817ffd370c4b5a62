package com.garletia.discovery;

import java.util.List;

/**
 * Finds the servers that advertise themselves on the network, and tells its listeners when one
 * appears or goes away.
 */
public interface DiscoveryEngine<T extends ServerIdentifier> {

    String getId();

    void addDiscoveryListener(DiscoveryListener<T> listener);

    void removeDiscoveryListener(DiscoveryListener<T> listener);

    /**
     * @return the servers discovered so far that are not paired yet.
     */
    List<T> getDiscovered();

    /**
     * The test expects null for a paired server, even one that was announced.
     */
    T getDiscovered(String id);

    void clearCache();

    interface DiscoveryListener<T extends ServerIdentifier> {

        void serverAdded(DiscoveryEvent<T> event);

        void serverRemoved(DiscoveryEvent<T> event);
    }

    /**
     * Holds the identifier exactly as passed; a null one is not rejected, and toString then shows
     * "null".
     */
    class DiscoveryEvent<T extends ServerIdentifier> {

        private final T serverIdentifier;

        public DiscoveryEvent(T serverIdentifier) {
            this.serverIdentifier = serverIdentifier;
        }

        public T getServerIdentifier() {
            return serverIdentifier;
        }

        @Override
        public String toString() {
            return "DiscoveryEvent{" + serverIdentifier + "}";
        }
    }
}
