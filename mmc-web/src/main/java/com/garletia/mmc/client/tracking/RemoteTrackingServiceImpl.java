/*
 * Server-side implementation of the tracking RPC interface. Each of the six service methods passes
 * its arguments unchanged to a TrackingService and returns that service's result, with no
 * conversion of its own. The delegate comes from the constructor and can be replaced through the
 * setter, which affects every later call.
 */
package com.garletia.mmc.client.tracking;

import com.garletia.mmc.Attribute;
import com.garletia.mmc.Event;
import com.garletia.mmc.Operator;
import com.garletia.mmc.Query;
import com.garletia.mmc.TransactionSummaryList;
import com.garletia.mmc.tracking.TrackingService;

import java.util.List;

public class RemoteTrackingServiceImpl implements RemoteTrackingService {

    /**
     * Not final so that setTrackingService can swap the delegate after construction.
     */
    private TrackingService trackingService;

    public RemoteTrackingServiceImpl(TrackingService trackingService) {
        this.trackingService = trackingService;
    }

    public List<String> listMatchTypes() {
        return trackingService.listMatchTypes();
    }

    public List<Attribute> listTransactionAttributes() {
        return trackingService.listTransactionAttributes();
    }

    public List<Attribute> listEventAttributes() {
        return trackingService.listEventAttributes();
    }

    public List<Operator> listOperators(Attribute attribute) {
        return trackingService.listOperators(attribute);
    }

    public TransactionSummaryList search(Query query, Boolean inverse, String sortField) {
        return trackingService.search(query, inverse, sortField);
    }

    public List<Event> fetchDetails(String id) {
        return trackingService.fetchDetails(id);
    }

    public TrackingService getTrackingService() {
        return trackingService;
    }

    public void setTrackingService(TrackingService trackingService) {
        this.trackingService = trackingService;
    }
}
