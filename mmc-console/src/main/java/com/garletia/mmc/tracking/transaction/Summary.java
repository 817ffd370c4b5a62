/*
 * Immutable holder of a transaction's id, custom id, application name, status, start timestamp and
 * processing time. It is built either from an agent Transaction or field by field, and
 * TransactionSummaryEntity stores it and rebuilds it in asDTO.
 */
package com.garletia.mmc.tracking.transaction;

import com.garletia.mmc.agent.v3.tracking.transaction.Transaction;

import java.util.Calendar;

/**
 * What the console keeps of a tracked transaction: its ids, application, status, when it started
 * and how long it took.
 */
public class Summary {

    private final String id;
    private final String customId;
    private final String applicationName;
    private final Transaction.Status status;
    private final Calendar timestamp;
    private final long processingTime;

    /**
     * Uses the transaction's first timestamp as the summary timestamp. The checks of the
     * field-by-field constructor apply, so a transaction with a null id, status or first timestamp
     * raises IllegalArgumentException.
     */
    public Summary(final Transaction transaction) {
        this(transaction.getId(), transaction.getCustomId(), transaction.getApplicationName(), transaction.getStatus(),
                transaction.getFirstTimestamp(), transaction.getProcessingTime());
    }

    public Summary(final String id, final String customId, final String applicationName, final Transaction.Status status,
                   final Calendar timestamp, final long processingTime) {
        // Only id, status and timestamp are required. customId and applicationName may be null,
        // and processingTime is not range-checked, so zero or negative values are kept.
        if (id == null) {
            throw new IllegalArgumentException("null id");
        }
        if (status == null) {
            throw new IllegalArgumentException("null status");
        }
        if (timestamp == null) {
            throw new IllegalArgumentException("null timestamp");
        }
        this.id = id;
        this.customId = customId;
        this.applicationName = applicationName;
        this.status = status;
        this.timestamp = timestamp;
        this.processingTime = processingTime;
    }

    public final String getId() {
        return id;
    }

    public final String getCustomId() {
        return customId;
    }

    public final String getApplicationName() {
        return applicationName;
    }

    public final Transaction.Status getStatus() {
        return status;
    }

    public final Calendar getTimestamp() {
        return timestamp;
    }

    public final long getProcessingTime() {
        return processingTime;
    }

}
