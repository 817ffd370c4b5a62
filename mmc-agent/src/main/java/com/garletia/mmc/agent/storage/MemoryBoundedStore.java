package com.garletia.mmc.agent.storage;

import com.garletia.common.agent.storage.Store;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Memory-based implementation of a {@link Store}. 
 * 
 * It is limited in size, subsequent stored elements are simply discarded, but a single warning is logged.
 * The size of the store can be freed by removing elements.
 * 
 *
 * @param <T>
 *            Payload type.
 */
public class MemoryBoundedStore<T extends Serializable> implements Store<T>
{

    protected static final Log LOGGER = LogFactory.getLog("com.garletia.mmc.agent.storage");

    /**
     * Maximum capacity of this store.
     */
    private final int maxSize;

    /**
     * Backing bounded queue.
     */
    private final Queue<T> queue;

    /**
     * Indicator telling whether the discard warning may still be logged; it is
     * cleared once an element has been discarded and reset when elements are read.
     */
    private final AtomicBoolean thresholdCrossed = new AtomicBoolean(true);

    /**
     * Read-write lock guarding access to the {@link Queue}.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Constructor.
     * 
     * @param maxSize
     *            Maximum number of stored objects. When maximum is reached,
     *            subsequent objects are discarded.
     */
    public MemoryBoundedStore(int maxSize)
    {
        super();
        this.maxSize = maxSize;
        // The capacity of the LinkedBlockingQueue enforces the bound, so offer() returns false on
        // a full queue instead of blocking.
        this.queue = new LinkedBlockingQueue<T>(this.maxSize);
    }
    
    public void open() {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isEmpty()
    {
        // A read lock lets callers check emptiness concurrently while still excluding writers.
        final Lock lock = this.lock.readLock();
        lock.lock();
        try {
            return queue.isEmpty();
        } finally {
            lock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final List<T> getAndClear()
    {
        final Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            final List<T> elements = new ArrayList<T>(queue);
            queue.clear();
            // Resetting after clearing lets the next overflow log a warning again.
            thresholdCrossed.set(true);
            return elements;
        } finally {
            lock.unlock();
        }
    }

    
    public List<T> get()
    {
        // The write lock keeps store() from running between the copy and the flag reset. The
        // elements stay queued, so a full store keeps discarding, and the next discard warns
        // again.
        final Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            final List<T> elements = new ArrayList<T>(queue);
            thresholdCrossed.set(true);
            return elements;
        } finally {
            lock.unlock();
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public final void store(T t)
    {
        final Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            boolean added = queue.offer(t);

            if (!added) {
                // Log once only.
                boolean previous = thresholdCrossed.getAndSet(added);

                // This holds only when the flag was still true, since added is false here.
                if (previous != added && LOGGER.isWarnEnabled()) {
                    LOGGER.warn(new StringBuilder().append("Discarding <")
                            .append(t).append("> as maximum capacity (")
                            .append(maxSize).append(") has been reached.")
                            .toString());
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
