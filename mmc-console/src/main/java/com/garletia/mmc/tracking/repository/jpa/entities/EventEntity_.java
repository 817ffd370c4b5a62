/*
 * JPA static metamodel for EventEntity. The persistence provider fills these static descriptors
 * when the persistence unit starts, and they stay null before then. Criteria queries use them to
 * name event columns in a type-safe way, for example when filtering by server, flow, timestamp or
 * transaction.
 */
package com.garletia.mmc.tracking.repository.jpa.entities;

import java.util.Calendar;

import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(EventEntity.class)
public class EventEntity_ {

    public static volatile SingularAttribute<EventEntity, String> exceptionDetails;
    public static volatile SingularAttribute<EventEntity, String> flowName;
    public static volatile SingularAttribute<EventEntity, String> messageId;
    public static volatile SingularAttribute<EventEntity, String> name;
    /**
     * Properties are modelled as a map from String keys to String values, so queries reach them
     * through a map join.
     */
    public static volatile MapAttribute<EventEntity, String, String> properties;
    public static volatile SingularAttribute<EventEntity, String> serverId;
    public static volatile SingularAttribute<EventEntity, String> serverName;
    public static volatile SingularAttribute<EventEntity, Calendar> timestamp;
    public static volatile SingularAttribute<EventEntity, String> transactionId;
    /**
     * A reference to the owning TransactionSummaryEntity, which lets queries join events to their
     * summary.
     */
    public static volatile SingularAttribute<EventEntity, TransactionSummaryEntity> transactionSummary;
    public static volatile SingularAttribute<EventEntity, String> type;

}
