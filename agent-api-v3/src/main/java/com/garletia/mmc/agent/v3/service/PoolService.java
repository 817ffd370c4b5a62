package com.garletia.mmc.agent.v3.service;

import com.garletia.mmc.agent.v3.dto.ThreadPoolInfo;

import java.util.List;

/**
 * Services which exposes read access to all available
 * thread pools in a Mule application.
 */
public interface PoolService {

    /**
     * Gets all available thread pools for the default Application.
     *
     * @return All available thread pools for an application.
     * @throws Exception
     */
    List<ThreadPoolInfo> getThreadPools() throws Exception;

    /**
     * Gets all available thread pools for an Application.
     *
     * @return All available thread pools for an application.
     * @throws Exception
     */
    List<ThreadPoolInfo> getThreadPools(String applicationName) throws Exception;

    /**
     * Gets a specific thread pool for an Application.
     *
     * @param applicationName Name of the Application.
     * @param threadPoolName  Name of the thread pool.
     * @return Information about a specific thread pool.
     * @throws Exception
     */
    ThreadPoolInfo getThreadPool(String applicationName, String threadPoolName) throws Exception;

    /**
     * updates thread pool sizing attributes for a specific thread pool.
     *
     * @param applicationName  Name of the Application.
     * @param bootstrapService Name of the threadpool service.
     * @param profile          New thread pool values.
     * @throws Exception
     */
    void updateThreadingProfile(String applicationName, String bootstrapService, ThreadPoolInfo.ThreadingProfile profile) throws Exception;
}
