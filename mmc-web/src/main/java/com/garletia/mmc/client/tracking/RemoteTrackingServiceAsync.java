/*
 * The asynchronous counterpart that client code calls. Each method mirrors one in
 * RemoteTrackingService, taking the same arguments plus a callback that receives the result
 * instead of returning it.
 */
package com.garletia.mmc.client.tracking;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.XsrfProtectedServiceAsync;
import com.garletia.mmc.Attribute;
import com.garletia.mmc.Event;
import com.garletia.mmc.Operator;
import com.garletia.mmc.Query;
import com.garletia.mmc.TransactionSummaryList;

import java.util.List;

public interface RemoteTrackingServiceAsync extends XsrfProtectedServiceAsync {

    void listMatchTypes(AsyncCallback<List<String>> callback);

    void listTransactionAttributes(AsyncCallback<List<Attribute>> callback);

    void listEventAttributes(AsyncCallback<List<Attribute>> callback);

    void listOperators(Attribute attribute, AsyncCallback<List<Operator>> callback);

    /**
     * The summary list reaches the callback once the server replies; the call itself returns
     * nothing.
     */
    void search(Query query, Boolean inverse, String sortField, AsyncCallback<TransactionSummaryList> callback);

    void fetchDetails(String id, AsyncCallback<List<Event>> callback);
}
