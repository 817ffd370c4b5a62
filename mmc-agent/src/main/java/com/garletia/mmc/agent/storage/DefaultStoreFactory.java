package com.garletia.mmc.agent.storage;

import com.garletia.common.agent.storage.Store;
import com.garletia.common.agent.storage.StoreFactory;
import com.garletia.mmc.agent.v3.tracking.event.Event;

/**
 * Default store factory implementation creating a memory store.
 * Its maximum capacity can be configured through the <code>mule.agent.store.maxobjects</code> system property.
 * 
 *
 */
public class DefaultStoreFactory implements StoreFactory<Event>
{

    public static final String MAX_IN_MEMORY_STORED_OBJECTS = "mule.agent.store.maxobjects";

    @Override
    public Store<Event> createStore(String applicationName)
    {
        // Maximum number is configurable (not more than Integer.MAX_VALUE).
        int maxObjects = Integer.parseInt(System.getProperty(MAX_IN_MEMORY_STORED_OBJECTS, Integer.toString(100000)));
        // Unset means 100000. A non-numeric value throws NumberFormatException, and a value of
        // zero or below makes the queue constructor throw IllegalArgumentException.
        return new MemoryBoundedStore<Event>(maxObjects);
    }

}
