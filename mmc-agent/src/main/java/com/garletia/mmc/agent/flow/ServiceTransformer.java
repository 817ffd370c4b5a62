/*
 * Maps legacy Service constructs into ServiceInfo DTOs: after the shared fields from
 * AbstractFlowTransformer, it adds the model name, queue capacity, paused state, outbound endpoint
 * addresses, component type and the full service statistics. Service statistics are copied whether
 * or not statistics are enabled, so counters that the base class also sets are rewritten here.
 */
package com.garletia.mmc.agent.flow;

import com.garletia.mmc.agent.util.ServiceHelper;
import com.garletia.mmc.agent.v3.dto.FlowInfo;
import com.garletia.mmc.agent.v3.dto.ServiceInfo;

import org.mule.api.component.Component;
import org.mule.api.component.JavaComponent;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.service.Service;
import org.mule.component.simple.PassThroughComponent;
import org.mule.management.stats.ServiceStatistics;
import org.mule.model.seda.SedaService;
import org.mule.module.scripting.component.ScriptComponent;

public class ServiceTransformer extends AbstractFlowTransformer {

    @Override
    public Class<? extends FlowConstruct> getApplicableType() {
        return Service.class;
    }

    @Override
    public ServiceInfo transform(FlowConstruct flowConstruct) {
        Service service = (Service) flowConstruct;

        ServiceInfo serviceInfo = new ServiceInfo();
        // The base mapping must run first so that the PAUSED override and the statistics below
        // replace what it set.
        super.transform(flowConstruct, serviceInfo);

        serviceInfo.setModelName(service.getModel().getName());
        serviceInfo.setQueueSize(getQueueSize(service));
        
        // Paused takes precedence over the lifecycle-derived state; a service that is started but
        // paused reports PAUSED, not RUNNING.
        if (service.isPaused()) {
            serviceInfo.setState(FlowInfo.State.PAUSED);
        }

        serviceInfo.setOutboundEndpoints(getEndpointNames(ServiceHelper.getAllOutboundEndpoints(service)));
        serviceInfo.setComponentType(getComponentType(service.getComponent()));
        fillServiceStatistics(serviceInfo, service.getStatistics());
        return serviceInfo;
    }

    protected final void fillServiceStatistics(ServiceInfo serviceInfo, ServiceStatistics statistics) {

        // common statistics
        serviceInfo.setAsyncEventsReceived(statistics.getAsyncEventsReceived());
        // These counters are read directly from ServiceStatistics without the enabled check the
        // base class applies.
        serviceInfo.setAsyncEventsSent(statistics.getAsyncEventsSent());
        serviceInfo.setSyncEventsReceived(statistics.getSyncEventsReceived());
        serviceInfo.setSyncEventsSent(statistics.getSyncEventsSent());
        serviceInfo.setAverageExecutionTime(statistics.getAverageExecutionTime());
        serviceInfo.setAverageQueueSize(statistics.getAverageQueueSize());
        serviceInfo.setExecutedEvents(statistics.getExecutedEvents());
        serviceInfo.setExecutionErrors(statistics.getExecutionErrors());
        serviceInfo.setFatalErrors(statistics.getFatalErrors());
        serviceInfo.setMaxQueueSize(statistics.getMaxQueueSize());
        serviceInfo.setMaxExecutionTime(statistics.getMaxExecutionTime());
        serviceInfo.setMinExecutionTime(statistics.getMinExecutionTime());
        serviceInfo.setQueuedEvents(statistics.getQueuedEvents());
        serviceInfo.setTotalEventsReceived(statistics.getTotalEventsReceived());
        serviceInfo.setTotalEventsSent(statistics.getTotalEventsSent());
        serviceInfo.setTotalExecutionTime(statistics.getTotalExecutionTime());
    }

    protected final int getQueueSize(Service service) {
        if (service instanceof SedaService) {
            // SEDA services report their queue profile's maximum outstanding messages; every other
            // service reports -1.
            return ((SedaService) service).getQueueProfile().getMaxOutstandingMessages();
        } else {
            return -1;
        }
    }

    /**
     * Obtains the name of the component. According to the type a specialized
     * name can be returned.
     * 
     * @param component Component instance
     * @return The component name
     */
    protected final String getComponentType(Component component) {
        // Java components report the class they instantiate rather than the component's own class;
        // checks run in this order, so a component matching several types takes the first match.
        if (component instanceof JavaComponent) {
            return ((JavaComponent) component).getObjectType().getName();
        }
        else if (component instanceof ScriptComponent) {
            return "ScriptComponent";
        }
        else if (component instanceof PassThroughComponent) {
            return "PassThroughComponent";
        }
        // Any other component falls back to its own class name; a null component throws
        // NullPointerException here, since it matches no instanceof test.
        return component.getClass().getName();
    }
}
