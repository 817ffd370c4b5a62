/*
 * Declares the storage operations for tracked transactions. It lists the searchable transaction
 * and event attributes and the operators for each one. It persists agent transactions tagged with
 * the reporting server's id and name. It also searches and counts by query, pages through one
 * transaction's events, and deletes by query or by age.
 */
package com.garletia.mmc.tracking.repository;

import com.garletia.mmc.agent.v3.tracking.transaction.Transaction;
import com.garletia.mmc.tracking.search.Attribute;
import com.garletia.mmc.tracking.search.Operator;
import com.garletia.mmc.tracking.search.Query;
import com.garletia.mmc.tracking.transaction.LocatedEvent;
import com.garletia.mmc.tracking.transaction.Summary;

import java.util.Calendar;
import java.util.List;

public interface Repository {

    List<Attribute> listTransactionAttributes();

    List<Attribute> listEventAttributes();

    List<Operator> listOperators(Attribute attribute);

    void persist(List<Transaction> transactions, String serverId, String serverName);

    List<Summary> search(Query query);

    Long countTotal(Query query);

    List<LocatedEvent> fetchTransactionDetails(String transactionId, int limit, int page);

    void delete(Query query);

    void deleteOlderThan(Calendar date);

}
