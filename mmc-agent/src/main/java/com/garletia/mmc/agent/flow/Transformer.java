/*
 * Contract for converting a Mule FlowConstruct of a declared type into a FlowInfo DTO.
 */
package com.garletia.mmc.agent.flow;

import com.garletia.mmc.agent.v3.dto.FlowInfo;

import org.mule.api.construct.FlowConstruct;

public interface Transformer
{

    Class<? extends FlowConstruct> getApplicableType();

    FlowInfo transform(FlowConstruct flow);
}
