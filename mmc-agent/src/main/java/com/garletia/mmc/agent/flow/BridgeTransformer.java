/*
 * Converts a Bridge construct into a BridgeInfo by reusing FlowTransformer's pipeline mapping
 * (common fields, name, message source and processors) and adds no fields of its own.
 */
package com.garletia.mmc.agent.flow;

import com.garletia.mmc.agent.flow.name.MessageProcessorNameExtractor;
import com.garletia.mmc.agent.v3.dto.BridgeInfo;

import java.util.List;
import java.util.Set;

import org.mule.api.construct.FlowConstruct;
import org.mule.construct.Bridge;

public class BridgeTransformer extends FlowTransformer {

    public BridgeTransformer(List<MessageProcessorNameExtractor> extractors, Set<String> internalMessageProcessors) {
        super(extractors, internalMessageProcessors);
    }

    @Override
    public Class<? extends FlowConstruct> getApplicableType() {
        return Bridge.class;
    }

    @Override
    public BridgeInfo transform(FlowConstruct flowConstruct) {
        BridgeInfo bridgeInfo = new BridgeInfo();
        // The overridden transform casts the construct to AbstractPipeline and the DTO to
        // BaseFlowInfo, so both casts must hold for Bridge and BridgeInfo.
        super.transform(flowConstruct, bridgeInfo);

        // no other things to do now
        return bridgeInfo;
    }
}
