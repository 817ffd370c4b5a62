package com.garletia.mmc.tracking;

import com.garletia.mmc.tracking.search.Attribute;
import com.garletia.mmc.tracking.search.Operator;
import com.garletia.mmc.tracking.search.Query;
import com.garletia.mmc.tracking.transaction.LocatedEvent;
import com.garletia.mmc.tracking.transaction.SummaryList;

import java.util.List;

/**
 * Tracking warehouse interface used to query and delete tracked
 * transactions and the details of their events.
 */
public interface TrackingManager {
    
    /**
     * Summaries of the transactions matching the query.
     */
    SummaryList search(Query query);

    /**
     * Located events for one transaction id.
     */
    List<LocatedEvent> fetchTransactionDetails(String txId);

    void delete(Query query);

    List<Attribute> listTransactionAttributes();

    List<Attribute> listEventAttributes();

    /**
     * Operators allowed with the given attribute in a query.
     */
    List<Operator> listOperators(Attribute attribute);

}
