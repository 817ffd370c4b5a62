/*
 * Maps Mule's transport NullPayload marker to the agent's own NullPayload DTO, ignoring both
 * arguments and creating a new DTO on each call.
 */
package com.garletia.mmc.agent.audit.transformer;

import java.io.Serializable;

import org.mule.transport.NullPayload;

public class NullPayloadSerializer implements PayloadSerializer<NullPayload>
{

    @Override
    public Class<NullPayload> getApplicableType()
    {
        return NullPayload.class;
    }

    @Override
    public Serializable serialize(NullPayload payload, String encoding)
    {
        // Written fully qualified because the simple name NullPayload already refers to the
        // imported Mule type.
        return new com.garletia.mmc.agent.v3.dto.NullPayload();
    }

}
