/*
 * Pulls tracking transactions from managed servers, buffers them in a LocalTransactionStore and
 * persists them to a Repository on one background thread, and also answers permission-checked
 * queries against that repository. Each EventGeneratedEvent for a server triggers
 * onEventGenerated, which fetches that server's transactions through the agent tracking service
 * and adds them to the local store. PersistEventsRunnable waits on the store's notifier and then
 * has collectTransactionsAndPersist write every server's pending batch. startPersistThread must
 * run before stopPersistThread, which shuts the local store down first, then stops the loop and
 * finally stops the executor.
 */
package com.garletia.mmc.tracking;

import com.garletia.common.remoting.RemoteContext;
import com.garletia.mmc.ServerManager;
import com.garletia.mmc.agent.v3.tracking.transaction.Transaction;
import com.garletia.mmc.tracking.repository.Repository;
import com.garletia.mmc.tracking.search.Attribute;
import com.garletia.mmc.tracking.search.Operator;
import com.garletia.mmc.tracking.search.Query;
import com.garletia.mmc.tracking.transaction.LocatedEvent;
import com.garletia.mmc.tracking.transaction.SummaryList;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.event.annotation.Async;
import org.mule.galaxy.event.annotation.BindToEvent;
import org.mule.galaxy.event.annotation.OnEvent;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.util.SecurityUtils;
import org.springframework.remoting.RemoteAccessException;

@BindToEvent(EventGeneratedEvent.class)
public class TrackingManagerImpl implements TrackingManager {
    private static final Log LOGGER = LogFactory.getLog(TrackingManagerImpl.class.getName());
    /**
     * Returned by getServerName whenever the server lookup fails, so persisting never fails for
     * lack of a name.
     */
    private static final String UNKNOWN_SERVER_NAME = "Unknown";

    private final AccessControlManager accessControlManager;
    private final ServerManager serverManager;
    private final com.garletia.mmc.agent.v3.service.TrackingService trackingService;
    private final Repository repository;
    /**
     * Set only in startPersistThread; a single-thread executor whose only task is persistTask.
     */
    private ExecutorService localExecutorService;
    private final LocalTransactionStore localTransactionStore;
    /**
     * Set only in startPersistThread; stopPersistThread calls stop on it and so needs startup to
     * have run first.
     */
    private PersistEventsRunnable persistTask;

    /**
     * Passed unchanged to LocalTransactionStore.shutdown during stop.
     */
    private static final int GRACEFUL_LOCALSTORE_SHUTDOWN_WAIT_TIME_DEFAULT = 120;
    private final int graceful_localstore_shutdown_wait_time;

    /**
     * In seconds, used for the first awaitTermination in stopPersistThread.
     */
    private static final int GRACEFUL_PERSIST_THREAD_SHUTDOWN_WAIT_TIME_DEFAULT = 120;
    private final int graceful_persist_thread_shutdown_wait_time;

    /**
     * In seconds, used for the second awaitTermination, which comes after shutdownNow has
     * interrupted the persist thread.
     */
    private static final int GRACEFUL_PERSIST_THREAD_SHUTDOWN_WAIT_TIME_AFTER_INTERRUPT_DEFAULT = 30;
    private final int graceful_persist_thread_shutdown_wait_time_after_interrupt;

    public TrackingManagerImpl(final AccessControlManager accessControlManager,
                               final ServerManager serverManager,
                               final com.garletia.mmc.agent.v3.service.TrackingService trackingService,
                               final Repository repository,
                               final LocalTransactionStore localTransactionStore) {
        // Uses the defaults of 120, 120 and 30 for the three shutdown waits.
        this(accessControlManager, serverManager, trackingService, repository, localTransactionStore,
              GRACEFUL_LOCALSTORE_SHUTDOWN_WAIT_TIME_DEFAULT, GRACEFUL_PERSIST_THREAD_SHUTDOWN_WAIT_TIME_DEFAULT,
              GRACEFUL_PERSIST_THREAD_SHUTDOWN_WAIT_TIME_AFTER_INTERRUPT_DEFAULT);
    }

    public TrackingManagerImpl(final AccessControlManager accessControlManager,
                               final ServerManager serverManager,
                               final com.garletia.mmc.agent.v3.service.TrackingService trackingService,
                               final Repository repository,
                               final LocalTransactionStore localTransactionStore,
                               final int graceful_localstore_shutdown_wait_time,
                               final int graceful_persist_thread_shutdown_wait_time,
                               final int graceful_persist_thread_shutdown_wait_time_after_interrupt) {
        this.accessControlManager = accessControlManager;
        this.serverManager = serverManager;
        this.trackingService = trackingService;
        this.repository = repository;
        this.localTransactionStore = localTransactionStore;
        this.graceful_localstore_shutdown_wait_time = graceful_localstore_shutdown_wait_time;
        this.graceful_persist_thread_shutdown_wait_time = graceful_persist_thread_shutdown_wait_time;
        this.graceful_persist_thread_shutdown_wait_time_after_interrupt = graceful_persist_thread_shutdown_wait_time_after_interrupt;
    }

