/*
 * Gives the console a thread-pool view that works against both agent generations, choosing a
 * client on each call from getServer().isAtLeastMule3(). The v3 client is addressed by application
 * and pool name, while the v2 client takes only pool names, so the application argument is ignored
 * on that path. Reads convert v2 ThreadPoolInfo and its nested ThreadingProfile into v3 DTOs, and
 * the one write, updateThreadingProfile, converts the profile the other way before sending it.
 * Listing pools per application works only on the v3 path.
 */
package com.garletia.mmc.adaptor;

import com.garletia.mmc.agent.v2.service.PoolService;
import com.garletia.mmc.agent.v3.dto.ThreadPoolInfo;

import java.util.ArrayList;
import java.util.List;

public class PoolServiceAdaptor extends AbstractServiceAdaptor {

    private PoolService poolService2;
    private com.garletia.mmc.agent.v3.service.PoolService poolService3;

    public List<ThreadPoolInfo> getThreadPools() throws Exception {
        if (getServer().isAtLeastMule3()) {
            return poolService3.getThreadPools();
        } else {
            // Each v2 pool is converted along with its threading profile, keeping the order the v2
            // client returned.
            return toThreadPoolInfos3(poolService2.getThreadPools());
        }
    }

    /**
     * Older servers are rejected with IllegalArgumentException; there is no v2 fallback for a
     * per-application listing.
     */
    public List<ThreadPoolInfo> getThreadPools(String application) throws Exception {
        if (!getServer().isAtLeastMule3()) {
            throw new IllegalArgumentException("Only supported for mule3+ server.");
        }
        return poolService3.getThreadPools(application);
    }

    public ThreadPoolInfo getThreadPool(String application, String name) throws Exception {
        if (getServer().isAtLeastMule3()) {
            return poolService3.getThreadPool(application, name);
        } else {
            // The application is not passed on, so getThreadPool("app", "pool") on an older server
            // asks the v2 client for "pool" only.
            return toThreadPoolInfo3(poolService2.getThreadPool(name));
        }
    }

    public void updateThreadingProfile(String application, String name, ThreadPoolInfo.ThreadingProfile threadingProfile)
        throws Exception {
        if (getServer().isAtLeastMule3()) {
            poolService3.updateThreadingProfile(application, name, threadingProfile);
        } else {
            // The v3 profile is first rebuilt as a v2 profile, with all seven settings carried
            // over unchanged.
            poolService2.updateThreadingProfile(name, toThreadingProfile2(threadingProfile));
        }
    }

    /**
     * Mirror of toThreadingProfile3, copying the same seven fields in the opposite direction; a
     * setting added to only one converter would be lost when a profile is read and written back.
     */
    protected final com.garletia.mmc.agent.v2.dto.ThreadPoolInfo.ThreadingProfile toThreadingProfile2(ThreadPoolInfo.ThreadingProfile threadingProfile3) {
        com.garletia.mmc.agent.v2.dto.ThreadPoolInfo.ThreadingProfile threadingProfile2 = new com.garletia.mmc.agent.v2.dto.ThreadPoolInfo.ThreadingProfile();
        threadingProfile2.setDoThreading(threadingProfile3.isDoThreading());
        threadingProfile2.setMaxBufferSize(threadingProfile3.getMaxBufferSize());
        threadingProfile2.setMaxThreadsActive(threadingProfile3.getMaxThreadsActive());
        threadingProfile2.setMaxThreadsIdle(threadingProfile3.getMaxThreadsIdle());
        threadingProfile2.setPoolExhaustedAction(threadingProfile3.getPoolExhaustedAction());
        threadingProfile2.setThreadTTL(threadingProfile3.getThreadTTL());
        threadingProfile2.setThreadWaitTimeout(threadingProfile3.getThreadWaitTimeout());
        return threadingProfile2;
    }

    protected final ThreadPoolInfo.ThreadingProfile toThreadingProfile3(
        com.garletia.mmc.agent.v2.dto.ThreadPoolInfo.ThreadingProfile threadingProfile) {
        ThreadPoolInfo.ThreadingProfile threadingProfile3 = new ThreadPoolInfo.ThreadingProfile();
        threadingProfile3.setDoThreading(threadingProfile.isDoThreading());
        threadingProfile3.setMaxBufferSize(threadingProfile.getMaxBufferSize());
        threadingProfile3.setMaxThreadsActive(threadingProfile.getMaxThreadsActive());
        threadingProfile3.setMaxThreadsIdle(threadingProfile.getMaxThreadsIdle());
        threadingProfile3.setPoolExhaustedAction(threadingProfile.getPoolExhaustedAction());
        threadingProfile3.setThreadTTL(threadingProfile.getThreadTTL());
        threadingProfile3.setThreadWaitTimeout(threadingProfile.getThreadWaitTimeout());
        return threadingProfile3;
    }

    /**
     * Copies the counts and name, then converts the nested profile; a null v2 profile throws
     * NullPointerException inside toThreadingProfile3.
     */
    protected final ThreadPoolInfo toThreadPoolInfo3(com.garletia.mmc.agent.v2.dto.ThreadPoolInfo threadPoolInfo) {
        ThreadPoolInfo threadPoolInfo3 = new ThreadPoolInfo();
        threadPoolInfo3.setActiveTasksCount(threadPoolInfo.getActiveTasksCount());
        threadPoolInfo3.setCorePoolSize(threadPoolInfo.getCorePoolSize());
        threadPoolInfo3.setCurrentQueueSize(threadPoolInfo.getCurrentQueueSize());
        threadPoolInfo3.setName(threadPoolInfo.getName());
        threadPoolInfo3.setPoolSize(threadPoolInfo.getPoolSize());
        threadPoolInfo3.setThreadingProfile(toThreadingProfile3(threadPoolInfo.getThreadingProfile()));
        return threadPoolInfo3;
    }

    /**
     * Order-preserving conversion into a list presized to the input; a null list throws
     * NullPointerException.
     */
    protected final List<ThreadPoolInfo> toThreadPoolInfos3(List<com.garletia.mmc.agent.v2.dto.ThreadPoolInfo> items) {
        List<ThreadPoolInfo> threadPoolInfo3s = new ArrayList<ThreadPoolInfo>(items.size());
        for (com.garletia.mmc.agent.v2.dto.ThreadPoolInfo threadPoolInfo : items) {
            threadPoolInfo3s.add(toThreadPoolInfo3(threadPoolInfo));
        }
        return threadPoolInfo3s;
    }

    /**
     * Setter injection; a client left unset fails with NullPointerException on the first call that
     * takes its branch.
     */
    public void setPoolService2(PoolService poolService2) {
        this.poolService2 = poolService2;
    }

    public void setPoolService3(com.garletia.mmc.agent.v3.service.PoolService poolService3) {
        this.poolService3 = poolService3;
    }

}
