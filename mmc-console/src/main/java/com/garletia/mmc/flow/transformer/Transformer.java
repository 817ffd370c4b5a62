/*
 * Contract for converting one agent FlowInfo into a console Flow.
 */
package com.garletia.mmc.flow.transformer;

import com.garletia.mmc.Flow;
import com.garletia.mmc.agent.v3.dto.FlowInfo;

public interface Transformer {

    public abstract Flow transform(FlowInfo info);

}
