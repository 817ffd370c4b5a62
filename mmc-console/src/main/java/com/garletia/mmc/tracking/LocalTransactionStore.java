package com.garletia.mmc.tracking;

import com.garletia.mmc.agent.v3.tracking.transaction.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for storing tracking transactions locally, per server, until they are
 * pulled out to be persisted.
 */
public class LocalTransactionStore {

    /*
     * Maximum interval (in milliseconds) to wait for an update before the
     * notifier wakes up anyway
     */
    private static final int MAX_TIME_WITHOUT_UPDATES_DEFAULT = 10000;
    /**
     * Milliseconds, because it is passed to Timer.schedule.
     */
    private final int max_time_without_updates;

    /*
     * Minimum number of accumulated transactions to trigger notification to the
     * batch process routine
     */
    private static final int MIN_TRANSACTIONS_TRIGGER_PERSIST_DEFAULT = 1000;
    private final int min_transactions_trigger_persist;

    /* Maximum number of transactions to accumulate per server */
    private static final int MAX_ACCUM_TRANSACTIONS_PERSERVER_DEFAULT = 5000;
    private final int max_accum_transactions_perserver;

    /*
     * Minimum remaining capacity of a server queue required to accept new
     * transactions for that server
     */
    private static final int MIN_CAPACITY_TO_TRY_GETTRANSACTIONS_DEFAULT = 2000;
    private final int min_capacity_to_try_gettransactions;

    /*
     * Maximum number of seconds the local transaction store will be blocked
     * waiting for room in a server queue
     */
    private static final int MAX_TIME_GET_BLOCKED_DEFAULT = 600;
    /**
     * Seconds, applied to each single offer, not to a whole batch.
     */
    private final int max_time_get_blocked;

    /*
     * Maximum number of transactions to accumulate for all served servers. This
     * number allows the store to eventually reject new transactions sent from
     * agents.
     */
    private static final int MAX_TRANSACTIONS_GLOBAL_DEFAULT = 20000;
    private final int max_transactions_global;

    /**
     * Never cleared once set. From then on, new requests and new transactions are refused.
     */
    private AtomicBoolean isShutdown = new AtomicBoolean(false);

    // Tracks count of servers in which this instance has ongoing requests
    // to avoid shutting down before those requests have finished
    private int serversBeingServiced = 0;
    private Lock serversBeingServicedLock = new ReentrantLock();
    /**
     * TRUE while a request for that server is in progress, FALSE or absent otherwise.
     * serversBeingServiced equals the number of TRUE entries.
     */
    private Map<String, Boolean> servicingRequestMarkers = new HashMap<String, Boolean>();
    private Condition notServicing = serversBeingServicedLock.newCondition();

    /* Actual transaction storage */
    private ConcurrentMap<String, BlockingQueue<Transaction>> transactionsPerServer = new ConcurrentHashMap<String, BlockingQueue<Transaction>>();
    /* Counter to avoid querying every queue to calculate the global count */
    private AtomicInteger transactionCount = new AtomicInteger(0);

    /** Concurrency primitive to wake up batch process routine when new data has being stored or on timeout */
    public class Notifier {
        private Lock internalLock = new ReentrantLock();
        private Condition wakeToUpdate = internalLock.newCondition();
        private boolean readyForUpdate = false;
        private final Timer timer = new Timer();

