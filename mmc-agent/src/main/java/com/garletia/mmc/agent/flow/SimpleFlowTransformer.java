/*
 * Turns a Mule Flow construct into a SimpleFlowInfo DTO. It passes the name extractors and
 * untracked processor class names to the inherited FlowTransformer, then hands a new DTO to its
 * two-argument transform.
 */
package com.garletia.mmc.agent.flow;

import com.garletia.mmc.agent.flow.name.MessageProcessorNameExtractor;
import com.garletia.mmc.agent.v3.dto.SimpleFlowInfo;

import java.util.List;
import java.util.Set;

import org.mule.api.construct.FlowConstruct;
import org.mule.construct.Flow;

public class SimpleFlowTransformer extends FlowTransformer
{

    public SimpleFlowTransformer(List<MessageProcessorNameExtractor> mpNameExtractors, Set<String> notTrackedMessageProcessor)
    {
        super(mpNameExtractors, notTrackedMessageProcessor);
    }

    public Class<? extends FlowConstruct> getApplicableType()
    {
        return Flow.class;
    }

    /**
     * Creates an empty SimpleFlowInfo, runs the inherited transform on it and returns it; no
     * Flow-specific fields are added here.
     */
    public SimpleFlowInfo transform(FlowConstruct flow)
    {
        SimpleFlowInfo flowInfo = new SimpleFlowInfo();
        transform(flow, flowInfo);
        return flowInfo;
    }
}
