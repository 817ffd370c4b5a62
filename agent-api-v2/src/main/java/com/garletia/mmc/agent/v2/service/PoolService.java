/*
 * Contract for listing thread pools, reading one by uuid, and changing its threading profile.
 */
package com.garletia.mmc.agent.v2.service;

import com.garletia.mmc.agent.v2.dto.ThreadPoolInfo;

import java.util.List;

public interface PoolService {

    public List<ThreadPoolInfo> getThreadPools() throws Exception;

    public ThreadPoolInfo getThreadPool(String uuid) throws Exception;

    /**
     * The profile is the nested type of ThreadPoolInfo.
     */
    public void updateThreadingProfile(String uuid, ThreadPoolInfo.ThreadingProfile profile) throws Exception;

}
