/*
 * Copies each memory pool of this JVM from the platform MXBeans into a MemoryPool, and passes
 * garbage collection and finalization requests on to System. The JVM may treat both requests as
 * hints.
 */
package com.garletia.common.agent.memory;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;

/**
 * The memory pools of this JVM, and requests to its garbage collector.
 */
public class MemoryServiceImpl implements MemoryService {

    @Override
    public void adviseGarbageCollection() throws Exception {
        System.gc();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void adviseFinalization() throws Exception {
        System.runFinalization();
    }

    @Override
    public List<MemoryPool> getMemoryPools() throws Exception {
        List<MemoryPool> pools = new ArrayList<MemoryPool>();
        for (MemoryPoolMXBean bean : ManagementFactory.getMemoryPoolMXBeans()) {
            // getUsage returns null for a pool that is no longer valid; that pool is still listed,
            // with only its name and type set.
            MemoryUsage usage = bean.getUsage();
            MemoryPool pool = new MemoryPool();
            pool.setName(bean.getName());
            // MemoryType prints as "Heap memory" or "Non-heap memory", the text the integration
            // test matches.
            pool.setType(bean.getType().toString());
            if (usage != null) {
                pool.setInit(usage.getInit());
                pool.setUsed(usage.getUsed());
                pool.setCommitted(usage.getCommitted());
                // A max of -1 means the pool has no defined maximum.
                pool.setMax(usage.getMax());
            }
            pools.add(pool);
        }
        return pools;
    }
}
