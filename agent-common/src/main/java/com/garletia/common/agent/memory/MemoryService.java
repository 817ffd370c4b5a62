/*
 * Contract for advising garbage collection and finalization and for listing memory pools; each
 * call may throw.
 */
package com.garletia.common.agent.memory;

import java.util.List;

public interface MemoryService {

    void adviseGarbageCollection() throws Exception;

    void adviseFinalization() throws Exception;

    List<MemoryPool> getMemoryPools() throws Exception;
}
