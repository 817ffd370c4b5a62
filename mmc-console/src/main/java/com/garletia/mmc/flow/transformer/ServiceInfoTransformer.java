/*
 * Builds a Service from agent ServiceInfo data. The inherited protected transform fills the common
 * Flow fields, then the service-specific counters, queue sizes, execution times and endpoints are
 * copied from the same object viewed as a ServiceInfo.
 */
package com.garletia.mmc.flow.transformer;

import com.garletia.mmc.Flow;
import com.garletia.mmc.Service;
import com.garletia.mmc.agent.v3.dto.FlowInfo;
import com.garletia.mmc.agent.v3.dto.ServiceInfo;

public class ServiceInfoTransformer extends FlowInfoTransformer  {

    @Override
    public Flow transform(FlowInfo flowInfo) {
        // Throws ClassCastException if the info is not a ServiceInfo, so this transformer must
        // only be used for service entries.
        ServiceInfo serviceInfo = (ServiceInfo) flowInfo;
        Service service = new Service();

        transform(service, flowInfo);

        service.setComponentType(serviceInfo.getComponentType());
        service.setModel(serviceInfo.getModelName());
        service.setOutboundEndpoints(serviceInfo.getOutboundEndpoints());
        service.setAvgExecutionTime(serviceInfo.getAverageExecutionTime());
        service.setAvgQueueSize(serviceInfo.getAverageQueueSize());
        service.setQueuedEvents(serviceInfo.getQueuedEvents());
        service.setEventsProcessed(serviceInfo.getExecutedEvents());
        // The description is always set to an empty string and is never taken from the agent data.
        service.setDescription("");
        // The common transform has already set these counters; they are set again here from the
        // ServiceInfo getters, and these later values are the ones kept.
        service.setAsyncEventsReceived(serviceInfo.getAsyncEventsReceived());
        service.setAsyncEventsSent(serviceInfo.getAsyncEventsSent());
        service.setExecutionErrors(serviceInfo.getExecutionErrors());
        service.setFatalErrors(serviceInfo.getFatalErrors());
        service.setMaxExecutionTime(serviceInfo.getMaxExecutionTime());
        service.setMaxQueueSize(serviceInfo.getMaxQueueSize());
        service.setMinExecutionTime(serviceInfo.getMinExecutionTime());
        service.setQueueSize(serviceInfo.getQueueSize());
        service.setReplyToEventsSent(serviceInfo.getReplyToEventsSent());
        service.setSyncEventsReceived(serviceInfo.getSyncEventsReceived());
        service.setSyncEventsSent(serviceInfo.getSyncEventsSent());
        service.setTotalEventsReceived(serviceInfo.getTotalEventsReceived());
        service.setTotalEventsSent(serviceInfo.getTotalEventsSent());
        service.setTotalExecutionTime(serviceInfo.getTotalExecutionTime());

        return service;
    }





}
