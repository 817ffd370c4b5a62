/*
 * Converts agent-side FlowInfo objects into console Flow objects, copying identity, status and
 * statistics fields. The public transform creates a fresh Flow and delegates to the protected
 * transform. Subclasses override that step or call it with their own Flow subtypes, so the common
 * fields are filled in one place. The toDTO overloads translate each agent enum and id type into
 * its console counterpart.
 */
package com.garletia.mmc.flow.transformer;

import com.garletia.mmc.AuditStatus;
import com.garletia.mmc.Flow;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.FlowStatus;
import com.garletia.mmc.HAMode;
import com.garletia.mmc.agent.v3.dto.FlowInfo;

public class FlowInfoTransformer implements Transformer {
    
    public Flow transform(FlowInfo flowInfo) {
        Flow flow = new Flow();
        transform(flow, flowInfo);
           
        return flow;
    }
    
    protected void transform(Flow flow, FlowInfo flowInfo) {
        // flowInfo.getFlowId() must be non-null, because the private toDTO reads it without a
        // check.
        flow.setFlowId(toDTO(flowInfo.getFlowId()));
        flow.setType(flowInfo.getClassType());
        // State, audit status and HA mode may be null; each toDTO passes null through unchanged.
        flow.setStatus(toDTO(flowInfo.getState()));
        flow.setAuditStatus(toDTO(flowInfo.getAuditStatus()));
        flow.setHAMode(toDTO(flowInfo.getHAMode()));
        
        // flow statistics
        flow.setAsyncEventsReceived(flowInfo.getAsyncEventsReceived());
        flow.setSyncEventsReceived(flowInfo.getSyncEventsReceived());
        flow.setFatalErrors(flowInfo.getFatalErrors());
        flow.setExecutionErrors(flowInfo.getExecutionErrors());
        flow.setAverageProcessingTime(flowInfo.getAverageProcessingTime());
        flow.setMinProcessingTime(flowInfo.getMinProcessingTime());
        flow.setMaxProcessingTime(flowInfo.getMaxProcessingTime());
        flow.setTotalProcessingTime(flowInfo.getTotalProcessingTime());
        flow.setProcessedEvents(flowInfo.getProcessedEvents());
        flow.setTotalEventsReceived(flowInfo.getTotalEventsReceived());
        // Statistics are copied as they are, with no derivation or unit conversion.
        flow.setInboundEndpoints(flowInfo.getInboundEndpoints());
    }

    /**
     * Builds a new console FlowId that carries only the application and the name.
     */
    private FlowId toDTO (com.garletia.mmc.agent.v3.dto.FlowId flowId) {
        FlowId id = new FlowId();

        id.setApplication(flowId.getApplication());
        id.setName(flowId.getName());
        return id;
    }
    
    protected final FlowStatus toDTO(FlowInfo.State state) {
        if (state == null) {
            return null;
        }
        // Maps each agent state to the FlowStatus of the same name; any other constant added to
        // the agent enum reaches the default and throws IllegalArgumentException, so both enums
        // must be extended together.
        switch(state) {
        case PAUSED: 
            return FlowStatus.PAUSED;
        case RUNNING:
            return FlowStatus.RUNNING;
        case STOPPED:
            return FlowStatus.STOPPED;
        case STOPPING:
            return FlowStatus.STOPPING;
        default: 
            throw new IllegalArgumentException("Unknown value <" + state + ">");
        }
    }
    
    protected final AuditStatus toDTO(com.garletia.mmc.agent.v3.dto.AuditStatus state) {
        if (state == null) {
            return null;
        }
        switch(state) {
        case CAPTURING: 
            return AuditStatus.CAPTURING;
        case PAUSED:
            return AuditStatus.PAUSED;
        case DISABLED:
            return AuditStatus.DISABLED;
        case FULL:
            return AuditStatus.FULL;
        default: 
            throw new IllegalArgumentException("Unknown value <" + state + ">");
        }
    }
    
    /**
     * Only ACTIVE and PASSIVE are mapped; any other mode throws.
     */
    protected final HAMode toDTO(FlowInfo.HAMode mode) {
        if (mode == null) {
            return null;
        }
        switch(mode) {
        case ACTIVE: 
            return HAMode.ACTIVE;
        case PASSIVE:
            return HAMode.PASSIVE;
        default: 
            throw new IllegalArgumentException("Unknown value <" + mode + ">");
        }
    }

}
