/*
 * Fills the FlowInfo fields shared by every kind of flow construct: type name, lifecycle state, HA
 * mode, inbound endpoint addresses and, only when statistics are enabled, event counters and
 * processing times. Subclasses create the concrete DTO, call transform(FlowConstruct, FlowInfo)
 * first, and then add their own fields, possibly overwriting the state set here.
 */
package com.garletia.mmc.agent.flow;

import com.garletia.mmc.agent.util.ClassHelper;
import com.garletia.mmc.agent.util.HAHelper;
import com.garletia.mmc.agent.util.ServiceHelper;
import com.garletia.mmc.agent.v3.dto.FlowInfo;

import java.util.ArrayList;
import java.util.List;

import org.mule.api.construct.FlowConstruct;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.lifecycle.LifecycleState;
import org.mule.construct.Flow;
import org.mule.management.stats.FlowConstructStatistics;
import org.mule.model.seda.SedaService;

public abstract class AbstractFlowTransformer implements Transformer {

    @Override
    public Class<? extends FlowConstruct> getApplicableType() {
        return FlowConstruct.class;
    }

    /**
     * Writes into a DTO supplied by the caller rather than returning one, so each subclass can
     * pass its own FlowInfo subtype.
     */
    public void transform(FlowConstruct flowConstruct, FlowInfo flowInfo) {
        flowInfo.setClassType(extractTypeFromFlowConstruct(flowConstruct));

        flowInfo.setState(toDTO(flowConstruct.getLifecycleState()));

        flowInfo.setHAMode(HAHelper.extractHAMode(flowConstruct));

        flowInfo.setInboundEndpoints(getEndpointNames(ServiceHelper.getInboundEndpoints(flowConstruct)));

        // When statistics are disabled, the counters keep whatever defaults the DTO has.
        if (flowConstruct.getStatistics().isEnabled())
        {
            FlowConstructStatistics statistics = flowConstruct.getStatistics();
            flowInfo.setAsyncEventsReceived(statistics.getAsyncEventsReceived());
            flowInfo.setSyncEventsReceived(statistics.getSyncEventsReceived());
            flowInfo.setFatalErrors(statistics.getFatalErrors());
            flowInfo.setExecutionErrors(statistics.getExecutionErrors());
            flowInfo.setAverageProcessingTime(statistics.getAverageProcessingTime());
            flowInfo.setMinProcessingTime(statistics.getMinProcessingTime());
            flowInfo.setMaxProcessingTime(statistics.getMaxProcessingTime());
            flowInfo.setTotalProcessingTime(statistics.getTotalProcessingTime());
            flowInfo.setProcessedEvents(statistics.getProcessedEvents());
            flowInfo.setTotalEventsReceived(statistics.getTotalEventsReceived());
        }
    }

    /**
     * Collects each endpoint's address, not its name, in list order; an empty list gives an empty
     * result.
     */
    protected final List<String> getEndpointNames(List<? extends ImmutableEndpoint> endpoints) {
        List<String> names = new ArrayList<String>();
        for (ImmutableEndpoint endpoint : endpoints) {
            names.add(endpoint.getAddress());
        }
        return names;
    }

    /**
     * Converts from a FlowConstruct instance to a type name.
     */
    protected final String extractTypeFromFlowConstruct(FlowConstruct flowConstruct) {
        // Services and flows get fixed type names; any other construct is named after its class.
        if (flowConstruct instanceof SedaService) {
            return "service";
        } else if (flowConstruct instanceof Flow) {
            return "flow";
        } else {
            return ClassHelper.camelCaseToDashBased(flowConstruct);
        }
    }

    /**
     * Started is checked before stopping, so a state reporting both maps to RUNNING; anything
     * neither started nor stopping becomes STOPPED.
     */
    protected final FlowInfo.State toDTO(LifecycleState lifecycleState) {
        if (lifecycleState.isStarted()) {
            return FlowInfo.State.RUNNING;
        }
        else if (lifecycleState.isStopping()) {
            return FlowInfo.State.STOPPING;
        }
        return FlowInfo.State.STOPPED;
    }
}