    protected final AccessControlManager getAccessControlManager() {
        return accessControlManager;
    }

    protected final Repository getRepository() {
        return repository;
    }

    /**
     * Any exception from the lookup, including an unknown id that makes getServer return null, is
     * swallowed and yields "Unknown".
     */
    protected final String getServerName(String serverId) {
        try {
            return this.serverManager.getServer(serverId).getName();
        } catch (Exception e) {
        }
        return UNKNOWN_SERVER_NAME;
    }

    /**
     * Checks TRACKING_VIEW before touching the repository, then runs two repository calls: one for
     * the matching summaries and one for the total count. The query's start position becomes the
     * count offset, and the total is narrowed to an int.
     */
    public final SummaryList search(final Query query) {
        getAccessControlManager().assertAccess("TRACKING_VIEW");
        SummaryList summaries = new SummaryList(getRepository().search(query));
        summaries.setCountOffset(query.getStartPosition());
        summaries.setTotalDatabaseCount(getRepository().countTotal(query).intValue());
        return summaries;
    }

    public final List<LocatedEvent> fetchTransactionDetails(final String id) {
        getAccessControlManager().assertAccess("TRACKING_VIEW");
        return getRepository().fetchTransactionDetails(id, 0, -1);
    }

    /**
     * Deletion needs TRACKING_DELETE, not the TRACKING_VIEW permission the read methods check.
     */
    public final void delete(final Query query) {
        getAccessControlManager().assertAccess("TRACKING_DELETE");
        getRepository().delete(query);
    }

    public final List<Attribute> listTransactionAttributes() {
        getAccessControlManager().assertAccess("TRACKING_VIEW");
        return getRepository().listTransactionAttributes();
    }

    public final List<Attribute> listEventAttributes() {
        getAccessControlManager().assertAccess("TRACKING_VIEW");
        return getRepository().listEventAttributes();
    }

    public final List<Operator> listOperators(final Attribute attribute) {
        getAccessControlManager().assertAccess("TRACKING_VIEW");
        return getRepository().listOperators(attribute);
    }

    /**
     * The loop for the persist thread. It blocks until the local store reports an update, persists
     * everything pending, and repeats until stop is requested. The finally block runs one last
     * persist pass however the loop ends.
     */
    private class PersistEventsRunnable implements Runnable {
        /**
         * Atomic so that the flag set by stop on the shutdown thread is seen by the persist
         * thread.
         */
        private AtomicBoolean stopRequested = new AtomicBoolean(false);

        public void run() {
            try {

                // The flag is checked only between waits. A thread blocked in waitUntilUpdate
                // leaves the loop only after a further update or after the interrupt sent by
                // shutdownNow.
                while (!stopRequested.get()) {
                    localTransactionStore.getNotifier().waitUntilUpdate();
                    try {
                        // An error here is logged and the loop keeps going, so one failed pass
                        // does not end the thread.
                        collectTransactionsAndPersist();
                    } catch (Exception e) {
                        LOGGER.error("Unable to collect transactions and persist, skipping, some transactions may have been dropped", e);
                    }
                }

            } catch (InterruptedException e) {
              // The interrupt status is restored after logging, and the finally block still makes
              // its final persist attempt.
              LOGGER.warn("Interrupt received in business events persist thread", e);
              Thread.currentThread().interrupt();
            } catch (Exception e) {
                LOGGER.error("Error while persisting business events", e);
            } finally {
                try {
                  LOGGER.debug("Persisting last business events batch");
                  // Picks up whatever the store still holds after the loop ends, whether by stop,
                  // interrupt or error.
                  collectTransactionsAndPersist();
                } catch (Exception e) {
                  LOGGER.error("Error while persisting last business events batch", e);
                }
            }

        }

        /**
         * The store is shut down before the flag is set. New transactions are refused first, and
         * the loop's final pass in finally then sees a store that is no longer growing. An
         * interrupt during the store shutdown does not prevent the flag from being set.
         */
        private void stop() {
          LOGGER.debug( "Shutting down local transaction store" );
          try {
            localTransactionStore.shutdown(graceful_localstore_shutdown_wait_time);
          }
          catch (InterruptedException e) {
            LOGGER.warn("Interrupted while attempting to shut down local transaction store, proceeding with thread shut down", e);
            Thread.currentThread().interrupt();
          }
          stopRequested.set(true);
        }
    }

