/*
 * Builds a BaseFlow from agent flow data by adding the name, message source type and message
 * processor types to the common fields that FlowInfoTransformer fills. The public transform
 * creates the object and the protected one populates it, so SimpleFlowInfoTransformer can reuse
 * the population step on its own subclass instance.
 */
package com.garletia.mmc.flow.transformer;

import com.garletia.mmc.BaseFlow;
import com.garletia.mmc.Flow;
import com.garletia.mmc.agent.v3.dto.BaseFlowInfo;
import com.garletia.mmc.agent.v3.dto.FlowInfo;
import com.garletia.mmc.agent.v3.dto.MessageProcessorInfo;

import java.util.ArrayList;
import java.util.List;

public class BaseFlowInfoTransformer extends FlowInfoTransformer  {

    @Override
    public Flow transform(FlowInfo flowInfo) {
        BaseFlow baseFlow = new BaseFlow();
        transform(baseFlow, flowInfo);
           
        return baseFlow;
    }
    
    @Override
    protected void transform(Flow flow, FlowInfo flowInfo) {
        super.transform(flow, flowInfo);
        // Both casts throw ClassCastException unless the caller passes a BaseFlow and a
        // BaseFlowInfo.
        BaseFlow baseFlow = (BaseFlow) flow;
        BaseFlowInfo baseFlowInfo = (BaseFlowInfo) flowInfo;

        baseFlow.setName(baseFlowInfo.getName());

        // A missing message source leaves the source type unset.
        if (baseFlowInfo.getMessageSource() != null) {
            baseFlow.setMessageSourceType(baseFlowInfo.getMessageSource().getType());
        }

        List<String> messageProcessorTypes = new ArrayList<String>();
        for (MessageProcessorInfo messageProcessor: baseFlowInfo.getMessageProcessors()) {
            messageProcessorTypes.add(messageProcessor.getType());
        }
        baseFlow.setMessageProcessorTypes(messageProcessorTypes);
    }



}
