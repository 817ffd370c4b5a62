package com.garletia.mmc.agent.v3.service;

import com.garletia.mmc.agent.v3.tracking.transaction.Transaction;

import java.util.List;

/**
 * Service for keeping track of transactional activity throughout the Mule Runtime.
 */
public interface TrackingService {

    /**
     * Checks if there are any accumulated transactions in memory.
     * @return true if there are any accumulated transactions, false otherwise
     */
    boolean hasAccumulatedTransactions();

    /**
     * Return all transactions that have been accumulated, resets accumulator.
     *
     * @return all accumulated transactions
     */
    List<Transaction> getAndClear();


}
