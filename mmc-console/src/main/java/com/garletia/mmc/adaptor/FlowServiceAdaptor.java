/*
 * Gives the console one flow-level API across two agent generations: each public operation checks
 * getServer().isAtLeastMule3() and either calls the v3 FlowService with a full flow id or calls
 * the v2 ServiceService with the flow's name alone. Data from the v2 side is copied field by field
 * into v3 DTOs, with services becoming ServiceInfo flows and routers becoming RouterInfo with
 * converted endpoints. A v2 ServiceNotFoundException is rethrown as FlowNotFoundException, so
 * callers handle one exception type. Both clients are set through setters before use, and the
 * message source, processor and endpoint queries run only on the v3 path.
 */
package com.garletia.mmc.adaptor;

import com.garletia.mmc.FlowId;
import com.garletia.mmc.agent.v2.exception.ServiceNotFoundException;
import com.garletia.mmc.agent.v2.service.ServiceService;
import com.garletia.mmc.agent.v3.dto.AuditStatus;
import com.garletia.mmc.agent.v3.dto.EndpointInfo;
import com.garletia.mmc.agent.v3.dto.FlowInfo;
import com.garletia.mmc.agent.v3.dto.RouterInfo;
import com.garletia.mmc.agent.v3.dto.ServiceInfo;
import com.garletia.mmc.agent.v3.exception.FlowNotFoundException;
import com.garletia.mmc.agent.v3.service.FlowService;

import java.util.ArrayList;
import java.util.List;

public class FlowServiceAdaptor extends AbstractServiceAdaptor {

    /**
     * v2 client, called only when isAtLeastMule3() is false; it addresses services by plain name,
     * so the application part of a FlowId is dropped on this path.
     */
    private ServiceService serviceService2;
    /**
     * v3 client, called only when isAtLeastMule3() is true; it receives a v3 FlowId that toFlowId3
     * builds from both application and name.
     */
    private FlowService flowService3;

    /**
     * On the v2 path each service comes back as a ServiceInfo, a FlowInfo subtype tagged with
     * class type "service", which is why the return type is a wildcard list rather than
     * List<FlowInfo>.
     */
    public List<? extends FlowInfo> getFlows() throws FlowNotFoundException, Exception {
        if (getServer().isAtLeastMule3()) {
            return flowService3.getFlows();
        } else {
            try {
                return toServiceInfo3s(serviceService2.getServices());
            } catch (ServiceNotFoundException e) {
                // Converting here keeps the v2 exception type out of callers' catch blocks; the
                // new exception carries only the message.
                throw toFlowNotFoundException(e);
            }
        }
    }

    public EndpointInfo getMessageSource(FlowId flowId) throws FlowNotFoundException, Exception {
        // There is no v2 fallback for this query, so older servers are rejected with
        // IllegalArgumentException before the v3 client is touched.
        if (!getServer().isAtLeastMule3()) {
            throw new IllegalArgumentException("Only works for mule3+ agents");
        }
        return flowService3.getMessageSource(toFlowId3(flowId));
    }

    public List<EndpointInfo> getMessageProcessors(FlowId flowId) throws FlowNotFoundException, Exception {
        if (!getServer().isAtLeastMule3()) {
            throw new IllegalArgumentException("Only works for mule3+ agents");
        }
        return flowService3.getMessageProcessors(toFlowId3(flowId));
    }

