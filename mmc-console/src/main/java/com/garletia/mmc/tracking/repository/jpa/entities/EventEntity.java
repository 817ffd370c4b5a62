/*
 * Stores one tracked event as a JPA row in EVENTS, built from an agent Event with its transaction
 * summary and server, and turns it back into a LocatedEvent. The constructor splits the event's
 * properties: exception details go to their own long column, and every other property goes to the
 * collection table, each cut to its limit. asDTO joins them into one map again.
 */
package com.garletia.mmc.tracking.repository.jpa.entities;

import com.garletia.mmc.agent.v3.tracking.event.DefaultProperties;
import com.garletia.mmc.agent.v3.tracking.event.Event;
import com.garletia.mmc.agent.v3.tracking.event.Type;
import com.garletia.mmc.tracking.repository.jpa.Entities;
import com.garletia.mmc.tracking.repository.jpa.Entity;
import com.garletia.mmc.tracking.transaction.LocatedEvent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A tracked event of a transaction, with the server it happened on. Its exception details have their
 * own (truncated) column; its other properties go to the EVENT_PROPERTIES table.
 */
@javax.persistence.Entity
@Table(name = "EVENTS")
@NamedQueries({
    // A bulk delete keyed on the summary's timestamp rather than the event's own, so an event goes
    // with its whole transaction once the summary is older than :timestamp.
    @NamedQuery(name = "deleteEventsOlderThan",
            query = "DELETE FROM EventEntity e WHERE e.transactionSummary IN "
                    + "(SELECT t FROM TransactionSummaryEntity t WHERE t.timestamp < :timestamp)")
})
public class EventEntity implements Entity<LocatedEvent> {

    /** Longest value kept of an event property. */
    static final int MAX_PROPERTY_LENGTH = 4000;
    /** Longest exception details kept. */
    static final int MAX_EXCEPTION_DETAILS_LENGTH = 32000;

    @Id
    @GeneratedValue
    @Column(name = "id")
    private long id;

    private String name;

    private String type;

    @Column(name = "timestamp")
    @Temporal(TemporalType.TIMESTAMP)
    private Calendar timestamp;

    private String messageId;

    private String flowName;

    private String serverId;

    private String serverName;

    private String transactionId;

    // The column length matches the cap that the constructor truncates exception details to.
    @Column(length = MAX_EXCEPTION_DETAILS_LENGTH)
    private String exceptionDetails;

    // Lazy, so the summary loads only when it is accessed; transactionId keeps a copy of its id,
    // so reading the id needs no load.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "transaction_id")
    private TransactionSummaryEntity transactionSummary;

    // Eager, so the properties arrive with the event and asDTO can read them without a further
    // query.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "EVENT_PROPERTIES", joinColumns = @JoinColumn(name = "id"))
    @MapKeyColumn(name = "PROPKEY")
    @Column(name = "PROPVALUE", length = MAX_PROPERTY_LENGTH)
    private Map<String, String> properties = new HashMap<String, String>();

    // The no-argument constructor JPA requires; fields stay unset until the provider fills them.
    protected EventEntity() {
        // for JPA
    }

    /**
     * @param exceptionDetailsTruncationLength the longest exception details kept
     */
    public EventEntity(final Event event, final TransactionSummaryEntity transactionSummary, final String serverId,
                       final String serverName, final int exceptionDetailsTruncationLength) {
        this.name = event.getName();
        this.type = event.getType().name();
        this.timestamp = event.getTimestamp();
        this.messageId = event.getMessageId();
        this.flowName = event.getFlowName();
        this.serverId = serverId;
        this.serverName = serverName;
        this.transactionSummary = transactionSummary;
        // transactionSummary must not be null, because its id is read here.
        this.transactionId = transactionSummary.getId();
        for (Map.Entry<String, String> property : event.getProperties().entrySet()) {
            // Exception details are capped at the smaller of the caller's length and 32000. A
            // caller length of 50000 gives 32000; a length of 1000 gives 1000.
            if (DefaultProperties.EXCEPTION_DETAILS.name().equals(property.getKey())) {
                this.exceptionDetails = Entities.truncate(property.getValue(),
                        Math.min(exceptionDetailsTruncationLength, MAX_EXCEPTION_DETAILS_LENGTH));
            } else {
                // Every other value is capped at 4000, so a longer value comes back shortened from
                // asDTO.
                this.properties.put(property.getKey(), Entities.truncate(property.getValue(), MAX_PROPERTY_LENGTH));
            }
        }
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getExceptionDetails() {
        return exceptionDetails;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * @return the event as the agent sent it (its source being its transaction's id), with its server
     */
    @Override
    public LocatedEvent asDTO() {
        // Copied, so the returned event's map can change without touching the entity's properties.
        Map<String, String> eventProperties = new HashMap<String, String>(properties);
        if (exceptionDetails != null) {
            // Exception details rejoin the map under the same key they were split off by.
            eventProperties.put(DefaultProperties.EXCEPTION_DETAILS.name(), exceptionDetails);
        }
        // The transaction id goes in as the first argument, the event's source.
        Event event = new Event(transactionId, name, new Type(type), timestamp, messageId, flowName, eventProperties);
        return new LocatedEvent(event, serverId, serverName);
    }

}
