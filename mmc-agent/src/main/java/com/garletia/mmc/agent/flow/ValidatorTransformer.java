/*
 * Turns a Mule Validator construct into a ValidatorInfo DTO, forwarding the name extractors and
 * untracked processor class names to FlowTransformer.
 */
package com.garletia.mmc.agent.flow;

import com.garletia.mmc.agent.flow.name.MessageProcessorNameExtractor;
import com.garletia.mmc.agent.v3.dto.ValidatorInfo;

import java.util.List;
import java.util.Set;

import org.mule.api.construct.FlowConstruct;
import org.mule.construct.Validator;

public class ValidatorTransformer extends FlowTransformer
{

    public ValidatorTransformer(List<MessageProcessorNameExtractor> mpNameExtractors, Set<String> notTrackedMessageProcessor)
    {
        super(mpNameExtractors, notTrackedMessageProcessor);
    }

    public Class<? extends FlowConstruct> getApplicableType()
    {
        return Validator.class;
    }

    public ValidatorInfo transform(FlowConstruct flow)
    {
        // Only the inherited transform works on the new ValidatorInfo; no Validator-specific
        // fields are set here.
        ValidatorInfo validatorInfo = new ValidatorInfo();
        transform(flow, validatorInfo);
        return validatorInfo;
    }
}