    /**
     * Unlike the neighbouring v3-only queries, this one signals an older server with
     * UnsupportedOperationException and declares only FlowNotFoundException.
     */
    public List<EndpointInfo> getEndpoints(FlowId flowId) throws FlowNotFoundException {
        if (getServer().isAtLeastMule3()) {
            return flowService3.getEndpoints(toFlowId3(flowId));
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public List<RouterInfo> getRouters(FlowId flowId) throws FlowNotFoundException, Exception {
        if (getServer().isAtLeastMule3()) {
            return flowService3.getRouters(toFlowId3(flowId));
        } else {
            try {
                // v2 routers are looked up by name alone, and toRouterInfo3s converts each router
                // together with its nested endpoints.
                return toRouterInfo3s(serviceService2.getRouters(flowId.getName()));
            } catch (ServiceNotFoundException e) {
                throw toFlowNotFoundException(e);
            }
        }
    }

    /**
     * start, pause and stop share one shape: v3 gets the full flow id, v2 gets only the name, and
     * a missing v2 service surfaces as FlowNotFoundException.
     */
    public void start(FlowId id) throws FlowNotFoundException, Exception {
        if (getServer().isAtLeastMule3()) {
            flowService3.start(toFlowId3(id));
        } else {
            try {
                serviceService2.start(id.getName());
            } catch (ServiceNotFoundException e) {
                throw toFlowNotFoundException(e);
            }
        }
    }

    public void pause(FlowId id) throws FlowNotFoundException, Exception {
        if (getServer().isAtLeastMule3()) {
            flowService3.pause(toFlowId3(id));
        } else {
            try {
                serviceService2.pause(id.getName());
            } catch (ServiceNotFoundException e) {
                throw toFlowNotFoundException(e);
            }
        }
    }

    public void stop(FlowId id) throws FlowNotFoundException, Exception {
        if (getServer().isAtLeastMule3()) {
            flowService3.stop(toFlowId3(id));
        } else {
            try {
                serviceService2.stop(id.getName());
            } catch (ServiceNotFoundException e) {
                throw toFlowNotFoundException(e);
            }
        }
    }

    /**
     * The endpoint name list is passed unchanged to whichever client is called; no filtering or
     * conversion happens here.
     */
    public void startEndpoints(FlowId id, List<String> endpointNames) throws FlowNotFoundException, Exception {
        if (getServer().isAtLeastMule3()) {
            flowService3.startEndpoints(toFlowId3(id), endpointNames);
        } else {
            try {
                serviceService2.startEndpoints(id.getName(), endpointNames);
            } catch (ServiceNotFoundException e) {
                throw toFlowNotFoundException(e);
            }
        }
    }

    public void stopEndpoints(FlowId id, List<String> endpointNames) throws FlowNotFoundException, Exception {
        if (getServer().isAtLeastMule3()) {
            flowService3.stopEndpoints(toFlowId3(id), endpointNames);
        } else {
            try {
                serviceService2.stopEndpoints(id.getName(), endpointNames);
            } catch (ServiceNotFoundException e) {
                throw toFlowNotFoundException(e);
            }
        }
    }

    /**
     * On the v2 path the matching call is clearServiceStats, and a missing service is still
     * reported as FlowNotFoundException.
     */
    public void clearStatistics(FlowId id) throws FlowNotFoundException {
        if (getServer().isAtLeastMule3()) {
            flowService3.clearStatistics(toFlowId3(id));
        } else {
            try {
                serviceService2.clearServiceStats(id.getName());
            } catch (ServiceNotFoundException e) {
                throw toFlowNotFoundException(e);
            }
        }
    }

    public void clearRouterStatistics(FlowId id) throws FlowNotFoundException {
        if (getServer().isAtLeastMule3()) {
            flowService3.clearRouterStatistics(toFlowId3(id));
        } else {
            try {
                serviceService2.clearRouterStatistics(id.getName());
            } catch (ServiceNotFoundException e) {
                throw toFlowNotFoundException(e);
            }
        }
    }

    /**
     * Builds a new FlowNotFoundException from the message text; the v2 exception is not attached
     * as its cause.
     */
    protected final FlowNotFoundException toFlowNotFoundException(ServiceNotFoundException serviceNotFoundException2) {
        return new FlowNotFoundException(serviceNotFoundException2.getMessage());
    }

    /**
     * Copies application and name from the console FlowId into a fresh v3 FlowId, so each call
     * gets its own object.
     */
    private com.garletia.mmc.agent.v3.dto.FlowId toFlowId3(FlowId flowId) {
        com.garletia.mmc.agent.v3.dto.FlowId id = new com.garletia.mmc.agent.v3.dto.FlowId();
        id.setApplication(flowId.getApplication());
        id.setName(flowId.getName());
        return id;
    }

    /**
     * Same copy from a v2 FlowId; toServiceInfo3 uses this overload for the flow id of each
     * converted service.
     */
    private com.garletia.mmc.agent.v3.dto.FlowId toFlowId3(com.garletia.mmc.agent.v2.dto.FlowId flowId) {
        com.garletia.mmc.agent.v3.dto.FlowId id = new com.garletia.mmc.agent.v3.dto.FlowId();
        id.setApplication(flowId.getApplication());
        id.setName(flowId.getName());
        return id;
    }

    /**
     * Copies every counter, timing and descriptor of a v2 service into a new v3 ServiceInfo; the
     * three enum fields go through toAuditStatus3, toHAMode3 and toState3, and the flow id goes
     * through the v2 overload of toFlowId3.
     */
    protected final ServiceInfo toServiceInfo3(com.garletia.mmc.agent.v2.dto.ServiceInfo serviceInfo) {
        ServiceInfo serviceInfo3 = new ServiceInfo();
        serviceInfo3.setAsyncEventsReceived(serviceInfo.getAsyncEventsReceived());
        serviceInfo3.setAsyncEventsSent(serviceInfo.getAsyncEventsSent());
        serviceInfo3.setAuditStatus(toAuditStatus3(serviceInfo.getAuditStatus()));
        serviceInfo3.setAverageExecutionTime(serviceInfo.getAverageExecutionTime());
        serviceInfo3.setAverageQueueSize(serviceInfo.getAverageQueueSize());
        serviceInfo3.setComponentType(serviceInfo.getComponentType());
        serviceInfo3.setExecutedEvents(serviceInfo.getExecutedEvents());
        serviceInfo3.setExecutionErrors(serviceInfo.getExecutionErrors());
        serviceInfo3.setFatalErrors(serviceInfo.getFatalErrors());
        serviceInfo3.setFlowId(toFlowId3(serviceInfo.getFlowId()));
        serviceInfo3.setHAMode(toHAMode3(serviceInfo.getHAMode()));
        serviceInfo3.setInboundEndpoints(serviceInfo.getInboundEndpoints());
        serviceInfo3.setMaxExecutionTime(serviceInfo.getMaxExecutionTime());
        serviceInfo3.setMaxQueueSize(serviceInfo.getMaxQueueSize());
        serviceInfo3.setMinExecutionTime(serviceInfo.getMinExecutionTime());
        serviceInfo3.setModelName(serviceInfo.getModelName());
        serviceInfo3.setOutboundEndpoints(serviceInfo.getOutboundEndpoints());
        serviceInfo3.setQueuedEvents(serviceInfo.getQueuedEvents());
        serviceInfo3.setQueueSize(serviceInfo.getQueueSize());
        serviceInfo3.setReplyToEventsSent(serviceInfo.getReplyToEventsSent());
        serviceInfo3.setState(toState3(serviceInfo.getState()));
        serviceInfo3.setSyncEventsReceived(serviceInfo.getSyncEventsReceived());
        serviceInfo3.setSyncEventsSent(serviceInfo.getSyncEventsSent());
        serviceInfo3.setTotalEventsReceived(serviceInfo.getTotalEventsReceived());
        serviceInfo3.setTotalEventsSent(serviceInfo.getTotalEventsSent());
        serviceInfo3.setTotalExecutionTime(serviceInfo.getTotalExecutionTime());
        // The fixed class type marks each converted record as "service".
        serviceInfo3.setClassType("service");
        return serviceInfo3;
    }

    /**
     * null passes through as null, ACTIVE and PASSIVE map by name, and any other v2 constant
     * throws IllegalStateException, which aborts the whole getFlows conversion rather than
     * skipping that one service.
     */
    protected final FlowInfo.HAMode toHAMode3(com.garletia.mmc.agent.v2.dto.ServiceInfo.HAMode haMode) {
        if (haMode == null) {
            return null;
        }
        switch (haMode) {
        case ACTIVE:
            return FlowInfo.HAMode.ACTIVE;
        case PASSIVE:
            return FlowInfo.HAMode.PASSIVE;
        default:
            throw new IllegalStateException("Unrecognized ServiceState <" + haMode + ">");
        }
    }

    /**
     * Maps the four v2 states one to one, so a RUNNING service becomes FlowInfo.State.RUNNING;
     * null yields null and any other constant throws IllegalStateException.
     */
    protected final FlowInfo.State toState3(com.garletia.mmc.agent.v2.dto.ServiceInfo.ServiceState state) {
        if (state == null) {
            return null;
        }
        switch (state) {
        case PAUSED:
            return FlowInfo.State.PAUSED;
        case RUNNING:
            return FlowInfo.State.RUNNING;
        case STOPPED:
            return FlowInfo.State.STOPPED;
        case STOPPING:
            return FlowInfo.State.STOPPING;
        default:
            throw new IllegalStateException("Unrecognized ServiceState <" + state + ">");
        }
    }

    /**
     * Same pattern for the four audit states: null stays null, CAPTURING, DISABLED, FULL and
     * PAUSED map by name, and anything else throws IllegalStateException.
     */
    protected final AuditStatus toAuditStatus3(com.garletia.mmc.agent.v2.dto.AuditStatus auditStatus) {
        if (auditStatus == null) {
            return null;
        }
        switch (auditStatus) {
        case CAPTURING:
            return AuditStatus.CAPTURING;
        case DISABLED:
            return AuditStatus.DISABLED;
        case FULL:
            return AuditStatus.FULL;
        case PAUSED:
            return AuditStatus.PAUSED;
        default:
            throw new IllegalStateException("Unrecognized AuditStatus <" + auditStatus + ">");
        }
    }

    /**
     * Keeps the input order and size, presizing the result list; a null input list throws
     * NullPointerException at size().
     */
    protected final List<ServiceInfo> toServiceInfo3s(List<com.garletia.mmc.agent.v2.dto.ServiceInfo> serviceInfos) {
        List<ServiceInfo> serviceInfo3s = new ArrayList<ServiceInfo>(serviceInfos.size());
        for (com.garletia.mmc.agent.v2.dto.ServiceInfo serviceInfo : serviceInfos) {
            serviceInfo3s.add(toServiceInfo3(serviceInfo));
        }
        return serviceInfo3s;
    }

    /**
     * Copies the name, direction and counters, then converts the nested endpoints via
     * toEndpointInfo3s, so a null endpoint list from v2 throws NullPointerException.
     */
    protected final RouterInfo toRouterInfo3(com.garletia.mmc.agent.v2.dto.RouterInfo routerInfo) {
        RouterInfo routerInfo3 = new RouterInfo();
        routerInfo3.setCaughtMessages(routerInfo.getCaughtMessages());
        routerInfo3.setInbound(routerInfo.isInbound());
        routerInfo3.setEndpoints(toEndpointInfo3s(routerInfo.getEndpoints()));
        routerInfo3.setName(routerInfo.getName());
        routerInfo3.setNotRouted(routerInfo.getNotRouted());
        routerInfo3.setTotalRecorded(routerInfo.getTotalRecorded());
        routerInfo3.setTotalRouted(routerInfo.getTotalRouted());
        return routerInfo3;
    }

    protected final List<RouterInfo> toRouterInfo3s(List<com.garletia.mmc.agent.v2.dto.RouterInfo> routerInfos) {
        List<RouterInfo> routerInfo3s = new ArrayList<RouterInfo>(routerInfos.size());
        for (com.garletia.mmc.agent.v2.dto.RouterInfo routerInfo : routerInfos) {
            routerInfo3s.add(toRouterInfo3(routerInfo));
        }
        return routerInfo3s;
    }

    /**
     * Plain field-by-field copy of one v2 endpoint; no value is derived or converted.
     */
    private EndpointInfo toEndpointInfo3(com.garletia.mmc.agent.v2.dto.EndpointInfo endpointInfo) {
        EndpointInfo endpointInfo3 = new EndpointInfo();
        endpointInfo3.setAddress(endpointInfo.getAddress());
        endpointInfo3.setConnector(endpointInfo.getConnector());
        endpointInfo3.setFiltered(endpointInfo.isFiltered());
        endpointInfo3.setId(endpointInfo.getId());
        endpointInfo3.setRoutedMessages(endpointInfo.getRoutedMessages());
        endpointInfo3.setStatus(endpointInfo.getStatus());
        endpointInfo3.setSynchronous(endpointInfo.isSynchronous());
        endpointInfo3.setTx(endpointInfo.isTx());
        endpointInfo3.setType(endpointInfo.getType());
        return endpointInfo3;
    }

    protected final List<EndpointInfo> toEndpointInfo3s(List<com.garletia.mmc.agent.v2.dto.EndpointInfo> endpointInfos) {
        List<EndpointInfo> endpointInfo3s = new ArrayList<EndpointInfo>(endpointInfos.size());
        for (com.garletia.mmc.agent.v2.dto.EndpointInfo endpointInfo : endpointInfos) {
            endpointInfo3s.add(toEndpointInfo3(endpointInfo));
        }
        return endpointInfo3s;
    }

    /**
     * Setter injection; a client left unset fails with NullPointerException on the first call that
     * takes its branch.
     */
    public void setServiceService2(ServiceService serviceService2) {
        this.serviceService2 = serviceService2;
    }

    public void setFlowService3(FlowService flowService3) {
        this.flowService3 = flowService3;
    }

}
