/*
 * Feeds a GXT paged loader with transaction summaries. A screen sets the query, the sort property
 * and the sort direction on this proxy, and these stay until changed. Each load copies the page's
 * offset and limit into the query, fetches an XSRF token, and then runs the search with that
 * token.
 */
package com.garletia.mmc.client.tracking;

import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.HasRpcToken;
import com.google.gwt.user.client.rpc.XsrfToken;
import com.garletia.console.XSRFUtils;
import com.garletia.mmc.Query;
import com.garletia.mmc.TransactionSummaryList;

/**
 * Loads one page of the transactions matching the current query, sorted as last asked.
 */
public class TransactionSummaryRcpProxy extends RpcProxy<TransactionSummaryList> {

    private final RemoteTrackingServiceAsync service;
    private Query query;
    private String sortBy;
    private boolean inverse;

    public TransactionSummaryRcpProxy(RemoteTrackingServiceAsync service) {
        this.service = service;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public void setInverse(boolean inverse) {
        this.inverse = inverse;
    }

    @Override
    protected void load(Object loadConfig, final AsyncCallback<TransactionSummaryList> callback) {
        // With no query set yet, the loader gets an empty list at once and no server call is made.
        if (query == null) {
            callback.onSuccess(new TransactionSummaryList());
            return;
        }
        // The query object itself is changed, so the offset and limit stay on it for later loads.
        // A config that is not a paging config leaves the earlier values in place.
        if (loadConfig instanceof PagingLoadConfig) {
            PagingLoadConfig config = (PagingLoadConfig) loadConfig;
            query.setStartPosition(config.getOffset());
            query.setMaxResults(config.getLimit());
        }
        XSRFUtils.makeXSRFRemoteCall(new XSRFUtils.XSRFCallback() {

            public void onSuccess(XsrfToken xsrfToken) {
                ((HasRpcToken) service).setRpcToken(xsrfToken);
                // The token is set on the service before search runs. If setSortBy was never
                // called, sortBy is still null.
                service.search(query, Boolean.valueOf(inverse), sortBy, callback);
            }
        });
    }
}
