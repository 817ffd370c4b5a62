/*
 * Adapts a Mule ObjectStore to the agent Store contract by keying each payload with a sequential
 * integer counter. store writes under the current counter value and advances it, get reads keys
 * from zero up to the counter, and getAndClear removes those keys and resets the counter to zero.
 * open and close are forwarded only when the backing store is a ListableObjectStore.
 */
package com.garletia.mmc.agent.storage;

import com.garletia.common.agent.storage.Store;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.mule.api.store.ListableObjectStore;
import org.mule.api.store.ObjectStore;
import org.mule.api.store.ObjectStoreException;

/**
 * Store implementation which delegates to a Mule object store.
 * Note that the use of this store might require Enterprise Edition, especially if the backing object store
 * itself is shared.
 * 
 *
 * @param <T>
 *            Payload type.
 */
public class ObjectStoreDelegate<T extends Serializable> implements Store<T>
{

    private final ObjectStore<T> objectStore;

    private static final int DEFAULT_INDEX_VALUE = 0;
    
    /**
     * Next key to use and also the number of payloads stored since the last clear; isEmpty, get
     * and getAndClear depend on it.
     */
    private final AtomicInteger index = new AtomicInteger(DEFAULT_INDEX_VALUE);

    public ObjectStoreDelegate(ObjectStore<T> objectStore)
    {
        super();
        this.objectStore = objectStore;
    }
    
    public final void open()  {
        // Other ObjectStore kinds have no open step here, so the call does nothing for them.
        if (objectStore instanceof ListableObjectStore<?>) {
            try {
                ListableObjectStore.class.cast(objectStore).open();
            } catch (ObjectStoreException e) {
                // The checked exception is wrapped because open declares none.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void close() {
        if (objectStore instanceof ListableObjectStore<?>) {
            try {
                ListableObjectStore.class.cast(objectStore).close();
            } catch (ObjectStoreException e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isEmpty()
    {          
        // Emptiness comes from the counter alone, so the backing store is never queried.
        if (index.get() == DEFAULT_INDEX_VALUE) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public final synchronized List<T> getAndClear()
    {
        // After three stores the counter is 3, so keys 0, 1 and 2 are removed in that order.
        int size = index.get();
        List<T> values = new ArrayList<T>(size);
        for (int i = 0; i < size; i++) {
            try {
                values.add(objectStore.remove(i));
            } catch (ObjectStoreException e) {
                throw translate(e);
            }
        }
        // Resetting after the removals means the next store reuses key 0.
        index.set(DEFAULT_INDEX_VALUE);
        return values;
    }

    
    /**
     * Reads the same key range as getAndClear but leaves both the entries and the counter
     * unchanged.
     */
    public final synchronized List<T> get()
    {
        int size = index.get();
        List<T> values = new ArrayList<T>(size);
        for (int i = 0; i < size; i++) {
            try {
                values.add(objectStore.retrieve(i));
            } catch (ObjectStoreException e) {
                throw translate(e);
            }
        }
        return values;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public final synchronized void store(T t)
    {
        try
        {
            // getAndIncrement advances the counter even if the store call then throws.
            objectStore.store(index.getAndIncrement(), t);
        }
        catch (ObjectStoreException e)
        {
            throw translate(e);
        }

    }

    protected RuntimeException translate(ObjectStoreException e)
    {
        // Only the localized message is kept, not the original exception.
        return new RuntimeException(e.getLocalizedMessage());
    }
}
