/*
 * Builds a SimpleFlow by passing a new SimpleFlow into the population step of
 * BaseFlowInfoTransformer, so it gets the same name, source, processor and common fields.
 */
package com.garletia.mmc.flow.transformer;

import com.garletia.mmc.Flow;
import com.garletia.mmc.SimpleFlow;
import com.garletia.mmc.agent.v3.dto.FlowInfo;
import com.garletia.mmc.agent.v3.dto.SimpleFlowInfo;

public class SimpleFlowInfoTransformer extends BaseFlowInfoTransformer {
    @Override
    public Flow transform(FlowInfo flowInfo) {
        SimpleFlowInfo simpleFlowInfo = (SimpleFlowInfo) flowInfo;
        SimpleFlow flow = new SimpleFlow();
        super.transform (flow, simpleFlowInfo);
        
        return flow;
    }
}
