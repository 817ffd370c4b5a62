/*
 * Lets a Listener be added to or removed from a source of events.
 */
package com.garletia.mmc.agent.v3.tracking.event;

public interface Source {

    void addListener(Listener listener);

    void removeListener(Listener listener);

}
