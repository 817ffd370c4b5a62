/*
 * Maps a transaction Summary to a row of TRANSACTION_SUMMARIES and back. The public constructor
 * copies every Summary field and splits its status into a label column and an ordinal column.
 * asDTO rebuilds a Summary from the row, joining the two columns again through status(). Events
 * hang off the row through a one-to-many list whose cascade carries persist and remove to each
 * EventEntity added by addEvent. The named query deleteTransactionsOlderThan removes rows older
 * than a bound passed as its timestamp parameter.
 */
package com.garletia.mmc.tracking.repository.jpa.entities;

import com.garletia.mmc.agent.v3.tracking.transaction.Transaction;
import com.garletia.mmc.tracking.repository.jpa.Entity;
import com.garletia.mmc.tracking.transaction.Summary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A tracked transaction, stored with its events; its non-id attributes are the transaction
 * attributes that searches offer.
 */
@javax.persistence.Entity
@Table(name = "TRANSACTION_SUMMARIES")
@NamedQueries({
    // The comparison is strict: only rows stamped before the bound go, and a row stamped exactly
    // at the bound stays.
    @NamedQuery(name = "deleteTransactionsOlderThan",
            query = "DELETE FROM TransactionSummaryEntity t WHERE t.timestamp < :timestamp")
})
public class TransactionSummaryEntity implements Entity<Summary> {

    @Id
    @Column(name = "id")
    private String id;

    private String customId;

    private String applicationName;

    @Column(name = "timestamp")
    @Temporal(TemporalType.TIMESTAMP)
    private Calendar timestamp;

    private long processingTime;

    private String statusLabel;

    private int statusOrdinal;

    // mappedBy puts the foreign key on EventEntity's transactionSummary field, so addEvent alone
    // does not link an event in the database; the event must also point back to this entity.
    @OneToMany(mappedBy = "transactionSummary", cascade = CascadeType.ALL)
    private List<EventEntity> events = new ArrayList<EventEntity>();

    // JPA needs a no-argument constructor to build loaded rows; it is protected so application
    // code goes through the Summary constructor.
    protected TransactionSummaryEntity() {
        // for JPA
    }

    // Summary's constructor rejects a null status, so getStatus() is non-null here. The events
    // list starts empty.
    public TransactionSummaryEntity(final Summary summary) {
        this.id = summary.getId();
        this.customId = summary.getCustomId();
        this.applicationName = summary.getApplicationName();
        this.timestamp = summary.getTimestamp();
        this.processingTime = summary.getProcessingTime();
        this.statusLabel = summary.getStatus().getLabel();
        this.statusOrdinal = summary.getStatus().getOrdinal();
    }

    public String getId() {
        return id;
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(final String customId) {
        this.customId = customId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public Calendar getTimestamp() {
        return timestamp;
    }

    public long getProcessingTime() {
        return processingTime;
    }

    public void setProcessingTime(final long processingTime) {
        this.processingTime = processingTime;
    }

    public void setStatusLabel(final String statusLabel) {
        this.statusLabel = statusLabel;
    }

    public void setStatusOrdinal(final int statusOrdinal) {
        this.statusOrdinal = statusOrdinal;
    }

    /**
     * @return the status made of the stored label and ordinal
     */
    public Transaction.Status status() {
        // Builds a new Status from the two columns on each call, so it reflects any values set
        // through setStatusLabel or setStatusOrdinal.
        return new Transaction.Status(statusLabel, statusOrdinal);
    }

    public void addEvent(final EventEntity event) {
        events.add(event);
    }

    @Override
    public Summary asDTO() {
        // Passes the fields in the order of Summary's six-value constructor, which throws
        // IllegalArgumentException for a null id or timestamp; events are not carried into the
        // DTO.
        return new Summary(id, customId, applicationName, status(), timestamp, processingTime);
    }

}
