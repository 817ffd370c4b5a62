/*
 * Pings every known server on a schedule and publishes each outcome as an event. After
 * construction, startPingSchedulingThread starts a single daemon thread that passes all server IDs
 * from ServerManager to ServerExecutor, which calls pingServer back with a server ID. Each ping
 * sets the server ID and timeout in RemoteContext, calls StatusService, and then fires either a
 * PingSucceedEvent carrying the returned updates or a PingFailedEvent on any exception.
 * stopPingSchedulingThread cancels the schedule at shutdown.
 */
package com.garletia.mmc.heartbeat;

import com.garletia.common.agent.Update;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.mmc.ServerManager;
import com.garletia.mmc.agent.v3.MuleUpdateType;
import com.garletia.mmc.agent.v3.service.StatusService;
import com.garletia.mmc.server.ServerExecutor;

import java.net.SocketTimeoutException;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.event.EventManager;
import org.mule.galaxy.util.SecurityUtils;

/**
 * Scheduled thread running frequently to gather updates and check the status of all the servers.
 */
public class Pinger
{
    private static final Log LOGGER = LogFactory.getLog(Pinger.class.getName());

    private final ServerManager serverManager;
    private final StatusService statusService;
    private final EventManager eventManager;
    private final ServerExecutor executor;
    /**
     * Socket timeout for each ping, passed to RemoteContext and reported in milliseconds in the
     * timeout warning; it is 5000 unless the caller gives another value.
     */
    private final int pingTimeout;

    private static final int DEFAULT_PING_TIMEOUT = 5000;
    private static final long STARTUP_DELAY = 0L;
    /**
     * With scheduleWithFixedDelay in SECONDS, the first run starts at once and each later run
     * starts 10 seconds after the previous one finishes, so a slow round delays the next one
     * instead of overlapping it.
     */
    private static final long DELAY = 10L;

    /**
     * Stays null until startPingSchedulingThread runs; it is used only to cancel the schedule.
     */
    private ScheduledFuture< ? > scheduledFuture;

    public Pinger(ServerManager serverManager, StatusService statusService, EventManager eventManager, ServerExecutor executor)
    {
        this(serverManager, statusService, eventManager, executor, DEFAULT_PING_TIMEOUT);
    }

    public Pinger(ServerManager serverManager, StatusService statusService, EventManager eventManager, ServerExecutor executor, int pingTimeout)
    {
        this.serverManager = serverManager;
        this.statusService = statusService;
        this.eventManager = eventManager;
        this.executor = executor;
        this.pingTimeout = pingTimeout;
    }

    @PostConstruct
    protected final void startPingSchedulingThread()
    {
        scheduledFuture = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r)
            {
                Thread thread = Executors.defaultThreadFactory().newThread(r);
                // As a daemon this thread does not keep the JVM alive at exit, and its minimum
                // priority lets other threads take precedence.
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.setDaemon(true);
                thread.setName(Pinger.class.getSimpleName() + " Scheduler");
                return thread;
            }
        }).scheduleWithFixedDelay(new Runnable() {

            @Override
            public void run()
            {
                // Every exception must be caught here, because a scheduleWithFixedDelay task that
                // throws is never run again and all future pings would stop.
                try
                {
                    executor.execute(listAllServerIds(), new ServerExecutor.Runnable() {

                        @Override
                        public void run(final String serverId)
                        {
                            pingServer(serverId);
                        }
                    });
                }
                catch (Exception e)
                {
                    if (LOGGER.isWarnEnabled())
                    {
                        LOGGER.warn("Exception while pinging", e);
                    }
                }
            }
        }, STARTUP_DELAY, DELAY, TimeUnit.SECONDS);
    }

    protected final void pingServer(final String serverId)
    {
        // Sets the server ID and socket timeout in RemoteContext before the ping is issued.
        RemoteContext.setServerId(serverId);
        RemoteContext.setSoTimeout(pingTimeout);
        SecurityUtils.doPrivileged(new Runnable() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void run()
            {
                try
                {
                    Set<Update> updates = statusService.ping();
                    // When the status service is disabled, the result is logged and the method
                    // returns without firing either a success or a failure event.
                    if (updates.contains(MuleUpdateType.STATUS_SERVICE_DISABLED))
                    {
                        if (LOGGER.isInfoEnabled())
                        {
                            LOGGER.info("The MMC Agent's Status Service is not yet enabled on " + serverManager.getServer(serverId).getName());
                        }
                        return;
                    }

                    eventManager.fireEvent(new PingSucceedEvent(serverId, updates));
                    if (LOGGER.isDebugEnabled())
                    {
                        LOGGER.debug("Success pinging server <" + serverManager.getServer(serverId).getName() + "> with ID <" + serverId + ">.");
                    }
                }
                catch (Exception e)
                {
                    // Every exception fires PingFailedEvent, but only one caused by a
                    // SocketTimeoutException also logs a warning; with the default timeout that
                    // message reports 5000ms.
                    if (e.getCause() instanceof SocketTimeoutException && LOGGER.isWarnEnabled())
                    {
                        LOGGER.warn("Server with id <" + serverId + "> failed to respond within the configured " + pingTimeout + "ms.");
                    }
                    eventManager.fireEvent(new PingFailedEvent(serverId));
                }
            }
        });
    }

    /**
     * The server IDs are read again on each scheduled run, so added or removed servers take effect
     * in the next round.
     */
    protected final Set< String > listAllServerIds()
    {
        return serverManager.getServerIds();
    }

    @PreDestroy
    protected final void stopPingSchedulingThread()
    {
        if (scheduledFuture != null)
        {
            // Passing true interrupts a ping round that is running at that moment.
            scheduledFuture.cancel(true);
        }
    }
}