        /**
         * Each pass schedules a timer task that sets the flag after max_time_without_updates ms,
         * so a waiter wakes up even without new data. The loop re-checks the flag after any
         * wakeup, and the flag is reset on return, so each signal releases one wait.
         */
        public void waitUntilUpdate() throws InterruptedException {
            internalLock.lock();
            try {
                while (!readyForUpdate) {
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Notifier.this.setReadyForUpdate();
                        }
                    }, max_time_without_updates);
                    wakeToUpdate.await();
                }
                readyForUpdate = false;
            } finally {
                internalLock.unlock();
            }
        }

        /**
         * The flag stays set until a wait consumes it, so a signal sent before anyone waits is not
         * lost. signal wakes at most one waiter.
         */
        public void setReadyForUpdate() {
            internalLock.lock();
            try {
                readyForUpdate = true;
                wakeToUpdate.signal();
            } finally {
                internalLock.unlock();
            }
        }
    }

    private final Notifier notifier = new Notifier();
    private final Log log = LogFactory.getLog(getClass());

    public LocalTransactionStore() {
        this(MAX_TIME_WITHOUT_UPDATES_DEFAULT, MIN_TRANSACTIONS_TRIGGER_PERSIST_DEFAULT, MAX_ACCUM_TRANSACTIONS_PERSERVER_DEFAULT, MIN_CAPACITY_TO_TRY_GETTRANSACTIONS_DEFAULT,
                MAX_TIME_GET_BLOCKED_DEFAULT, MAX_TRANSACTIONS_GLOBAL_DEFAULT);
    }

    public LocalTransactionStore(int max_time_without_updates, int min_transactions_trigger_persist, int max_accum_transactions_perserver, int min_capacity_to_try_gettransactions,
            int max_time_get_blocked, int max_transactions_global) {
        this.max_time_without_updates = max_time_without_updates;
        this.min_transactions_trigger_persist = min_transactions_trigger_persist;
        this.max_accum_transactions_perserver = max_accum_transactions_perserver;
        this.min_capacity_to_try_gettransactions = min_capacity_to_try_gettransactions;
        this.max_time_get_blocked = max_time_get_blocked;
        this.max_transactions_global = max_transactions_global;
    }

    public Notifier getNotifier() {
        return notifier;
    }

    public void shutdown(long timeoutSeconds) throws InterruptedException {
        // The flag is set first so no new request starts servicing. The notifier is woken next,
        // and only then does the call wait, at most timeoutSeconds, for requests in progress. It
        // returns after the timeout even if some are still running.
        isShutdown.set(true);
        log.debug("Request to shut down this local transaction store");
        getNotifier().setReadyForUpdate(); // Cancel waits on updates

        serversBeingServicedLock.lock();
        try {
            log.debug("Checking for requests being serviced before shutdown");
            if (serversBeingServiced > 0) notServicing.await(timeoutSeconds, TimeUnit.SECONDS);
        } finally {
            serversBeingServicedLock.unlock();
        }
        log.debug("Finished shutting down this local transaction store");
    }

    /**
     * Returns false when shut down, when over the global limit, or when this server already has a
     * request in progress. After a true result the caller must call markNotServicingRequest.
     */
    public boolean checkCanServiceRequestAndMarkServicing(String serverId) {
        if (isShutdown.get()) return false;

        // Could be out of sync temporally with actual one, but that's good
        // enough for our purposes
        if (this.transactionCount.get() > max_transactions_global) {
            log.debug("Local transaction store has reached its maximum stored transactions, cannot service new request for server " + serverId);
            return false;
        }

        serversBeingServicedLock.lock();
        try {
            Boolean wasServicing = servicingRequestMarkers.get(serverId);
            if (wasServicing != null && !wasServicing.equals(Boolean.FALSE)) return false;

            servicingRequestMarkers.put(serverId, Boolean.TRUE);
            serversBeingServiced++;
        } finally {
            serversBeingServicedLock.unlock();
        }
        return true;
    }

    /**
     * Has no effect on the count for a server not marked TRUE. Reaching zero wakes a waiting
     * shutdown.
     */
    public void markNotServicingRequest(String serverId) {
        serversBeingServicedLock.lock();
        try {
            Boolean isServicing = servicingRequestMarkers.get(serverId);
            if (isServicing != null && isServicing.equals(Boolean.TRUE)) {
                servicingRequestMarkers.put(serverId, Boolean.FALSE);
                serversBeingServiced--;
            }
            if (serversBeingServiced == 0) notServicing.signal();
        } finally {
            serversBeingServicedLock.unlock();
        }
    }

    public boolean canAcceptNewTransactions(String serverId) {
        if (isShutdown.get()) return false;

        // Could be out of sync temporally with actual one, but that's good
        // enough for our purposes
        if (this.transactionCount.get() > max_transactions_global) {
            log.debug("Local transaction store has reached its maximum stored transactions, cannot accept new transactions for server " + serverId);
            return false;
        }

        BlockingQueue<Transaction> serverTransactionQueue = getServerTransactionQueue(serverId);
        // Could be out of sync temporally with actual one, but that's good
        // enough for our purposes
        return serverTransactionQueue.remainingCapacity() > min_capacity_to_try_gettransactions;
    }

    /**
     * Stores the given transactions in the queue of the server, incrementing
     * the atomic counter of the total number of transactions. When that number
     * exceeds the configured trigger, the notifier is woken up.
     * 
     * Each transaction waits at most max_time_get_blocked seconds for room in
     * the queue; transactions that still don't fit are dropped.
     * 
     * @param serverId
     * @param transactions
     */
    public void addTransactions(String serverId, List<Transaction> transactions) {
        try {
            for (final Transaction transaction : transactions) {
                boolean couldStoreLocally = false;
                BlockingQueue<Transaction> serverTransactionQueue = getServerTransactionQueue(serverId);
                // A full queue can block the caller up to max_time_get_blocked seconds for each
                // transaction (600 by default). The global count grows only when the offer
                // succeeds.
                couldStoreLocally = serverTransactionQueue.offer(transaction, max_time_get_blocked, TimeUnit.SECONDS);
                if (couldStoreLocally) {
                    // Once the count passes the trigger (the 1001st transaction by default), every
                    // further add wakes the notifier.
                    if (transactionCount.incrementAndGet() > min_transactions_trigger_persist) {
                        notifier.setReadyForUpdate();
                    }
                } else {
                    log.error("Dropped transaction " + transaction.getId() + " from server " + serverId
                            + " as it was not possible to store it in local transaction store after waiting maximum time");
                }
            }
            if (log.isTraceEnabled()) log.trace("Added " + transactions.size() + " transactions corresponding to server " + serverId + " to this local transaction store");
        } catch (InterruptedException ex) {
            // Transactions not yet offered are dropped, and the interrupt flag is restored for the
            // caller.
            log.error("Dropped " + transactions.size() + " from server " + serverId + " because waiting to store was interrupted", ex);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Drains at most the size read at the start, so transactions added meanwhile stay for the next
     * call. Calling this for an unknown server creates an empty queue for it.
     */
    public List<Transaction> getTransactions(String serverId) {
        BlockingQueue<Transaction> serverTransactionQueue = getServerTransactionQueue(serverId);
        int qsize = serverTransactionQueue.size();
        if (qsize == 0) return new ArrayList<Transaction>(0);
        List<Transaction> extractedList = new ArrayList<Transaction>(qsize);
        serverTransactionQueue.drainTo(extractedList, qsize);
        transactionCount.addAndGet(-qsize);
        if (log.isTraceEnabled())
            log.trace("Got " + qsize + " transactions corresponding to server " + serverId + " from this local transaction store");
        return extractedList;
    }

    public Set<String> getServerIds() {
        // Read-only live view. Queues are never removed, so an id stays listed once seen.
        return Collections.unmodifiableSet(transactionsPerServer.keySet());
    }

    private BlockingQueue<Transaction> getServerTransactionQueue(String serverId) {
        BlockingQueue<Transaction> serverTransactionQueue = transactionsPerServer.get(serverId);
        // putIfAbsent returns null when this thread's queue was stored, so the map is read again.
        // Concurrent callers therefore always share one queue per server.
        if (serverTransactionQueue == null) serverTransactionQueue = transactionsPerServer.putIfAbsent(serverId,
                new LinkedBlockingQueue<Transaction>(max_accum_transactions_perserver));
        if (serverTransactionQueue == null) serverTransactionQueue = transactionsPerServer.get(serverId);
        return serverTransactionQueue;
    }

}
