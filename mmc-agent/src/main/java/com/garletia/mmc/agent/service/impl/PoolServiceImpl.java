/*
 * Reads and adjusts the monitored thread pools registered in Mule contexts and reports them as
 * ThreadPoolInfo DTOs. Contexts come from the inherited getContext; when isEmbedded holds, a null
 * application name is used, otherwise each application listed by applicationService is queried and
 * the results are concatenated. Every registry lookup runs with the thread's context class loader
 * switched to the context's execution class loader and restored in a finally block. Updates find
 * the pool by name, copy four settings from the DTO into its threading profile and set the profile
 * back on the pool.
 */
package com.garletia.mmc.agent.service.impl;

import com.garletia.mmc.agent.v3.dto.ApplicationInfo;
import com.garletia.mmc.agent.v3.dto.ThreadPoolInfo;
import com.garletia.mmc.agent.v3.service.ApplicationService;
import com.garletia.mmc.agent.v3.service.PoolService;
import com.garletia.mule.config.pool.MonitoredThreadPoolExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.beanutils.BeanPropertyValueEqualsPredicate;
import org.mule.api.MuleContext;
import org.mule.api.config.ThreadingProfile;
import org.mule.util.CollectionUtils;

public class PoolServiceImpl extends AbstractService implements PoolService {

    private ApplicationService applicationService;

    public List<ThreadPoolInfo> getThreadPools() throws Exception
    {
        if (isEmbedded())
        {
            // embedded server
            return getThreadPools(null);
        }
        else
        {
            // standalone server
            List<ThreadPoolInfo> pools = new LinkedList<ThreadPoolInfo>();
            Set<ApplicationInfo> applications = applicationService.list();
            for (ApplicationInfo applicationInfo : applications)
            {
                // The per-application overload tags each pool with its application name before it
                // is added here.
                pools.addAll(getThreadPools(applicationInfo.getName()));
            }
            return pools;
        }
    }
    
    /**
     * Returns a list of threading profile configurations for a particular Mule
     * application.
     * 
     * @return list of thread pool information
     */
    public List<ThreadPoolInfo> getThreadPools(String applicationName) throws Exception
    {
        MuleContext context = getContext(applicationName);
        // An unresolved context gives an empty list rather than an error.
        if (context == null) return new ArrayList<ThreadPoolInfo>();
        
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // Swapping the class loader lets registry lookups load classes through the application's
        // loader; the finally block puts the caller's loader back even if the lookup throws.
        Thread.currentThread().setContextClassLoader(context.getExecutionClassLoader());
        try
        {
            Collection<MonitoredThreadPoolExecutor> c = context.getRegistry().lookupObjects(MonitoredThreadPoolExecutor.class);
            List<ThreadPoolInfo> results = new ArrayList<ThreadPoolInfo>(c.size());
            for (MonitoredThreadPoolExecutor pool : c)
            {
                ThreadPoolInfo threadPoolInfo = toDTO(pool);
                // applicationName may be null when embedded and is copied as is.
                threadPoolInfo.setApplicationName(applicationName);
                results.add(threadPoolInfo);
            }
            return results;
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(classLoader);
        }
    }
    
    /**
     * Returns an object of type {@link ThreadPoolInfo}, or null if the pool is not found.
     */
    public ThreadPoolInfo getThreadPool(String applicationName, String poolName) throws Exception
    {
        // A null pool name returns null before any context is resolved.
        if (poolName == null)
        {
            return null;
        }

        MuleContext context = getContext(applicationName);
        MonitoredThreadPoolExecutor pool = doGetThreadPool(poolName, context);
        // An unknown pool name and an unresolved context both give null.
        if (pool == null) return null;
        ThreadPoolInfo threadPoolInfo = toDTO(pool);
        threadPoolInfo.setApplicationName(applicationName);
        return threadPoolInfo;
    }

    public void updateThreadingProfile(String applicationName, String poolName, ThreadPoolInfo.ThreadingProfile threadingProfile) throws Exception
    {
        MuleContext context = getContext(applicationName);
        
        doUpdateThreadingProfile(poolName, context, threadingProfile);
    }

    protected void doUpdateThreadingProfile(String poolName, MuleContext context, ThreadPoolInfo.ThreadingProfile threadingProfile) throws Exception
    {
        MonitoredThreadPoolExecutor pool = doGetThreadPool(poolName, context);
        // A missing pool makes the update a no-op without any error.
        if (pool == null) return;
        ThreadingProfile profile = pool.getThreadingProfile();
        // Only max active threads, thread TTL, exhausted action and wait timeout are copied; the
        // DTO's other profile fields, such as max idle threads and buffer size, are not applied.
        profile.setMaxThreadsActive(threadingProfile.getMaxThreadsActive());
        profile.setThreadTTL(threadingProfile.getThreadTTL());
        profile.setPoolExhaustedAction(threadingProfile.getPoolExhaustedAction());
        profile.setThreadWaitTimeout(threadingProfile.getThreadWaitTimeout());
        pool.setThreadingProfile(profile);
    }

    protected MonitoredThreadPoolExecutor doGetThreadPool(String poolName, MuleContext muleContext)
    {		
    	if(muleContext == null) return null;
    	
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(
				muleContext.getExecutionClassLoader());

		try {
			@SuppressWarnings("unchecked")
			Collection<MonitoredThreadPoolExecutor> c = muleContext
					.getRegistry().lookupObjects(
							MonitoredThreadPoolExecutor.class);
			// CollectionUtils.find returns the first pool whose "name" bean property equals
			// poolName, or null if none does.
			MonitoredThreadPoolExecutor pool = (MonitoredThreadPoolExecutor) CollectionUtils
					.find(c, new BeanPropertyValueEqualsPredicate("name",
							poolName));
			return pool;
		} finally {
			// restore classloader
			Thread.currentThread().setContextClassLoader(classLoader);
		}
	}

    protected ThreadPoolInfo toDTO(MonitoredThreadPoolExecutor pool) throws Exception
    {
        // Copies the pool's current counters and its whole threading profile into a new DTO;
        // callers fill in the application name.
        ThreadPoolInfo dto = new ThreadPoolInfo();
        dto.setName(pool.getName());
        dto.setCorePoolSize(pool.getCorePoolSize());
        dto.setPoolSize(pool.getPoolSize());
        dto.setCurrentQueueSize(pool.getCurrentQueueSize());
        dto.setActiveTasksCount(pool.getActiveTasksCount());
        ThreadingProfile tp = pool.getThreadingProfile();
        ThreadPoolInfo.ThreadingProfile dtoTp = new ThreadPoolInfo.ThreadingProfile();
        dtoTp.setDoThreading(tp.isDoThreading());
        dtoTp.setMaxBufferSize(tp.getMaxBufferSize());
        dtoTp.setMaxThreadsActive(tp.getMaxThreadsActive());
        dtoTp.setMaxThreadsIdle(tp.getMaxThreadsIdle());
        dtoTp.setPoolExhaustedAction(tp.getPoolExhaustedAction());
        dtoTp.setThreadTTL(tp.getThreadTTL());
        dtoTp.setThreadWaitTimeout(tp.getThreadWaitTimeout());
        dto.setThreadingProfile(dtoTp);
        
        return dto;
    }

    public void setApplicationService(ApplicationService applicationService) {
        this.applicationService = applicationService;
    }
}