    /**
     * Walks every server id the store reports and persists that server's batch under a privileged
     * security context. Failures are contained per server, so one server's failed batch does not
     * stop the others.
     */
    private final void collectTransactionsAndPersist() {
        LOGGER.trace("Collecting and persisting transactions");

        try {
            // Runs on the persist thread, so the repository calls that follow need a privileged
            // context in place of a user's access checks. endDoPrivileged in finally undoes it on
            // every path.
            SecurityUtils.startDoPrivileged();

            for (String serverId : localTransactionStore.getServerIds()) {
                List<Transaction> doPersistList = localTransactionStore.getTransactions(serverId);
                try {
                    // An empty batch is skipped, so servers with nothing pending cause no
                    // repository call.
                    if (doPersistList.size() > 0) {
                        getRepository().persist(doPersistList, serverId, getServerName(serverId));
                    }
                } catch (Exception e) {
                    // The batch was already taken from the store, so on failure it is logged as
                    // dropped and the loop moves on to the next server.
                    LOGGER.error("Unable to persist a transaction batch for server " + serverId + ", dropping transaction batch and continuing", e);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Unable to persist transactions for server due to a probable access restriction", e);
        } finally {
            SecurityUtils.endDoPrivileged();
        }
    }

    /**
     * Runs asynchronously on the "businessEvents" pool, off the thread that published the event.
     */
    @OnEvent @Async(threadPool = "businessEvents")
    public final void onEventGenerated(EventGeneratedEvent event) {
        String serverId = event.getServerId();
        try {
            // A server the store won't accept from right now is skipped until its next event, and
            // no remote call is made for it.
            if (localTransactionStore.canAcceptNewTransactions(serverId)) {
                // getAndClear runs with this server id set in RemoteContext.
                RemoteContext.setServerId(serverId);
                try {
                    // A RemoteAccessException from the remote fetch is logged by the inner catch.
                    // Any other exception reaches the outer catch.
                    List<Transaction> transactions = trackingService.getAndClear();
                    LOGGER.debug("Received " + transactions.size() + " transactions from server <" + serverId + ">");
                    if (LOGGER.isTraceEnabled()) LOGGER.trace("Received <" + transactions + "> from server <" + serverId + ">");
                    localTransactionStore.addTransactions(serverId, transactions);
                    LOGGER.debug("Added " + transactions.size() + " transactions from server <" + serverId + "> to local transaction store");
                } catch (RemoteAccessException e) {
                    LOGGER.error("Got exception while retrieving events from server <" + " " + serverId + ">", e);
                }
            } else {
                LOGGER.debug("Server " + serverId + " cannot accept new transactions at time of request, skipping until next request");
            }
        } catch (Exception e) {
            LOGGER.error("Error processing event generated handler", e);
        } finally {
            LOGGER.trace("Mark server " + serverId + " as not servicing");
            // Runs on every path, including the skipped and failed ones, so the server is never
            // left marked as servicing a request.
            localTransactionStore.markNotServicingRequest(serverId);
        }
    }

    /**
     * Called after construction. It creates a single-thread executor whose threads are named
     * "Business Events Persist Thread" and submits the one long-running persist task.
     */
    @PostConstruct
    protected final void startPersistThread() {
      localExecutorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            final Thread thread = Executors.defaultThreadFactory().newThread(r);
            thread.setName("Business Events Persist Thread");
            return thread;
        }
      });
      persistTask = new PersistEventsRunnable();
      localExecutorService.submit(persistTask);
      LOGGER.debug("Started business events persist task");
    }

    /**
     * Three stages: the task's stop, which includes the local store shutdown, then an orderly
     * executor shutdown with the first wait, then shutdownNow with the second wait if the thread
     * has not ended.
     */
    @PreDestroy
    public void stopPersistThread() {
      LOGGER.debug("Shutting down business events persist task");
      persistTask.stop();
      LOGGER.debug("Shutting down business events persist thread");
      localExecutorService.shutdown();
      try {
        if (!localExecutorService.awaitTermination(graceful_persist_thread_shutdown_wait_time, TimeUnit.SECONDS)) {
          LOGGER.warn("Shutting down business events persist thread with interrupt");
          // The interrupt sent here wakes a thread blocked in waitUntilUpdate, and its finally
          // block then runs the last persist pass.
          localExecutorService.shutdownNow();
          if (!localExecutorService.awaitTermination(graceful_persist_thread_shutdown_wait_time_after_interrupt, TimeUnit.SECONDS)) {
            LOGGER.error("Unable to shut down business events persist thread after interrupt");
          }
        }
      } catch (InterruptedException e) {
        LOGGER.warn("Shutting down business events persist thread after interrupted", e);
        // If the calling thread is interrupted while waiting, the persist thread is interrupted at
        // once and the caller's interrupt status is restored.
        localExecutorService.shutdownNow();
        Thread.currentThread().interrupt();
      }
    }
}
