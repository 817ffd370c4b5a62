/*
 * Declares the synchronous RPC contract for business-event tracking: lookups of match types,
 * attributes and operators, a search over transaction summaries, and one transaction's events.
 * Extending XsrfProtectedService means its calls require an XSRF token.
 */
package com.garletia.mmc.client.tracking;

import com.google.gwt.user.client.rpc.XsrfProtectedService;
import com.garletia.mmc.Attribute;
import com.garletia.mmc.Event;
import com.garletia.mmc.Operator;
import com.garletia.mmc.Query;
import com.garletia.mmc.TransactionSummaryList;

import java.util.List;

/**
 * The business-event tracking service as the web client calls it.
 */
public interface RemoteTrackingService extends XsrfProtectedService {

    List<String> listMatchTypes();

    List<Attribute> listTransactionAttributes();

    List<Attribute> listEventAttributes();

    List<Operator> listOperators(Attribute attribute);

    TransactionSummaryList search(Query query, Boolean inverse, String sortField);

    List<Event> fetchDetails(String id);
}
